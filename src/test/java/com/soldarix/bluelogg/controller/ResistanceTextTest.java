/*
 * Compares UnitFormat.formatOhms and ResistanceFormatter.formatResistance range by range, with
 * text choosing one of them by model number.
 */
package com.soldarix.bluelogg.controller;

import com.soldarix.display.ResistanceFormatter;
import com.soldarix.meter.UnitFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * The MPK257 screens format resistance with UnitFormat and the MPK256 with ResistanceFormatter:
 * the same text per current range but for the micro-ohm digits of the 10 A range.
 */
@RunWith(RobolectricTestRunner.class)
public class ResistanceTextTest {

    @Test
    public void theTenAmpereRangeShowsMicroOhmsWithADecimalOnlyOnTheMpk257() {
        // 0.0009765625 Ω is 976.5625 µΩ. UnitFormat shows it as 976.5, and ResistanceFormatter
        // shows 976 with the fraction cut off, not rounded up to 977.
        assertEquals("976.5 \u00b5\u03a9", UnitFormat.formatOhms(5, 0.0009765625));
        assertEquals("976 \u00b5\u03a9", ResistanceFormatter.formatResistance(5, 0.0009765625));
        assertEquals("15.000 m\u03a9", UnitFormat.formatOhms(5, 0.015));
        assertEquals("15.000 m\u03a9", ResistanceFormatter.formatResistance(5, 0.015));
    }

    @Test
    public void eachRangeSwitchesUnitsAndDigitsAndEndsInOverrange() {
        // The loop runs every case below once for each formatter.
        for (int model = 256; model <= 257; model++) {
            assertEquals("150.00 \u03a9", text(model, 0, 150));
            assertEquals("1500.0 \u03a9", text(model, 0, 1500));
            // In range 0, 1500 Ω still fits with one decimal, while 2200 Ω is overrange.
            assertEquals("overrange", text(model, 0, 2200));
            assertEquals("12.345 \u03a9", text(model, 1, 12.3456));
            assertEquals("150.00 m\u03a9", text(model, 2, 0.15));
            assertEquals("1500.0 m\u03a9", text(model, 2, 1.5));
            assertEquals("220.00 m\u03a9", text(model, 3, 0.22));
            // In range 3, 0.22 Ω is the largest value shown; 0.221 Ω is overrange.
            assertEquals("overrange", text(model, 3, 0.221));
            // 0.99999 Ω gives 999.9 mΩ: the digits are cut, not rounded up to 1000.0.
            assertEquals("999.9 m\u03a9", text(model, 4, 0.99999));
            assertEquals("overrange", text(model, 5, 0.22));
            // A negative value in range 5 shows dashes, and range 6 gives an empty string.
            assertEquals("- - -", text(model, 5, -1));
            assertEquals("", text(model, 6, 1));
        }
    }

    private static String text(int model, int range, double ohms) {
        return model == 257 ? UnitFormat.formatOhms(range, ohms) : ResistanceFormatter.formatResistance(range, ohms);
    }
}
