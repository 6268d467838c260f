package com.soldarix.measure;

/**
 * Block layout is low, scale as float, 20 filler digits, high, step: 40 hex digits, the 10 words
 * readSvtParameters asks for.
 */
public class Range {
    private int low = 0;
    private int high = 0;
    private int step = 0;
    private double scale = 0;

    public Range() {}

    public int getLow() {
        return low;
    }   

    public void setScale(double scale) {
        this.scale = scale;
   } 

    public void setLow(int low) {
        this.low = low;
    } 

    public double getScale() {
        return scale;
    }   

    public void setHigh(int high) {
        this.high = high;
   } 

    public int getHigh() {
        return high;
    } 

    public void setStep(int step) {
        this.step = step;
   }     

    public int getStep() {
        return step;
    }

    // The names the setup dialog and the result screen use
    public int getVoltage() { return getLow(); }
    public int getSetpoint() { return getLow(); }
    public double getResistance() { return getScale(); }
    public double getLimit() { return getScale(); }
    public int getStepValue() { return getStep(); }
    public int getStepTime() { return getHigh(); }
}
