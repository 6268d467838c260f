/*
 * Turns a resistance in ohms into display text for range indexes 0 to 5, picking the unit prefix
 * and decimals by magnitude. Negatives give "- - -", values past a range's ceiling give
 * "overrange", and any other range index gives an empty string. Digits come from the truncating
 * formats inherited from UnitFormat, so they are cut rather than rounded.
 */
package com.soldarix.display;

import com.soldarix.meter.UnitFormat;

public class ResistanceFormatter extends UnitFormat {

	public static String formatResistance(int range, double value) {

		if (value < 0) {
			return "- - -";
		}
		
		String str = "";
		switch (range) {

			case 0:
				if (value < 200) {
					str = twoDecimalFormat.format(value) + " " + "\u03a9";
				}
				else if (value < 2200) {
					str = oneDecimalFormat.format(value) + " " + "\u03a9";
				}
				else {
					str = "overrange";
				}
				break;
			
			case 1:
				if (value < 22) {
					str = threeDecimalFormat.format(value) + " " + "\u03a9";
				}
				else {
					str = "overrange";
				}
				break;
				
			case 2:
				if (value < 0.2) {
					// Milliohm branches scale by 1E3, so 0.125 here prints as 125.00 mΩ.
					str = twoDecimalFormat.format(value * 1E3) + " m" + "\u03a9";
				}
				else if (value < 2.2) {
					str = oneDecimalFormat.format(value * 1E3) + " m" + "\u03a9";
				}
				else {
					str = "overrange";
				}
				break;

			case 3:
				if (value <= 0.22) {
					str = twoDecimalFormat.format(value * 1E3) + " m" + "\u03a9";
				}
				else {
					str = "overrange";
				}
				break;

			case 4:
				if (value < 0.2) {
					str = twoDecimalFormat.format(value * 1E3) + " m" + "\u03a9";
				}
				else if (value < 1.1) {
					str = oneDecimalFormat.format(value * 1E3) + " m" + "\u03a9";
				}
				else {
					str = "overrange";
				}
				break;

			case 5:
				if (value <= 0.0022) {
					// Values up to 0.0022 Ω print as whole microohms, with any fraction dropped.
					str = integerFormat.format(value * 1E6) + " " + "\u00b5" + "\u03a9";
				}
				else if (value <= 0.022) {
					str = threeDecimalFormat.format(value * 1E3) + " m" + "\u03a9";
				}
				else if (value < 0.22) {
					str = twoDecimalFormat.format(value * 1E3) + " m" + "\u03a9";
				}
				else {
					str = "overrange";
				}
				break;
		}

		return str;
	}
	
}
