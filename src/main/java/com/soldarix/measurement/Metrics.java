/*
 * Plain holder for one history sample decoded by MeterProtocol.Parser.parseMetrics; fields the
 * response was too short to carry stay at 0. Record.addHistory compares index values to replace a
 * repeated last sample.
 */
package com.soldarix.measurement;

public class Metrics {

    private int status;
    private int index;
    /**
     * Integer part of a float read from the device; the parser truncates it.
     */
    private int rawValue;
    private double power;
    private double energy;
    private int group;

    public int getStatus() {
        return status;
    }

    public void setEnergy(double energy) {
        this.energy = energy;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getIndex() {
        return index;
    }

    public void setPower(double power) {
        this.power = power;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public double getEnergy() {
        return energy;
    }

    public void setRawValue(int value) {
        rawValue = value;
    }

    public int getRawValue() {
        return rawValue;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public double getPower() {
        return power;
    }

    public int getGroup() {
        return group;
    }
}
