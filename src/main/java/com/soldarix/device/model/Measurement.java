package com.soldarix.device.model;

import java.util.ArrayList;

/**
 * One object of a TM25R test: its name, its GPS fix (as stored: plain text) and its readings.
 */
public class Measurement {
    private String name;
    private String latitude = "", longitude = "", altitude = "", accuracy = "";
    private ArrayList<ObjectRecord> records = new ArrayList<>();

    public Measurement(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public ArrayList<ObjectRecord> getRecords() { return records; }
    public ArrayList<ObjectRecord> getResults() { return records; }
    public ArrayList<ObjectRecord> getTests() { return records; }

    public void addRecord(ObjectRecord record) {
        records.add(record);
    }

    /** the newest reading, or null while there is none */
    public ObjectRecord getLastRecord() {
        return records.isEmpty() ? null : records.get(records.size() - 1);
    }

    /** drops the reading with the given name (test number) */
    public void removeTest(String testName) {
        for (int i = 0; i < records.size(); i++)
            if (records.get(i).getName().equals(testName)) {
                records.remove(i);
                return;
            }
    }

    public String getLatitude() { return latitude; }
    public void setLatitude(String latitude) { this.latitude = latitude; }

    public String getLongitude() { return longitude; }
    public void setLongitude(String longitude) { this.longitude = longitude; }

    public String getAltitude() { return altitude; }
    public void setAltitude(String altitude) { this.altitude = altitude; }

    public String getAccuracy() { return accuracy; }
    public void setAccuracy(String accuracy) { this.accuracy = accuracy; }
}
