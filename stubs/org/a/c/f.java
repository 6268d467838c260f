// Stands in for the chart library (AChartEngine) the app calls under the short names org.a.*:
// XYSeriesRenderer, how one line is drawn.
package org.a.c;

/** XYSeriesRenderer. */
public class f extends d {
    private boolean fillPoints;
    private float lineWidth = 1f;

    /** setFillPoints: a filled dot is drawn at each point. */
    public void a(boolean fillPoints) {
        this.fillPoints = fillPoints;
    }

    /** setLineWidth. */
    public void a(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public boolean isFillPoints() {
        return fillPoints;
    }

    public float getLineWidth() {
        return lineWidth;
    }
}
