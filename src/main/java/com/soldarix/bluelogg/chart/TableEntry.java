package com.soldarix.bluelogg.chart;

/**
 * One row of the test table: elapsed time ("mm:ss"), voltage and current, as shown.
 */
public class TableEntry {

    private final String first;
    private final String second;
    private final String third;

    public TableEntry(String first, String second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }

    public String getThird() {
        return third;
    }
}
