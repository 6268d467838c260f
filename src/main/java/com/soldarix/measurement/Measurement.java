/*
 * Mutable holder for one meter state. MeterProtocol.Parser.parseMeasurement fills count, interval,
 * index, active and the secondary value, and Commands.buildWriteMeasurement packs them back into
 * two words. The primary and secondary values live in observables, so callers can attach observers
 * through addObserver; everything else is a plain field. Limits, timing and thresholds start null
 * and must be set before the matching Commands write method is called, or that call fails with a
 * NullPointerException. Record.setMeasurement takes a partial copy of an instance.
 */
package com.soldarix.measurement;

import com.soldarix.device.ObservableValue;
import com.soldarix.device.TypedObservable;

import java.util.Date;
import java.util.Observer;

public class Measurement {

    private int count = 0;
    /**
     * Default 4 matches the value parseFlagBit yields when bit 3 of the flag word is clear.
     */
    private int interval = 4;
    private int index = -1;
    private int level = -1;
    /**
     * Constructed with 1 and 2, the same values addObserver accepts; setPrimary and setSecondary
     * write through these objects rather than plain fields.
     */
    private ObservableValue primary = new TypedObservable(1, -1);
    private ObservableValue secondary = new TypedObservable(2, -1);
    private Date timestamp = new Date();
    private boolean active;
    /**
     * Null until setFlags is called, so isFlag throws NullPointerException before then, and an
     * index outside the array throws ArrayIndexOutOfBoundsException.
     */
    private boolean[] flags;
    private boolean valid;
    /**
     * isAlarm follows the same null and range rules as flags.
     */
    private boolean[] alarms;
    private Limits limits;
    private Timing timing;
    private Thresholds thresholds;

    public int getPrimary() {
        return primary.getValue();
    }

    public void setLimits(Limits limits) {
        this.limits = limits;
    }

    public void setThresholds(Thresholds thresholds) {
        this.thresholds = thresholds;
    }

    public void setTiming(Timing timing) {
        this.timing = timing;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    // 1 selects the primary value, 2 the secondary one; other values are ignored.
    public void addObserver(Observer obs, int param) {
        ObservableValue observable = null;

        if (param == 1) {
            observable = primary;
        }
        else if (param == 2) {
            observable = secondary;
        }
        else {
            return;
        }

        observable.addObserver(obs);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setFlags(boolean[] flags) {
        this.flags = flags;
    }

    public boolean isFlag(int index) {
        return flags[index];
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setAlarms(boolean[] alarms) {
        this.alarms = alarms;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isAlarm(int index) {
        return alarms[index];
    }

    public void setPrimary(int value) {
        primary.setValue(value);
    }

    public boolean isValid() {
        return valid;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int value) {
        count = value;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int value) {
        interval = value;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int value) {
        index = value;
    }

    public int getSecondary() {
        return secondary.getValue();
    }

    public void setSecondary(int value) {
        secondary.setValue(value);
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setLevel(int value) {
        level = value;
    }

    public int getLevel() {
        return level;
    }

    public Limits getLimits() {
        return limits;
    }

    public Timing getTiming() {
        return timing;
    }

    public Thresholds getThresholds() {
        return thresholds;
    }
}
