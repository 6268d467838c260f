/*
 * Abstract base for controllers that drive an overlay and a measurement mode. Subclasses implement
 * status, progress and message display, menu setup, mode and range changes, and start, stop and
 * finish, and they supply the DeviceCommand currently measured. Only hideOverlay is concrete: it
 * clears and hides the frame with id overlay in the given activity.
 */
package com.soldarix.bluelogg;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public abstract class OverlayController {
	/**
	 * Holds the same R.id.overlay that hideOverlay looks up directly.
	 */
	protected final int overlayId = R.id.overlay;
	public abstract void showStatus(int status);
	public abstract void showProgress(int progress, int total);
	public abstract void showMessage(int level, String message);
    public void hideOverlay(Activity a) {
        FrameLayout layout = (FrameLayout) a.findViewById(R.id.overlay);
        // Children are removed before the overlay is set to GONE, so the next show starts
        // empty.
        layout.removeAllViews();
        layout.setVisibility(View.GONE);
    }
	public abstract void attachLayout(LinearLayout layout);
	public abstract void prepareMenu(Menu menu, int measureMode);
	public abstract void reset();
	public abstract boolean isRunning();
	public abstract void stop();
	public abstract void setMode(int mode);
	public abstract DeviceCommand getCurrentMeasurement();
	public abstract void setEnabledState(boolean enabled);
	public abstract void finish();
	public abstract void setRange(int range);
}
