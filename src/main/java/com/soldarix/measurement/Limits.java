package com.soldarix.measurement;

/**
 * On the wire min is divided by 100, while max is sent as is.
 */
public class Limits {

    private int min = 0;
    private int max = 0;

    public int getVoltage() {
        return min;
    }

    public void setVoltage(int value) {
        min = value;
    }

    public int getMaxCurrent() {
        return max;
    }

    public void setMaxCurrent(int value) {
        max = value;
    }
}
