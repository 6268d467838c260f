/*
 * Gathers one meter's settings in a single object: the flag-derived range, precision, locked and
 * valid values, delay and channel, the four parameter blocks (Configuration, Range, Threshold,
 * Profile), and a sample count kept in a SettingsObservable on which addObserver registers
 * listeners. Each field is only stored and returned; no setter checks or converts its argument.
 */
package com.soldarix.measure;

import com.soldarix.device.ObservableValue;
import com.soldarix.protocol.SettingsObservable;

import java.util.Date;
import java.util.Observer;

/**
 * Mutable holder filled by ResponseParser.parseGeneralSettings and read by the SetCommands write
 * methods; nothing here is synchronized.
 */
public class Measurement {
    private boolean active;
    private boolean locked;
    private boolean valid;
    /**
     * Sixteen entries, all false until setFlags replaces the array; setFlags keeps the caller's
     * array itself, so later changes to it show through isFlagSet.
     */
    private boolean[] flags = new boolean[16];
    /**
     * The block fields stay null until set; writeTimedParameters, writeSvtParameters,
     * writeRampParameters and writeManualParameters dereference details, summary, reading and
     * status, so each must be set before its write is built.
     */
    private Configuration details;
    private Range summary;
    private Threshold reading;

    private int mode = 0;
    /**
     * writeSettings hands this, with precision, to modeToFlags.
     */
    private int range = 0;
    private int channel = -1;
    /**
     * The default 4 matches what decodeSpeed returns when bit 3 of the flag word is clear.
     */
    private int precision = 4;
    private int delay = -1;
    private int rate = -1;
    private int extra = -1;
    /**
     * The sample count lives in this object rather than in an int field, so getSamples and
     * setSamples both go through it.
     */
    private ObservableValue observers = new SettingsObservable(1);
    /**
     * Holds the construction time until setTimestamp replaces it.
     */
    private Date timestamp = new Date();
    private Profile status;

    public Measurement() {}


    public void setActive(boolean active) {
        this.active = active;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setFlags(boolean[] flags) {
        this.flags = flags;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * All flags read clear until the first setFlags; throws if offset is outside the array.
     */
    public boolean isFlagSet(int offset) {
        return flags[offset];
    }


    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    /**
     * parseGeneralSettings stores 0, 1 or 2 here, as returned by decodeMode.
     */
    public void setRange(int range) {
        this.range = range;
    }

    public int getRange() {
        return range;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getPrecision() {
        return precision;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getDelay() {
        return delay;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public int getRate() {
        return rate;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getChannel() {
        return channel;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void addObserver(Observer observer) {
        observers.addObserver(observer);
    }

    public int getSamples() {
        return observers.getValue();
    }

    public void setSamples(int count) {
        observers.setValue(count);
    }
 
    public void setStatus(Profile status) {
        this.status = status;
    }

    public Profile getStatus() {
        return status;
    }

   
    public void setDetails(Configuration details) {
        this.details = details;
    }

    public void setSummary(Range summary) {
        this.summary = summary;
    }

    public Configuration getDetails() {
        return details;
    }

    public Range getSummary() {
        return summary;
    }
    
    public void setReading(Threshold reading) {
        this.reading = reading;
    }

    public Threshold getReading() {
        return reading;
    }

    /**
     * The status reply's second word, which the status parse keeps in rate, is the level the
     * battery icon shows.
     */
    public int getBatteryLevel() {
        return rate;
    }
} //Measurement
