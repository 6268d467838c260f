package com.soldarix.measure;

/**
 * writeManualParameters sends and parseManualParameters reads this as 32 hex digits (8 words):
 * typeCode, value as a float, one filler word, then the four limits. Value is narrowed to float
 * when sent.
 */
public class Profile {
    private int typeCode = 0;
    private double value = 0;
    private int lowLimit = 0;
    private int highLimit = 0;
    private int minimum = 0;
    private int maximum = 0;
    
    public Profile() {}


    public int getTypeCode() {
        return typeCode;
    }
   
    public void setValue(double value) {
        this.value = value;
    }
    public void setTypeCode(int typeCode) {
        this.typeCode = typeCode;
    }

    public double getValue() {
        return value;
    }

    public void setLowLimit(int lowLimit) {
        this.lowLimit = lowLimit;
    }  

    public int getLowLimit() {
        return lowLimit;
    }

    public void setHighLimit(int highLimit) {
        this.highLimit = highLimit;
    }   

    public int getHighLimit() {
        return highLimit;
    }

    public void setMinimum(int minimum) {
        this.minimum = minimum;
    }  

    public int getMinimum() {
        return minimum;
    }


    public void setMaximum(int maximum) {
        this.maximum = maximum;
    } 

    public int getMaximum() {
        return maximum;
    }

    // The names the setup dialog, the result screen and the test files use
    public int getVoltage() { return getTypeCode(); }
    public int getSetpoint() { return getTypeCode(); }
    public double getResistance() { return getValue(); }
    public double getLimit() { return getValue(); }
    public int getMinutesMain() { return getLowLimit(); }
    public int getPiFirstInterval() { return getLowLimit(); }
    public int getMinutesSub() { return getHighLimit(); }
    public int getPiSecondInterval() { return getHighLimit(); }
    public int getSecondsMain() { return getMinimum(); }
    public int getDaiFirstInterval() { return getMinimum(); }
    public int getSecondsSub() { return getMaximum(); }
    public int getDaiSecondInterval() { return getMaximum(); }
}
