package com.soldarix.bluelogg.report;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.soldarix.bluelogg.AudioStateListener;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.extended.PreviewStateListener;

import java.io.File;
import java.io.FileWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.UUID;

public class del_TM25R extends Activity
	implements PreviewStateListener, AudioStateListener
{
	
	private Handler handler;
	private LocationManager locationManager;
	private LocationListener locationListener;
	private SharedPreferences.Editor prefsEditor;
	
	private Context context = this;
	/**
	 * The standard Bluetooth Serial Port Profile UUID.
	 */
	private final UUID  sppUuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
	private boolean testRunning = false, busy = false;
	private int timeoutSeconds = 30;
	private ObjectStore db;
	private String[] lastFix;
	private Dialog adjustDialog, activeDialog;
	private short debugCounter = 0;
	private Runnable clockTask, hideTask, timeoutTask, connectTask;
	private String deviceName;
	private TextView deviceText, label1, label2;
	private int counterX;
	private boolean autoSaveEnabled;
	private ToneGenerator toneGenerator;
	private static int sequence;
	private static short shortSequence;
	private String downloadResult;

	/**
	 * Holds the activity only weakly, so queued messages do not keep a finished activity alive; a
	 * message that arrives after the activity is collected is dropped.
	 */
	private static class LogHandler extends Handler {
       private final WeakReference<del_TM25R> activityRef;
       public LogHandler(del_TM25R activity) {
    	   activityRef = new WeakReference<del_TM25R>(activity);
       }
       @Override
       public void handleMessage(Message msg) {
          del_TM25R currentActivity = activityRef.get();
          if (currentActivity != null) {
        	  currentActivity.schedulePoll();
        	  // msg.obj must be a String; any other payload fails the cast here.
        	  currentActivity.receivedBuffer += (String)msg.obj;
          }
       }
	}

	private void showAboutDialog()
	{	
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(com.soldarix.bluelogg.R.layout.dialog_about);
		dialog.getWindow().getAttributes().width = LayoutParams.WRAP_CONTENT;
		dialog.getWindow().getAttributes().height = LayoutParams.WRAP_CONTENT;
		dialog.getWindow().clearFlags(LayoutParams.FLAG_BLUR_BEHIND);
		((TextView) dialog.findViewById(com.soldarix.bluelogg.R.id.dlg_title)).setText(com.soldarix.bluelogg.R.string.about);
		((ImageView) dialog.findViewById(com.soldarix.bluelogg.R.id.dlg_icon)).setImageResource(com.soldarix.bluelogg.R.drawable.ic_about);
		// Repeated taps on the icon switch the debug mode on and off
		dialog.findViewById(com.soldarix.bluelogg.R.id.dlg_icon).setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				// The count is never reset here, so it keeps rising across dialogs and is saved
				// under "showDebug" on every tap.
				debugCounter ++;
				toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
				prefsEditor.putInt("showDebug", debugCounter);
				prefsEditor.commit();
				// Equality, so "ON" is shown once, on the sixth tap only.
				if (debugCounter == 6)
				{	Toast toast = Toast.makeText(context, "DEBBUG ON", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				// ">=" means every tap from the ninth on shows "OFF" again.
				if (debugCounter >= 9)
				{	Toast toast = Toast.makeText(context, "DEBBUG OFF", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				updateDebugVisibility();
			}
		});
		
		TextView lbl_appname = (TextView) dialog.findViewById(R.id.lbl_appname);
		TextView lbl_version = (TextView) dialog.findViewById(R.id.lbl_version);
		TextView lbl_copyright = (TextView) dialog.findViewById(R.id.lbl_copyright);
		long lastModifiedTime;
		// Any failure here, such as a failed package lookup, leaves the labels as laid out and
		// only prints the stack trace.
		try {
			lastModifiedTime = getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", java.util.Locale.getDefault());
			// lastUpdateTime is epoch milliseconds; formatting in UTC keeps the shown date the
			// same whatever the device time zone.
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			lbl_appname.setText(getResources().getString(R.string.app_name));
			lbl_version.setText(getResources().getString(R.string.version) + ": " + 
					getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "  " + getResources().getString(R.string.date) + " " +
					formatter.format(lastModifiedTime));
			lbl_copyright.setText(getResources().getString(R.string.copyright) + " " + getResources().getString(R.string.company) + ". " + getResources().getString(R.string.rights));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		((Button) dialog.findViewById(com.soldarix.bluelogg.R.id.btn_notice)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				onNoticeRequested();
				dialog.dismiss();
			}
		});
		
		((Button) dialog.findViewById(com.soldarix.bluelogg.R.id.btn_close)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}

	// Appends to error.log on external storage, starting over once it exceeds about 1 MB
	private void appendErrorLog(String msg) {
		// Every failure is swallowed, and the message is then lost.
		try {
			String path = Environment.getExternalStorageDirectory().toString();
			File file = new File(path + "/" + context.getResources().getString(R.string.company) + "/error.log"); 
			// Size is checked before writing, so the file can exceed the limit by one message
			// before it is restarted.
			if (file.exists() && file.length() > 1000000L)
				file.delete();
			if (!file.exists())
				file.createNewFile();
			FileWriter writer = new FileWriter(file.toString(), true); 
			writer.write(msg); 
			writer.flush(); 
			writer.close();
		} catch(Exception e) {
		}
	}

	private void onNoticeRequested() {
	}

	//Check to see location is enabled
	private boolean checkGpsEnabled()
	{	String provider = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
	    // Plain substring test on the allowed-provider list; when it fails, location settings open
	    // and the caller gets false.
	    if(!provider.contains("gps"))
	    {
	        // Request code 1 identifies this settings launch in onActivityResult.
	        startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
	        return false;
	    }
	    else
	    	return true;
	}
	
	/**
	 * Starts GPS updates for the current object and keeps them running until a fix is accurate
	 * enough or the user gives up in the timeout dialog.
	 */
	private void startGpsLocation()
	{
		try
		{
			timeoutTask = new Runnable() {
				@Override
				public void run()
				{	showGpsTimeoutDialog();
				}
			};
			
			// Stays true while waiting for a fix; the timeout dialog's "yes" button re-arms the
			// timeout only while it is set.
			autoSaveEnabled = true;
			setGpsButtonEnabled(false);
			setMapEnabled(false);
			// Layout: [0] object id, [1] longitude, [2] latitude, [3] altitude, [4] accuracy, all
			// as strings.
			lastFix = new String[5];
			lastFix[0] = db.getObjectId();
			locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
	        locationListener = new LocationListener(){

				@Override
				public void onLocationChanged(Location location)
				{
					Double latitude = location.getLatitude();
					Double longitude = location.getLongitude();
					Float accuracy = location.getAccuracy();
					Double altitude = location.getAltitude();
					// Longitude is stored before latitude; keep this order in step with
					// updateReading.
					lastFix[1] = "" + longitude;
					lastFix[2] = "" + latitude;
					lastFix[3] = "" + altitude;
					lastFix[4] = "" + accuracy;
					appendDebugLog("accuracy " + accuracy + " " + latitude + " " + longitude);
					
					// Store the fix once it is accurate enough
					if (accuracy < timeoutSeconds)
					{	handler.removeCallbacks(timeoutTask);
						locationManager.removeUpdates(locationListener);
						db.updateReading(lastFix);
						// Cleared only after updates are removed, since a later callback would
						// write into this array.
						lastFix = null;
						setGpsButtonEnabled(true);
						setMapEnabled(true);
						autoSaveEnabled = false;
					}
				}

				@Override
				public void onProviderDisabled(String provider)
				{
				}

				@Override
				public void onProviderEnabled(String provider)
				{
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras)
				{
				}
	        	
	        };
                     // Register the listener with the Location Manager to receive location updates GPS_PROVIDER
	        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

	        // counterX is the timeout in milliseconds; zero or less waits for a fix with no
	        // timeout.
	        if (counterX > 0)
	        	handler.postDelayed(timeoutTask, counterX);
		} catch (Exception e) {
			logError("getDataGPS", e);
		}
	}

	/**
	 * Asks whether to keep waiting for a fix. "No" stops GPS updates; "yes" leaves them running
	 * and waits another counterX milliseconds.
	 */
	private void showGpsTimeoutDialog()
	{	
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(com.soldarix.bluelogg.R.layout.dialog_yes_no);
		dialog.getWindow().getAttributes().width = LayoutParams.WRAP_CONTENT;
		dialog.getWindow().getAttributes().height = LayoutParams.WRAP_CONTENT;
		((TextView) dialog.findViewById(com.soldarix.bluelogg.R.id.dlg_title)).setText(com.soldarix.bluelogg.R.string.gps_timeout);
		((ImageView) dialog.findViewById(com.soldarix.bluelogg.R.id.dlg_icon)).setImageResource(com.soldarix.bluelogg.R.drawable.ic_warning);
		((TextView) dialog.findViewById(com.soldarix.bluelogg.R.id.message)).setText(com.soldarix.bluelogg.R.string.gps_timeout_message);
		((Button) dialog.findViewById(com.soldarix.bluelogg.R.id.btn_no)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				locationManager.removeUpdates(locationListener);
				setGpsButtonEnabled(true);
				// The map button is recomputed from stored objects rather than restored to its
				// state before the search.
				refreshLocatedState();
				autoSaveEnabled = false;
				dialog.dismiss();
			}
		});
		((Button) dialog.findViewById(com.soldarix.bluelogg.R.id.btn_yes)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				if (autoSaveEnabled)
					handler.postDelayed(timeoutTask, counterX);
				dialog.dismiss();
			}
		});		
		dialog.show();		
	}

	/**
	 * Enables the map only if some stored object has a non-empty first detail field; with no ids
	 * it stays disabled.
	 */
	private void refreshLocatedState()
	{
		setMapEnabled(false);
		if (db.getObjectIds() == null)
			return;
		for (String id : db.getObjectIds())
		{
			String[] details = db.readObjectDetails(id);
			if (!details[0].equals(""))
			{
				setMapEnabled(true);
				break;
			}
		}
	}

	/**
	 * Builds the progress dialog without showing it; the send dialog opens only when this dialog
	 * is dismissed.
	 */
	private void showProgressThenSend()
	{
	    adjustDialog = new Dialog(this);
		adjustDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		adjustDialog.setCanceledOnTouchOutside(false);
		adjustDialog.setContentView(com.soldarix.bluelogg.R.layout.progress_bar);
		adjustDialog.getWindow().getAttributes().width = LayoutParams.FILL_PARENT;
		adjustDialog.getWindow().getAttributes().height = 300;
		((TextView) adjustDialog.findViewById(com.soldarix.bluelogg.R.id.dlg_title)).setText(com.soldarix.bluelogg.R.string.please_wait);
		adjustDialog.findViewById(com.soldarix.bluelogg.R.id.dlg_icon).setVisibility(View.GONE);
		// downloadResult is expected to hold the file path by the time this dialog is dismissed.
		// Every exit from the send dialogs clears it to "".
		adjustDialog.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
			    final Dialog dialog2 = new Dialog(context);
				dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog2.setCanceledOnTouchOutside(false);
				dialog2.setContentView(com.soldarix.bluelogg.R.layout.dialog_send_file);
				dialog2.getWindow().getAttributes().width = LayoutParams.WRAP_CONTENT;
				dialog2.getWindow().getAttributes().height = LayoutParams.WRAP_CONTENT;
				((TextView) dialog2.findViewById(com.soldarix.bluelogg.R.id.dlg_title)).setText(com.soldarix.bluelogg.R.string.send_via);
				((ImageView) dialog2.findViewById(com.soldarix.bluelogg.R.id.dlg_icon)).setImageResource(com.soldarix.bluelogg.R.drawable.ic_file_transfer);
				Button btnEmail = (Button) dialog2.findViewById(com.soldarix.bluelogg.R.id.btn_send_email);
				Button btnBluetooth = (Button) dialog2.findViewById(com.soldarix.bluelogg.R.id.btn_send_bluetooth);
				Button btnClose = (Button) dialog2.findViewById(com.soldarix.bluelogg.R.id.btn_close);
				btnBluetooth.setOnClickListener(new OnClickListener() {
				
					@Override	
					public void onClick(View v) {
						final Dialog dialog3 = new Dialog(context);
						dialog3.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog3.setCanceledOnTouchOutside(false);
						dialog3.setContentView(com.soldarix.bluelogg.R.layout.dialog_yes_no);
						dialog3.getWindow().getAttributes().width = LayoutParams.WRAP_CONTENT;
						dialog3.getWindow().getAttributes().height = LayoutParams.WRAP_CONTENT;
						((TextView) dialog3.findViewById(com.soldarix.bluelogg.R.id.dlg_title)).setText(com.soldarix.bluelogg.R.string.bluetooth_transfer);
						((ImageView) dialog3.findViewById(com.soldarix.bluelogg.R.id.dlg_icon)).setImageResource(com.soldarix.bluelogg.R.drawable.ic_warning);
						((TextView) dialog3.findViewById(com.soldarix.bluelogg.R.id.message)).setText(com.soldarix.bluelogg.R.string.bluetooth_transfer_msg);
						// Buttons are bound by layout id: btn_no becomes "cancel" and btn_yes
						// becomes "proceed".
						Button btnYes = (Button) dialog3.findViewById(com.soldarix.bluelogg.R.id.btn_no);
						btnYes.setText(com.soldarix.bluelogg.R.string.cancel);
						btnYes.setOnClickListener(new OnClickListener() {
		
							@Override
							public void onClick(View v) {
								dialog3.dismiss();													
							}
						});
						Button btnNo = (Button) dialog3.findViewById(com.soldarix.bluelogg.R.id.btn_yes);
						btnNo.setText(com.soldarix.bluelogg.R.string.proceed);
						btnNo.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								File file = new File(downloadResult);
								final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								// Targets the Bluetooth share activity directly, so no app chooser
								// is shown.
								ComponentName comp = new ComponentName("com.android.bluetooth","com.android.bluetooth.opp.BluetoothOppLauncherActivity");
								intent.setComponent(comp);
								intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
								startActivity(intent);
								downloadResult = "";
								dialog3.dismiss();													
							}
						});
			
						dialog2.dismiss();
						dialog3.show();
					}
				});
				btnEmail.setOnClickListener(new OnClickListener() {
			
					@Override	
					public void onClick(View v) {
						// An empty path skips the email intent, but the dialog still closes.
						if (!downloadResult.equals("")) {
							File file = new File(downloadResult);
							final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("plain/text");
							intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));
							startActivity(Intent.createChooser(intent, "Choose an Email client :"));
						}
						downloadResult = "";
						dialog2.dismiss();
					}
				});
				btnClose.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						downloadResult = "";
						dialog2.dismiss();
					}
				});
				dialog2.show();
			}
		});
	}

    /**
     * Previews the stored snapshot full screen, with delete and close buttons.
     */
    private void showSnapshotDialog() {
		
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(com.soldarix.bluelogg.R.layout.dialog_snapshot);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.getWindow().getAttributes().width = LayoutParams.FILL_PARENT;
		dialog.getWindow().getAttributes().height = LayoutParams.FILL_PARENT;
    	
		((TextView) dialog.findViewById(com.soldarix.bluelogg.R.id.dlg_title)).setText(getString(com.soldarix.bluelogg.R.string.snapshot));

		// The layout's new-picture button is reused as the delete button.
		Button btnDelete = (Button) dialog.findViewById(com.soldarix.bluelogg.R.id.btn_new_picture);
		btnDelete.setText(com.soldarix.bluelogg.R.string.delete_snapshot);
		// The file is taken once when the dialog is built; the preview decodes it from that path.
		final File file = db.getSnapshotFile();

		btnDelete.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
				db.deleteSnapshot();
				dialog.dismiss();
				Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.snapshot_deleted), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
		    }
		});
		((ImageView) dialog.findViewById(com.soldarix.bluelogg.R.id.img_preview)).setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
			
		((Button) dialog.findViewById(com.soldarix.bluelogg.R.id.btn_close)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
			
		dialog.show();
	}

    /**
     * "Open settings" is bound to btn_yes and "close" to btn_no.
     */
    private void showNoInternetDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(com.soldarix.bluelogg.R.layout.dialog_yes_no);
		dialog.getWindow().getAttributes().width = LayoutParams.FILL_PARENT;
		dialog.getWindow().clearFlags(LayoutParams.FLAG_BLUR_BEHIND);
		((TextView) dialog.findViewById(com.soldarix.bluelogg.R.id.dlg_title)).setText(com.soldarix.bluelogg.R.string.no_internet);
		((ImageView) dialog.findViewById(com.soldarix.bluelogg.R.id.dlg_icon)).setImageResource(com.soldarix.bluelogg.R.drawable.ic_wifi);
		((TextView) dialog.findViewById(com.soldarix.bluelogg.R.id.message)).setText(com.soldarix.bluelogg.R.string.no_internet_message);
		Button btnNo = (Button) dialog.findViewById(com.soldarix.bluelogg.R.id.btn_yes);
		btnNo.setText(com.soldarix.bluelogg.R.string.open_settings);
		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
				startActivity(intent);
				dialog.dismiss();
			}
		});
		Button btnYes = (Button) dialog.findViewById(com.soldarix.bluelogg.R.id.btn_no);
		btnYes.setText(com.soldarix.bluelogg.R.string.close);
		btnYes.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	dialog.dismiss();
		    }
		});
		dialog.show();
	}
}
