/*
 * Holds one table row as four final strings under three sets of names: positional getters, column
 * getters and getTime. Each alias returns the same field as its positional getter, so getColumnA
 * and getTime both return the first column.
 */
package com.soldarix.bluelogg;

/**
 * One row of a readings table: four columns of text (time first).
 */
public class Reading {
	private final String first, second, third, fourth;

	public Reading(String first, String second, String third, String fourth) {
		this.first = first;
		this.second = second;
		this.third = third;
		this.fourth = fourth;
	}

	public String getFirst() { return first; }
	public String getSecond() { return second; }
	public String getThird() { return third; }
	public String getFourth() { return fourth; }

	public String getColumnA() { return first; }
	public String getColumnB() { return second; }
	public String getColumnC() { return third; }
	public String getColumnD() { return fourth; }

	public String getTime() { return first; }
}
