/*
 * Five integer thresholds, all starting at 0, that MeterProtocol reads and writes as one five-word
 * block; voltageHigh, powerHigh and powerLow travel divided by 100, so only whole hundreds survive
 * a round trip.
 */
package com.soldarix.measurement;

public class Thresholds {

    private int voltageHigh = 0;
    private int voltageLow = 0;
    private int currentHigh = 0;
    private int powerHigh = 0;
    private int powerLow = 0;

    public int getVoltageHigh() {
        return voltageHigh;
    }

    public void setVoltageHigh(int v) {
        voltageHigh = v;
    }

    public int getVoltageLow() {
        return voltageLow;
    }

    public void setVoltageLow(int v) {
        voltageLow = v;
    }

    public int getCurrentHigh() {
        return currentHigh;
    }

    public void setCurrentHigh(int v) {
        currentHigh = v;
    }

    public int getPowerHigh() {
        return powerHigh;
    }

    public void setPowerHigh(int v) {
        powerHigh = v;
    }

    public int getPowerLow() {
        return powerLow;
    }

    public void setPowerLow(int v) {
        powerLow = v;
    }
}
