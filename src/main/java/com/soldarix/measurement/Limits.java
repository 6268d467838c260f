/*
 * Plain minimum/maximum pair, both starting at 0, that MeterProtocol parses from the device and
 * writes back.
 */
package com.soldarix.measurement;

public class Limits {

    private int min = 0;
    private int max = 0;

    public int getMin() {
        return min;
    }

    public void setMin(int value) {
        min = value;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int value) {
        max = value;
    }
}
