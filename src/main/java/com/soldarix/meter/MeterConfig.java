package com.soldarix.meter;

import java.util.Date;

/**
 * The int fields start at -1 and keep it until a setter runs, so -1 reads as not set.
 */
public class MeterConfig {

	private short function = 0;
	private int primaryRange = -1;
	private int secondaryRange = -1;
	private int tertiaryRange = -1;
	private int peakValue = -1;
	private int minimumValue = -1;
	private int maximumValue = -1;
	private int average = -1;
	private int rangeIndex = -1;
	private int digits = 0;
	private double measuredValue = 0d;
	private boolean function2;
	private boolean autoRange;
	private boolean active = false;
	private boolean beep;
	private boolean lowBattery;
	private boolean overload;
	private boolean relativeMode;
	private boolean locked = false;
	private boolean logging;
	
	private boolean minMax;
	private Date timestamp;
	
	private final double threshold = 2E-1;

	public MeterConfig() {
		super();
	}

	public void setTimestamp(Date date) {
		this.timestamp = date;
	}

	public void setActive(boolean value) {
		this.active = value;
	}

	/**
	 * The array must hold at least 16 entries, or an ArrayIndexOutOfBoundsException is thrown.
	 * Entries 4 to 11 are not read. The order of the indices must match how callers fill the
	 * array.
	 */
	public void applyFlags(boolean[] flags) {
		function2 	= flags[0];
		autoRange 	= flags[1];
		minMax 		= flags[2];
		beep 		= flags[3];
		
		lowBattery 	= flags[12];
		overload 	= flags[13];
		relativeMode 	= flags[14];
		logging 	= flags[15];
	}

	public void setMeasuredValue(double value) {
		measuredValue = value;
	}

	public void setDigits(int digits) {
		this.digits = digits;
	}

	public void setFunction(final short function) {
		this.function = function;
	}

	public int getDigits() {
		return digits;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setMinimumValue(int min) {
		this.minimumValue = min;
	}
	
	public int getMinimumValue() {
		return minimumValue;
	}
	
	public void setMaximumValue(int max) {
		this.maximumValue = max;
	}
	
	public int getMaximumValue() {
		return maximumValue;
	}

	public void setAverage(int avg) {
		this.average = avg;
	}
	
	public int getAverage() {
		return average;
	}

	public void setRangeIndex(int index) {
		this.rangeIndex = index;
	}
	
	public int getRangeIndex() {
		return rangeIndex;
	}

	public void setPeakValue(int peak) {
		this.peakValue = peak;		
	}

	public void setPrimaryRange(int primaryRange) {
		this.primaryRange = primaryRange;
	}

	public boolean isActive() {
		return active;
	}

	public void setSecondaryRange(int secondaryRange) {
		this.secondaryRange = secondaryRange;
	}

	public boolean isLocked() {
		return locked;
	}

	public int getPeakValue() {
		return peakValue;
	}

	public void setTertiaryRange(int tertRange) {
		this.tertiaryRange = tertRange;
	}

	/**
	 * Returns the flag taken from entry 0 of applyFlags.
	 */
	public boolean isDataHold() {
		return function2;
	}

	public boolean isMinMax() {
		return minMax;
	}

	public boolean isBeep() {
		return beep;
	}

	public boolean isLowBattery() {
		return lowBattery;
	}

	public boolean isOverload() {
		return overload;
	}

	public short getFunction() {
		return function;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public int getPrimaryRange() {
		return primaryRange;
	}

	public int getSecondaryRange() {
		return secondaryRange;
	}

	public int getTertiaryRange() {
		return tertiaryRange;
	}

	/**
	 * Only indices 0 to 5 have a limit. Any other value, including the -1 default, returns 0.
	 */
	public double getRangeLimit() {

		// Limit for the selected range index
		double limit = 0d;
		switch (rangeIndex) {

		case 0:
			// 0.0002 times 2.5 gives about 0.0005. The float literals here widen to double, so the
			// limits carry float precision rather than exact decimals.
			limit = 0.0002f*2.5d;
			break;

		case 1:
			limit = 0.002f;
			break;

		case 2:
			limit = 0.02f;
			break;

		case 3:
			limit = 0.2d;
			break;

		case 4:
			limit = 1f;
			break;
			
		case 5:
			limit = 2f;
			break;
			
		default:
			limit = 0f;
			break;
		}

		return limit;
	}

	// The names the test files use for the temperature unit, the reference temperature and the metal
	public void setTemperatureUnit(short unit) {
		setMinimumValue(unit);
	}

	public void setReferenceTemperature(short reference) {
		setMaximumValue(reference);
	}

	public void setMetal(short metal) {
		setAverage(metal);
	}
}
