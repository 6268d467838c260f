package com.soldarix.bluelogg.controller;

import android.content.Context;

/**
 * The dial of the gauge page: one needle for the series value between the renderer's minimum and
 * maximum, with the range text as its title. The scale carries majorDivisions labelled ticks
 * (11 on 1.1 gives one every 0.1) over the renderer's minor ticks.
 */
public class GaugeChart extends org.a.a.b {
    private final int majorDivisions;

    public GaugeChart(org.a.b.a series, org.a.c.c renderer, int majorDivisions) {
        super(series, renderer);
        this.majorDivisions = majorDivisions;
    }

    /**
     * Call after the renderer has its minimum and maximum: the labelled ticks split that span.
     */
    public void init(Context context) {
        renderer.f((renderer.getMaxValue() - renderer.getMinValue()) / majorDivisions);
    }
}
