package com.soldarix.device;

import java.util.Observable;

/**
 * The double-valued twin of ObservableValue: one value with an id, observers told of every set.
 */
public class Parameter extends Observable {

    public final int id;
    private double value;

    public Parameter(int id) {
        this.id = id;
    }

    public Parameter(int id, double initial) {
        this.id = id;
        this.value = initial;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
        setChanged();
        notifyObservers(value);
    }
}
