// Stands in for the chart library (AChartEngine) the app calls under the short names org.a.*:
// SimpleSeriesRenderer, how one series is drawn.
package org.a.c;

import android.graphics.Color;

/** SimpleSeriesRenderer. */
public class d {
    private int color = Color.BLUE;

    /** setColor. */
    public void a(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
