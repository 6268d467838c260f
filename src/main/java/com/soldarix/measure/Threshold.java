package com.soldarix.measure;

/**
 * Travels as code, threshold narrowed to float, then count: 16 hex digits, the 4 words
 * readRampParameters requests.
 */
public class Threshold {
    private int code = 0;
    private double threshold = 0;
    private int count = 0;

    public Threshold() {}

    public int getCode() {
        return code;
    } 
    
    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }     

    public void setCode(int code) {
        this.code = code;
    } 

    public double getThreshold() {
        return threshold;
    }

    public void setCount(int count) {
        this.count = count;
    } 

    public int getCount() {
        return count;
    }

    // The names the setup dialog and the result screen use
    public int getVoltage() { return getCode(); }
    public int getSetpoint() { return getCode(); }
    public double getResistance() { return getThreshold(); }
    public double getLimit() { return getThreshold(); }
    public int getDuration() { return getCount(); }
    public int getTimer() { return getCount(); }
}
