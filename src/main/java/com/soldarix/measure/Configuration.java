package com.soldarix.measure;

/**
 * Sent and read as type, scale as float, then rangeCode, sampleRate, sampleCount, timeout and
 * flags at 4 hex digits each. That is 32 digits, the 8 words readTimedParameters asks for, and
 * the field order must match writeTimedParameters and parseTimedParameters.
 */
public class Configuration {
    private int type = 0;
    private int rangeCode = 0;
    private int sampleRate = 0;
    private int sampleCount = 0;
    private int timeout = 0;
    private int flags = 0;
    private double scale = 0;

    public Configuration() {}

    public int getType() {
        return type;
    }
    
    
    public void setScale(double scale) {
        this.scale = scale;
    }

    public void setType(int type) {
        this.type = type;
    }

    public double getScale() {
        return scale;
    }

    public void setRangeCode(int rangeCode) {
        this.rangeCode = rangeCode;
    }

    public int getRangeCode() {
        return rangeCode;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getSampleRate() {
        return sampleRate;
    }
    
    public void setSampleCount(int sampleCount) {
        this.sampleCount = sampleCount;
    }

    public int getSampleCount() {
        return sampleCount;
    } 

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    } 
        
    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getFlags() {
        return flags;
    }

    // The names the setup dialog, the result screen and the test files use
    public int getVoltage() { return getType(); }
    public int getSetpoint() { return getType(); }
    public double getResistance() { return getScale(); }
    public double getLimit() { return getScale(); }
    public int getDuration() { return getRangeCode(); }
    public int getTimer() { return getRangeCode(); }
    public int getMinutesMain() { return getSampleRate(); }
    public int getPiFirstInterval() { return getSampleRate(); }
    public int getMinutesSub() { return getSampleCount(); }
    public int getPiSecondInterval() { return getSampleCount(); }
    public int getSecondsMain() { return getTimeout(); }
    public int getDaiFirstInterval() { return getTimeout(); }
    public int getSecondsSub() { return getFlags(); }
    public int getDaiSecondInterval() { return getFlags(); }
}
