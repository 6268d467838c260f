/*
 * Drives the measurement screen's widgets for a host activity. It dims and enables image buttons,
 * swaps the battery icon by charge band, writes a status banner, and builds modal dialogs inside
 * one shared overlay container. Each dialog clears the overlay's previous children, inflates its
 * layout into the overlay, swallows touches on the layout's base, and empties the overlay from its
 * buttons. The setup dialog converts between a device voltage value and two spinners (thousands,
 * and hundreds in 25 V steps) and queues setup commands on the activity. The test manager lists
 * saved tests, deletes checked ones through the result store and copies the database file to
 * external storage.
 */
package com.soldarix.bluelogg;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MainScreenController {

	private ReadoutViews readoutViews;
	
	private Activity activity;
	/**
	 * Both fields are replaced on every showTestManager call and read later by that dialog's click
	 * handlers, so the handlers act on the list and adapter passed in most recently.
	 */
	private RecordedItemAdapter adapter;
	private List<TestRecord> tests;
	
	/**
	 * Tag used for the Log calls in the backup handler and the setup loader.
	 */
	private final String logTag = "MD10KVxUI";
	
	public MainScreenController(Activity activity) {
		this.activity = activity;
		// The readout labels are looked up at this point, so the activity's content view must
		// already be set. findViewById returns null for views it cannot find.
		this.readoutViews = new ReadoutViews (activity);
	}
	
	/**
	 * Besides toggling enabled, this fades the button's drawable. 255 is fully opaque and 51 is
	 * 20% of 255, so a disabled button shows at one fifth opacity.
	 */
	private void setButtonEnabled(ImageButton button, boolean value) {
	   int alpha;

		   if (value) {
			   alpha = 255;
		   } else {
			   alpha = 51;
		   }

		button.setEnabled(value);
		button.getDrawable().setAlpha(alpha);
	}
	
	public ReadoutViews getReadoutViews() {
		return this.readoutViews;
	}
	
	/**
	 * Maps a charge percentage to one of eleven icons in bands of ten, with narrower ends. Above
	 * 99 shows full, 81–99 shows bat_90, and so on down to 6–10 showing bat_10. Five or below,
	 * including negatives, shows empty. For example, 85 shows bat_90, while exactly 80 falls to
	 * the next branch and shows bat_80.
	 */
	public void setBatteryLevel (int percentage) {
		ImageView icon = (ImageView) activity.findViewById (R.id.ic_battery);
		int resource;
		
		if (percentage > 99) {
			resource = R.drawable.bat_100;
		} else if (percentage > 80 && percentage <= 99) {
			resource = R.drawable.bat_90;
		} else if (percentage > 70 && percentage <= 80) {
			resource = R.drawable.bat_80;
		} else if (percentage > 60 && percentage <= 70) {
			resource = R.drawable.bat_70;
		} else if (percentage > 50 && percentage <= 60) {
			resource = R.drawable.bat_60;
		} else if (percentage > 40 && percentage <= 50) {
			resource = R.drawable.bat_50;
		} else if (percentage > 30 && percentage <= 40) {
			resource = R.drawable.bat_40;
		} else if (percentage > 20 && percentage <= 30) {
			resource = R.drawable.bat_30;
		} else if (percentage > 10 && percentage <= 20) {
			resource = R.drawable.bat_20;
		} else if (percentage > 5 && percentage <= 10) {
			resource = R.drawable.bat_10;
		} else if (percentage <= 5){
			resource = R.drawable.bat_0;
		} else {
			return;
		}

		icon.setImageResource(resource);
	}
	
	/**
	 * Writes the shared status banner: a background drawable, text from a string resource, and a
	 * progress spinner that is either shown or removed from layout (GONE). The String overload
	 * further down does the same with literal text.
	 */
	public void showUserMessage(int resId, int backgroundResId, boolean showSpinner) {
		FrameLayout cteiner = (FrameLayout) activity.findViewById (R.id.ct_user_message);
		cteiner.setBackground(activity.getResources().getDrawable(backgroundResId));
		TextView message = (TextView) activity.findViewById (R.id.lb_user_message);
		message.setText(activity.getResources().getString (resId));
		ProgressBar spinner = (ProgressBar) activity.findViewById (R.id.pBar);
		spinner.setVisibility(showSpinner ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Confirmation before leaving the screen: confirm finishes the measurement activity, and
	 * cancel only empties the overlay.
	 */
	public void showCloseDialog (final MD10KVx measureActivity) {
		// Get overlay fragment container
		final FrameLayout overlay = (FrameLayout) activity.findViewById (R.id.md10kvx_overlay);
		
		// Inflate layout and insert into overlay
		final View layout = View.inflate(activity, R.layout.md10kvx_fgr_msg, null);
		// Removing the old children first keeps a single dialog in the overlay when several are
		// requested in a row.
		overlay.removeAllViews();
		overlay.addView(layout);
		overlay.setVisibility(View.VISIBLE);
		
		// Intercept touch events
		RelativeLayout background = (RelativeLayout) layout.findViewById(R.id.overlay_base);
		// Asks parents not to intercept this layout's touches. The listener below then consumes
		// every event by returning true, so taps on the dialog background never reach the screen
		// beneath.
		background.requestDisallowInterceptTouchEvent(true);
		background.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                return true;
			}
		});
		
		// Set messages
		TextView title = (TextView) layout.findViewById(R.id.tx_title);
		title.setText(activity.getResources().getString(R.string.md_close_app));
		TextView message = (TextView) layout.findViewById(R.id.tx_message);
		message.setText(activity.getResources().getString(R.string.md_close_app_confirmation));
		
		// Set button actions
		Button confirm = (Button) layout.findViewById(R.id.bt_confirm);
		confirm.setOnClickListener(new Button.OnClickListener () {
            public void onClick(View v) {
				
            	// Close app
            	measureActivity.finish();
            }
         });
		Button cancel = (Button) layout.findViewById(R.id.bt_cancel);
		// Only the overlay's children are removed. Its visibility stays VISIBLE, and the next
		// dialog reuses the same container.
		cancel.setOnClickListener(new Button.OnClickListener () {
            public void onClick(View v) {
            	
				// Clear overlay
				overlay.removeAllViews();
            }
		});
	}
	
	/**
	 * Lists saved tests in two modes. Tapping a row loads that test, while the confirm button
	 * turns on checkbox selection and swaps itself for a delete button. Backup and cancel work in
	 * both modes.
	 */
	public void showTestManager (final MD10KVx measureActivity, final ResultStore resultStore, List<TestRecord> testList) {

		// Get overlay fragment container
		final FrameLayout overlay = (FrameLayout) activity.findViewById (R.id.md10kvx_overlay);
		
		// Inflate layout and insert into overlay
		final View layout = View.inflate(activity, R.layout.md10kvx_fgr_manager, null);
		overlay.removeAllViews();
		overlay.addView(layout);
		overlay.setVisibility(View.VISIBLE);
		
		// Intercept touch events
		RelativeLayout background = (RelativeLayout) layout.findViewById(R.id.overlay_base);
		background.requestDisallowInterceptTouchEvent(true);
		background.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
         return true;
		}
		});
		
		// Set messages
		TextView title = (TextView) layout.findViewById(R.id.tx_title);
		title.setText(activity.getResources().getString(R.string.md_saved_tests));


		// Fill list
		ListView listView = (ListView) layout.findViewById(R.id.listview);
	    // Stored in fields so the click handlers, which run later, see this list and adapter.
	    tests = testList;



	    adapter = new RecordedItemAdapter (measureActivity, tests);
	    listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		    @Override
		    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

				// The tapped row's tableName is the key handed to loadRecord here and to
				// deleteTest in the delete handler.
				TestRecord record = adapter.getRecordedItem(position);
				final String index = record.tableName;

				measureActivity.loadRecord(index);
				overlay.removeAllViews();
		    }

		});

		// Set button actions
		final Button delete = (Button) layout.findViewById(R.id.bt_delete_selected);
		// Delete starts hidden and appears only once selection mode is entered.
		delete.setVisibility(View.GONE);
		final Button confirm = (Button) layout.findViewById(R.id.bt_confirm);
		confirm.setOnClickListener(new Button.OnClickListener () {
            public void onClick(View v) {
            	try {
					// A null or empty list leaves the dialog in browse mode, since there is
					// nothing to select.
					if (tests != null && !tests.isEmpty()) {
						adapter.setSelectionMode(true);
						confirm.setVisibility(View.GONE);
						delete.setVisibility(View.VISIBLE);
					}
            	} catch (Exception ex) {
            		// Ignored
            	}
            }
		});
		
		delete.setOnClickListener(new Button.OnClickListener () {
            public void onClick(View v) {
            	
        		// With no rows checked, the click does nothing and the dialog stays open.
        		if (!adapter.hasCheckedItems()) {
					return;
				}
            	
				// Delete selected items
				for (int i = 0, l = adapter.getCount(); i < l; i++) {
					if (adapter.isChecked(i)) {

						TestRecord record = adapter.getRecordedItem(i);
						final String index = record.tableName;

						resultStore.deleteTest(index);
					}
				}

				// Close dialog
				overlay.removeAllViews();
            }
         });

		// Set backup button action
		Button backup = (Button) layout.findViewById(R.id.bt_backup);
		backup.setOnClickListener(new Button.OnClickListener () {
            public void onClick(View v) {
				File dbFileFromBluetoothFolder;

				// Copies the application database DbApplication.db into a folder named by the
				// company string resource at the root of external storage. The file name carries
				// the current day as yyyyMMdd, so backups made on the same day target the same
				// file name. mkdirs returns false without error when the folder exists. Copy
				// failures are logged and otherwise ignored.
				String path =  Environment.getExternalStorageDirectory().toString();

				String dirName = path + "/" + activity.getResources().getString(R.string.company);
				File dirFolder = new File(dirName);
				dirFolder.mkdirs();

				SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd");
				String format = s.format(new Date());

				dbFileFromBluetoothFolder = new File(dirFolder.getAbsolutePath() + "/" + "MDDATABASE_" + format + ".dbbackup");

				try {
					AppUtils.copyFile(activity.getDatabasePath("DbApplication.db"), dbFileFromBluetoothFolder);
				} catch (Exception ex) {
					Log.e(logTag,"ERR:" +ex.getMessage());
				}
			}
		});
		
		Button cancel = (Button) layout.findViewById(R.id.bt_cancel);
		cancel.setOnClickListener(new Button.OnClickListener () {
            public void onClick(View v) {
            	
				// Clear overlay
				overlay.removeAllViews();
            }
		});

	}

	public void showUserMessage(String message, int backgroundResId, boolean showSpinner) {
		FrameLayout cteiner = (FrameLayout) activity.findViewById (R.id.ct_user_message);
		cteiner.setBackground(activity.getResources().getDrawable(backgroundResId));
		TextView messageBox = (TextView) activity.findViewById (R.id.lb_user_message);
		messageBox.setText(message);
		ProgressBar spinner = (ProgressBar) activity.findViewById (R.id.pBar);
		spinner.setVisibility(showSpinner ? View.VISIBLE : View.GONE);
	}

	public void onRunChanged (boolean isRunning) {

	}

	/**
	 * Save and export mirror each other. Save is enabled when saved is true, and export when saved
	 * is false. An empty date in the result store keeps export disabled regardless. For example,
	 * saved=false with a dated store enables export and dims save.
	 */
	public void updateSaveButtons(boolean saved, ResultStore resultStore) {
		setButtonEnabled((ImageButton) activity.findViewById (R.id.button_save), saved);
		
		if (resultStore.getDate().equals("")) {
			setButtonEnabled((ImageButton) activity.findViewById (R.id.bt_export), false);
		} else {
			setButtonEnabled((ImageButton) activity.findViewById (R.id.bt_export), !saved);
		}
	}
	
	/**
	 * Leaves the button enabled and showing the given image resource, whatever its state was
	 * before.
	 */
	public void setButtonImage(int id, int resourceId, boolean enabled) {
		
		// Bring button to enabled state before setting image
		setButtonEnabled((ImageButton) activity.findViewById (id), true);
		
		((ImageButton) activity.findViewById (id)).setImageResource(resourceId);
	}

	/**
	 * Information-only dialog: confirm is hidden, and cancel, relabeled OK, closes it.
	 */
	public void showStoppedDialog(MD10KVx measureActivity) {
		// Get overlay fragment container
		final FrameLayout overlay = (FrameLayout) activity.findViewById (R.id.md10kvx_overlay);
		
		// Inflate layout and insert into overlay
		final View layout = View.inflate(activity, R.layout.md10kvx_fgr_msg, null);
		overlay.removeAllViews();
		overlay.addView(layout);
		overlay.setVisibility(View.VISIBLE);
		
		// Intercept touch events
		RelativeLayout background = (RelativeLayout) layout.findViewById(R.id.overlay_base);
		background.requestDisallowInterceptTouchEvent(true);
		background.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                return true;
			}
		});
		
		// Set messages
		TextView title = (TextView) layout.findViewById(R.id.tx_title);
		title.setText(activity.getResources().getString(R.string.md_test_stopped));
		TextView message = (TextView) layout.findViewById(R.id.tx_message);
		message.setText(activity.getResources().getString(R.string.md_test_stopped_explained));
		
		// Remove unused button
		Button button = (Button) layout.findViewById(R.id.bt_confirm);
		button.setVisibility(View.GONE);
		
		// Set button actions
		button = (Button) layout.findViewById(R.id.bt_cancel);
		button.setText(activity.getResources().getString(R.string.md_ok));
		button.setOnClickListener(new Button.OnClickListener () {
            public void onClick(View v) {
            	
				// Clear overlay
				overlay.removeAllViews();
            }
		});
	}
	
	/**
	 * Like the manager, record and picture toggles, this goes through setButtonEnabled, so the
	 * disabled button is also dimmed.
	 */
	public void setGpsEnabled (boolean enabled) {
		setButtonEnabled((ImageButton) activity.findViewById (R.id.bt_gps), enabled);
	}

	/**
	 * Same single-button pattern as showStoppedDialog, with the remote-control-locked texts.
	 */
	public void showLockedDialog(MD10KVx measureActivity) {
		// Get overlay fragment container
		final FrameLayout overlay = (FrameLayout) activity.findViewById (R.id.md10kvx_overlay);
		
		// Inflate layout and insert into overlay
		final View layout = View.inflate(activity, R.layout.md10kvx_fgr_msg, null);
		overlay.removeAllViews();
		overlay.addView(layout);
		overlay.setVisibility(View.VISIBLE);
		
		// Intercept touch events
		RelativeLayout background = (RelativeLayout) layout.findViewById(R.id.overlay_base);
		background.requestDisallowInterceptTouchEvent(true);
		background.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                return true;
			}
		});
		
		// Set messages
		TextView title = (TextView) layout.findViewById(R.id.tx_title);
		title.setText(activity.getResources().getString(R.string.md_remote_control_locked));
		TextView message = (TextView) layout.findViewById(R.id.tx_message);
		message.setText(activity.getResources().getString(R.string.md_remote_control_locked_explained));
		
		// Remove unused button
		Button button = (Button) layout.findViewById(R.id.bt_confirm);
		button.setVisibility(View.GONE);
		
		// Set button actions
		button = (Button) layout.findViewById(R.id.bt_cancel);
		button.setText(activity.getResources().getString(R.string.md_ok));
		button.setOnClickListener(new Button.OnClickListener () {
            public void onClick(View v) {
            	
				// Clear overlay
				overlay.removeAllViews();
            }
		});
	}

	public void setManagerEnabled (boolean enabled) {
		setButtonEnabled((ImageButton) activity.findViewById (R.id.button_manager), enabled);
	}

	/**
	 * With cancel hidden, the only way out is the relabeled confirm button. It queues a read of
	 * the device setup before closing the dialog.
	 */
	public void showConfigChangedDialog(final MD10KVx measureActivity) {
		// Get overlay fragment container
		final FrameLayout overlay = (FrameLayout) activity.findViewById (R.id.md10kvx_overlay);
		
		// Inflate layout and insert into overlay
		final View layout = View.inflate(activity, R.layout.md10kvx_fgr_msg, null);
		overlay.removeAllViews();
		overlay.addView(layout);
		overlay.setVisibility(View.VISIBLE);
		
		// Intercept touch events
		RelativeLayout background = (RelativeLayout) layout.findViewById(R.id.overlay_base);
		background.requestDisallowInterceptTouchEvent(true);
		background.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                return true;
			}
		});
		
		// Set messages
		TextView title = (TextView) layout.findViewById(R.id.tx_title);
		title.setText(activity.getResources().getString(R.string.md_configurations_changed));
		TextView message = (TextView) layout.findViewById(R.id.tx_message);
		message.setText(activity.getResources().getString(R.string.md_configurations_changed_explained));
		
		// Set button actions
		Button button = (Button) layout.findViewById(R.id.bt_confirm);
		button.setText(activity.getResources().getString(R.string.md_sync_configurations));
		button.setOnClickListener(new Button.OnClickListener () {
            public void onClick(View v) {
            	
				// Re-read device settings
				measureActivity.enqueueCommand(DeviceCommand.TestSetupCommands.readSetup());
				
				// Clear overlay
				overlay.removeAllViews();
            }
		});

		// Hide unused button
		button = (Button) layout.findViewById(R.id.bt_cancel);
		button.setVisibility(View.GONE);
	}

	public void setRecordEnabled(boolean enabled) {
		setButtonEnabled((ImageButton) activity.findViewById (R.id.bt_record), enabled);
	}

	/**
	 * Acts as a toggle. A fresh layout is inflated on each call, but it is filled from the
	 * device's current setup and added only when the overlay is empty. If any dialog is already
	 * showing, the overlay is cleared instead. Voltage is picked with a thousands spinner (0–10)
	 * and a hundreds spinner in 25 V steps. When thousands is 0, the hundreds spinner switches to
	 * a 500–975 list. Saving queues the setup as one command.
	 */
	public void showSetupDialog(final MD10KVx measureActivity) {

		// Get overlay fragment container
		final FrameLayout overlay = (FrameLayout) activity.findViewById (R.id.md10kvx_overlay);
		
		// Inflate layout and insert into overlay
			final View layout = View.inflate(activity, R.layout.md10kvx_fgr_setup, null);
			// The overlay is made visible before the toggle decision below, so it stays visible
			// even when this call ends up clearing it.
			overlay.setVisibility(View.VISIBLE);
			
			// Intercept touch events
			RelativeLayout background = (RelativeLayout) layout.findViewById(R.id.overlay_base);
			background.requestDisallowInterceptTouchEvent(true);
			background.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
	                return true;
				}
			});
			
			// Get reference to display voltage set
			final TextView voltageSet = (TextView) layout.findViewById(R.id.lb_voltage_set);
			
			// Bind buzzer spinner
			String[] data = new String[2];
			data[0] = activity.getResources().getString(R.string.md_off);
			data[1] = activity.getResources().getString(R.string.md_on);
			// Position 0 is off and 1 is on. On save, this position is compared with the device's
			// buzzer index.
			final Spinner buzzer = (Spinner) layout.findViewById(R.id.sp_filter);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(measureActivity,
				android.R.layout.simple_spinner_item, data);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				buzzer.setAdapter(adapter);	
			
			// Bind operational mode spinner
			data = new String[3];
			// The position is sent as the mode code: 0 normal, 1 and 2 the two SVT modes. Timer
			// choices are folded in on save.
			data[0] = "NORMAL";
			data[1] = "SVT:1";
			data[2] = "SVT:2";
			final Spinner mode = (Spinner) layout.findViewById(R.id.sp_opmode);
			adapter = new ArrayAdapter<String>(measureActivity,
				android.R.layout.simple_spinner_item, data);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				mode.setAdapter(adapter);	
			
			// Bind LIM spinner
			data = new String[5];
			// The selected position is sent unchanged as the LIM argument of writeSetup and is
			// loaded from the filter index. Position 0 is the unset entry.
			data[0] = "- - -";
			data[1] = "10 M\u03a9";
			data[2] = "100 M\u03a9";
			data[3] = "1 G\u03a9";
			data[4] = "10 G\u03a9";
			final Spinner lim = (Spinner) layout.findViewById(R.id.sp_lim);
			adapter = new ArrayAdapter<String>(measureActivity,
				android.R.layout.simple_spinner_item, data);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				lim.setAdapter(adapter);
			
			// Bind Timer spinner
			data = new String[6];
			// On save, timer positions 1–5 are folded into the mode code as position + 2, matching
			// resistance-index cases 3–7 used when loading.
			data[0] = "- - -";
			data[1] = "00:30";
			data[2] = "01:00";
			data[3] = "03:00";
			data[4] = "10:00";
			data[5] = "30:00";
			adapter = new ArrayAdapter<String>(measureActivity,
				android.R.layout.simple_spinner_item, data);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			final Spinner timer = (Spinner) layout.findViewById(R.id.sp_timer);
			timer.setAdapter(adapter);
			
			// Bind thousands spinner
			data = new String[11];
			// Entry i reads i, so the selected position doubles as the thousands value when
			// saving. The last entry, 10, means 10 kV with the hundreds fixed at 000.
			data[0] = "0";
			data[1] = "1";
			data[2] = "2";
			data[3] = "3";
			data[4] = "4";
			data[5] = "5";
			data[6] = "6";
			data[7] = "7";
			data[8] = "8";
			data[9] = "9";
			data[10] = "10";
			adapter = new ArrayAdapter<String>(measureActivity,
				android.R.layout.simple_spinner_item, data);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			final Spinner thousands = (Spinner) layout.findViewById(R.id.spinner1);
			thousands.setAdapter(adapter);
			final String[] thousandsData = data;

			// Bind voltage spinner
			data = new String[40];
			// Entry i is i × 25 padded to three digits, so a hundreds value v sits at position v /
			// 25. For example, 350 is at 14.
			data[0] = "000";
			data[1] = "025";
			data[2] = "050";
			data[3] = "075";
			data[4] = "100";
			data[5] = "125";
			data[6] = "150";
			data[7] = "175";
			data[8] = "200";
			data[9] = "225";
			data[10] = "250";
			data[11] = "275";
			data[12] = "300";
			data[13] = "325";
			data[14] = "350";
			data[15] = "375";
			data[16] = "400";
			data[17] = "425";
			data[18] = "450";
			data[19] = "475";
			data[20] = "500";
			data[21] = "525";
			data[22] = "550";
			data[23] = "575";
			data[24] = "600";
			data[25] = "625";
			data[26] = "650";
			data[27] = "675";
			data[28] = "700";
			data[29] = "725";
			data[30] = "750";
			data[31] = "775";
			data[32] = "800";
			data[33] = "825";
			data[34] = "850";
			data[35] = "875";
			data[36] = "900";
			data[37] = "925";
			data[38] = "950";
			data[39] = "975";
			adapter = new ArrayAdapter<String>(measureActivity,
				android.R.layout.simple_spinner_item, data);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			final Spinner voltage = (Spinner) layout.findViewById(R.id.Spinner01);
			voltage.setAdapter(adapter);
			final ArrayAdapter<String> voltageAdapter = adapter;
			
			// Creates high voltage spinner (to use when thousands == 0)
			data = new String[20];
			// The upper half of the standard list, 500 to 975, used while thousands is 0. It is 20
			// entries shorter, and the loading code uses that difference as an offset.
			data[0] = "500";
			data[1] = "525";
			data[2] = "550";
			data[3] = "575";
			data[4] = "600";
			data[5] = "625";
			data[6] = "650";
			data[7] = "675";
			data[8] = "700";
			data[9] = "725";
			data[10] = "750";
			data[11] = "775";
			data[12] = "800";
			data[13] = "825";
			data[14] = "850";
			data[15] = "875";
			data[16] = "900";
			data[17] = "925";
			data[18] = "950";
			data[19] = "975";
			adapter = new ArrayAdapter<String>(measureActivity,
				android.R.layout.simple_spinner_item, data);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				final ArrayAdapter<String> highVoltageAdapter = adapter;
			
			// Set up operational mode behavior to set LIM and Timer by choice
			mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Normal mode leaves LIM and timer free. Either SVT mode disables both and
					// resets them to their unset entry, so an SVT save sends LIM 0 and no timer.
					if (position == 0) {
						lim.setEnabled(true);
						timer.setEnabled(true);
					} else if (position == 1 || position == 2) {
						mode.setSelection(position == 1 ? 1 : 2);
						lim.setEnabled(false);
						lim.setSelection(0);
						timer.setEnabled(false);
						timer.setSelection(0);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					// Do nothing
				}
			});
			
			// Initial voltage set
			voltageSet.setText(thousands.getSelectedItem().toString() + ","
					+ voltage.getSelectedItem().toString() + " V");
			
			// Clear overlay if it was already loaded or inflate layout
			if (overlay.getChildCount() == 0) {
				
				// Initialize configuration drop downs
				buzzer.setSelection(DeviceCommand.TestSetupCommands.getBuzzerIndex());
				
				// The loaded value is treated as volts and split across the two spinners. The
				// label written just above reflects the spinners' default positions.
				int discret = DeviceCommand.TestSetupCommands.getTimeoutIndex();
				
				// 10000 or more selects thousands 10 with hundreds 000, the highest value the save
				// handler accepts.
				if (discret >= 10000) {
					
					// Voltage is 10 kV or more
					thousands.setSelection(thousandsData.length - 1);
					voltage.setSelection(0);
				} else if (discret >= 1000) {
					
					// Find out what thousands spinner option fits in
					String value = discret + "";
					int th, v;
					// Four digits split into one thousands digit and three hundreds digits. For
					// example, 2350 gives th 2 and v 350, selecting thousands 2 and hundreds
					// position 350 / 25 = 14.
					if (value.length() > 4) {
						th = Integer.parseInt(value.substring(0,2));
						v = Integer.parseInt(value.substring(2,5));
					} else {
						th = Integer.parseInt (value.substring(0,1));
						v = Integer.parseInt (value.substring(1,4));
					}
					
					Log.e(logTag, "V: " +th);
					
					thousands.setSelection(th);
					// Integer division rounds down values that are not multiples of 25, so 2360
					// also selects 350.
					voltage.setSelection(v/25);
				} else {
					
					// Set high voltage spinner
					int offset = voltageAdapter.getCount() - highVoltageAdapter.getCount();
					int vBase = Integer.parseInt (discret + "");
					thousands.setSelection(0);
					voltage.setAdapter(highVoltageAdapter);
					voltage.setSelection(Math.max(vBase/25 - offset, 0));
				}
				
				// The resistance index packs mode and timer together. 0–2 are the modes with no
				// timer, and 3–7 are normal mode with timer positions 1–5, the reverse of the
				// opmode folding in the save handler. Other values leave the spinners unchanged.
				switch (DeviceCommand.TestSetupCommands.getResistanceIndex()) {
					case 0: // NOR
						mode.setSelection(0);
						lim.setSelection(0);
						lim.setEnabled(true);
						timer.setSelection(0);
						timer.setEnabled(true);
					break;
					case 1: // SVT1
						mode.setSelection(1);
						lim.setEnabled(false);
						lim.setSelection(0);
						timer.setEnabled(false);
						timer.setSelection(0);
					break;
					case 2: // SVT2
						mode.setSelection(2);
						lim.setSelection(0);
						lim.setEnabled(false);
						timer.setSelection(0);
						timer.setEnabled(false);
					break;
					case 3:
						mode.setSelection(0);
						lim.setSelection(0);
						lim.setEnabled(true);
						timer.setSelection(1);
						timer.setEnabled(true);
					break;
					case 4:
						mode.setSelection(0);
						lim.setSelection(0);
						lim.setEnabled(true);
						timer.setSelection(2);
						timer.setEnabled(true);						
					break;
					case 5:
						mode.setSelection(0);
						lim.setSelection(0);
						lim.setEnabled(true);
						timer.setSelection(3);
						timer.setEnabled(true);
					break;
					case 6:
						mode.setSelection(0);
						lim.setSelection(0);
						lim.setEnabled(true);
						timer.setSelection(4);
						timer.setEnabled(true);
					break;
					case 7:
						mode.setSelection(0);
						lim.setSelection(0);
						lim.setEnabled(true);
						timer.setSelection(5);
						timer.setEnabled(true);
					break;
				}
				
				// The filter index becomes the LIM spinner's position.
				int aux = DeviceCommand.TestSetupCommands.getFilterIndex();
				if (aux > 0) {
					lim.setSelection(0);
				}
				lim.setSelection(aux);
	
				// Push layout to overlay
				overlay.addView(layout);
			} else {
				// Reached when any dialog was already showing: the call closes it instead of
				// opening the setup.
				overlay.removeAllViews();
			}
			
			// Each thousands change calls suppressPrompt on the activity, then picks the hundreds
			// list and label format for the new value.
			thousands.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { 
				@Override						
				public void onItemSelected(android.widget.AdapterView<?> arg0,
						View arg1, int arg2, long arg3) {
					
					// Suppress prompt for changes
					measureActivity.suppressPrompt();		
					
					// Position 0 uses the 500–975 list and a label without thousands, such as "750
					// V".
					if (arg2 == 0) {
						voltage.setEnabled(true);
						if (voltage.getAdapter() == voltageAdapter) {
							voltage.setAdapter(highVoltageAdapter);
						}
						voltageSet.setText(voltage.getSelectedItem().toString() + " V");
					} else if (arg2 == 10) {
						// Position 10 pins the hundreds to 000 and disables that spinner. The
						// label reads "10,000 V" and the save handler computes exactly 10000.
						voltage.setAdapter(voltageAdapter);
						voltage.setSelection(0);
						voltage.setEnabled(false);
						voltageSet.setText(thousands.getSelectedItem().toString() + "," + voltage.getSelectedItem().toString() + " V");
					} else {
						// Any other thousands value restores the full 000–975 list, with a label
						// such as "2,350 V".
						voltage.setEnabled(true);
						if (voltage.getAdapter() == highVoltageAdapter) {
							voltage.setAdapter(voltageAdapter);
						}
						voltageSet.setText(thousands.getSelectedItem().toString() + "," + voltage.getSelectedItem().toString() + " V");
					}
				}	
	
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// Do nothing
				}
			});
			
			voltage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { 
	
				@Override						
				public void onItemSelected(android.widget.AdapterView<?> arg0,
						View arg1, int arg2, long arg3) {
					
					// Suppress prompt for changes
					measureActivity.suppressPrompt();
					
					// Uses the same two label formats as the thousands listener, chosen by whether
					// the thousands text is "0".
					if (thousands.getSelectedItem().toString().equals("0")) {
						voltageSet.setText(voltage.getSelectedItem().toString() + " V");
					} else {
						voltageSet.setText(thousands.getSelectedItem().toString() + "," + voltage.getSelectedItem().toString() + " V");
					}
				}	
	
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// Do nothing
				}
			});
			
			// Set up action buttons
			Button cancel, save;
			save = (Button) layout.findViewById(R.id.bt_save);
			save.setOnClickListener(new Button.OnClickListener () {
	            public void onClick(View v) {
	            	
	        		// Computes thousands position × 1000 plus the hundreds text, capped at 10 ×
	        		// 1000 = 10000, then divides by 25 into the device step. For example, 2,350 V
	        		// gives 94 and 10,000 V gives 400.
	        		int voltMult = thousands.getSelectedItemPosition() * 1000;
	        		int volt = Integer.parseInt(voltage.getSelectedItem().toString());
	        		int voltMax = Integer.parseInt(thousandsData[thousandsData.length - 1]) * 1000;
	        		
	        		int volts = voltMult + volt;
	        		
	        		if (volts > voltMax) {
	        			volts = voltMax;
					}
	        		
	        		// Convert thousands spinner's item position to a value set of potentiometer
					volts = volts/25;
	        		
	        		// Get OP mode
					int opmode = mode.getSelectedItemPosition();

	        		// Get LIM and Timer
					int lim2 = lim.getSelectedItemPosition();
					int sps = timer.getSelectedItemPosition();

					// Hacking spinner values order to accommodate Timer spinner change
					if (opmode == 0 && sps > 0) {
						// Normal mode with a timer becomes code timer position + 2. For example,
						// timer "03:00" at position 3 gives opmode 5.
						opmode = sps + 2;
					}

					// Toggle buzzer when its selection changed
					if (buzzer.getSelectedItemPosition() != DeviceCommand.TestSetupCommands.getBuzzerIndex()) {
						// The buzzer has its own toggle command. It is queued ahead of the setup
						// write, and only when the selection differs from the device's current
						// buzzer index.
						measureActivity.enqueueCommand(DeviceCommand.TestSetupCommands.filterOnOff());
					}
					
	        		// Write setup changes
					measureActivity.enqueueCommand(DeviceCommand.TestSetupCommands.writeSetup(volts, opmode, lim2));

	        		
	        		// Clear overlay
					overlay.removeAllViews();

					// Disable controls while updating
					measureActivity.setButtonsEnabled (false);

					// After the overlay is cleared and the activity's buttons are disabled, a
					// yellow banner with the spinner stays up until another showUserMessage call
					// replaces it.
					showUserMessage (activity.getResources().getString (R.string.md_updating), R.drawable.chamfer_small_yellow, true);
	            }
			});

			cancel = (Button) layout.findViewById(R.id.bt_cancel);
			cancel.setOnClickListener(new Button.OnClickListener () {
				public void onClick(View v) {

					// Clear overlay
					if (overlay.getChildCount() == 0) {
						// With the overlay empty, the cancel handler re-adds the layout. Otherwise
						// it clears the overlay, closing the dialog.
						overlay.addView(layout);
					} else {
						overlay.removeAllViews();
					}
				}
			});
	}

	/**
	 * The picture button follows the same dim-when-disabled rule as the other toggles.
	 */
	public void setPictureEnabled(boolean enabled) {
		setButtonEnabled((ImageButton) activity.findViewById (R.id.bt_picture), enabled);
	}
	
	/**
	 * Looks up the readout labels once in its constructor, then only reads and writes their text.
	 * Getters append "" to turn the label's CharSequence into a String.
	 */
	public class ReadoutViews {
		private Activity activity;

		private TextView testNumber, timeElapsed, current, resistance, voltage, resultSvt, resultPi, resultCapacitance, resultDai,
		definedVoltage, lim, timer, svt, model;

		public ReadoutViews(Activity activity) {
			this.activity = activity;
			testNumber = (TextView) this.activity.findViewById(R.id.lb_test_number);
			timeElapsed = (TextView) this.activity.findViewById(R.id.lb_time_elapsed);
			resistance = (TextView) this.activity.findViewById(R.id.lb_resistance);
			voltage = (TextView) this.activity.findViewById(R.id.lb_voltage);
			current = (TextView) this.activity.findViewById(R.id.lb_current);
			definedVoltage = (TextView) this.activity.findViewById(R.id.lb_defined_voltage);
			lim = (TextView) this.activity.findViewById(R.id.lb_lim);
			timer = (TextView) this.activity.findViewById(R.id.lb_timer);
			svt = (TextView) this.activity.findViewById(R.id.lb_svt);
			resultCapacitance = (TextView) this.activity.findViewById(R.id.lb_result_capacitance);
			resultPi = (TextView) this.activity.findViewById(R.id.lb_result_pi);
			resultSvt = (TextView) this.activity.findViewById(R.id.lb_result_svt);
			resultDai = (TextView) this.activity.findViewById(R.id.lb_result_dai);
			model = (TextView) this.activity.findViewById(R.id.lb_model);

			TableRow row = (TableRow) this.activity.findViewById(R.id.container_resistance);

			row.getHeight();
		}

		/**
		 * Resets the measured values and results to the "- - -" placeholder. Defined voltage, LIM,
		 * timer and SVT are reset only by clearAll, and the model label by neither.
		 */
		public void clearReadings () {
			testNumber.setText("- - -");
			timeElapsed.setText("- - -");
			resistance.setText("- - -");
			voltage.setText("- - -");
			current.setText("- - -");
			resultCapacitance.setText("- - -");
			resultPi.setText("- - -");
			resultSvt.setText("- - -");
			resultDai.setText("- - -");
		}

		public void setModel (String model) {
			this.model.setText(model);
		}

		/**
		 * Clears all displays and statistics.
		 */
		public void clearAll () {
			clearReadings();
			this.definedVoltage.setText("- - -");
			this.lim.setText("- - -");
			this.timer.setText("- - -");
			this.svt.setText("- - -");
		}

		public void setTestNumber (String value) {
			this.testNumber.setText(value);
		}

		public String getModel() {
			return this.model.getText() + "";
		}

		public void setTimeElapsed (String value) {
			this.timeElapsed.setText(value);
		}

		public String getTestNumber() {
			return this.testNumber.getText() + "";
		}

		public void setCurrent (String value) {
			this.current.setText(value);
		}

		public String getCapacitance() {
			return this.resultCapacitance.getText() + "";
		}

		public void setResistance (String value) {
			this.resistance.setText(value);
		}

		public String getPi() {
			return this.resultPi.getText() + "";
		}

		public void setVoltage (String value) {
			this.voltage.setText(value);
		}

		public String getDai() {
			return this.resultDai.getText() + "";
		}

		public void setCapacitance (String value) {
			this.resultCapacitance.setText(value);
		}

		public String getSvt() {
			return this.resultSvt.getText() + "";
		}

		public void setPi (String value) {
			this.resultPi.setText(value);
		}
		
		public void setDai (String value) {
			this.resultDai.setText(value);
		}

		public void setResultSvt (String value) {
			this.resultSvt.setText(value);
		}

		public void setLim (String value) {
			this.lim.setText(value);
		}

		public void setDefinedVoltage (String value) {
			this.definedVoltage.setText(value);
		}

		public void setTimer (String value) {
			this.timer.setText(value);
		}

		public void setSvt (String value) {
			this.svt.setText(value);
		}
}
}
