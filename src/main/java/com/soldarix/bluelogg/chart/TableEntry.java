package com.soldarix.bluelogg.chart;

import com.soldarix.bluelogg.Reading;

/**
 * One row of the test table: elapsed time ("mm:ss"), voltage and current, as shown.
 */
public class TableEntry extends Reading {

    public TableEntry(String first, String second, String third) {
        super(first, second, third, "");
    }
}
