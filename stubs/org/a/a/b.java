// Stands in for the chart library (AChartEngine) the app calls under the short names org.a.*:
// DialChart, a round scale with ticks and labels and a needle per value.
package org.a.a;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/** DialChart. */
public class b extends a {
    protected final org.a.b.a dataset;
    protected final org.a.c.c renderer;

    public b(org.a.b.a dataset, org.a.c.c renderer) {
        this.dataset = dataset;
        this.renderer = renderer;
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        org.a.c.c r = renderer;
        paint.reset();
        paint.setAntiAlias(r.isAntialiasing());
        drawBackground(r, canvas, x, y, width, height, paint);
        int[] m = r.getMargins();
        int left = x + m[1];
        int top = y + m[0];
        int right = x + width - m[3];
        int bottom = y + height - m[2];
        float labelSize = r.getLabelsTextSize();
        float cx = (left + right) / 2f;
        float cy = (top + bottom) / 2f;
        float radius = Math.min(right - left, bottom - top) / 2f - (r.isShowLabels() ? labelSize * 2 : 0);
        if (radius <= 0)
            return;

        double min = r.getMinValue();
        double max = r.getMaxValue();
        if (!r.isMinValueSet() || !r.isMaxValueSet()) {
            double dataMin = Double.MAX_VALUE, dataMax = -Double.MAX_VALUE;
            for (int i = 0; i < dataset.getItemCount(); i++) {
                dataMin = Math.min(dataMin, dataset.getValue(i));
                dataMax = Math.max(dataMax, dataset.getValue(i));
            }
            if (!r.isMinValueSet())
                min = dataMin == Double.MAX_VALUE ? 0 : dataMin;
            if (!r.isMaxValueSet())
                max = dataMax == -Double.MAX_VALUE ? min + 1 : dataMax;
        }
        if (max <= min)
            max = min + 1;

        // Ticks, minor then major with a label each
        paint.setColor(r.i());
        paint.setStrokeWidth(1f);
        double minor = r.getMinorTicksSpacing() == Double.MAX_VALUE ? (max - min) / 30 : r.getMinorTicksSpacing();
        double major = r.getMajorTicksSpacing() == Double.MAX_VALUE ? (max - min) / 10 : r.getMajorTicksSpacing();
        drawTicks(canvas, min, max, minor, cx, cy, radius * 0.92f, radius, null, paint);
        drawTicks(canvas, min, max, major, cx, cy, radius * 0.82f, radius, r.isShowLabels() ? r : null, paint);

        // One needle (or arrow) per value, in its series renderer's colour
        for (int i = 0; i < dataset.getItemCount(); i++) {
            double angle = angleFor(Math.max(min, Math.min(max, dataset.getValue(i))), min, max);
            paint.setColor(i < r.getSeriesRendererCount() ? r.getSeriesRendererAt(i).getColor() : r.i());
            drawNeedle(canvas, angle, cx, cy, radius * 0.9f, r.getVisualTypeForIndex(i) == org.a.c.c.a.ARROW, paint);
        }

        // Unlike the library's DialChart, which also draws a legend of the series titles, this
        // stub draws no legend; besides the ticks and needles it draws only the chart title, below
        // the hub.
        drawCentred(canvas, r.a(), cx, cy + radius * 0.45f, r.getChartTitleTextSize(), r.i(), paint);
    }

    /** The angle in radians of a value: min at the renderer's angleMin, max at its angleMax. */
    protected double angleFor(double value, double min, double max) {
        double from = renderer.getAngleMin();
        double to = renderer.getAngleMax();
        return Math.toRadians(from + (value - min) * (to - from) / (max - min));
    }

    private void drawTicks(Canvas canvas, double min, double max, double spacing, float cx, float cy,
                           float inner, float outer, org.a.c.c labels, Paint paint) {
        if (spacing <= 0)
            return;
        paint.setStyle(Paint.Style.STROKE);
        for (double v = min; v <= max + spacing / 1000; v += spacing) {
            double angle = angleFor(v, min, max);
            float sin = (float) Math.sin(angle), cos = (float) Math.cos(angle);
            canvas.drawLine(cx + inner * sin, cy + inner * cos, cx + outer * sin, cy + outer * cos, paint);
            if (labels != null) {
                float size = labels.getLabelsTextSize();
                float d = outer + size;
                drawCentred(canvas, label(Math.round(v * 1000) / 1000.0), cx + d * sin, cy + d * cos + size / 3,
                        size, labels.i(), paint);
                paint.setStyle(Paint.Style.STROKE);
            }
        }
    }

    private void drawNeedle(Canvas canvas, double angle, float cx, float cy, float length, boolean arrow, Paint paint) {
        float sin = (float) Math.sin(angle), cos = (float) Math.cos(angle);
        float half = length / 20;
        Path path = new Path();
        if (arrow) {
            // A short arrow head on the scale
            path.moveTo(cx + length * sin, cy + length * cos);
            path.lineTo(cx + length * 0.85f * sin - half * cos, cy + length * 0.85f * cos + half * sin);
            path.lineTo(cx + length * 0.85f * sin + half * cos, cy + length * 0.85f * cos - half * sin);
        } else {
            // A thin triangle from the hub to the tip
            path.moveTo(cx - half * cos, cy + half * sin);
            path.lineTo(cx + length * sin, cy + length * cos);
            path.lineTo(cx + half * cos, cy - half * sin);
        }
        path.close();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
        canvas.drawCircle(cx, cy, half * 1.5f, paint);
    }
}
