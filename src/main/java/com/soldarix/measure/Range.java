package com.soldarix.measure;

/**
 * Block layout is low, scale as float, 20 filler digits, high, step: 40 hex digits, the 10 words
 * queryTableC asks for.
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
}
