package com.soldarix.measure;

import com.soldarix.device.Parameter;

public class Calibration {
    
    private Parameter valueHolder;
    private int minIndex = 0;
    private int maxIndex = 0;
    
    public Calibration() {
        // getValue returns -1 until setValue runs; the indices start at 0 and are not checked
        // against each other here.
        valueHolder = new Parameter(1);
        valueHolder.setValue(-1d);
    }

    public double getValue() {
        return valueHolder.getValue();
    } //getValue
    
    public void setValue(double value) {
        valueHolder.setValue(value);
    } 
    
    public void setMinIndex(int minIndex) {
        this.minIndex = minIndex;
    }
    
    public int getMinIndex() {
        return minIndex;
    }

    public void setMaxIndex(int maxIndex) {
        this.maxIndex = maxIndex;
    }
    
    public int getMaxIndex() {
        return maxIndex;
    }
} //Calibration
