package com.soldarix.measurement;

/**
 * voltageHigh, powerHigh and powerLow travel divided by 100 and come back multiplied by 100. For
 * example, 1250 is sent as 12 and read back as 1200. voltageLow and currentHigh are unscaled.
 */
public class Thresholds {

    private int voltageHigh = 0;
    private int voltageLow = 0;
    private int currentHigh = 0;
    private int powerHigh = 0;
    private int powerLow = 0;

    public int getVoltage() {
        return voltageHigh;
    }

    public void setVoltage(int v) {
        voltageHigh = v;
    }

    public int getMaxCurrent() {
        return voltageLow;
    }

    public void setMaxCurrent(int v) {
        voltageLow = v;
    }

    public int getTime() {
        return currentHigh;
    }

    public void setTime(int v) {
        currentHigh = v;
    }

    public int getRampUp() {
        return powerHigh;
    }

    public void setRampUp(int v) {
        powerHigh = v;
    }

    public int getRampDown() {
        return powerLow;
    }

    public void setRampDown(int v) {
        powerLow = v;
    }
}
