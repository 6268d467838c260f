/*
 * Static helpers that turn raw numbers and dates into display strings. The decimal formatters
 * truncate instead of rounding, and formatCurrent reads MeterProtocol's static range fields, so
 * its output depends on the last model parsed.
 */
package com.soldarix.measurement;

import com.soldarix.device.Codec;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ValueFormat {

    protected static final SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");
    protected static final DecimalFormat localFormat = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());
    protected static final DecimalFormat integerFormat;
    protected static final DecimalFormat oneDecimalFormat;
    protected static final DecimalFormat twoDecimalFormat;
    protected static final DecimalFormat threeDecimalFormat;
    protected static final DecimalFormat twoDigitFormat;

    static {
        DecimalFormatSymbols symbols = localFormat.getDecimalFormatSymbols();

        localFormat.setDecimalFormatSymbols(symbols);

        // RoundingMode.DOWN truncates, so 1.239 prints as 1.23 with two decimals; twoDigitFormat
        // keeps the default rounding but is only given ints here.
        integerFormat = new DecimalFormat("0");
        integerFormat.setRoundingMode(RoundingMode.DOWN);
        oneDecimalFormat = new DecimalFormat("0.0");
        oneDecimalFormat.setRoundingMode(RoundingMode.DOWN);
        twoDecimalFormat = new DecimalFormat("0.00");
        twoDecimalFormat.setRoundingMode(RoundingMode.DOWN);
        threeDecimalFormat = new DecimalFormat("0.000");
        threeDecimalFormat.setRoundingMode(RoundingMode.DOWN);
        twoDigitFormat = new DecimalFormat("00");
    }

    /**
     * Takes amperes. From 1 mA up it prints truncated milliamps, e.g. 0.0012345 gives 1.23 mA.
     * Below that it converts to microamps: values under MeterProtocol.minimumValue print as that
     * limit with unitLabel, so 20 µA with the default 50 gives "< 50 µA", and anything else prints
     * as whole microamps, e.g. 0.000345 gives 345 µA.
     */
    public static String formatCurrent(double v) {
        if (v >= 0.001) {
            return twoDecimalFormat.format(v * 1000.0) + " mA";
        }
        else {
            double micro = v * 1000000.0;

            if (micro < MeterProtocol.minimumValue) {
                return "< " + MeterProtocol.minimumValue + " " + MeterProtocol.unitLabel;
            }
            else {
                return integerFormat.format(micro) + " " + "\u00B5" + "A";
            }
        }
    }

    /**
     * 125 seconds gives 02:05; minutes are not wrapped into hours, so 6000 seconds gives 100:00.
     */
    public static String formatMinutesSeconds(int v) {
        int seconds = v % 60;
        int minutes = v / 60;

        return twoDigitFormat.format(minutes) + ":" + twoDigitFormat.format(seconds);
    }

    public static String formatTimeOfDay(int v, Date date) {
        // Code 4 selects the 24-hour pattern; any other value gives 12-hour hours with no AM/PM
        // marker.
        String pattern = "hh:mm";

        if (v == 4) {
            pattern = "HH:mm";
        }

        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.ENGLISH);

        return formatter.format(date);
    }

    public static String formatDateCoded(Date date, int mins, int type) {
        return Codec.formatDate(date, mins, type);
    }

    public static String formatKilovolts(int value) {
        // Divides by 1000 and truncates to one decimal, so 1234 gives 1.2 kV.
        return oneDecimalFormat.format(value / 1000.0) + " kV";
    }

    public static String formatDateByPattern(int code, Date date) {
        String pattern;

        // default shares case 0's block, so any unknown code falls back to yyyy-MM-dd.
        switch (code) {
            case 1: {
                pattern = "MM/dd/yyyy";
                break;
            }
            case 2: {
                pattern = "dd/MM/yyyy";
                break;
            }
            default:
            case 0: {
                pattern = "yyyy-MM-dd";
                break;
            }
        }

        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.ENGLISH);

        return formatter.format(date);
    }
}
