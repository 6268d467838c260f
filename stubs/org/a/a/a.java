// Stands in for the chart library (AChartEngine) the app calls under the short names org.a.*:
// AbstractChart, the base of every chart a GraphicalView (org.a.b_2) draws.
package org.a.a;

import android.graphics.Canvas;
import android.graphics.Paint;

/** AbstractChart. */
public abstract class a {

    /** Draws the chart into the rectangle (x, y, width, height) of the canvas. */
    public abstract void draw(Canvas canvas, int x, int y, int width, int height, Paint paint);

    /** Fills the whole area with the renderer's background colour when it is to be applied. */
    protected void drawBackground(org.a.c.b renderer, Canvas canvas, int x, int y, int width, int height, Paint paint) {
        if (renderer.isApplyBackgroundColor()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(renderer.getBackgroundColor());
            canvas.drawRect(x, y, x + width, y + height, paint);
        }
    }

    /** Draws each line of a text centred on cx, the first one with its baseline at y. */
    protected void drawCentred(Canvas canvas, String text, float cx, float y, float size, int color, Paint paint) {
        if (text == null)
            return;
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(size);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        for (String line : text.split("\n")) {
            canvas.drawText(line, cx, y, paint);
            y += size * 1.2f;
        }
    }

    /** A tick value as text: no decimals for whole numbers, else up to three. */
    protected static String label(double value) {
        if (value == Math.rint(value) && Math.abs(value) < 1e15)
            return String.valueOf((long) value);
        java.text.DecimalFormat format = new java.text.DecimalFormat("0.###");
        return format.format(value);
    }
}
