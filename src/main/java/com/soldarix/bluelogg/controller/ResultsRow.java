package com.soldarix.bluelogg.controller;

/**
 * One reading of the results table as the texts shown in its cells.
 */
public class ResultsRow {
    public String elapsed;
    public String resistance;
    public String resistanceComp;
    public String temperature;
    public String current;

    public ResultsRow(String elapsed, String resistance, String resistanceComp, String temperature, String current){
        this.elapsed = elapsed;
        this.resistance = resistance;
        this.resistanceComp = resistanceComp;
        this.temperature = temperature;
        this.current = current;
    }
}
