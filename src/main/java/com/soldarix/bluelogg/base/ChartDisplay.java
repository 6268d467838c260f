/*
 * Declares what a display of readings offers its callers: a bitmap export, loading a batch of
 * readings or adding one at a time, clearing data, several string setters and an integer mode.
 */
package com.soldarix.bluelogg.base;

import android.graphics.Bitmap;

import com.soldarix.measure.DualReading;
import com.soldarix.measure.Measurement;

import java.util.ArrayList;

public interface ChartDisplay {
    Bitmap getChartBitmap();

    void addColumn(String string);

    void setSubtitle(String value);

    void addHeader(String date);

    void addFooter(String value);

    void addRow(String string);

    void setSelectedRow(int i);

    void loadSamples(ArrayList<DualReading> samples);

    void addSample(DualReading reading, Measurement measurement, boolean force, boolean unused);

    void setLabel(String value);

    void setNote(String note);

    void showRow(int index);

    void clearData();

    void setUnit(String unit);

    int getMode();
}
