// Stands in for the chart library (AChartEngine) the app calls under the short names org.a.*:
// ChartFactory. The library is not served by any registry; this draws the same charts on a Canvas.
package org.a;

import android.content.Context;

/** ChartFactory. */
public class a_2 {

    /** getTimeChartView: a line chart whose X values are times shown with the given date format. */
    public static b_2 a(Context context, org.a.b.d dataset, org.a.c.e renderer, String format) {
        return new b_2(context, new org.a.a.c(dataset, renderer, format));
    }
}
