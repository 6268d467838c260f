/*
 * Callbacks for a measurement display: onMeasurement receives a timestamped value with min, max
 * and an enabled flag.
 */
package com.soldarix.bluelogg;

import android.graphics.Bitmap;

public interface MeasurementListener {
	public void refresh();
	public int getDisplayMode();
	public void setRecording(boolean b);
	public void onMeasurement(MD10KVx measureActivity, long timestampMs, float value, float min, float max, boolean enabled);
	public int getSelectedIndex();
	public Bitmap getIcon();
}
