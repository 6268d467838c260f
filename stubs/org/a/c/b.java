// Stands in for the chart library (AChartEngine) the app calls under the short names org.a.*:
// DefaultRenderer, what every chart shares: title, text sizes, colours, margins, series renderers.
package org.a.c;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/** DefaultRenderer. */
public class b {
    private String chartTitle = "";
    private float chartTitleTextSize = 15f;
    private float labelsTextSize = 10f;
    private int labelsColor = Color.LTGRAY;
    private int backgroundColor = Color.BLACK;
    private boolean applyBackgroundColor;
    private boolean showLabels = true;
    private boolean showGrid;
    private boolean showLegend = true;
    private int legendHeight;
    /**
     * Only stored: this stub has no getter for it, so no zoom buttons can follow from it, unlike
     * AChartEngine, whose chart view shows them when it is set.
     */
    private boolean zoomButtonsVisible;
    /**
     * These zoom and pan flags are only stored too, with no getter here, unlike AChartEngine,
     * whose chart view reads them to zoom and pan on touch.
     */
    private boolean zoomEnabled = true;
    private boolean panEnabled = true;
    private boolean antialiasing = true;
    private int[] margins = {20, 30, 10, 20};
    private final List<d> renderers = new ArrayList<>();

    /** setChartTitle. */
    public void a(String title) {
        chartTitle = title;
    }

    /** getChartTitle. */
    public String a() {
        return chartTitle;
    }

    /** setChartTitleTextSize. */
    public void a(float size) {
        chartTitleTextSize = size;
    }

    /** setLabelsTextSize. */
    public void b(float size) {
        labelsTextSize = size;
    }

    /** setMargins {top, left, bottom, right}. */
    public void a(int[] margins) {
        this.margins = margins;
    }

    /** addSeriesRenderer. */
    public void a(d renderer) {
        renderers.add(renderer);
    }

    /** setLabelsColor: chart and axis titles, dial labels. */
    public void f(int color) {
        labelsColor = color;
    }

    /** getLabelsColor. */
    public int i() {
        return labelsColor;
    }

    /** setBackgroundColor. */
    public void b(int color) {
        backgroundColor = color;
    }

    /** setLegendHeight (0: as high as the legend text needs). */
    public void g(int height) {
        legendHeight = height;
    }

    /** setApplyBackgroundColor. */
    public void a(boolean apply) {
        applyBackgroundColor = apply;
    }

    /** setShowLabels. */
    public void b(boolean show) {
        showLabels = show;
    }

    /** setShowGrid. */
    public void e(boolean show) {
        showGrid = show;
    }

    /** setShowLegend. */
    public void f(boolean show) {
        showLegend = show;
    }

    /** setZoomButtonsVisible. */
    public void g(boolean visible) {
        zoomButtonsVisible = visible;
    }

    /** setZoomEnabled. */
    public void h(boolean enabled) {
        zoomEnabled = enabled;
    }

    /** setPanEnabled. */
    public void i(boolean enabled) {
        panEnabled = enabled;
    }

    /** setAntialiasing. */
    public void j(boolean antialiasing) {
        this.antialiasing = antialiasing;
    }

    public float getChartTitleTextSize() {
        return chartTitleTextSize;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public boolean isApplyBackgroundColor() {
        return applyBackgroundColor;
    }

    public boolean isShowLabels() {
        return showLabels;
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public boolean isShowLegend() {
        return showLegend;
    }

    public int getLegendHeight() {
        return legendHeight;
    }

    public boolean isAntialiasing() {
        return antialiasing;
    }

    public int[] getMargins() {
        return margins;
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }

    public d getSeriesRendererAt(int index) {
        return renderers.get(index);
    }
}
