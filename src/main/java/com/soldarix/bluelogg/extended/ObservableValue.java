package com.soldarix.bluelogg.extended;

/**
 * An int (a status message string id) that tells its observers each time it is set, even to the
 * same value, so a message shown again after another one is drawn again.
 */
public class ObservableValue extends com.soldarix.device.ObservableValue {

	public ObservableValue(int id, int initial) {
		super(id, initial);
	}

	public int get() {
		return getValue();
	}

	public void set(int value) {
		setValue(value);
	}
}
