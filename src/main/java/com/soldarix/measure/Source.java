/*
 * Holds a level kept in a Parameter that reads -1 until set, plus plain mode and range integers.
 * The alias block exposes the same three values under PI names: primaryIndex is the level,
 * firstInterval and primaryValue are the mode, and secondInterval and secondaryIndex are the
 * range.
 */
package com.soldarix.measure;

import com.soldarix.device.Parameter;

public class Source {
	private int range = 0;
	private Parameter output = new Parameter(2);
	private int mode = 0;

	public Source() {
		super();
		
		output.setValue(-1D);
	}

	public double getLevel() {
		return output.getValue();
	}

	public void setLevel(double level) {
		this.output.setValue(level);
	}

	public void setMode(int source) {
		this.mode = source;
	}

	public int getMode() {
		return mode;
	}

	public void setRange(int range) {
		this.range = range;
	}

	public int getRange() {
		return range;
	}

	// The PI result and its two times, under the names the controller and the test files use
	public void setPrimaryIndex(double level) { setLevel(level); }
	public double getPrimaryIndex() { return getLevel(); }
	public int getPrimaryValue() { return getMode(); }
	public int getSecondaryIndex() { return getRange(); }
	public void setFirstInterval(int interval) { setMode(interval); }
	public int getFirstInterval() { return getMode(); }
	public void setSecondInterval(int interval) { setRange(interval); }
	public int getSecondInterval() { return getRange(); }
}
