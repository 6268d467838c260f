package com.soldarix.bluelogg.extended;

import java.util.Observable;

/**
 * An int (a status message string id) that tells its observers each time it is set, even to the
 * same value, so a message shown again after another one is drawn again.
 */
public class ObservableValue extends Observable {
	public final int id;
	private int value;

	public ObservableValue(int id, int initial) {
		this.id = id;
		this.value = initial;
	}

	public int get() {
		return value;
	}

	public int getValue() {
		return get();
	}

	public void set(int value) {
		this.value = value;
		setChanged();
		notifyObservers(value);
	}

	public void setValue(int value) {
		set(value);
	}
}
