/*
 * Three integer timing settings, starting at 0, exchanged with the device as three words; endTime
 * is sent divided by 100 and restored times 100.
 */
package com.soldarix.measurement;

public class Timing {

    private int endTime = 0;
    private int startTime = 0;
    private int interval = 0;

    public int getStartTime() {
        return startTime;
    }

    public void setEndTime(int v) {
        endTime = v;
    }

    public int getInterval() {
        return interval;
    }

    public void setStartTime(int v) {
        startTime = v;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setInterval(int v) {
        interval = v;
    }
}
