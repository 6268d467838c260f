package com.soldarix.measure;

/**
 * Filled by parseReading. Fields the payload does not supply stay 0, except secondaryValue,
 * which is then derived.
 */
public class DualReading {
    private int primaryIndex;
    private int secondaryIndex;
    private double primaryValue;
    private double secondaryValue;

    
    public DualReading() {
    }
    public void setPrimaryValue(double value) {
        primaryValue = value;
    }
    public void setPrimaryIndex(int index) {
        primaryIndex = index;
    }
    public int getPrimaryIndex() {
        return primaryIndex;
    }
    public double getPrimaryValue() {
        return primaryValue;
    } 
        
    public void setSecondaryValue(double value) {
        secondaryValue = value;
    }
    public void setSecondaryIndex(int index) {
        secondaryIndex = index;
    }     
    public int getSecondaryIndex() {
        return secondaryIndex;
    }
    public double getSecondaryValue() {
        return secondaryValue;
    }

    // Time (s), resistance, voltage and current, as the screens name them
    public int getTime() { return getPrimaryIndex(); }
    public int getSeconds() { return getPrimaryIndex(); }
    public double getResistance() { return getPrimaryValue(); }
    public int getVoltage() { return getSecondaryIndex(); }
    public double getCurrent() { return getSecondaryValue(); }
}
