package com.soldarix.bluelogg.em4058.model;

/**
 * One EM4058 result: the row of the results list and of the report's spectrum table. The five
 * frequency values are filled only for a SCAN.
 */
public class TestResult {
    private final String testNumber, testDate, testType, distance, frequency, result, voltage, audioFile;
    private final String[] spectrum;

    /**
     * @param spectrum the values at 270, 570, 870, 1170 and 1470 Hz
     */
    public TestResult(String testNumber, String testDate, String testType, String distance, String frequency,
                      String result, String voltage, String audioFile, String[] spectrum) {
        this.testNumber = testNumber;
        this.testDate = testDate;
        this.testType = testType;
        this.distance = distance;
        this.frequency = frequency;
        this.result = result;
        this.voltage = voltage;
        this.audioFile = audioFile;
        this.spectrum = spectrum;
    }

    public String getTestNumber() { return testNumber; }
    public String getTestDate() { return testDate; }
    public String getTestType() { return testType; }
    public String getDistance() { return distance; }
    public String getFrequency() { return frequency; }
    public String getResult() { return result; }
    public String getVoltage() { return voltage; }
    public String getAudioFile() { return audioFile; }
    public String getValue270Hz() { return spectrum[0]; }
    public String getValue570Hz() { return spectrum[1]; }
    public String getValue870Hz() { return spectrum[2]; }
    public String getValue1170Hz() { return spectrum[3]; }
    public String getValue1470Hz() { return spectrum[4]; }

    /**
     * The report columns in order: #, date, type, distance, frequency, result, 270 to 1470 Hz.
     */
    public String[] getValues() {
        return new String[] {testNumber, testDate, testType, distance, frequency, result,
                spectrum[0], spectrum[1], spectrum[2], spectrum[3], spectrum[4]};
    }
}
