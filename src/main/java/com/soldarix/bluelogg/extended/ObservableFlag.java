package com.soldarix.bluelogg.extended;

import java.util.Observable;

/**
 * A boolean that tells its observers when it changes. The id tells flags apart in update().
 * set/setValue notify only on a change; force/setValueAndNotify always notify; setSilently never.
 */
public class ObservableFlag extends Observable {
	public final int id;
	private boolean value;

	public ObservableFlag(int id, boolean initial) {
		this.id = id;
		this.value = initial;
	}

	public boolean isSet() {
		return value;
	}

	public boolean getValue() {
		return isSet();
	}

	public void set(boolean value) {
		if (this.value != value)
			force(value);
	}

	public void setValue(boolean value) {
		set(value);
	}

	public void force(boolean value) {
		this.value = value;
		setChanged();
		notifyObservers(value);
	}

	public void setValueAndNotify(boolean value) {
		force(value);
	}

	public void setSilently(boolean value) {
		this.value = value;
	}
}
