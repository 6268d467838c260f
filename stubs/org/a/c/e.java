// Stands in for the chart library (AChartEngine) the app calls under the short names org.a.*:
// XYMultipleSeriesRenderer, the axes, ranges, grid and labels of an XY chart.
package org.a.c;

import android.graphics.Color;
import android.graphics.Paint;

/** XYMultipleSeriesRenderer. */
public class e extends b {
    private String xTitle = "";
    private String yTitle = "";
    private float axisTitleTextSize = 12f;
    private double xAxisMin = Double.MAX_VALUE;
    private double yAxisMin = Double.MAX_VALUE;
    private double yAxisMax = -Double.MAX_VALUE;
    private Paint.Align yLabelsAlign = Paint.Align.CENTER;
    private int axesColor = Color.LTGRAY;
    private int marginsColor;
    private int gridColor = Color.argb(75, 200, 200, 200);
    private int xLabels = 5;
    private int yLabels = 5;
    private int yLabelsColor = Color.LTGRAY;
    private int xLabelsColor = Color.LTGRAY;
    private boolean panX = true, panY = true, zoomX = true, zoomY = true;

    /** setXTitle. */
    public void b(String title) {
        xTitle = title;
    }

    /** setYTitle. */
    public void c(String title) {
        yTitle = title;
    }

    /** setAxisTitleTextSize. */
    public void d(float size) {
        axisTitleTextSize = size;
    }

    /** setXAxisMin. */
    public void a(double min) {
        xAxisMin = min;
    }

    /** setYAxisMin. */
    public void b(double min) {
        yAxisMin = min;
    }

    /** setYAxisMax. */
    public void c(double max) {
        yAxisMax = max;
    }

    /** getYAxisMin (Double.MAX_VALUE while unset). */
    public double O() {
        return yAxisMin;
    }

    /** getYAxisMax (-Double.MAX_VALUE while unset). */
    public double P() {
        return yAxisMax;
    }

    /** setYLabelsAlign: which side of its anchor left of the Y axis a value label is drawn. */
    public void a(Paint.Align align) {
        yLabelsAlign = align;
    }

    /** setAxesColor. */
    public void c(int color) {
        axesColor = color;
    }

    /** getAxesColor. */
    public int f() {
        return axesColor;
    }

    /** setMarginsColor. */
    public void v(int color) {
        marginsColor = color;
    }

    /** setGridColor. */
    public void x(int color) {
        gridColor = color;
    }

    /** getGridColor(scale). */
    public int w(int scale) {
        return gridColor;
    }

    /** setXLabels: about how many X labels (and vertical grid lines). */
    public void u(int count) {
        xLabels = count;
    }

    /** setYLabels. */
    public void s(int count) {
        yLabels = count;
    }

    /** setYLabelsColor(scale, color). */
    public void b(int scale, int color) {
        yLabelsColor = color;
    }

    /** getYLabelsColor(scale). */
    public int A(int scale) {
        return yLabelsColor;
    }

    /** setXLabelsColor. */
    public void B(int color) {
        xLabelsColor = color;
    }

    /** getXLabelsColor. */
    public int af() {
        return xLabelsColor;
    }

    /** setPanEnabled(x, y). */
    public void a(boolean x, boolean y) {
        panX = x;
        panY = y;
        i(x || y);
    }

    /** setZoomEnabled(x, y). */
    public void b(boolean x, boolean y) {
        zoomX = x;
        zoomY = y;
        h(x || y);
    }

    public String getXTitle() {
        return xTitle;
    }

    public String getYTitle() {
        return yTitle;
    }

    public float getAxisTitleTextSize() {
        return axisTitleTextSize;
    }

    public double getXAxisMin() {
        return xAxisMin;
    }

    public boolean isMinXSet() {
        return xAxisMin != Double.MAX_VALUE;
    }

    public boolean isMinYSet() {
        return yAxisMin != Double.MAX_VALUE;
    }

    public boolean isMaxYSet() {
        return yAxisMax != -Double.MAX_VALUE;
    }

    public Paint.Align getYLabelsAlign() {
        return yLabelsAlign;
    }

    public int getMarginsColor() {
        return marginsColor;
    }

    public int getXLabels() {
        return xLabels;
    }

    public int getYLabels() {
        return yLabels;
    }
}
