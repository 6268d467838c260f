/*
 * Collects one measurement's data: a list of DualReading entries, externally computed min, max,
 * average and standard deviation, a copied Measurement of settings, and owned Calibration, Source
 * and Parameter objects whose contents the setters overwrite in place. The owned objects are final
 * and built in both constructors, so copyPrimary and copySecondary copy values into them rather
 * than swapping references. The alias block at the end maps other names onto the same storage:
 * capacitance is the range value, discharge is the voltage, and mode is the samples value.
 */
package com.soldarix.measure;

import com.soldarix.device.ObservableValue;
import com.soldarix.device.Parameter;

import java.util.ArrayList;
import java.util.Date;

public class Measurement2 {

	private Date date;
	private int type;
	/**
	 * Holds what setSamples and setMode store; the range itself lives in the range observable, not
	 * here.
	 */
	private int rangeIndex;
	/**
	 * Readings in arrival order, except that addReading overwrites a trailing entry with the same
	 * primary index.
	 */
	private ArrayList<DualReading> readings = new ArrayList<DualReading>();
	private String name = "";
	private String label = "";
	private double minValue = 0d;
	private double maxValue = 0d;
	private double average = 0d;
	private double stdDev = 0d;
	/**
	 * Null until setSettings runs; it then refers to a separate Measurement filled from the
	 * caller's.
	 */
	private Measurement settings;
	private String unit = "";
	private String serial = "";
	private String description = "";
	
	private final Calibration primary;
	private final Source secondary;
	private final Parameter current;
	private final Parameter voltage;
	private final ObservableValue range;

	public Measurement2() {
		super();
		
		primary = new Calibration();
		secondary = new Source();
		current = new Parameter(3, -0.1D);
		voltage = new Parameter(4, -0.1D);
		range = new ObservableValue(5, -15);		
	}

	public Measurement2(String name, String label) {
		super();
		
		this.name = name;
		this.label = label;
		
		primary = new Calibration();
		secondary = new Source();
		current = new Parameter(3, -0.1D);
		voltage = new Parameter(4, -0.1D);
		range = new ObservableValue(5, -15);		
	}

	public String getName() {
		return name;
	}

	public void setCurrent(double current) {
		this.current.setValue(current);
	}

	public void setRange(int range) {
		this.range.setValue(range);
	}

	/**
	 * Copies nine properties into a fresh Measurement, so later setter calls on the caller's
	 * object don't change this copy; a null argument throws NullPointerException at the first
	 * getter.
	 */
	public void setSettings(Measurement settings) {
		this.settings = new Measurement();

		this.settings.setTimestamp(settings.getTimestamp());
		this.settings.setRange(settings.getRange());
		this.settings.setChannel(settings.getChannel());
		this.settings.setStatus(settings.getStatus());
		this.settings.setReading(settings.getReading());
		this.settings.setSummary(settings.getSummary());
		this.settings.setDetails(settings.getDetails());
		this.settings.setSamples(settings.getSamples());
		this.settings.setPrecision(settings.getPrecision());
	}

	/**
	 * Only the last entry is compared: with primary indexes 1, 2 stored, adding another 2 leaves 1
	 * and the new 2, while adding 1 appends to give 1, 2, 1.
	 */
	public void addReading(DualReading reading) {
        // Replace the last reading when it has the same index
        if (readings.size() > 0) {
            int index = readings.size() - 1;
            int count = readings.get(index).getPrimaryIndex();
            if (reading.getPrimaryIndex() == count) {
                readings.remove(index);
            }
        }

        readings.add(reading);
	}

	public void copyPrimary(Calibration primary) {
		this.primary.setValue(primary.getValue());
		this.primary.setMinIndex(primary.getMinIndex());
		this.primary.setMaxIndex(primary.getMaxIndex());
	}

	public void copySecondary(Source secondary) {
		this.secondary.setLevel(secondary.getLevel());
		this.secondary.setMode(secondary.getMode());
		this.secondary.setRange(secondary.getRange());
	}

	public void setName(String value) {
		this.name = value;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public void setType(short type) {
		this.type = type;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setVoltage(double d) {
		this.voltage.setValue(d);
	}

	public void setSamples(int samples) {
		this.rangeIndex = samples;
	}

	public int getType() {
		return type;
	}

	 public void setMinValue(double value) {
		this.minValue = value;
	}

	public Date getDate() {
		return date;
	}

	public void setMaxValue(double max) {
		this.maxValue = max;
	}

	public Measurement getSettings() {
		return settings;
	}

	public void setAverage(double average) {
		this.average = average;
	}

	/**
	 * Throws IndexOutOfBoundsException when no reading has been added.
	 */
	public DualReading getLastReading() {
		return readings.get(readings.size() - 1);
	}

	public void setStdDev(double stdDev) {
		this.stdDev = stdDev;
	}

	/**
	 * Returns the live list, so entries added through it skip the replacement rule in addReading.
	 */
	public ArrayList<DualReading> getReadings() {
		return readings;
	}

	public Calibration getPrimary() {
		return primary;
	}

	public Source getSecondary() {
		return secondary;
	}

	public int getRange() {
		return range.getValue();
	}

	public double getCurrent() {
		return current.getValue();
	}

	public double getVoltage() {
		return voltage.getValue();
	}

	public int getSamples() {
		return rangeIndex;
	}

	public double getMinValue() {
		return minValue;
	}

	public double getMaxValue() {
		return maxValue;
	}

	public double getAverage() {
		return average;
	}

	public double getStdDev() {
		return stdDev;
	}

	// The capacitance (nF, -15 until read) and the dielectric discharge as the controller names them
	public int getCapacitance() { return getRange(); }
	public void setCapacitance(int capacitance) { setRange(capacitance); }
	public double getDischarge() { return getVoltage(); }
	public void setDischarge(double discharge) { setVoltage(discharge); }

	// The names the test files use: the mode is kept in samples
	public void setMode(int mode) { setSamples(mode); }
	public int getMode() { return getSamples(); }
	public void setPrimary(Calibration primary) { copyPrimary(primary); }
	public void setSecondary(Source secondary) { copySecondary(secondary); }
}
