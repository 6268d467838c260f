/*
 * Static helpers that turn readings, times and codes into display text, sharing four truncating
 * DecimalFormat instances and a UTC mm:ss formatter that subclasses such as ResistanceFormatter
 * also use. Label lookups read the labelPairs and unitLabels arrays of DeviceSession, and date
 * text comes from a fresh SimpleDateFormat per call or from Codec.
 */
package com.soldarix.meter;

import com.soldarix.device.Codec;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class UnitFormat {
	protected static final SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");

	/**
	 * Each format here truncates toward zero once the static block runs, so twoDecimalFormat
	 * prints 1.999 as 1.99 and -1.999 as -1.99.
	 */
	protected static DecimalFormat integerFormat = new DecimalFormat("0");
	protected static DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");
	protected static DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
	protected static DecimalFormat threeDecimalFormat = new DecimalFormat("0.000");

	static {
		// Truncate instead of rounding
		integerFormat.setRoundingMode(RoundingMode.DOWN);
		oneDecimalFormat.setRoundingMode(RoundingMode.DOWN);
		twoDecimalFormat.setRoundingMode(RoundingMode.DOWN);
		threeDecimalFormat.setRoundingMode(RoundingMode.DOWN);
		// Durations are offsets from the epoch, so format them without a zone offset
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Anything under 1 V, negatives included, prints as whole truncated millivolts, so 0.25f gives
	 * 250 mV and -0.5f gives -500 mV.
	 */
	public static String formatVoltage(float value) {
		String vstr;
		if (value < 1f) {
			vstr = UnitFormat.integerFormat.format(value * 1E3f) + " mV";
		}
		else {
			vstr = UnitFormat.twoDecimalFormat.format(value) + " V";
		}
		return vstr;
	}

	public static String getMaterialName(int material) {
		String name = "";
		switch (material) {
		case 0:
			name = "Cu";
			break;
		case 1:
			name = "Al";
			break;
		default:
			break;
		}
		return name;
	}

	/**
	 * Pairs sit side by side, so index 3 with id 1 reads position 7; only positions past the end
	 * return "Error", while a negative position throws ArrayIndexOutOfBoundsException.
	 */
	public static String lookupEntry(int index, int id) {
		// Entries are stored in pairs
		int pos = index * 2 + id;
		
		if (pos >= DeviceSession.labelPairs.length)
			return "Error";
		
		return DeviceSession.labelPairs[pos];
	}

	/**
	 * The locale is lowercased, so "PT-BR" matches the Portuguese branch; status codes other than
	 * 1, 2 and 4 yield an empty string, and a null locale throws NullPointerException.
	 */
	public static String getStatusMessage(int status, String locale) {

		String msg = "";
		locale = locale.toLowerCase();
		switch (status) {
			case 1: {
				msg = locale.startsWith("pt") ? "Aguarde" :
					  locale.startsWith("es") ? "Aguardar" : "Wait";
				break;
			}

			case 2: {
				msg = locale.startsWith("pt") ? "Fora de escala" :
					  locale.startsWith("es") ? "Fuera de rango" : "Overrange";
				break;
			}

			case 4: {
				msg = locale.startsWith("pt") ? "Corrente baixa" :
					  locale.startsWith("es") ? "Corriente baja" : "Low current";
				break;
			}
		}

		return msg;		
	}

	/**
	 * A timeFormat of 4 gives 24-hour text and any other value 12-hour text with no AM/PM marker;
	 * the parameter hides the shared timeFormat field here.
	 */
	public static String formatTimeOfDay(final int timeFormat, final Date time) {
		String format = timeFormat == 4 ? "HH:mm" : "hh:mm";
		return new SimpleDateFormat(format, Locale.ENGLISH).format(time);
	}

	public static String formatDate(final Date date, final int format, final int separator) {
		return Codec.formatDate(date, format, separator);
	}

	/**
	 * Hours are not in the pattern, so 125 seconds give 02:05 and 3725 seconds also give 02:05.
	 */
	public static String formatDuration(final short length) {
		// seconds -> mm:ss
		return timeFormat.format(new Date(length * 1000L));
	}

	public static String[] getUnitLabels() {
		return DeviceSession.unitLabels;
	}

	/**
	 * Scales 0 to 2 show milliamps with two, one and no decimals, 3 and 4 show amps with two, 5
	 * with one, and any other scale gives an empty string; 0.25 at scale 2 prints 250 mA.
	 */
	public static String formatCurrent(int scale, final double value) {

		String str = "";
		switch (scale) {
			
		case 0:
			str = twoDecimalFormat.format(value * 1E3) + " mA";
			break;
			
		case 1:
			str = oneDecimalFormat.format(value * 1E3) + " mA";
			break;

		case 2:
			str = integerFormat.format(value * 1E3) + " mA";
			break;

		case 3:
			str = twoDecimalFormat.format(value) + " A";
			break;

		case 4:
			str = twoDecimalFormat.format(value) + " A";
			break;

		case 5:
			str = oneDecimalFormat.format(value) + " A";
			break;
		}

		return str;
	}

	public static String formatDateStyle(int fmt, final Date date) {
		String pattern;
		switch (fmt) {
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
		return new SimpleDateFormat(pattern, Locale.ENGLISH).format(date);
	}

	/**
	 * Index 2 returns entries 4 and 5; unlike lookupEntry there is no end check, so an index past
	 * the array throws ArrayIndexOutOfBoundsException.
	 */
	public static String[] getLabelPair(int index) {
		int pos = index * 2;
		return new String[] { DeviceSession.labelPairs[pos], DeviceSession.labelPairs[pos+1] };
	}
	
	/**
	 * Uses the same range ceilings as ResistanceFormatter.formatResistance, but its range 5
	 * microohm branch keeps one decimal. Range 3 is the only range whose top ceiling, 0.22, is
	 * included.
	 */
	public static String formatOhms(int range, double value) {
		
		if (value < 0) {
			return "- - -";
		}
		
		String text = "";
		switch (range) {

			case 0:
				if (value < 200) {
					text = twoDecimalFormat.format(value) + " " + "\u03a9";
				}
				else if (value < 2200) {
					text = oneDecimalFormat.format(value) + " " + "\u03a9";
				}
				else {
					text = "overrange";
				}
				break;
			
			case 1:
				if (value < 22) {
					text = threeDecimalFormat.format(value) + " " + "\u03a9";
				}
				else {
					text = "overrange";
				}
				break;
				
			case 2:
				if (value < 0.2) {
					text = twoDecimalFormat.format(value * 1E3) + " m" + "\u03a9";
				}
				else if (value < 2.2) {
					text = oneDecimalFormat.format(value * 1E3) + " m" + "\u03a9";
				}
				else {
					text = "overrange";
				}
				break;

			case 3:
				if (value <= 0.22) {
					text = twoDecimalFormat.format(value * 1E3) + " m" + "\u03a9";
				}
				else {
					text = "overrange";
				}
				break;

			case 4:
				if (value < 0.2) {
					text = twoDecimalFormat.format(value * 1E3) + " m" + "\u03a9";
				}
				else if (value < 1.1) {
					text = oneDecimalFormat.format(value * 1E3) + " m" + "\u03a9";
				}
				else {
					text = "overrange";
				}
				break;

			case 5:
				if (value <= 0.0022) {
					text = oneDecimalFormat.format(value * 1E6) + " " + "\u00b5" + "\u03a9";
				}
				else if (value <= 0.022) {
					text = threeDecimalFormat.format(value * 1E3) + " m" + "\u03a9";	
				}
				else if (value < 0.22) {
					text = twoDecimalFormat.format(value * 1E3) + " m" + "\u03a9";
				}
				else {
					text = "overrange";
				}
				break;
		}

		return text;
	}

	/**
	 * Celsius values above 70 show as "> 70 ℃" and negatives as "0 ℃"; Fahrenheit has no clamp and
	 * truncates to whole degrees, so 37.5 gives 99 ℉. Other scales give an empty string.
	 */
	public static String formatTemperature(int scale, double value) {
		String result = "";
		switch (scale) {
			case 0:
				// Celsius
				if (value > 70.0f)
					return "> 70 ℃";

				if (value < 0.0f)
					return "0 ℃";

				result = oneDecimalFormat.format(value) + " ℃";
				break;

			case 1:
				// Fahrenheit
				double fah = value;
				// Every value is converted, so 25 gives 77 ℉.
				fah = (value * 1.8 + 32.0);
				
				result = integerFormat.format(fah) + " ℉";
				break;
		}

		return result;
	}
	
}
