/*
 * Holds one reading's index, channel, value, average, deviation, status, code, validity flag and
 * scale as plain fields behind accessors, with no checks or derived values.
 */
package com.soldarix.meter;

public class Reading {
	private int index;
	private int channel;
	private double value;
	private double average;
	private double deviation;
	private short status;
	private short code;
	private boolean valid;
	private float scale;

	public short getCode() {
		return this.code;
	}

	/**
	 * Stores the value as given; the scale is a separate field and isn't applied to it here.
	 */
	public void setValue(double value) {
		this.value = value;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	/**
	 * Status and code are short fields, so int values need a cast before they are passed in.
	 */
	public void setCode(short code) {
		this.code = code;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public short getStatus() {
		return status;
	}

	public void setAverage(double average) {
		this.average = average;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setStatus(short status) {
		this.status = status;
	}

	public double getValue() {
		return value;
	}

	public void setDeviation(double deviation) {
		this.deviation = deviation;
	}

	public double getAverage() {
		return average;
	}

	public double getDeviation() {
		return deviation;
	}

	public float getScale() {
		return scale;
	}

	public int getChannel() {
		return channel;
	}
	
}
