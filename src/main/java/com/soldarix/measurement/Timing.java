package com.soldarix.measurement;

/**
 * endTime travels divided by 100 and returns multiplied by 100, so 250 comes back as 200.
 * startTime and interval are unscaled.
 */
public class Timing {

    private int endTime = 0;
    private int startTime = 0;
    private int interval = 0;

    public int getMaxCurrent() {
        return startTime;
    }

    public void setVoltage(int v) {
        endTime = v;
    }

    public int getTime() {
        return interval;
    }

    public void setMaxCurrent(int v) {
        startTime = v;
    }

    public int getVoltage() {
        return endTime;
    }

    public void setTime(int v) {
        interval = v;
    }
}
