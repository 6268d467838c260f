package com.soldarix.bluelogg.extended;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Custom class to filter int values
 */

public class RangeInputFilter implements InputFilter
{

    private int minValue;
    private int maxValue;

    /**
     * Constructor
     *
     * @param minValue User defined minimum acceptable value.
     * @param maxValue User defined maximum acceptable value.
     */
    public RangeInputFilter(int minValue, int maxValue){

        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /**
     * Method to check if the int value is on the current range
     *
     * @param min Minimum acceptable value as user defined.
     * @param max Maximum acceptable value specified by user.
     * @param value The int value which is at present entered by user.
     *
     * @return true / false based on the value of min, max and value.
     */
    private boolean isInRange(int min, int max, int value){

        // Inclusive, with the bounds in either order: (100, 1) accepts the same values as (1,
        // 100).
        return max > min ? value >= min && value <= max : value >= max && value <= min;
    }

    @Override
    public CharSequence filter(CharSequence source, int start,
                               int end, Spanned dest, int dstart, int dend) {

        try{
            // The candidate is the text as it would be after the edit, with dest[dstart, dend)
            // replaced by source[start, end). In range 1 to 100, typing "5" then "0" gives 50 and
            // is accepted, while "00" would give 500 and be rejected.
            String result = dest.subSequence(0, dstart).toString()
                    + source.subSequence(start, end)
                    + dest.subSequence(dend, dest.length());
            int val = Integer.parseInt(result);
            if(isInRange(minValue, maxValue, val))
                return null;
        }catch (NumberFormatException nfe){}

        // Rejects the edit. Non-digits and values beyond int range also end up here.
        return "";
    }
}
