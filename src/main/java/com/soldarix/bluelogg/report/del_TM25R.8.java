package com.soldarix.bluelogg.report;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.soldarix.bluelogg.AppUtils;
import com.soldarix.bluelogg.AudioController;
import com.soldarix.bluelogg.AudioStateListener;
import com.soldarix.bluelogg.DeviceCommand;
import com.soldarix.bluelogg.DialogFactory;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.extended.PictureCapture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * Activity that sends queued commands to the device over Bluetooth and handles the replies, with
 * audio notes, pictures and a map per test object.
 */
public class del_TM25R extends Activity implements PictureCapture.PreviewStateListener, AudioStateListener
{

	private AudioController audioRecorder;
	private int displayMode;

	/** Appends incoming device data to the receive buffer. */
	private static class LogHandler extends Handler
	{

		/**
		 * Weak, so pending messages do not keep a finished activity in memory.
		 */
		private final WeakReference<del_TM25R> activityRef;

		public LogHandler(del_TM25R activityRef)
		{
			this.activityRef = new WeakReference<>(activityRef);
		}

		@Override
		public void handleMessage(Message msg)
		{
			del_TM25R activity = activityRef.get();
			if (activity != null)
			{
				activity.schedulePoll();
				activity.receivedBuffer += (String) msg.obj;
			}
		}
	}

	/**
	 * Passes the message text to the status line. The weak reference keeps a queued message from
	 * holding the activity.
	 */
	private static class StatusHandler extends Handler
	{

		private final WeakReference<del_TM25R> activityRef;

		public StatusHandler(del_TM25R activityRef)
		{
			this.activityRef = new WeakReference<>(activityRef);
		}

		@Override
		public void handleMessage(Message msg)
		{
			del_TM25R activity = activityRef.get();
			if (activity != null)
			{
				activity.setStatusText((String) msg.obj);
			}
		}
	}

	private Dialog confirmDialog;

	@Override
	public void onRecordingStateChanged(boolean recordingState)
	{
		TextView txtDuration = (TextView) confirmDialog.findViewById(R.id.txt_duration);
		Chronometer t = (Chronometer) confirmDialog.findViewById(R.id.chrono);
		Button btnClose = (Button) confirmDialog.findViewById(R.id.btn_close);
		ImageButton btnRecord = (ImageButton) confirmDialog.findViewById(R.id.btn_record);
		ImageButton btnStop = (ImageButton) confirmDialog.findViewById(R.id.btn_stop_recording);
		ImageButton btnPlay = (ImageButton) confirmDialog.findViewById(R.id.btn_play);
		if (recordingState)
		{
			setButtonEnabled(btnClose, false);
			setImageButtonEnabled(btnPlay, false);
			setImageButtonState(btnRecord, false, false);
			setImageButtonState(btnStop, true, true);
			t.setBase(SystemClock.elapsedRealtime());
			t.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener()
			{

				@Override
				public void onChronometerTick(Chronometer chronometer)
				{
					// Chronometer text is "MM:SS". Characters 0-1 are minutes and 3-4 are seconds,
					// so "00:42" shows "42/60s" and "01:00" shows "60/60s".
					CharSequence mm = chronometer.getText().subSequence(0, 2);
					CharSequence ss = chronometer.getText().subSequence(3, 5);
					chronometer.setText(mm.equals("01") && ss.equals("00") ? "60/60s" : ss + "/60s");
				}
			});
			t.start();

		} else
		{
			setButtonEnabled(btnClose, true);
			setImageButtonEnabled(btnPlay, true);
			setImageButtonState(btnRecord, true, true);
			setImageButtonState(btnStop, false, false);
			t.stop();
			t.setText("00/60s");
			// Integer division drops the remainder, so 2500 becomes "2 s".
			txtDuration.setText(audioRecorder.getDuration() / 1000 + " s");
		}
	}

	public void createPicturePreviewDialog(final View view)
	{
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				// This thread needs a Looper for the dialog calls below. Looper.loop() then blocks
				// it until that looper is quit.
				Looper.prepare();
				File f = db.getCurrentObjectImage();
				if (f.exists())
				{
					extensionListener.showPreviewDialog("TESTE", f, null);
				} else
				{
					extensionListener.showCaptureDialog(f, null);
				}
				Looper.loop();
			}
		}).start();
	}

	public void showNewObjectDialog()
	{
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_object_new);
		// -1 is MATCH_PARENT, so the dialog spans the screen width.
		dialog.getWindow().getAttributes().width = -1;

		TextView dlgTitle = (TextView) dialog.findViewById(R.id.dlg_title);

		dlgTitle.setText(R.string.object_new);

		ImageView dlgIcon = (ImageView) dialog.findViewById(R.id.dlg_icon);
		dlgIcon.setImageResource(R.drawable.ic_new);

		final TextView txt_object_name = (TextView) dialog.findViewById(R.id.txt_object_name);

		final Button btnCancel = (Button) dialog.findViewById(R.id.btn_object_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showTestDetails();
				dialog.dismiss();
			}
		});
		final Button btnSave = (Button) dialog.findViewById(R.id.btn_object_save);
		btnSave.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String oName = txt_object_name.getText().toString();
				// An empty name is ignored and the dialog stays open.
				if (!oName.equals(""))
				{
					// A duplicate name adds nothing and leaves this dialog open behind the yes/no
					// dialog.
					if (db.hasObject(oName))
					{
						showYesNoDialog(R.string.object_name_alredy_exists);
					} else
					{
						db.addObject(txt_object_name.getText().toString());
						objectNameText.setText(txt_object_name.getText().toString());
						// The GPS button is enabled here only when auto-save is off.
						if (!autoSaveEnabled)
						{
							setGpsButtonEnabled(true);
						}
						setPictureEnabled(true);
						clearResults();

						dialog.dismiss();
					}
				}
			}
		});

		dialog.show();

	}

	@Override
	public void onPlaybackStateChanged(boolean playbackState)
	{
		Chronometer t = (Chronometer) confirmDialog.findViewById(R.id.chrono);
		Button btnClose = (Button) confirmDialog.findViewById(R.id.btn_close);
		ImageButton btnRecord = (ImageButton) confirmDialog.findViewById(R.id.btn_record);
		ImageButton btnPlay = (ImageButton) confirmDialog.findViewById(R.id.btn_play);
		// Playback uses R.id.btn_stop, a different view from R.id.btn_stop_recording used while
		// recording.
		ImageButton btnStop = (ImageButton) confirmDialog.findViewById(R.id.btn_stop);

		if (playbackState)
		{
			setButtonEnabled(btnClose, false);
			setImageButtonEnabled(btnRecord, false);
			setImageButtonState(btnPlay, false, false);
			setImageButtonState(btnStop, true, true);
			t.setBase(SystemClock.elapsedRealtime());
			t.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener()
			{
				@Override
				public void onChronometerTick(Chronometer chronometer)
				{
					CharSequence mm = chronometer.getText().subSequence(0, 2);
					CharSequence ss = chronometer.getText().subSequence(3, 5);
					chronometer.setText(mm.equals("01") && ss.equals("00") ? "60/60s" : ss + "/60s");
				}
			});
			t.start();
		} else
		{
			setButtonEnabled(btnClose, true);
			setImageButtonEnabled(btnRecord, true);
			setImageButtonState(btnPlay, true, true);
			setImageButtonState(btnStop, false, false);
			t.stop();
			t.setText("00/60s");
		}
	}

	private Context context = this;

	/**
	 * Each device action disables the controls, beeps and queues a command. pendingTask writes it
	 * on a later 300 ms poll.
	 */
	public void devPrintTest(View v)
	{
		setControlsEnabled(false);
		toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
		commandQueue.add(DeviceCommand.print());
	}

	public void devSetRcOFF(View v)
	{
		setControlsEnabled(false);
		toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
		commandQueue.add(DeviceCommand.setNormalMode());
	}

	public void devSetRcON(View v)
	{
		setControlsEnabled(false);
		toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
		commandQueue.add(DeviceCommand.setCompensationMode());
	}

	public void devStartTest(View v)
	{
		try
		{
			// A first press starts a test. A second press marks busy, so pendingTask sends a stop
			// on its next write.
			if (testRunning == false)
			{
				setKeepScreenOn(true);
				testRunning = true;
				setControlsEnabled(false);
				toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
				// The buffer is emptied before start so the frame check sees only the reply to
				// this test.
				receivedBuffer = "";
				commandQueue.add(DeviceCommand.start());
			} else
			{
				toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
				setTestButtonIdle();
				busy = true;
			}
		} catch (Exception e)
		{
			logError("devStartTest(View view)", e);
		}
	}

	private ProgressBar progressBar;
	private TextView detailText;
	private TextView dateText;
	private TextView deviceText;
	private TextView objectNameText;

	private String receivedBuffer = "";

	/**
	 * Standard Bluetooth Serial Port Profile UUID.
	 */
	private final UUID sppUuid = UUID
			.fromString("00001101-0000-1000-8000-00805f9b34fb");

	private BluetoothSocket socket;

	private ToneGenerator toneGenerator;

	private boolean connected = false;
	private boolean testRunning = false;

	private boolean busy = false;

	private int timeoutSeconds = 30;

	private boolean confirmExit = false;

	private BluetoothReaderThread connection;
	private String deviceName;
	private String devicePin;

	private PictureCapture extensionListener;
	private boolean autoReconnect = true;
	private boolean autoConnect;

	private GoogleMap googleMap;

	public void showMapDialog()
	{
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_map);

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// Both -1 values are MATCH_PARENT, giving a full-screen dialog. Dimming is cleared so
		// nothing darkens behind it.
		dialog.getWindow().getAttributes().width = -1;
		dialog.getWindow().getAttributes().height = -1;
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		TextView dlgTitle = (TextView) dialog.findViewById(R.id.dlg_title);
		dlgTitle.setText(R.string.map);

		ImageView dlgIcon = (ImageView) dialog.findViewById(R.id.dlg_icon);
		dlgIcon.setImageResource(R.drawable.ic_map);

		final Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.wait_map), Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM, 0, 120);
		toast.show();

		Button closeButton = (Button) dialog.findViewById(R.id.btn_close);
		final Button btnMap = (Button) dialog.findViewById(R.id.btn_map);
		final Button btnSatellite = (Button) dialog.findViewById(R.id.btn_satellite);
		final Button btnMarker = (Button) dialog.findViewById(R.id.btn_show_markers);
		final Button btnSnapshot = (Button) dialog.findViewById(R.id.btn_snapshot);

		MapFragment mapFragment = ((MapFragment) getFragmentManager().findFragmentById(R.id.map));

		// googleMap is assigned only when the map is ready, which may be after this method returns
		// and after the dialog shows.
		mapFragment.getMapAsync(new OnMapReadyCallback()
		{

			@Override
			public void onMapReady(GoogleMap m)
			{
				googleMap = m;
			}
		});

		final GoogleMap.SnapshotReadyCallback snapShotReadyCallback = new GoogleMap.SnapshotReadyCallback()
		{

			@Override
			public void onSnapshotReady(Bitmap snapshot)
			{
				try
				{
					mediaPlayer.start();

					FileOutputStream fos = new FileOutputStream(db.getObjectImage("snapshot"));
					snapshot.compress(Bitmap.CompressFormat.JPEG, 100, fos);

				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		};

		btnSnapshot.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// An existing snapshot file is shown instead of taking a new one.
				File snap = db.getSnapshotFile();
				if (snap.exists())
				{
					showSnapshotDialog();
				} else
				{
					googleMap.snapshot(snapShotReadyCallback);
				}
			}
		});

		btnMarker.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showMarkerIconDialog(googleMap);
			}
		});

		btnMap.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toast.show();
				btnMap.setVisibility(View.GONE);
				btnSatellite.setVisibility(View.VISIBLE);
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			}
		});

		btnSatellite.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toast.show();
				btnMap.setVisibility(View.VISIBLE);
				btnSatellite.setVisibility(View.GONE);
				googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			}
		});
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Close and cancel both remove the map fragment, so the next showMapDialog starts
				// without the previous one.
				getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentById(R.id.map)).commit();
				dialog.dismiss();
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentById(R.id.map)).commit();
				dialogInterface.dismiss();
			}
		});

		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{

			@Override
			public void onShow(DialogInterface dialog)
			{
				drawSitesOnMap(googleMap, true);
			}
		});

		dialog.show();
	}

	private Menu optionsMenu;

	private Handler handler;

	/**
	 * Static, but reassigned to a new empty list on every onCreate.
	 */
	private static List<String> entries;

	private TestRecordStore db;

	private TextView infoText;
	private TextView valueLabel;
	private TextView unitLabel;

	private boolean autoSaveEnabled;

	private LocationManager locationManager;
	private LocationListener locationListener;
	private Dialog adjustDialog;
	private Dialog messageDialog;

	private MediaPlayer mediaPlayer;

	private int idleSeconds;
	private int retries;

	/**
	 * Static, so the value outlives this activity instance and is shared by all instances.
	 */
	private static short commandStep;
	private static int connectionState;

	private boolean firstAttempt;

	@Override
	public void onStateChanged(int event)
	{
		int iconResId;
		boolean autoFocus;

		switch (event)
		{
		// Event 0 shows the wait icon without autofocus and event 1 the picture icon with it. Any
		// other event leaves the button unchanged.
		case 0:
			iconResId = R.drawable.ic_wait;
			autoFocus = false;
			break;

		case 1:
			iconResId = R.drawable.ic_picture_small;
			autoFocus = true;
			break;

		default:
			return;
		}

		setButtonImage(R.id.btn_picture, iconResId, autoFocus);
	}

	public boolean isNetworkConnected()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();

		// getActiveNetworkInfo() returns null when there is no active network, so null counts as
		// not connected.
		if (networkInfo != null && networkInfo.isConnected())
		{
			// connected to a network
			return true;
		}

		return false;
	}

	public void closeApp()
	{
		try
		{
			if (locationManager != null)
			{
				locationManager.removeUpdates(locationListener);
			}

			if (socket != null)
				socket.close();

			if (extensionListener != null)
			{
				extensionListener.release();
			}
			if (mediaPlayer != null)
			{
				mediaPlayer.release();
			}
			// finish() runs last. If any release above throws, it is skipped and only the error is
			// logged.
			finish();
		} catch (Exception e)
		{
			logError("closeApp",e);
		}
	}

	public void disconnect()
	{
		try
		{
			if (connection != null)
				connection.close();

			setTestButtonIdle();
			setClockRunning(false);
			// Both tasks are removed so neither fires after the connection is closed. hideTask
			// would otherwise keep reposting itself every second.
			handler.removeCallbacks(connectTask);
			handler.removeCallbacks(hideTask);
			setConnectedState(false);

		} catch (Exception e)
		{
			logError("Disconnect",e);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Once confirmExit is true, Back does nothing.
		if (!confirmExit)
		{
			DialogFactory.showExitDialog(this).show();
		}
	}

	private Runnable pendingTask;
	private Runnable refreshTask;
	private Runnable connectTask;
	private Runnable hideTask;
	private Runnable retryTask;

	private Queue<DeviceCommand> commandQueue;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tm25m);
		extensionListener = PictureCapture.create();
		extensionListener.init(this, this);
		showDeviceInfo();
		loadPreferences();
		bindViews();
		setObjectsButtonEnabled(false);
		setGpsButtonEnabled(false);
		setPictureEnabled(false);
		setSoundEnabled(false);
		setMapEnabled(false);
		setControlsEnabled(false);
		// The progress bar is hidden right after showProgressThenSend, and bindViews must run
		// before this line.
		showProgressThenSend();
		progressBar.setVisibility(View.GONE);

		commandQueue = new LinkedList<DeviceCommand>();

		handler = new Handler();

		// 100 is the maximum ToneGenerator volume.
		toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);

		entries = new ArrayList<String>();
		db = new TestRecordStore(this);
		db.setEquipment(AppUtils.nullToEmpty(deviceName), AppUtils.nullToEmpty(devicePin));
		db.initStorage();
		db.createCompanyFile();
		db.createTestSitesFile();

		audioRecorder = new AudioController();
		audioRecorder.setListener(this);

		// Processes the received buffer once a complete frame arrived, or gives up after several tries
		connectTask = new Runnable()
		{
			@Override
			public void run()
			{
				// Processing resets the idle count, so hideTask neither pings nor disconnects
				// while frames keep arriving.
				idleSeconds = 0;
				Log.e("PROCESS", receivedBuffer + " " + connectionState + " " + AppUtils.isValidFrame(receivedBuffer));
				if (AppUtils.isValidFrame(receivedBuffer))
				{
					try
					{
						// retries is set to -1 so the ++ at the end of this run leaves it at 0
						// after a valid frame.
						retries = -1;
						processProtocol(receivedBuffer);
					} catch (Exception ex)
					{
						// A failed parse is reported as state 99, with the exception text
						// replacing the buffer so processProtocol receives it as the payload.
						connectionState = 99;
						receivedBuffer = ex.toString();
						processProtocol(receivedBuffer);
					}
				}

				// retries rises once per run without a valid frame. Starting from 0, the seventh
				// such run sees 6 > 5, reports state 99 and restarts the count at 0.
				if (retries > 5)
				{
					connectionState = 99;
					processProtocol(receivedBuffer);
					retries = -1;
				}
				++retries;
			}
		};
		// Pings the device while idle and disconnects after 20 seconds without an answer
		hideTask = new Runnable()
		{
			@Override
			public void run()
			{
				// Once idle for more than 2 ticks, a ping is queued on every tick.
				if (idleSeconds > 2 || idleSeconds > 4)
				{
					commandQueue.add(DeviceCommand.ping());
				}

				// Returns without reposting, which ends the one-second loop until hideTask is
				// posted again.
				if (idleSeconds > 20)
				{
					disconnect();
					setConnectedState(false);
					idleSeconds = 0;
					progressBar.setVisibility(View.GONE);
					dateText.setText(R.string.disconnected);
					return;
				}
				++idleSeconds;
				handler.postDelayed(this, 1000);

			}
		};
		// Sends the next queued command, or a stop command once a stop was requested
		pendingTask = new Runnable()
		{
			@Override
			public void run()
			{
				// After a write, no further command is sent until firstAttempt is true again, so
				// at most one command is in flight.
				if (firstAttempt)
				{
					if (!commandQueue.isEmpty())
					{

						firstAttempt = false;
						DeviceCommand cmd = null;
						String s = null;
						// With busy set, everything still queued is dropped and a stop is written
						// in place of the next command.
						if (busy == false)
						{
							cmd = commandQueue.remove();
							connectionState = cmd.getCode();
							s = cmd.getHexCommand();
						} else
						{
							commandQueue.clear();
							// connectionState takes the stop code, so the reply is handled as the
							// answer to a stop.
							connectionState = DeviceCommand.stop().getCode();
							s = DeviceCommand.stop().getHexCommand();
							cmd = DeviceCommand.stop();
						}

						String txt = cmd.getDescription();

						logMessage(connectionState, s, txt, true);

						idleSeconds = 0;

						// getBytes() sends the hex string as text characters in the platform
						// charset, not as the bytes the hex digits spell.
						connection.write(s.getBytes());
					}

				}
				// Reposts every 300 ms whether or not anything was sent, so the queue is polled
				// for as long as the handler runs.
				handler.postDelayed(this, 300);

			}
		};

		setKeepScreenOn(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main_menu, menu);
		optionsMenu = menu;
		setConnectedState(false);
		setMenuEnabled(!autoConnect);

		return true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		closeApp();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.changedevice:
			enableBluetooth();
			break;

		case R.id.connect:
			startConnecting();
			break;

		case R.id.disconnect:
			disconnect();
			setConnectedState(false);
			break;

		case R.id.options:
			showOptionsDialog();
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// autoReconnect is cleared so the automatic connect happens only on the first onStart.
		if (autoReconnect && autoConnect)
		{
			autoReconnect = false;
			startConnecting();
		}

		try
		{
			// openFd needs the asset stored uncompressed. Offset and length select it within the
			// package file.
			AssetFileDescriptor afd = getAssets().openFd("shutter.mp3");
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			mediaPlayer.prepare();
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		findViewById(R.id.ledRc).setTag("");
		findViewById(R.id.ledR).setTag("");

		applyTheme();
		updateDebugVisibility();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	public void record(View v)
	{
		// Recording needs both a current object and a last reading. Otherwise this returns without
		// showing anything.
		if (db.getObjectId().equals(""))
		{
			return;
		}
		if (db.getLastReading().equals(""))
		{
			return;
		}
		// The audio dialog is built once and reused. The state listeners above also read their
		// views from it.
		if (confirmDialog == null)
		{
			confirmDialog = showAudioDialog();
		}

		File d = db.getTestDir();
		String f = db.getObjectKey();
		String n = db.getLastReading();

		audioRecorder.prepareFile(d, f, n);

		Chronometer d_chrono = (Chronometer) confirmDialog.findViewById(R.id.chrono);
		TextView txtDuration = (TextView) confirmDialog.findViewById(R.id.txt_duration);
		ImageButton btnPlay = (ImageButton) confirmDialog.findViewById(R.id.btn_play);
		TextView txtObjectName = (TextView) confirmDialog.findViewById(R.id.txt_object_name);
		TextView txtTestNumber = (TextView) confirmDialog.findViewById(R.id.txt_test_number);

		txtObjectName.setText(db.getObjectId());
		txtTestNumber.setText(db.getLastReading());

		if (audioRecorder.fileExists())
		{
			txtDuration.setText(audioRecorder.getDuration() / 1000 + " s");
			setImageButtonEnabled(btnPlay, true);
		} else
		{
			txtDuration.setText("");
			setImageButtonEnabled(btnPlay, false);
			// With no recording yet, the chronometer base is reset so the next start counts from
			// zero.
			d_chrono.setBase(SystemClock.elapsedRealtime());

		}

		confirmDialog.show();


	}

	public void showGPS(View v)
	{
		try
		{
			if (checkGpsEnabled())
			{
				startGpsLocation();
			}

		} catch (Exception ex)
		{
			logError("showGPS",ex);
		}
	}

	public void showMap(View v)
	{
		if (isNetworkConnected())
		{
			int playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			if (playServicesStatus != ConnectionResult.SUCCESS)
			{
				appendDebugLog("NEED UPDATE");

				// 10 is the request code passed with the Play Services error dialog.
				Dialog dial = GooglePlayServicesUtil.getErrorDialog(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this), this, 10, new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel(DialogInterface dialog)
					{
					}
				});
				dial.show();

			} else
			{

				showMapDialog();
			}
		} else
		{
			showNoInternetDialog();
		}
	}

	public void showObjectsDialog(View v)
	{
		showTestDetails();
	}


	public void showSavedFiles(View v)
	{
		showManagerDialog(0);
	}

	public void testFunction(View v)
	{
		// Code 18 becomes connectionState when pendingTask sends this command.
		commandQueue.add(new DeviceCommand(18, AppUtils.appendChecksum("010300100004"), "(R) SERIAL"));
	}

}
