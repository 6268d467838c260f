/*
 * Exposes a chart's mode number and a bitmap snapshot.
 */
package com.soldarix.bluelogg.chart;

import android.graphics.Bitmap;

public interface ChartProvider {
	public int getChartType();
	public Bitmap getChartBitmap();
}
