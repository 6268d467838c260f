/*
 * Collects one session's data: titles and notes, a flag word with its decoded bits, a copied
 * Measurement, a history of Metrics samples and totals that callers compute and set. History grows
 * through addHistory, which replaces a repeated last sample, and getLastHistory reads the newest
 * entry. Both constructors create the two Parameter objects that back getVoltage and getCurrent.
 */
package com.soldarix.measurement;

import com.soldarix.device.Parameter;
import com.soldarix.device.Codec;

import java.util.ArrayList;
import java.util.Date;

public class Record {

    private String title = "";
    private String subtitle = "";
    private String note = "";
    private String comment = "";
    private String tag = "";
    private int pageIndex;
    private int sequenceNumber;
    /**
     * Kept in step with flags by setFlagWord, the only place either is written.
     */
    private int flagWord;
    private Date timestamp;
    private Measurement measurement;
    private boolean[] flags;
    private ArrayList<Metrics> history = new ArrayList<>();
    private double totalCharge = 0.0;
    private double averageCurrent = 0.0;
    private double peakPower = 0.0;
    private double efficiency = 0.0;
    private final Parameter voltageSensor;
    private final Parameter currentSensor;

    public Record() {
        // Both constructors build the same two sensors with 1, 2 and -0.1, and any new constructor
        // has to assign them too because the fields are final.
        voltageSensor = new Parameter(1, -0.1);
        currentSensor = new Parameter(2, -0.1);
    }

    public Record(String first, String second) {
        title = first;
        subtitle = second;
        voltageSensor = new Parameter(1, -0.1);
        currentSensor = new Parameter(2, -0.1);
    }

    public String getTitle() {
        return title;
    }

    public void setTotalCharge(double value) {
        totalCharge = value;
    }

    public void setFlagWord(int value) {
        flagWord = value;
        flags = Codec.intToFlags(value);
    }

    public void setMeasurement(Measurement value) {
        // Builds a new Measurement and copies timestamp, count, secondary, level and interval into
        // it. Limits, thresholds and timing are shared references, so editing them through either
        // object affects both. Primary, index, active, flags, alarms and valid keep the new
        // object's defaults, and value must not be null.
        measurement = new Measurement();
        measurement.setTimestamp(value.getTimestamp());
        measurement.setCount(value.getCount());
        measurement.setSecondary(value.getSecondary());
        measurement.setLimits(value.getLimits());
        measurement.setThresholds(value.getThresholds());
        measurement.setTiming(value.getTiming());
        measurement.setLevel(value.getLevel());
        measurement.setInterval(value.getInterval());
    }

    // Replaces the last entry when it has the same index as the new one.
    public void addHistory(Metrics value) {
        // Only the last entry is compared: with indexes 3,4 adding 4 gives 3,4 holding the new
        // sample, but then adding 3 gives 3,4,3.
        if (history.size() > 0) {
            int lastIndex = (history.size() - 1);

            int i = history.get(lastIndex).getIndex();

            if (value.getIndex() == i) {
                history.remove(lastIndex);
            }
        }

        history.add(value);
    }

    public void setTitle(String value) {
        title = value;
    }

    public void setTimestamp(Date value) {
        timestamp = value;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setAverageCurrent(double value) {
        averageCurrent = value;
    }

    public void setSequenceNumber(int value) {
        sequenceNumber = value;
    }

    public void setPeakPower(double value) {
        peakPower = value;
    }

    public void setPageIndex(int value) {
        pageIndex = value;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setEfficiency(double value) {
        efficiency = value;
    }

    public Measurement getMeasurement() {
        return measurement;
    }

    public Metrics getLastHistory() {
        // Throws IndexOutOfBoundsException when no history has been added.
        return history.get(history.size() - 1);
    }

    public ArrayList<Metrics> getHistory() {
        // Returns the live list, so callers that add to it directly skip the duplicate check in
        // addHistory.
        return history;
    }

    public double getVoltage() {
        return voltageSensor.getValue();
    }

    public double getCurrent() {
        return currentSensor.getValue();
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSubtitle(String value) {
        subtitle = value;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public double getTotalCharge() {
        return totalCharge;
    }

    public double getAverageCurrent() {
        return averageCurrent;
    }

    public double getPeakPower() {
        return peakPower;
    }

    public double getEfficiency() {
        return efficiency;
    }

    public int getFlagWord() {
        return flagWord;
    }
}
