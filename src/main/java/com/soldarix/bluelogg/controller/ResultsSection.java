/*
 * Marks where one measurement's rows begin in the results table, along with that measurement's
 * header details.
 */
package com.soldarix.bluelogg.controller;

public class ResultsSection {
    public int rowIndex;
    public int number;
    public String date = "";
    public String temperatureSet = "";
    public String metal = "";

    public ResultsSection(int rowIndex, int sectionNumber){
        this.rowIndex = rowIndex;
        this.number = sectionNumber;
    }
}
