/*
 * Checks RangeInputFilter on typed text: filter returns null to accept and an empty string to
 * reject, judging by the text the edit would produce.
 */
package com.soldarix.bluelogg.extended;

import android.text.SpannedString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class RangeInputFilterTest {

    /**
     * Simulates typing typed at the end of old, replacing nothing.
     */
    private static CharSequence type(RangeInputFilter filter, String old, String typed) {
        return filter.filter(typed, 0, typed.length(), new SpannedString(old), old.length(), old.length());
    }

    @Test
    public void acceptsOnlyIntegersWhoseNewTextLiesInRange() {
        RangeInputFilter minutes = new RangeInputFilter(1, 90);
        assertNull(type(minutes, "", "5"));
        // Typing "0" after "9" makes 90, which lies inside 1..90, while "91", "0" and "1a" fall
        // outside the range or are not integers.
        assertNull(type(minutes, "9", "0"));
        assertEquals("", type(minutes, "9", "1"));
        assertEquals("", type(minutes, "", "0"));
        assertEquals("", type(minutes, "1", "a"));
        // Typing over the selected "90" leaves just the new digit
        assertNull(minutes.filter("5", 0, 1, new SpannedString("90"), 0, 2));
        // Bounds given the other way round mean the same range
        assertNull(type(new RangeInputFilter(59, 0), "3", "0"));
        assertEquals("", type(new RangeInputFilter(59, 0), "6", "0"));
    }
}
