/*
 * Keeps one double value in a Parameter plus two int indices, and exposes the same three fields
 * again through alias methods, so each value has several names that all read and write the same
 * storage.
 */
package com.soldarix.measure;

import com.soldarix.device.Parameter;

public class Calibration {
    
    private Parameter valueHolder;
    private int minIndex = 0;
    private int maxIndex = 0;
    
    public Calibration() {
        valueHolder = new Parameter(1);
        // The value reads back as -1 until setValue or setPrimaryIndex is called.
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

    // The DAI result and its two times, under the names the controller and the test files use
    public void setPrimaryIndex(double value) { setValue(value); }
    public double getPrimaryIndex() { return getValue(); }
    /**
     * getPrimaryValue and getFirstInterval both return minIndex, just as getSecondaryIndex and
     * getSecondInterval both return maxIndex.
     */
    public int getPrimaryValue() { return getMinIndex(); }
    public int getSecondaryIndex() { return getMaxIndex(); }
    public void setFirstInterval(int interval) { setMinIndex(interval); }
    public int getFirstInterval() { return getMinIndex(); }
    public void setSecondInterval(int interval) { setMaxIndex(interval); }
    public int getSecondInterval() { return getMaxIndex(); }
} //Calibration
