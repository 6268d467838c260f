package com.soldarix.device;

import java.util.Observable;

/**
 * One int value with the id that tells its observers which value changed. Every setValue notifies
 * them, also when the value stays the same, so a re-read refreshes the screen.
 */
public class ObservableValue extends Observable {

    public final int id;
    private int value;

    public ObservableValue(int id) {
        this.id = id;
    }

    public ObservableValue(int id, int initial) {
        this.id = id;
        this.value = initial;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
        setChanged();
        notifyObservers(value);
    }
}
