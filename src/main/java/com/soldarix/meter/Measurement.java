package com.soldarix.meter;

import java.util.ArrayList;
import java.util.Date;

/**
 * One MPK test: the instrument it came from, its number and date, the settings it ran with and
 * its readings. The pending reading is the one taken from the live status; addReading makes the
 * added one the current reading too.
 */
public class Measurement {
	private final String deviceName;
	private final String deviceAddress;
	private int id = -1;
	private Date date;
	private short testNumber;
	private MeterConfig settings;
	private Reading reading;
	private final ArrayList<Reading> readings = new ArrayList<Reading>();

	public Measurement(String deviceName, String deviceAddress) {
		this.deviceName = deviceName;
		this.deviceAddress = deviceAddress;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getDeviceAddress() {
		return deviceAddress;
	}

	public String getModel() {
		return deviceName;
	}

	public String getSerial() {
		return deviceAddress;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Date getDate() {
		return date;
	}

	public void setTestNumber(short testNumber) {
		this.testNumber = testNumber;
	}

	public short getTestNumber() {
		return testNumber;
	}

	public void setNumber(short number) {
		setTestNumber(number);
	}

	public short getNumber() {
		return testNumber;
	}

	public void setSettings(MeterConfig settings) {
		this.settings = settings;
	}

	public MeterConfig getSettings() {
		return settings;
	}

	public void setConfig(MeterConfig config) {
		setSettings(config);
	}

	public MeterConfig getConfig() {
		return settings;
	}

	public void setReading(Reading reading) {
		this.reading = reading;
	}

	public Reading getReading() {
		return reading;
	}

	public void addReading(Reading reading) {
		readings.add(reading);
		this.reading = reading;
	}

	public ArrayList<Reading> getReadings() {
		return readings;
	}
}
