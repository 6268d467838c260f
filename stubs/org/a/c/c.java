// Stands in for the chart library (AChartEngine) the app calls under the short names org.a.*:
// DialRenderer, the scale of a dial: angles, value range, tick spacing and needle style.
package org.a.c;

/** DialRenderer. */
public class c extends b {

    /** Type: how a value is pointed at. */
    public enum a {
        NEEDLE, ARROW
    }

    private double angleMin = 330;
    private double angleMax = 30;
    private double minValue = Double.MAX_VALUE;
    private double maxValue = -Double.MAX_VALUE;
    private double minorTicksSpacing = Double.MAX_VALUE;
    private double majorTicksSpacing = Double.MAX_VALUE;
    private a[] visualTypes = {a.NEEDLE};

    /** setAngleMin: degrees of the minimum value, 0 pointing down, 90 right, 180 up, 270 left. */
    public void a(double angle) {
        angleMin = angle;
    }

    /** setAngleMax. */
    public void b(double angle) {
        angleMax = angle;
    }

    /** setMinValue. */
    public void c(double value) {
        minValue = value;
    }

    /** setMaxValue. */
    public void d(double value) {
        maxValue = value;
    }

    /** setMinorTicksSpacing. */
    public void e(double spacing) {
        minorTicksSpacing = spacing;
    }

    /** setMajorTicksSpacing. */
    public void f(double spacing) {
        majorTicksSpacing = spacing;
    }

    /** setVisualTypes: one per series value. */
    public void a(a[] types) {
        visualTypes = types;
    }

    public double getAngleMin() {
        return angleMin;
    }

    public double getAngleMax() {
        return angleMax;
    }

    public double getMinValue() {
        return minValue;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public boolean isMinValueSet() {
        return minValue != Double.MAX_VALUE;
    }

    public boolean isMaxValueSet() {
        return maxValue != -Double.MAX_VALUE;
    }

    public double getMinorTicksSpacing() {
        return minorTicksSpacing;
    }

    public double getMajorTicksSpacing() {
        return majorTicksSpacing;
    }

    public a getVisualTypeForIndex(int index) {
        return index < visualTypes.length ? visualTypes[index] : visualTypes[visualTypes.length - 1];
    }
}
