package com.soldarix.bluelogg;

/**
 * One saved test as the test managers list it: the table or record that holds it and what the list shows.
 */
public class TestRecord {
	public String tableName;
	public String recordCode;
	public String model;
	public String serial;
	public String testNumber;
	public String number;
	public String date;
	public String time;
}
