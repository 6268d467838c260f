package com.soldarix.bluelogg.controller;

import android.view.View;

import com.soldarix.meter.MeterConfig;
import com.soldarix.meter.Reading;

/**
 * The results page as the controller drives it: the shown object, its tests and their readings.
 */
public interface MeasurementPanel {

    void showObject(DatabaseHelper.ObjectInfo object);

    /**
     * Starts the block of a test. A repeat of the last test number adds to the same block.
     */
    void addTest(int testNumber, String date, String temperatureSet, String metal);

    /**
     * isNew marks a reading just taken, shown at once; stored readings are shown by endTest.
     */
    void addReading(Reading reading, MeterConfig settings, boolean isNew);

    void endTest();

    void setObjectEnabled(boolean enabled);

    void setOnCloseListener(View.OnClickListener listener);
}
