package com.soldarix.bluelogg.report;

import com.soldarix.device.model.ObjectRecord;

import java.io.File;

/**
 * A reading as the record store reads it back from a test file, with the object it belongs to and
 * the path of its voice note ("" when there is none).
 */
public class ObjectItem extends ObjectRecord {
	private String objectName;

	public ObjectItem(String objectName, String number, String date, String r, String rc, String c, String l,
			String annotation) {
		this.objectName = objectName;
		setId(number);
		setDate(date);
		setResistance(r);
		setCompensatedResistance(rc);
		setCapacitance(c);
		setInductance(l);
		setPicture(new File(annotation));
	}

	public String getObjectName() {
		return objectName;
	}
}
