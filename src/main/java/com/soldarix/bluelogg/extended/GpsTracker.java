/*
 * Gets one GPS fix for an activity and shows it in dialogs. startUpdates checks permissions and
 * the GPS setting, registers a listener and schedules timeoutTask. The first reading (or a better
 * one) fills fixData and ends in finishFix, which stops updates, reports code 1 through
 * GpsCallback and shows the result. If no reading arrives before the timeout, showTimeoutDialog
 * lets the user wait another period or cancel with code 2. The requesting and bestAccuracy fields
 * are shared between the listener, the timeout and the dialogs, and release should be called when
 * the activity goes away.
 */
package com.soldarix.bluelogg.extended;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldarix.bluelogg.R;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Requests a single GPS fix and shows the result in a dialog.
 * Callback result codes: 0 = started, 1 = fix obtained, 2 = cancelled after timeout.
 */
public class GpsTracker {

	private Activity activity;
	private Handler handler;
	private GpsCallback callback;
	
	private final String logTag = "GPS";
	/**
	 * Length of each wait, 30 s by default; a value of zero or less means startUpdates schedules
	 * no timeout.
	 */
	private int timeoutMillis = 30000;
	private boolean requesting = false;
	/**
	 * Float.MAX_VALUE is the sentinel for "no reading yet" that timeoutTask tests, so finishFix
	 * must reset it.
	 */
	private float bestAccuracy = Float.MAX_VALUE;
	/**
	 * Holds longitude, latitude, altitude and accuracy strings, in that order; longitude comes
	 * first.
	 */
	private String[] fixData;
	private Runnable timeoutTask;

	private LocationManager locationManager;
	private LocationListener locationListener;

	private DecimalFormatSymbols formatSymbols;
	private DecimalFormat coordFormat;
	private DecimalFormat altitudeFormat;

	public GpsTracker(Activity activity) {
		this.activity = activity;
		handler = new Handler();
		// The activity must implement GpsCallback, or this cast throws ClassCastException.
		callback = (GpsCallback) activity;
		formatSymbols = new DecimalFormatSymbols(Locale.getDefault());
		// Forces '.' as the decimal separator so coordinates read the same in every locale.
		formatSymbols.setDecimalSeparator('.');
		coordFormat = new DecimalFormat("#.######", formatSymbols);
		// DOWN truncates toward zero: 48.12345678 becomes "48.123456" and -3.7 m of altitude
		// becomes "-3".
		coordFormat.setRoundingMode(RoundingMode.DOWN);
		altitudeFormat = new DecimalFormat("#");
		altitudeFormat.setRoundingMode(RoundingMode.DOWN);
		timeoutTask = new Runnable() {
			public void run() {
				// With no reading yet the user is asked what to do; otherwise the best reading so
				// far is reported.
				if (bestAccuracy == Float.MAX_VALUE) {
					showTimeoutDialog();
				} else {
					finishFix();
				}
			}
		};
	}

	public GpsTracker(GpsCallback callback, Activity activity) {
		this.activity = activity;
		handler = new Handler();
		this.callback = callback;
		formatSymbols = new DecimalFormatSymbols(Locale.getDefault());
		formatSymbols.setDecimalSeparator('.');
		coordFormat = new DecimalFormat("#.######", formatSymbols);
		coordFormat.setRoundingMode(RoundingMode.DOWN);
		altitudeFormat = new DecimalFormat("#");
		altitudeFormat.setRoundingMode(RoundingMode.DOWN);
		timeoutTask = new Runnable() {
			public void run() {
				if (bestAccuracy == Float.MAX_VALUE) {
					showTimeoutDialog();
				} else {
					finishFix();
				}
			}
		};
	}

	private boolean isGpsEnabled() {
		// LOCATION_PROVIDERS_ALLOWED is a comma-separated list of provider names, so a substring
		// test for "gps" is used.
		String provider = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		// The setting may be unset (null), which counts as GPS off.
		return (provider != null && provider.contains("gps"));
	}

	private boolean ensureGpsEnabled() {
		if (!isGpsEnabled()) {
			// Opens the system location settings with request code 1 and returns false, so the
			// caller must call startUpdates again once the user returns.
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			activity.startActivityForResult(intent, 1);
			return false;
		} else {
			return true;
		}
	}
	
	private void finishFix() {
		// Cancels the pending timeout first so timeoutTask cannot fire after the fix has already
		// been reported.
		handler.removeCallbacks(timeoutTask);
		if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && 
				ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			locationManager.removeUpdates(locationListener);
		}
		requesting = false;
		// Resets the sentinel so the next startUpdates begins with no best reading.
		bestAccuracy = Float.MAX_VALUE;
		callback.onResult(1, fixData);
		showResultDialog();
	}

	private void showTimeoutDialog() {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_yes_no);
		
		dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.WRAP_CONTENT;

		TextView textDlgTitle = (TextView) dialog.findViewById(R.id.dlg_title);
		textDlgTitle.setText(R.string.gps_timeout);
		ImageView textDlgIcon = (ImageView) dialog.findViewById(R.id.dlg_icon);
		textDlgIcon.setImageResource(R.drawable.ic_warning);
		TextView msg = (TextView) dialog.findViewById(R.id.message);
		msg.setText(R.string.gps_timeout_message);

		Button dialogCancelButton = (Button) dialog.findViewById(R.id.btn_no);
		dialogCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Code 2 is reported with a null array because no reading was kept.
				callback.onResult(2, null);
				if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && 
						ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					locationManager.removeUpdates(locationListener);
				}
				requesting = false;
				dialog.dismiss();
			}
		});
		Button dialogOkButton = (Button) dialog.findViewById(R.id.btn_yes);
		dialogOkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// keep waiting for another timeout period
				if (requesting) {
					handler.postDelayed(timeoutTask, timeoutMillis);
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Shows a fix array passed in by the caller, which needs at least four elements. Units are
	 * added only when missing, so "512" becomes "512 m" and "4.5" becomes "±4.5 m", while text
	 * that is already formatted is shown as is.
	 */
	public void showFixDetails(final String[] fixData) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_gps_details);
		
		dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.WRAP_CONTENT;

		TextView textDlgTitle = (TextView) dialog.findViewById(R.id.dlg_title);
		textDlgTitle.setText(R.string.gps_data);
		ImageView textDlgIcon = (ImageView) dialog.findViewById(R.id.dlg_icon);
		textDlgIcon.setImageResource(R.drawable.ic_about);

		TextView textLongitude = (TextView) dialog.findViewById(R.id.longitude);
		textLongitude.setText(fixData[0]);
		TextView textLatitude = (TextView) dialog.findViewById(R.id.latitude);
		textLatitude.setText(fixData[1]);
		TextView textaltitude = (TextView) dialog.findViewById(R.id.altitude);
		String alt = "";
		if (!fixData[2].contains("m")) {
			alt = fixData[2] + " m";
		} else {
			alt = fixData[2];
		}
		textaltitude.setText(alt);
		TextView textAccuracy = (TextView) dialog.findViewById(R.id.accuracy);
		String acc = "";
		if (!fixData[3].contains("\u00B1")) {
			acc = "\u00B1" + fixData[3] + " m";
		} else {
			acc = fixData[3];
		}
		textAccuracy.setText(acc);

		Button dialogCancelButton = (Button) dialog.findViewById(R.id.btn_no);
		dialogCancelButton.setText(R.string.close);
		dialogCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button dialogOkButton = (Button) dialog.findViewById(R.id.btn_yes);
		dialogOkButton.setText(R.string.replace);
		dialogOkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The replace button starts a new request; the caller learns of the new fix
				// through the callback.
				startUpdates();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Returns false only when both location permissions are missing, when GPS is off, when a
	 * request is already running, or when an exception is thrown; the exception is logged.
	 */
	public boolean startUpdates() {
		try  {
			if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && 
					ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
			// If a request is already running, no second listener is registered.
			if (ensureGpsEnabled() && !requesting) {
				callback.onResult(0, null);
				requesting = true;
				// Starts with four nulls; the first reading fills them because every accuracy is
				// below the Float.MAX_VALUE sentinel.
				fixData = new String[4];
				locationListener = new LocationListener() {
					public void onLocationChanged(Location locFix) {
						Double lat = locFix.getLatitude();
						Double lon = locFix.getLongitude();
						Float accuracy = locFix.getAccuracy();
						Double altitude = locFix.getAltitude();
						// Only a more accurate reading replaces the stored strings. Example: 4.5f
						// is stored as "4.5".
						if (accuracy < bestAccuracy) {
							fixData[0] = coordFormat.format(lon);
							fixData[1] = coordFormat.format(lat);
							fixData[2] = altitudeFormat.format(altitude);
							fixData[3] = "" + accuracy;
						}
						// Stores the latest accuracy even when it is worse, so the next reading is
						// compared against it.
						bestAccuracy = accuracy;
						// Coordinates are set by the first reading, so this usually ends the
						// request on its first update.
						if (!fixData[0].equals("") && !fixData[1].equals("")) {
							finishFix();
						}
					}
					public void onProviderDisabled(String arg0) {
					}
					public void onProviderEnabled(String provider) {
					}
					public void onStatusChanged(String provider, int status, Bundle extras) {
					}
				};
				locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
				// A minimum time of 0 and a distance of 0 ask the GPS provider for updates as
				// often as it delivers them.
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 
						0, 
						0.0f, 
						locationListener);
				if (timeoutMillis > 0) {
					handler.postDelayed(timeoutTask, timeoutMillis);
				}
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			Log.e(logTag, "ERROR GPS DATA: " + e.getMessage());
			// Clears the flag so a failed start, such as a SecurityException, does not block later
			// calls.
			requesting = false;
			return false;
		}
	}
	
    /**
     * The array passed to onResult is null for codes 0 and 2, and it is the tracker's own fixData
     * for code 1.
     */
    public static interface GpsCallback {
        public void onResult(int result, String[] fixData);
    }

    /**
     * Reads the fixData field and always appends units, which suits the plain strings written by
     * the listener.
     */
    public void showResultDialog() {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_gps_details);

		dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.WRAP_CONTENT;

		TextView textDlgTitle = (TextView) dialog.findViewById(R.id.dlg_title);
		textDlgTitle.setText(R.string.gps_data);
		ImageView textDlgIcon = (ImageView) dialog.findViewById(R.id.dlg_icon);
		textDlgIcon.setImageResource(R.drawable.ic_about);

		TextView textLongitude = (TextView) dialog.findViewById(R.id.longitude);
		textLongitude.setText(fixData[0]);
		TextView textLatitude = (TextView) dialog.findViewById(R.id.latitude);
		textLatitude.setText(fixData[1]);
		TextView textaltitude = (TextView) dialog.findViewById(R.id.altitude);
		textaltitude.setText(fixData[2] + " m");
		TextView textAccuracy = (TextView) dialog.findViewById(R.id.accuracy);
		textAccuracy.setText("\u00B1" + fixData[3] + " m");

		Button dialogCancelButton = (Button) dialog.findViewById(R.id.btn_no);
		// Hides the second button, so OK is the only way out of this dialog.
		dialogCancelButton.setVisibility(View.GONE);
		
		Button dialogOkButton = (Button) dialog.findViewById(R.id.btn_yes);
		dialogOkButton.setText("OK");
		dialogOkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

    public void release() {
		// locationManager is assigned after locationListener in startUpdates, so a non-null
		// manager means a listener exists to remove.
		if (locationManager != null && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && 
				ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			locationManager.removeUpdates(locationListener);
		}
		if (handler != null) {
			handler.removeCallbacks(timeoutTask);
		}
    }

}
