/*
 * Turns meter readings into display strings, scaling ohms, currents, capacitance, volts,
 * durations, clock times and dates each to a unit, while parseValue maps an ohms label back to a
 * number. Most numeric output goes through DecimalFormat patterns set to RoundingMode.DOWN, so
 * extra digits are cut rather than rounded. The top ohm band is bounded by maxValueScale, which
 * subclasses may lower.
 */
package com.soldarix.measure;

import com.soldarix.device.Codec;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ValueFormatter {
    protected DecimalFormat
        numberFormat,
        wholeFormat,
        oneDecimalFormat,
        twoDecimalFormat,
        threeDecimalFormat,
        twoDigitFormat;
    protected final SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");
    protected int maxValueScale;

    public ValueFormatter() {
        DecimalFormatSymbols
            symbols;
        // Locale-aware with grouping, so formatVolts shows 1000 as 1,000 V in a locale that groups
        // with commas.
        numberFormat = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());
        symbols = numberFormat.getDecimalFormatSymbols();
        numberFormat.setDecimalFormatSymbols(symbols);

        // Built from a pattern, these formats use the default locale's symbols, so the decimal
        // separator can be a comma; DOWN makes 0.999 print as 0 here.
        wholeFormat = new DecimalFormat("0");
        wholeFormat.setRoundingMode(RoundingMode.DOWN);
        oneDecimalFormat = new DecimalFormat("0.0");
        oneDecimalFormat.setRoundingMode(RoundingMode.DOWN);        
        twoDecimalFormat = new DecimalFormat("0.00");
        twoDecimalFormat.setRoundingMode(RoundingMode.DOWN);        
        threeDecimalFormat = new DecimalFormat("0.000");
        threeDecimalFormat.setRoundingMode(RoundingMode.DOWN);        
        twoDigitFormat = new DecimalFormat("00");
        maxValueScale = 15;
    }

    /**
     * Expects an integer, a space, then a prefix: 5 M gives 5 × 1000000 = 5.0E6, and a prefix
     * other than k, M or G counts as 1.0E12. A decimal base such as 2.5 throws
     * NumberFormatException, and text without a space throws ArrayIndexOutOfBoundsException.
     */
    public double parseValue(String str) {
        String[]
            strParts;
        double
            nBaseMultiplier;
        long
            nBase,
            nMultiplier;
        strParts = str.split(" ");
        nBase = Integer.parseInt(strParts[0]);
        if(strParts[1].startsWith("k"))
            nMultiplier = 1000L;
        else
        if(strParts[1].startsWith("M"))
            nMultiplier = 1000000L;
        else
        if(strParts[1].startsWith("G"))
            nMultiplier = 1000000000L;
        else
            nMultiplier = 1000000000000L;
        
        nBaseMultiplier = nBase * nMultiplier;
        
        return nBaseMultiplier;
    }    

    /**
     * Picks a unit and decimal count by band, cutting extra digits: 950000 gives 950 kΩ, 2345678
     * gives 2.34 MΩ, and 3.456E12 gives 3.45 TΩ. Above maxValueScale TΩ, 15 by default, the result
     * is overrange with no Ω.
     */
    public String formatOhms(double value) {
        StringBuilder builder = new StringBuilder();
    
        if(value <= 950000.0) { //in kilo ohms
	    builder.append(wholeFormat.format(value / 1000));
	    builder.append(" k");
	} else if(value > 950000.0 && value <= 10500000.0) { //in mega ohms
	    builder.append(twoDecimalFormat.format(value / 1000000));
	    builder.append(" M");
	} else if(value > 10500000.0 && value <= 105000000.0) { //in mega ohms
	    builder.append(oneDecimalFormat.format(value / 1000000));
	    builder.append(" M");
	} else if(value > 105000000.0 && value <= 1050000000.0) {
	    builder.append(wholeFormat.format(value / 1000000));
	    builder.append(" M");
	} else if(value> 1050000000.0 && value <= 10500000000.0) {
	    builder.append(twoDecimalFormat.format(value / 1000000000));
	    builder.append(" G");
	} else if(value> 10500000000.0 && value <= 95000000000.0) {
	    builder.append(oneDecimalFormat.format(value / 1000000000));
	    builder.append(" G");
	} else if(value > 95000000000.0 && value <= 950000000000.0) {
	    builder.append(wholeFormat.format(value / 1000000000));
	    builder.append(" G");
  	} else if(value <= maxValueScale * 1000000000000.0) {
	    builder.append(twoDecimalFormat.format(value / 1000000000000L));
	    builder.append(" T");
	} else
	    return "overrange";
	
        builder.append("\u03a9"); //append omega character
        return builder.toString();
    }


    /**
     * Whole units only, with band edges at exact powers of 1000, so 2.5E6 gives 2 MΩ. There is no
     * overrange case.
     */
    public String formatOhmsFloat(float value) {
        StringBuilder builder = new StringBuilder();
    
        if(value < 1000000) { //in kilo ohms
	    builder.append(wholeFormat.format(value / 1000));
		builder.append(" k");
		
	} else if(value >= 1000000 && value < 1000000000) { //in mega ohms
	    builder.append(wholeFormat.format(value / 1000000));
	    builder.append(" M");
	} else if(value >= 1000000000 && value < 1000000000000.0f) {
	    builder.append(wholeFormat.format(value / 1000000000));
	    builder.append(" G");
	} else {
	    builder.append(wholeFormat.format(value / 1000000000000.0f));
	    builder.append(" T");
	}
	
        builder.append("\u03a9"); //append omega character
        return builder.toString();
    }

    public String formatVolts(int value) {
        return numberFormat.format(value) + " V";
    }
    /**
     * elapsedTime 4 selects the 24-hour HH:mm; any other value gives the 12-hour hh:mm without an
     * AM/PM marker, so 15:30 shows as 03:30.
     */
    public String formatTime(int elapsedTime, Date time) {
        String pattern;
        if(elapsedTime == 4) {
            pattern = "HH:mm";
        } else {
            pattern = "hh:mm";
        } 
        SimpleDateFormat timeFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
        return timeFormat.format(time);
    }
    public String formatDate(Date date, int dateStyle, int fieldSpacing) {
        return Codec.formatDate(date, dateStyle, fieldSpacing);
    }
    
    /**
     * Minutes are not capped at 60: 125 gives 02:05, and 3725 gives 62:05.
     */
    public String formatDuration(short interval) {
        StringBuilder builder = new StringBuilder();
        int 
            minutes,
            seconds;
        seconds = (interval % 60);
        minutes = interval / 60;
        builder.append(twoDigitFormat.format(minutes));
        builder.append(":");
        builder.append(twoDigitFormat.format(seconds));
        return builder.toString();
    }
    /**
     * Bands sit just under each decade: one-decimal nA below about 0.099 µA, whole nA below about
     * 0.99 µA, then µA with two, one and no decimals up to about 0.99 mA, and two-decimal mA
     * beyond that. For example, 3.0E-4 A falls in the whole-µA band.
     */
    public String formatCurrent(double current) {
        StringBuilder builder = new StringBuilder();
        if(current < 9.909999999999998e-08)
            builder.append(oneDecimalFormat.format(current * 1.0000000000000001E09)).append(" nA");
        
	else if(current < 9.900999999999998e-07)
            builder.append(wholeFormat.format(current * 1.0000000000000001E09)).append(" nA");
        
	else if(current < 9.91e-06)
            builder.append(twoDecimalFormat.format(current * 1000000.0d)).append(" ").append("\u00b5").append("A");
        
	else if(current < 9.991e-05)
            builder.append(oneDecimalFormat.format(current * 1000000.0d)).append(" ").append("\u00b5").append("A");
        
	else if(current < 0.0009901)
            builder.append(wholeFormat.format(current * 1000000.0d)).append(" ").append("\u00b5").append("A");
        
	else
	    builder.append(twoDecimalFormat.format(current * 1000)).append(" mA");
        return builder.toString();
    }    

    public String formatCapacitance(int value) {
        StringBuilder builder = new StringBuilder();
        // Only 1 to 10000 show a value: 2500 gives 2.50 µF and 470 gives 470 nF, while zero,
        // negative or larger values give dashes.
        if(value <= 10000 && value > 0) {
	    if(value >= 1000)
	        builder.append(twoDecimalFormat.format((double) value / 1000)).append(" ").append("\u00b5").append("F");
	    else
                builder.append(value).append(" nF");
        } else
	    builder.append(" - - - ");
	    
        return builder.toString();
    }

    public String formatDateStyle(int dateStyle, Date date) {
        String pattern;
        // 1 puts the month first, 2 puts the day first, and any other value gives year-month-day.
        switch(dateStyle) {
            case 1: 
                pattern = "MM/dd/yyyy";
                break;
            case 2:
                pattern = "dd/MM/yyyy";
                break;
            default:
                pattern = "yyyy-MM-dd";
                break;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
        return dateFormat.format(date);
    }
    public String formatPlain(double value) {
        // Negative values and values from 100000 up give dashes; others keep two truncated
        // decimals.
        return (value >= 100000 || value < 0) ? " - - - " : twoDecimalFormat.format(value);
    }


} //ValueFormatter
