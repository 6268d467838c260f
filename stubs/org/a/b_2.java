// Stands in for the chart library (AChartEngine) the app calls under the short names org.a.*:
// GraphicalView, the View that draws a chart.
package org.a;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** GraphicalView. */
public class b_2 extends View {
    private final org.a.a.a chart;
    private final Paint paint = new Paint();

    public b_2(Context context, org.a.a.a chart) {
        super(context);
        this.chart = chart;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        chart.draw(canvas, 0, 0, getWidth(), getHeight(), paint);
    }

    /** repaint: draws the chart again from its data and renderer (from any thread). */
    public void d() {
        postInvalidate();
    }

}
