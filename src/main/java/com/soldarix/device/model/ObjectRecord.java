package com.soldarix.device.model;

import java.io.File;

/**
 * One TM25R reading of an object: test number, date, R, Rc, C and L as the instrument reports
 * them, and the voice note file kept for it.
 */
public class ObjectRecord {
    private String id = "";
    private String date = "";
    private String resistance = "";
    private String compensatedResistance = "";
    private String capacitance = "";
    private String inductance = "";
    private File picture;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    /** the test number is the reading's number and its name in the lists */
    public String getNumber() { return id; }
    public String getName() { return id; }

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }

    public String getResistance() { return resistance; }
    public void setResistance(String resistance) { this.resistance = resistance; }

    public String getCompensatedResistance() { return compensatedResistance; }
    public void setCompensatedResistance(String value) { this.compensatedResistance = value; }

    public String getCapacitance() { return capacitance; }
    public void setCapacitance(String capacitance) { this.capacitance = capacitance; }

    public String getInductance() { return inductance; }
    public void setInductance(String inductance) { this.inductance = inductance; }

    /** the file the controller names by the store's annotation rule: the reading's voice note */
    public void setPicture(File picture) { this.picture = picture; }
    public File getAudioFile() { return picture; }

    /** the six table columns: number, date, R, Rc, C, L */
    public String[] getValues() {
        return new String[] {id, date, resistance, compensatedResistance, capacitance, inductance};
    }
}
