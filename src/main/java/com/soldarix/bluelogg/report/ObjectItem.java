package com.soldarix.bluelogg.report;

import com.soldarix.device.model.ObjectRecord;

import java.io.File;

/**
 * A reading as the record store reads it back from a test file of an object, with the path of its
 * voice note ("" when there is none).
 */
public class ObjectItem extends ObjectRecord {
	public ObjectItem(String objectName, String number, String date, String r, String rc, String c, String l,
			String annotation) {
		setId(number);
		setDate(date);
		setResistance(r);
		setCompensatedResistance(rc);
		setCapacitance(c);
		setInductance(l);
		setPicture(new File(annotation));
	}
}
