// Stands in for the chart library (AChartEngine) the app calls under the short names org.a.*:
// TimeChart, a line chart whose X values (milliseconds) are labelled with a date format.
package org.a.a;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.text.SimpleDateFormat;
import java.util.Date;

/** TimeChart. */
public class c extends a {
    private final org.a.b.d dataset;
    private final org.a.c.e renderer;
    private final String format;

    public c(org.a.b.d dataset, org.a.c.e renderer, String format) {
        this.dataset = dataset;
        this.renderer = renderer;
        this.format = format;
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        org.a.c.e r = renderer;
        paint.reset();
        paint.setAntiAlias(r.isAntialiasing());
        drawBackground(r, canvas, x, y, width, height, paint);

        float labelSize = r.getLabelsTextSize();
        float titleSize = r.getAxisTitleTextSize();
        int[] m = r.getMargins();
        int legend = !r.isShowLegend() ? 0
                : r.getLegendHeight() > 0 ? r.getLegendHeight() : (int) (labelSize * 2);
        // Room below the plot for the X labels and the X title when the bottom margin is smaller.
        int below = r.isShowLabels() ? (int) (labelSize * 1.5f + titleSize * 1.5f) : 0;
        int left = x + m[1];
        int top = y + m[0];
        int right = x + width - m[3];
        int bottom = y + height - Math.max(m[2], below) - legend;
        if (right <= left || bottom <= top)
            return;

        // Margins around the plot area
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(r.getMarginsColor());
        canvas.drawRect(x, y, x + width, top, paint);
        canvas.drawRect(x, bottom, x + width, y + height, paint);
        canvas.drawRect(x, top, left, bottom, paint);
        canvas.drawRect(right, top, x + width, bottom, paint);

        // Ranges: the renderer's where set, else the data's
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        synchronized (dataset) {
            for (int s = 0; s < dataset.getSeriesCount(); s++) {
                org.a.b.e series = dataset.getSeriesAt(s);
                synchronized (series) {
                    for (int i = 0; i < series.g(); i++) {
                        minX = Math.min(minX, series.b(i));
                        maxX = Math.max(maxX, series.b(i));
                        minY = Math.min(minY, series.getY(i));
                        maxY = Math.max(maxY, series.getY(i));
                    }
                }
            }
        }
        // Only the lower X bound comes from the renderer here; a maximum set on the renderer for X
        // is ignored and the data's largest X is used, whereas the library's XYChart honours both
        // bounds.
        if (r.isMinXSet())
            minX = r.getXAxisMin();
        if (r.isMinYSet())
            minY = r.O();
        if (r.isMaxYSet())
            maxY = r.P();
        if (minX == Double.MAX_VALUE)
            minX = maxX = 0;
        if (minY == Double.MAX_VALUE)
            minY = maxY = 0;
        if (maxX <= minX)
            maxX = minX + 1000;
        if (maxY <= minY)
            maxY = minY + 1;
        double xScale = (right - left) / (maxX - minX);
        double yScale = (bottom - top) / (maxY - minY);

        // A null format makes this constructor throw, unlike the library's TimeChart, which picks
        // a date format from the span of the X range when none is given.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        int xCount = Math.max(r.getXLabels(), 1);
        int yCount = Math.max(r.getYLabels(), 1);
        paint.setStrokeWidth(1f);
        for (int i = 0; i <= xCount; i++) {
            double value = minX + (maxX - minX) * i / xCount;
            float px = (float) (left + (value - minX) * xScale);
            if (r.isShowGrid()) {
                paint.setColor(r.w(0));
                canvas.drawLine(px, top, px, bottom, paint);
            }
            if (r.isShowLabels()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(labelSize);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setColor(r.af());
                canvas.drawText(dateFormat.format(new Date((long) value)), px, bottom + labelSize * 1.2f, paint);
            }
        }
        for (int i = 0; i <= yCount; i++) {
            double value = minY + (maxY - minY) * i / yCount;
            float py = (float) (bottom - (value - minY) * yScale);
            if (r.isShowGrid()) {
                paint.setColor(r.w(0));
                canvas.drawLine(left, py, right, py, paint);
            }
            if (r.isShowLabels()) {
                paint.setTextSize(labelSize);
                paint.setTextAlign(r.getYLabelsAlign());
                paint.setColor(r.A(0));
                float anchor = r.getYLabelsAlign() == Paint.Align.RIGHT ? left - labelSize / 3
                        : r.getYLabelsAlign() == Paint.Align.LEFT ? left + labelSize / 3 : left - labelSize * 1.5f;
                canvas.drawText(label(Math.round(value * 1000) / 1000.0), anchor, py + labelSize / 3, paint);
            }
        }

        // Axes
        paint.setColor(r.f());
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);

        // Titles
        drawCentred(canvas, r.a(), x + width / 2f, y + r.getChartTitleTextSize() * 1.2f,
                r.getChartTitleTextSize(), r.i(), paint);
        if (r.isShowLabels())
            drawCentred(canvas, r.getXTitle(), (left + right) / 2f, bottom + labelSize * 1.2f + titleSize * 1.2f,
                    titleSize, r.i(), paint);
        canvas.save();
        canvas.rotate(-90, x + titleSize, (top + bottom) / 2f);
        drawCentred(canvas, r.getYTitle(), x + titleSize, (top + bottom) / 2f, titleSize, r.i(), paint);
        canvas.restore();

        // Lines, clipped to the plot area
        canvas.save();
        canvas.clipRect(left, top, right + 1, bottom + 1);
        synchronized (dataset) {
            for (int s = 0; s < dataset.getSeriesCount() && s < r.getSeriesRendererCount(); s++) {
                org.a.b.e series = dataset.getSeriesAt(s);
                org.a.c.d sr = r.getSeriesRendererAt(s);
                float width1 = sr instanceof org.a.c.f ? ((org.a.c.f) sr).getLineWidth() : 1f;
                boolean dots = sr instanceof org.a.c.f && ((org.a.c.f) sr).isFillPoints();
                paint.setColor(sr.getColor());
                paint.setStrokeWidth(width1);
                Path path = new Path();
                synchronized (series) {
                    for (int i = 0; i < series.g(); i++) {
                        float px = (float) (left + (series.b(i) - minX) * xScale);
                        float py = (float) (bottom - (series.getY(i) - minY) * yScale);
                        if (i == 0)
                            path.moveTo(px, py);
                        else
                            path.lineTo(px, py);
                        if (dots) {
                            paint.setStyle(Paint.Style.FILL);
                            canvas.drawCircle(px, py, width1 + 1, paint);
                        }
                    }
                }
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(path, paint);
            }
        }
        canvas.restore();

        // Legend: each series' title in its colour
        if (legend > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(labelSize);
            paint.setTextAlign(Paint.Align.LEFT);
            float lx = left;
            for (int s = 0; s < dataset.getSeriesCount() && s < r.getSeriesRendererCount(); s++) {
                String title = dataset.getSeriesAt(s).getTitle();
                paint.setColor(r.getSeriesRendererAt(s).getColor());
                canvas.drawText(title, lx, y + height - legend / 3f, paint);
                lx += paint.measureText(title) + labelSize * 2;
            }
        }
        paint.setStrokeWidth(0f);
    }
}
