package com.soldarix.bluelogg.report;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import com.soldarix.bluelogg.AppUtils;
import com.soldarix.bluelogg.AudioStateListener;
import com.soldarix.bluelogg.DeviceCommand;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.extended.PictureCapture;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Queue;
import java.util.TimeZone;
import java.util.UUID;

public class del_TM25R extends Activity implements PictureCapture.PreviewStateListener, AudioStateListener {
	private static boolean DEBUG = true;
	private Context context = this;
	private Handler handler;
	private Queue<DeviceCommand> commandQueue;
	private static short commandStep = 0;
	private int idleSeconds;
	/**
	 * This is the standard Bluetooth Serial Port Profile UUID.
	 */
	private final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
	private boolean autoConnect;
	private String deviceName;
	private String devicePin;
	private boolean connected = false;
	private Dialog activeDialog;

	private static class StatusHandler extends Handler {
		/**
		 * The weak reference keeps a queued message from holding a finished activity; messages
		 * that arrive after it is collected are dropped.
		 */
		private final WeakReference<del_TM25R> activityRef;

		public StatusHandler(del_TM25R activity) {
			activityRef = new WeakReference<del_TM25R>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			del_TM25R activity = activityRef.get();
			if (activity != null) {
				String status = (String) msg.obj;
				activity.setStatusText(status);
			}
		}
	}

	private static class LogHandler extends Handler {
		private final WeakReference<del_TM25R> activityRef;

		public LogHandler(del_TM25R activity) {
			activityRef = new WeakReference<del_TM25R>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			del_TM25R activity = activityRef.get();
			if (activity != null) {
				activity.schedulePoll();
				// Reply text accumulates here until something consumes receivedBuffer.
				activity.receivedBuffer = activity.receivedBuffer + (String) msg.obj;
			}
		}
	}

	private Runnable clockTask;
	private Runnable pendingTask;

	private void setClockRunning(boolean run) {
		// Removing the old task first keeps repeated calls from running two one-second loops.
		handler.removeCallbacks(clockTask);
		
		if (run) {
			clockTask = new Runnable() {
				@Override
				public void run() {
					SimpleDateFormat f = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.getDefault());
					f.setTimeZone(TimeZone.getTimeZone("UTC"));
					long now = currentTimeSeconds();
					dateText.setText(f.format(new Date(now * 1000L)));
					// Reposts itself every second until setClockRunning(false) removes it.
					handler.postDelayed(this, 1000);
				}
			};
			handler.post(clockTask);
		}
	}

	// Shared state
	private Menu optionsMenu;
	private int counterX;
	private boolean testRunning = false;
	private boolean busy = false;
	private int timeoutSeconds = 30;

	// Views
	private TextView deviceText;
	private TextView label2;
	private ImageView batteryIcon;
	private TextView siteNameText;
	private TextView objectNameText;
	private ProgressBar progressBar;
	private TextView checkingView;
	private TextView connectingView;
	private TextView detailText;
	private TextView deviceView;
	private TextView reading5;
	private TextView batteryView;
	private TextView memoryText;
	private TextView capacitanceText;
	private TextView inductanceText;
	private TextView dateText;

	// Theme
	private boolean highContrast = false;

	// Preferences
	private SharedPreferences.Editor prefsEditor;

	// Debug counter
	private short debugCounter = 0;

	// Walks the equipment-details sequence: each step either queues a request or parses the reply
	private void processResponse(String data) {
		// Runs one step of the equipment-details sequence: 0 date, 1 battery, 2 memory, 3 done, 4
		// to 5 erase, 6 set date. Any exception, including having no details dialog, is only
		// logged.
		try {
			idleSeconds = 0;
			// Locks the dialog buttons and shows its spinner until step 3 parses a memory reply.
			setDetailButtonsEnabled(false);

			switch (commandStep) {
				case 0:
					commandQueue.add(new DeviceCommand(20, "0103000C0002EE", "(R) DATE/TIME"));
					commandStep = 1;
					break;

				case 1:
					String timeHex = extractPayload(data);
					// Eight hex digits are read as seconds since the epoch; "5F5E1000" gives
					// 1600000000 s. Values above 7FFFFFFF throw and are only logged.
					if (timeHex.length() == 8) {
						SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.getDefault());
						// UTC here and in the clock keeps device time and the running clock on the
						// same zone.
						fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
						long ts = ((long) Integer.valueOf(timeHex, 16)) * 1000L;
						String dateStr = fmt.format(new Date(ts));
						((TextView) activeDialog.findViewById(R.id.lbl_date)).setText(dateStr);
						commandQueue.add(new DeviceCommand(20, "010303470001B1", "(R) BATTERY STATUS"));
						commandStep = 2;
					} else {
						// A malformed time reply restarts the sequence from the date request.
						commandStep = 0;
						processResponse("");
					}
					break;

				case 2:
					String batHex = extractPayload(data);
					// Four hex digits are expected; parseBatteryPercent caps them at 100, so
					// "00C8" (200) shows as 100 %.
					if (batHex.length() == 4) {
						int pct = parseBatteryPercent(batHex);
						((TextView) activeDialog.findViewById(R.id.lbl_battery)).setText(pct + " %");
						commandQueue.add(new DeviceCommand(20, "010302000001F9", "(R) FREE MEMORY"));
						commandStep = 3;
					} else {
						commandStep = 2;
						processResponse("");
					}
					break;

				case 3:
					String memHex = extractPayload(data);
					if (memHex.length() == 4) {
						// Used space is the count out of 4095, rounded up, and free is the rest:
						// "0800" gives 2048*100/4095 = 50 with a remainder, so 51 used and 49 %
						// free. shortValue makes counts above 7FFF negative.
						int free = 100 - ((Integer.valueOf(memHex, 16).shortValue() * 100) / 4095)
								- (((Integer.valueOf(memHex, 16).shortValue() * 100) % 4095 > 0 ? 1 : 0));
						((TextView) activeDialog.findViewById(R.id.lbl_mem)).setText(free + " %");
						// Only a full, valid pass gets here; the step stays at 3, so the sequence
						// is over.
						setDetailButtonsEnabled(true);
					} else {
						commandStep = 2;
						processResponse("");
					}
					break;

				case 4:
					commandQueue.add(new DeviceCommand(20, AppUtils.appendChecksum("011002000001020000"), "(W) ERASE MEM"));
					commandStep = 5;
					break;

				case 5:
					appendDebugLog(data);
					// After an erase, a full refresh runs so date, battery and memory show the new
					// state.
					commandStep = 0;
					processResponse("");
					break;

				case 6:
					// The current time goes out as unpadded hex seconds, followed by the checksum.
					String dateCmd = AppUtils.appendChecksum("0110000C000204" + Long.toHexString(currentTimeSeconds()));
					commandQueue.add(new DeviceCommand(20, dateCmd, "(W) SET DATE"));
					// Going back to step 0 means the reply to this write starts a fresh read of
					// date, battery and memory.
					commandStep = 0;
					setClockRunning(true);
					break;
			}
		} catch (Exception e) {
			logError("updateDetailsDialog", e);
		}
	}

	// --- Connection ---

	private void setConnectedState(boolean on) {
		connected = on;
		// Cancels the pending task and drops queued commands first, so nothing from the old link
		// is sent on the new one.
		handler.removeCallbacks(pendingTask);
		commandQueue.clear();

		if (!on) {
			testRunning = false;
			busy = false;
		}
		if (optionsMenu.findItem(R.id.connect) != null) {
			optionsMenu.findItem(R.id.connect).setVisible(!on);
		}
		if (optionsMenu.findItem(R.id.disconnect) != null) {
			optionsMenu.findItem(R.id.disconnect).setVisible(on);
		}

		findViewById(R.id.btnTest).setEnabled(on);
		findViewById(R.id.btnPrint).setEnabled(on);
		findViewById(R.id.btnR).setEnabled(on);
		findViewById(R.id.btnRc).setEnabled(on);

		if (on) {
			// On connect, pendingTask starts 300 ms later.
			handler.postDelayed(pendingTask, 300);
			((TextView) findViewById(R.id.txtStatus)).setText(getString(R.string.connected));
			((TextView) findViewById(R.id.txtStatus)).setTextColor(
					highContrast ? android.graphics.Color.WHITE : 0xFF33D900);
			batteryIcon.setVisibility(View.VISIBLE);
		} else {
			((TextView) findViewById(R.id.txtStatus)).setText(getString(R.string.disconnected));
			((TextView) findViewById(R.id.txtStatus)).setTextColor(
					highContrast ? android.graphics.Color.WHITE : android.graphics.Color.RED);
			batteryIcon.setVisibility(View.GONE);
		}
	}

	// --- Helpers ---

	private int parseBatteryPercent(String hex) {
		// Input is four hex digits at most, so the result is 0 to 100 after the cap.
		int val = Integer.valueOf(hex, 16);
		return 100 < val ? 100 : val;
	}

	private void bindViews() {
		deviceText = (TextView) findViewById(R.id.txtDebbug);
		deviceText.setMovementMethod(new ScrollingMovementMethod());
		label2 = (TextView) findViewById(R.id.txtDebbug2);
		batteryIcon = (ImageView) findViewById(R.id.icoBattery);
		siteNameText = (TextView) findViewById(R.id.txt_testsite_name);
		objectNameText = (TextView) findViewById(R.id.txt_object_name);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
		checkingView = (TextView) findViewById(R.id.l1c0);
		connectingView = (TextView) findViewById(R.id.l1c1);
		detailText = (TextView) findViewById(R.id.l1c2);
		deviceView = (TextView) findViewById(R.id.l2c0);
		reading5 = (TextView) findViewById(R.id.l2c1);
		batteryView = (TextView) findViewById(R.id.l2c2);
		memoryText = (TextView) findViewById(R.id.l3c0);
		capacitanceText = (TextView) findViewById(R.id.l3c1);
		inductanceText = (TextView) findViewById(R.id.l3c2);
		dateText = (TextView) findViewById(R.id.l4c0);
	}

	private void setDetailButtonsEnabled(boolean on) {
		activeDialog.findViewById(R.id.btn_refresh).setEnabled(on);
		activeDialog.findViewById(R.id.btn_date).setEnabled(on);
		activeDialog.findViewById(R.id.btn_erase).setEnabled(on);
		activeDialog.findViewById(R.id.progressBar).setVisibility(on ? View.GONE : View.VISIBLE);
	}

	/**
	 * Drops the first six and the last two characters: "01030412345678AB" gives "12345678". Input
	 * shorter than eight characters throws and gives "", which fails every length check in
	 * processResponse.
	 */
	private String extractPayload(String data) {
		try {
			return data.substring(6, data.length() - 2);
		} catch (Exception e) {
			return "";
		}
	}

	private void updateDebugVisibility() {
		// The debug views appear when the counter reaches 6, and from 9 on they hide and the
		// counter resets.
		if (debugCounter == 6) {
			deviceText.setVisibility(View.VISIBLE);
			label2.setVisibility(View.VISIBLE);
		}
		if (debugCounter >= 9) {
			deviceText.setVisibility(View.GONE);
			label2.setVisibility(View.GONE);
			debugCounter = 0;
		}
	}

	private void showOptionsDialog() {
		final Dialog dlg = new Dialog(this);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(R.layout.dialog_options);
		dlg.getWindow().getAttributes().width = ViewGroup.LayoutParams.WRAP_CONTENT;
		dlg.getWindow().getAttributes().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		dlg.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		((TextView) dlg.findViewById(R.id.dlg_title)).setText(R.string.options);
		((ImageView) dlg.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_options_states);

		Switch switchContrast = (Switch) dlg.findViewById(R.id.switch_contrast);
		switchContrast.setChecked(highContrast);
		switchContrast.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton cb, boolean checked) {
				highContrast = checked;
				prefsEditor.putBoolean("isHighContrast", highContrast);
				prefsEditor.commit();
				applyTheme();
			}
		});

		Switch switchAutoconn = (Switch) dlg.findViewById(R.id.switch_connection);
		switchAutoconn.setChecked(autoConnect);
		switchAutoconn.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton cb, boolean checked) {
				autoConnect = checked;
				prefsEditor.putBoolean("autoConn", autoConnect);
				prefsEditor.commit();
			}
		});

		final Button btnSwitch = (Button) dlg.findViewById(R.id.btn_switch);
		btnSwitch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showEquipmentDialog();
				dlg.dismiss();
			}
		});

		Button btnAbout = (Button) dlg.findViewById(R.id.btn_about);
		btnAbout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showAboutDialog();
				dlg.dismiss();
			}
		});

		Button btnClose = (Button) dlg.findViewById(R.id.btn_close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
			}
		});

		final String[] timeoutLabels = { "-", "1", "5", "15", "30", "60" };
		Spinner spinnerTimeout = (Spinner) dlg.findViewById(R.id.spinner_timeout);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, timeoutLabels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerTimeout.setAdapter(adapter);

		String currentTimeout = "-";
		// counterX is in milliseconds and the labels are minutes: 900000 ms maps to "15". A stored
		// value matching no label leaves the spinner on its first entry.
		int timeoutValue = counterX;
		if (timeoutValue > 0) {
			currentTimeout = timeoutValue / 60000 + "";
		}
		for (int i = 0; i < timeoutLabels.length; i++) {
			if (currentTimeout.equals(timeoutLabels[i])) {
				spinnerTimeout.setSelection(i);
				break;
			}
		}
		spinnerTimeout.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (timeoutLabels[position].equals("-")) {
					counterX = 0;
				} else {
					int minutes = Integer.parseInt(timeoutLabels[position]);
					// Minutes back to milliseconds, e.g. "30" gives 1800000.
					counterX = minutes * 60000;
				}
				prefsEditor.putInt("GPSTIMEOUT", counterX);
				prefsEditor.commit();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		dlg.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface d) {
				// The equipment dialog needs a live link, so this button follows the connection
				// state each time the dialog shows.
				btnSwitch.setEnabled(connected);
			}
		});
		dlg.show();
	}

	private void parseTestResult(String data) {
		try {
			// Fixed fields: two 8-digit hex floats for R and Rm, then 4 hex digits of C in nF and
			// 4 of L in µH. A reply shorter than 30 characters throws, is logged, and changes no
			// view.
			String rHex = data.substring(6, 14);
			String rmHex = data.substring(14, 22);
			String capHex = data.substring(22, 26);
			String indHex = data.substring(26, 30);
			float r = Float.valueOf(AppUtils.hexToFloatString(rHex));
			float rm = Float.valueOf(AppUtils.hexToFloatString(rmHex));

			if (r > 0.0F) {
				deviceView.setText("");
				// Readings of 310 and up are shown as over range, not as a value.
				if (r >= 310.0D) {
					reading5.setText(getResources().getString(R.string.unity_resistance_not_compensated) + " > 300Ω");
				} else {
					reading5.setText(getResources().getString(R.string.unity_resistance_not_compensated)
							+ "= " + formatResolution(Float.valueOf(r)) + "Ω");
				}

				if (rm > 0.0F) {
					deviceView.setText("");
					// A compensated value that is over range or not below R is shown as "---".
					if ((rm >= 310.0D) || (rm >= r)) {
						batteryView.setText(getResources().getString(R.string.unity_resistance_compensated) + "= ---");
					} else {
						batteryView.setText(getResources().getString(R.string.unity_resistance_compensated)
								+ "= " + formatResolution(Float.valueOf(rm)) + "Ω");
					}

					// L is written only when C is nonzero; a zero C shows "---" and L as 0.
					if (!capHex.equals("0000")) {
						capacitanceText.setText("C= " + Integer.valueOf(capHex, 16) + "nF");
						if (!indHex.equals("0000")) {
							inductanceText.setText("L= " + Integer.valueOf(indHex, 16) + "µH");
						}
					} else {
						capacitanceText.setText("C= ---");
						inductanceText.setText("L= 0 µH");
					}
				}
			}
		} catch (Exception e) {
			logError("TestRunningParser", e);
		}
	}

	// --- Dialogs ---

	private void showEquipmentDialog() {
		activeDialog = new Dialog(this);
		activeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activeDialog.setContentView(R.layout.dialog_equipment_details);
		activeDialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.WRAP_CONTENT;
		activeDialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		activeDialog.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		((TextView) activeDialog.findViewById(R.id.dlg_title)).setText(R.string.equipment_details);
		((ImageView) activeDialog.findViewById(R.id.dlg_icon))
				.setImageResource(com.soldarix.bluelogg.R.drawable.ic_device);

		final TextView lblModel = (TextView) activeDialog.findViewById(R.id.lbl_model);
		final TextView lblSerial = (TextView) activeDialog.findViewById(R.id.lbl_serial);
		final TextView lblDate = (TextView) activeDialog.findViewById(R.id.lbl_date);
		final TextView lblBattery = (TextView) activeDialog.findViewById(R.id.lbl_battery);
		final TextView lblMemory = (TextView) activeDialog.findViewById(R.id.lbl_mem);

		lblModel.setText(deviceName);
		lblSerial.setText(devicePin);

		Button btnClose = (Button) activeDialog.findViewById(R.id.btn_close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activeDialog.dismiss();
			}
		});

		ImageButton btnRefresh = (ImageButton) activeDialog.findViewById(R.id.btn_refresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				lblDate.setText(R.string.wait);
				lblBattery.setText(R.string.wait);
				lblMemory.setText(R.string.wait);
				commandStep = 0;
				processResponse("");
			}
		});

		ImageButton btnDate = (ImageButton) activeDialog.findViewById(R.id.btn_date);
		btnDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				lblDate.setText(R.string.wait);
				commandStep = 6;
				processResponse("");
			}
		});

		ImageButton btnErase = (ImageButton) activeDialog.findViewById(R.id.btn_erase);
		btnErase.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Dialog dlgConfirm = new Dialog(context);
				dlgConfirm.requestWindowFeature(Window.FEATURE_NO_TITLE);
				// Outside taps cannot dismiss this, so erasing always needs an explicit yes or no.
				dlgConfirm.setCanceledOnTouchOutside(false);
				dlgConfirm.setContentView(R.layout.dialog_yes_no);
				dlgConfirm.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
				((TextView) dlgConfirm.findViewById(R.id.dlg_title)).setText(R.string.erase_memory);
				((ImageView) dlgConfirm.findViewById(R.id.dlg_icon))
						.setImageResource(com.soldarix.bluelogg.R.drawable.ic_warning);
				((TextView) dlgConfirm.findViewById(R.id.message)).setText(R.string.erase_memory_confirm);
				((Button) dlgConfirm.findViewById(R.id.btn_no)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dlgConfirm.dismiss();
					}
				});
				((Button) dlgConfirm.findViewById(R.id.btn_yes)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						lblMemory.setText(R.string.wait);
						commandStep = 4;
						processResponse("");
						dlgConfirm.dismiss();
					}
				});
				dlgConfirm.show();
			}
		});

		activeDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface di) {
				// Every opening of the dialog starts a fresh read from step 0.
				commandStep = 0;
				processResponse("");
			}
		});
		activeDialog.show();
	}

	// --- Debug output ---

	private void appendDebugLog(String content) {
		if (DEBUG) {
			Log.e("DEBUG", content);
			// Text is kept only once the counter is at 6 or more. The two status requests go to
			// label2, RECEIVE lines get a blank line after them, and empty text is ignored.
			if (debugCounter >= 6) {
				if (content.contains("ASK STATUS (1)")) {
					label2.setText("ASK STATUS");
				} else if (content.contains("RECEIVE SHORT STATUS (1)")) {
					label2.setText("STATUS RECEIVED");
				} else if (content.contains("RECEIVE")) {
					deviceText.append(content + "\n\n");
				} else if (content.equals("")) {
					return;
				} else {
					deviceText.append(content + "\n");
				}
			}
		}
	}

}
