/*
 * Drives a resistance-measuring device over a Bluetooth RFCOMM link and manages the test records
 * shown around the readings. Commands go into commandQueue, and pendingTask writes one every 300
 * ms whenever firstAttempt allows it. The reader thread's text reaches LogHandler, which adds it
 * to receivedBuffer and reschedules connectTask. connectTask passes each complete frame to
 * processProtocol, which chooses a branch by connectionState, updates the readouts, may queue a
 * follow-up command and then sets firstAttempt again, so only one command is in flight at a time.
 * hideTask pings an idle link and drops it after about 21 silent seconds. Dialogs for files,
 * clients, operators, firm, objects, locations, map, pictures and voice notes work through db and
 * return to one another.
 */
package com.soldarix.bluelogg.report;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import com.soldarix.bluelogg.AudioController;
import com.soldarix.bluelogg.AudioStateListener;
import com.soldarix.bluelogg.DeviceCommand;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.extended.PictureCapture;
import com.soldarix.bluelogg.tm25r.ReportOdtBuilder;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.TimeZone;
import java.util.UUID;
import android.content.DialogInterface.OnDismissListener;
import android.content.SharedPreferences.Editor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.Arrays;
import android.view.WindowManager.LayoutParams;
import android.widget.TabHost.OnTabChangeListener;
import java.util.Collections;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.widget.Spinner;
import com.soldarix.bluelogg.AppUtils;
import com.soldarix.bluelogg.extended.PictureCapture.PreviewStateListener;
import java.text.SimpleDateFormat;
import android.text.method.ScrollingMovementMethod;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.Toast;
import java.io.FileWriter;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.EditText;
import com.soldarix.bluelogg.bluetooth.EnableBluetooth;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.soldarix.bluelogg.DialogFactory;
import java.util.LinkedList;

/**
 * Activity that sends queued commands to the device over Bluetooth and handles the replies, with
 * audio notes, pictures and a map per test object.
 *
 * Dialogs built here edit records through db and return to showManagerDialog, whose tab index
 * picks the section: 0 files, 1 clients (sites), 2 operators, 3 firm.
 */
public class del_TM25R extends Activity implements PictureCapture.PreviewStateListener, AudioStateListener {
    /**
     * Gates logMessage. While true, each protocol line goes to Logcat, and once debugCounter
     * reaches 6 it also goes to the on-screen debug views.
     */
    private static boolean debugEnabled = true;

    private Context context = this;
    private BluetoothSocket socket;
    private BluetoothReaderThread connection;

    /**
     * Text from the reader thread builds up here through LogHandler. processProtocol empties it
     * after handling a reply, and devStartTest empties it before queuing a start.
     */
    private String receivedBuffer = "";

    private boolean connected = false;
    /**
     * True while the device reports a test in progress. setControlsEnabled and applyTheme read it
     * to keep the test button enabled and drawn as a stop button.
     */
    private boolean testRunning = false;
    /**
     * Set by devStartTest when the user taps during a running test. pendingTask then sends a stop
     * command in place of the next queued one, and the stop reply clears it again.
     */
    private boolean busy = false;

    /**
     * startGpsLocation uses this as the accuracy limit: a location is stored only when its
     * reported accuracy is below 30.
     */
    private int timeoutSeconds = 30;
    // Debug counter
    private short debugCounter = 0;

    /**
     * Text of the result cards in txtResult1 to txtResult4, oldest first. appendResult keeps at
     * most four and clearResults empties the list. Being static, it is one list for the class;
     * onCreate replaces it with a new empty list.
     */
    private static List<String> entries;
    private boolean connecting = false;
    /**
     * One-shot flag: onStart starts a connection only on the first start that finds autoConnect
     * set.
     */
    private boolean autoReconnect = true;

    private String deviceName;
    private String deviceAddress;
    private String devicePin;
    /**
     * Marker style for the map, saved under iconMap. A drawable id (above zero) gives custom
     * icons, 0 the default marker and -1 no markers at all.
     */
    private int displayMode;
    /**
     * GPS timeout in milliseconds, saved under GPSTIMEOUT. 0 means startGpsLocation schedules no
     * timeout.
     */
    private int counterX;
    private boolean darkMode;
    // Theme
    private boolean highContrast;
    private int stateCode;

    private ToneGenerator toneGenerator;
    /**
     * Commands waiting to be written, first in first out. Only pendingTask takes commands out of
     * it; setConnectedState and pendingTask's stop path clear it.
     */
    private Queue<DeviceCommand> commandQueue;

    private ImageView batteryIcon;
    private ProgressBar progressBar;

    // Shared state
    private Menu optionsMenu;
    /**
     * Picture capture helper, created and initialised in onCreate. It calls back through
     * onStateChanged and is released in closeApp.
     */
    private PictureCapture extensionListener;

    private TestRecordStore db;
    private SharedPreferences.Editor editor;

    private static short pollCount;
    private static int sessionCount;
    /**
     * Row of the loaded test file in the files list, or -1. It is kept across manager dialogs so
     * the loaded file comes up checked when the dialog is opened again.
     */
    private int checkedIndex = -1;

    private final int delayMs = 1000;
    /**
     * Row picked in the list the manager dialog currently shows. The files tab and the sites tab
     * both write and read selectedIndex.
     */
    private int selectedIndex = -1, selectedSubIndex = -1;

    /**
     * These hold list picks, whatever their names say. lastCommand is the operator picked in the
     * operators tab. lastResponse is the file or site picked in the files or sites tab.
     */
    private String lastCommand = "", lastResponse = "";
    private String currentFile = "";
    /**
     * Holds the text passed to setSelectedOperator. That is a file name in the files tab and an
     * object name in the test details dialog, where the delete and use buttons read it.
     */
    private String operatorExtension = "";
    private String operatorEmail = "";
    private String lastMessage = "";
    private boolean freshConnection = true;

    private MediaPlayer mp;
    private AudioController audioRecorder;

    private LocationManager locationManager;
    private LocationListener locationListener;

    /**
     * Location being captured, five strings: object id, longitude, latitude, altitude, accuracy.
     * startGpsLocation or showSaveGpsDialog fills it and passes it to db.updateReading.
     */
    private String[] lastFix;

    /**
     * Main-thread handler created in onCreate. It runs pendingTask, connectTask, hideTask,
     * clockTask and the GPS timeout.
     */
    private Handler handler;

    /**
     * Builds the voice-note dialog without showing it; record keeps it in confirmDialog and reuses
     * it. The buttons only forward to audioRecorder. Button enabling and the chronometer come back
     * through onRecordingStateChanged and onPlaybackStateChanged.
     */
    private Dialog createAudioDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_audio);
        dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;

        ((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.voice_annotation);
        ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_audio);

        ImageButton btnRecord = (ImageButton) dialog.findViewById(R.id.btn_record);
        ImageButton btnStopRecording = (ImageButton) dialog.findViewById(R.id.btn_stop_recording);
        ImageButton btnPlay = (ImageButton) dialog.findViewById(R.id.btn_play);
        ImageButton btnStop = (ImageButton) dialog.findViewById(R.id.btn_stop);
        Button btnClose = (Button) dialog.findViewById(R.id.btn_close);
        final Chronometer chronometer = (Chronometer) dialog.findViewById(R.id.chrono);

        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnRecord.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The chronometer becomes visible here, but it starts only when
                // onRecordingStateChanged reports that recording began.
                chronometer.setVisibility(View.VISIBLE);
                audioRecorder.startRecording();
            }
        });
        btnStopRecording.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                audioRecorder.stopRecording();
            }
        });
        btnPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                audioRecorder.startPlayback();
            }
        });
        btnStop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                audioRecorder.stopPlayback();
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dlg) {
                // Resets the counter text each time the dialog opens, in the same SS/60s form that
                // the tick listeners write.
                chronometer.setText("00/60s");
            }
        });
        return dialog;
    }

    private void emptyAction() {}

    /**
     * Adds a new operator. The default and delete buttons are hidden because no stored operator
     * exists yet. Cancel and a successful save both rebuild the manager dialog on the operators
     * tab (2).
     */
    private void showOperatorDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_operator_details);
        dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;

        ((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.operator);
        ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_operator);

        final TextView view = (TextView) dialog.findViewById(R.id.txt_operator);
        final TextView extensionView = (TextView) dialog.findViewById(R.id.txt_extension);
        final TextView emailView = (TextView) dialog.findViewById(R.id.txt_email);

        Button button = (Button) dialog.findViewById(R.id.btn_operator_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showManagerDialog(2);
                dialog.dismiss();
            }
        });
        button = (Button) dialog.findViewById(R.id.btn_operator_default);
        button.setVisibility(View.GONE);
        button = (Button) dialog.findViewById(R.id.btn_operator_delete);
        button.setVisibility(View.GONE);
        button = (Button) dialog.findViewById(R.id.btn_operator_save);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String name = view.getText().toString();
                // An empty name saves nothing and leaves the dialog open. A name that
                // db.hasOperator accepts also leaves it open, behind a warning.
                if (!"".equals(name)) {
                    if (db.hasOperator(name)) {
                        showYesNoDialog(R.string.operator_name_alredy_exists);
                    } else {
                        /**
                         * extension and email might be empty
                         * name won't be
                         */
                        db.addOperator(
                                name,
                                extensionView.getText().toString(),
                                emailView.getText().toString());
                        // The manager dialog is built again from scratch, so the new operator
                        // appears in its freshly sorted list.
                        showManagerDialog(2);
                        dialog.dismiss();
                    }
                }
            }
        });
        dialog.show();
    }

    /*
     * Dialogs
     */
    @SuppressWarnings("deprecation")
    private void showNotFoundDialog() {
        // Shown when connect fails. Yes runs the whole connection again through startConnecting.
        // No, or back, restores the menu, hides the spinner and calls setButtonsEnabled, which
        // forwards to clearReadouts and blanks all four readout groups.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_yes_no);
        dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;

        ((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.equipment_not_found);
        ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_connection);
        ((TextView) dialog.findViewById(R.id.message)).setText(R.string.try_again);

        Button button = (Button) dialog.findViewById(R.id.btn_no);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setMenuEnabled(true);
                progressBar.setVisibility(View.GONE);
                setButtonsEnabled(true, true, true, true);
                dialog.dismiss();
            }
        });
        button = (Button) dialog.findViewById(R.id.btn_yes);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startConnecting();
                dialog.dismiss();
            }
        });
        dialog.setOnCancelListener(new Dialog.OnCancelListener() {
            public void onCancel(DialogInterface dlg) {
                setMenuEnabled(true);
                progressBar.setVisibility(View.GONE);
                setButtonsEnabled(true, true, true, true);
            }
        });
        dialog.show();
    }

    /**
     * Both test-button helpers choose the black drawable when highContrast is on, so applyTheme
     * can redraw the button in its current state.
     */
    private void setTestButtonIdle() {
        if (highContrast) {
            findViewById(R.id.btnTest).setBackgroundResource(R.drawable.button_test_black);
        } else {
            findViewById(R.id.btnTest).setBackgroundResource(R.drawable.button_test);
        }
    }

    private void setTestButtonStop() {
        if (highContrast) {
            findViewById(R.id.btnTest).setBackgroundResource(R.drawable.button_stop_black);
        } else {
            findViewById(R.id.btnTest).setBackgroundResource(R.drawable.button_stop);
        }
    }

    /**
     * Empties the stored result cards and their four views, so the next appendResult starts again
     * in txtResult1.
     */
    private void clearResults() {
        entries.clear();
        ((TextView) findViewById(R.id.txtResult1)).setText("");
        ((TextView) findViewById(R.id.txtResult2)).setText("");
        ((TextView) findViewById(R.id.txtResult3)).setText("");
        ((TextView) findViewById(R.id.txtResult4)).setText("");
    }

    /**
     * Returns epoch seconds shifted by the zone's raw offset, plus the DST savings while DST is in
     * effect. Formatting the result with a UTC formatter therefore prints local wall-clock time.
     * Example: a raw offset of 3600000 ms and savings of 3600000 ms add 7200 to the UTC seconds.
     * The device clock is compared and set with this same value.
     */
    private long currentTimeSeconds() {
        long result;
        boolean isDST = TimeZone.getDefault().inDaylightTime(new Date());
        if (isDST) {
            long time = new Date().getTime();
            long offset = TimeZone.getDefault().getRawOffset();
            long dst = TimeZone.getDefault().getDSTSavings();
            result = (time + offset + dst) / 1000;
        } else {
            long time = new Date().getTime();
            long offset = TimeZone.getDefault().getRawOffset();
            result = (time + offset) / 1000;
        }
        return result;
    }

    /**
     * Connects off the UI thread and then, back on it, either starts the session or shows
     * showNotFoundDialog. The menu, the manager button and the controls stay disabled while the
     * attempt runs.
     */
    private void startConnecting() {
        // idleSeconds and firstAttempt are reset so that hideTask does not count stale idle time
        // and pendingTask may send the first command.
        idleSeconds = 0;
        firstAttempt = true;
        connecting = true;
        // setButtonsEnabled forwards to clearReadouts, so this blanks readout rows 1 to 3 and
        // keeps the date text.
        setButtonsEnabled(true, true, true, false);
        ((TextView) findViewById(R.id.txtStatus)).setText(getString(R.string.connecting));
        if (highContrast) {
            ((TextView) findViewById(R.id.txtStatus)).setTextColor(Color.WHITE);
        } else {
            ((TextView) findViewById(R.id.txtStatus)).setTextColor(0xfffcff00);
        }
        ((TextView) findViewById(R.id.l2c0)).setText(getString(R.string.connecting));
        progressBar.setVisibility(View.VISIBLE);
        setMenuEnabled(false);
        setControlsEnabled(false);

        new Thread(new Runnable() {
            public void run() {
                final String result = connect(deviceAddress);
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            if (result.equals("true")) {
                                setMenuEnabled(true);
                                // setConnectedState clears commandQueue and restarts pendingTask,
                                // so the battery request below has to be queued after it. That
                                // reply starts the chain battery, test mode, free memory, date and
                                // time, which ends with the clock running and the status reading
                                // ready.
                                setConnectedState(true);
                                setControlsEnabled(false);
                                setButtonsEnabled(true, true, true, true);
                                checkingView.setText(getString(R.string.checking));
                                commandQueue.add(DeviceCommand.getBatteryStatus());
                                connecting = false;
                                // Starts hideTask, the once-a-second idle watchdog.
                                scheduleTick();
                            } else {
                                connecting = false;
                                setConnectedState(false);
                                showNotFoundDialog();
                            }
                        } catch (Exception e) {
                            logError("connecting - runOnUiThread", e);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Given to the report builder in setupSavedFilesDialog. Each message that reaches it is shown
     * in adjustDialog through setStatusText.
     */
    private final StatusHandler commandHandler = new StatusHandler(this);
    /**
     * Given to each BluetoothReaderThread in connect. It appends incoming text to receivedBuffer.
     */
    private final LogHandler messageHandler = new LogHandler(this);

    /**
     * Debounces reply handling. Each chunk cancels the pending connectTask and posts it again 50
     * ms later, so connectTask runs once chunks stop arriving for 50 ms.
     */
    private void schedulePoll() {
        handler.removeCallbacks(connectTask);
        handler.postDelayed(connectTask, 50);
    }

    /**
     * Restarts hideTask one second from now and drops any pending run, so only one watchdog loop
     * exists.
     */
    private void scheduleTick() {
        handler.removeCallbacks(hideTask);
        handler.postDelayed(hideTask, 1000);
    }

    /**
     * Saves a taken picture as a JPEG at quality 100 to the current object's image file. When
     * db.getCurrentObjectImage returns null, the picture is dropped.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            File file = db.getCurrentObjectImage();
            if (file == null) {
                return;
            }
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                try {
                    Bitmap realImage = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // A frame wider than it is tall is turned 90 degrees, so a landscape picture
                    // is stored upright: 4000 x 3000 becomes 3000 x 4000. Square frames are saved
                    // as they are.
                    boolean landscape = realImage.getWidth() > realImage.getHeight();
                    Bitmap bitmap = landscape ? rotateBitmap(realImage, 90) : realImage;
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                } finally {
                    // The stream is closed in finally, so a failed decode or compress still
                    // releases the file.
                    fileOutputStream.close();
                }
            } catch (FileNotFoundException e) {
                Log.d("PictureCallback", "File not found: " + e.getMessage());
            } catch (IOException e) {
                Log.d("PictureCallback", "Error accessing file: " + e.getMessage());
            } catch (Exception e) {
                Log.d("PictureCallback", "Error accessing file: " + e.getMessage());
            }
        }
    };

    /**
     * Returns a new bitmap rotated by the given angle. createBitmap places the rotated result back
     * into view, and the final true turns on filtering.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, int rotationAngleDegree) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix mtx = new Matrix();
        mtx.postRotate(rotationAngleDegree);
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    }

    /**
     * Inflates a tab header with the upper-cased title and the icon. Passing false leaves
     * attaching the view to the TabHost to addTab.
     */
    private View createTabIndicator(String title, int resid, TabHost tabHost) {
        View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, tabHost.getTabWidget(), false);
        TextView tabTitle = (TextView) tabIndicator.findViewById(R.id.tab_title);
        tabTitle.setText(title.toUpperCase(Locale.getDefault()));
        ImageView tabIcon = (ImageView) tabIndicator.findViewById(R.id.tab_icon);
        tabIcon.setImageResource(resid);
        return tabIndicator;
    }

    /**
     * Registers a tab tagged "tab_" plus the content view id, with that view as its body. The view
     * must already be inside the TabHost's layout.
     */
    private TabHost.TabSpec addTab(View indicatorView, int id, TabHost tabHost) {
        TabHost.TabSpec spec = tabHost.newTabSpec(("tab_" + id));
        spec.setIndicator(indicatorView);
        int contentId = id;
        spec.setContent(contentId);
        tabHost.addTab(spec);
        return spec;
    }

    /**
     * Formats a resistance with fewer decimals as the value grows. Below 20 it rounds half up to
     * two decimals (5.678 gives 5.68). From 20 it truncates to one decimal with '.' as separator
     * (123.45 gives 123.4). From 200 it drops the fraction (250.9 gives 250). An exception is
     * logged and gives an empty string.
     */
    private String formatResolution(Float value) {
        try {
            String output = value + "";
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
            symbols.setDecimalSeparator('.');
            DecimalFormat df = new DecimalFormat("#.0", symbols);
            df.setRoundingMode(RoundingMode.DOWN);
            if (value < 20) {
                output = String.format(Locale.ENGLISH, "%.2f", value);
            }
            // The three ifs run in order and later ones overwrite the earlier output, so for 200
            // and above only the whole-number form remains.
            if (value >= 20) {
                output = df.format(value);
            }
            if (value >= 200) {
                output = value.intValue() + "";
            }
            return output;
        } catch (Exception e) {
            logError("resolution", e);
        }
        return "";
    }

    /**
     * Lights ledR for 0 and ledRc for 1, turning the other off. The ON/OFF tags record which one
     * is lit so applyTheme can redraw it. Any other value changes nothing.
     */
    private void setLedState(byte state) {
        ImageView ledETransmission = (ImageView) findViewById(R.id.ledR);
        ImageView ledOverRange = (ImageView) findViewById(R.id.ledRc);
        switch (state) {
            case 0:
                if (highContrast) {
                    ledETransmission.setImageResource(R.drawable.led_on_w);
                } else {
                    ledETransmission.setImageResource(R.drawable.led_on);
                }
                ledOverRange.setImageResource(R.drawable.led_off);
                ledETransmission.setTag("ON");
                ledOverRange.setTag("OFF");
                break;
            case 1:
                ledETransmission.setImageResource(R.drawable.led_off);
                if (highContrast) {
                    ledOverRange.setImageResource(R.drawable.led_on_w);
                } else {
                    ledOverRange.setImageResource(R.drawable.led_on);
                }
                ledETransmission.setTag("OFF");
                ledOverRange.setTag("ON");
                break;
        }
    }

    /**
     * Writes one protocol line to Logcat and, when debugCounter is at least 6, to the debug views.
     * Example: direction 3, message "(R) TEST NUMBER" and extended false give "<<03 (R) TEST
     * NUMBER" padded to 27 characters, followed by ": " and the hex text.
     */
    private void logMessage(int direction, String bytes, String message, boolean extended) {
        // move is the debug threshold 6, the same count at which updateDebugVisibility shows the
        // debug views.
        short move = 0x06;
        if (debugEnabled) {
            DecimalFormat format = new DecimalFormat("00");
            String result = String.format("%-27s",
                    (extended ? ">>" : "<<") + format.format(direction) + " " + message) + ": " + bytes;
            // Ping lines are kept out of Logcat but still reach the debug view below.
            if (!result.contains("PING (SHORT STATS)")) {
                Log.e("DEBUG", result);
                if (!extended) {
                    // Reply lines (extended false) are followed by a blank Logcat line, which
                    // separates one exchange from the next.
                    Log.e("DEBUG", "   ");
                }
            }
            if (debugCounter >= move) {
                if (result.contains(">01>")) {
                    label2.setText("ASK STATUS");
                } else if (result.contains("RECEIVE SHORT STATUS (1)")) {
                    label2.setText("STATUS RECEIVED");
                } else if (result.contains("RECEIVE")) {
                    deviceText.append(result + "\n\n");
                } else {
                    if (result.equals("")) {
                        return;
                    }
                    deviceText.append(result + "\n");
                }
            }
        }
    }

    /**
     * Enables an image button by id and dims its drawable to alpha 51 of 255 (about 20 %) when
     * disabled. setButtonImage reaches it through setButtonEnabledById.
     */
    private void setButtonEnabled(int id, boolean state) {
        ImageButton button = (ImageButton) findViewById(id);
        int alpha = state ? 255 : 51;
        button.setEnabled(state);
        button.getDrawable().setAlpha(alpha);
    }

	private static int counter;
	private TextView siteNameText;
	private TextView objectNameText;
	private Menu appbarMenu;
	private BluetoothReaderThread thread;
	/**
	 * The equipment details dialog. processResponse and setDetailButtonsEnabled write into it, so
	 * it must be open while the code-20 sequence runs.
	 */
	private Dialog activeDialog;
	/**
	 * The voice-note dialog, created once by record. onRecordingStateChanged and
	 * onPlaybackStateChanged update its views.
	 */
	private Dialog confirmDialog;
	/**
	 * The please-wait dialog, built in onCreate by showProgressThenSend. It shows export status,
	 * and dismissing it opens the send dialog.
	 */
	private Dialog adjustDialog;
	private String mac;
	private TextView commentText;
	private Runnable timeoutAction;
	private Runnable enableFormAction;
	private final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
	private boolean canceled = false;
	private int timeout = 30;
	private String lastFile;
	/**
	 * True while a GPS search is running. It keeps the GPS button disabled when objects are picked
	 * and allows the timeout dialog to wait again.
	 */
	private boolean autoSaveEnabled;
	/**
	 * Path of the last exported report. The send dialog reads it, and each choice there resets it
	 * to an empty string.
	 */
	private String downloadResult;

	/**
	 * Fills the files tab: it lists the tests, tracks the picked row and wires load, export,
	 * delete and new. The picked name is kept in lastResponse and its row in selectedIndex until a
	 * button uses them.
	 */
	private void setupSavedFilesDialog(final Dialog dialog) {
		final ListView lv = (ListView) dialog.findViewById(R.id.list_savedfiles);
		final Button btnLoad = (Button) dialog.findViewById(R.id.btn_load);
		final Button btnDelete = (Button) dialog.findViewById(R.id.btn_delete);
		final Button btnNew = (Button) dialog.findViewById(R.id.btn_new);
		final Button btnEmail = (Button) dialog.findViewById(R.id.btn_email);

		// Load, delete and email stay disabled until a row is picked or the loaded file is found
		// further down.
		setButtonEnabled(btnLoad, false);
		setButtonEnabled(btnDelete, false);
		setButtonEnabled(btnEmail, false);

		final ArrayList<FileItem> items = db.listTests();
		final FileAdapter adapter = new FileAdapter(this, items);

		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				String fileName = ((FileItem)arg0.getItemAtPosition(arg2)).getName();
				lastResponse = fileName;
				setSelectedOperator(fileName);
				selectedIndex = arg2;
				// Only the selected row shows a summary, fetched with db.getTestSummary each time
				// a row is picked.
				adapter.setSummary(db.getTestSummary(fileName));
				adapter.setSelectedPosition(arg2);
				adapter.notifyDataSetChanged();
				setButtonEnabled(btnLoad, true);
				setButtonEnabled(btnDelete, true);
				setButtonEnabled(btnEmail, true);
			}
		});

		// When a test is loaded, its row is preselected. If its name is not in the list,
		// checkedIndex keeps whatever value it held before.
		if (db.getTestDir() != null) {
			lastFile = db.getTestDir().getName();
			for (int i=0;i<items.size();i++) {
				if (items.get(i).getName().equals(lastFile)) {
					checkedIndex = i;
				}
			}
			lastResponse = lastFile;
			selectedIndex = checkedIndex;
			adapter.setSummary(db.getTestSummary(lastResponse));
			adapter.setSelectedPosition(checkedIndex);
			lv.setItemChecked(checkedIndex, true);
			adapter.notifyDataSetChanged();
			setButtonEnabled(btnLoad, true);
			setButtonEnabled(btnDelete, true);
			setButtonEnabled(btnEmail, true);
		}

		btnLoad.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Loading stops any GPS search still running, so the listener set up by
				// startGpsLocation no longer fires while another file is open.
				if (locationManager != null) {
					locationManager.removeUpdates(locationListener);
					autoSaveEnabled = false;
				}
				lastFile = lastResponse;
				checkedIndex = selectedIndex;
				db.loadTestFile(lastFile);
				// No object is current after loading. The user picks one in the test details
				// dialog that opens at the end of this handler.
				db.setObjectId("");
				siteNameText.setText(db.getSiteName());
				objectNameText.setText("");
				clearResults();
				setObjectsButtonEnabled(true);
				setSoundEnabled(false);
				refreshLocatedState();
				dialog.dismiss();
				showTestDetails();
			}
		});

		// One report builder is made per setup of the files tab. Its status messages go to
		// commandHandler and from there to adjustDialog.
		final ReportOdtBuilder exporter = new ReportOdtBuilder(this, db);
		exporter.setHandler(commandHandler);
		btnEmail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!lastResponse.equals("")) {
					final String fileName = lastResponse;
					// adjustDialog shows progress while the report is built on a separate thread.
					adjustDialog.show();
					Runnable runnable = new Runnable() {
						public void run() {
							exporter.saveReport(fileName);
							// The path is stored before dismiss because dismissing adjustDialog
							// opens the send dialog, which reads downloadResult.
							downloadResult = exporter.getReportPath();
							adjustDialog.dismiss();
						}
					};
					new Thread(runnable).start();
				}
			}
		});

		btnDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog confirmDialog = new Dialog(context);
				confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				confirmDialog.setCanceledOnTouchOutside(false);
				confirmDialog.setContentView(R.layout.dialog_yes_no);

				confirmDialog.getWindow().getAttributes().width = WindowManager.LayoutParams.WRAP_CONTENT;
				confirmDialog.getWindow().getAttributes().height = WindowManager.LayoutParams.WRAP_CONTENT;

				((TextView)confirmDialog.findViewById(R.id.dlg_title)).setText(R.string.file_delete);
				((ImageView)confirmDialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
				((TextView)confirmDialog.findViewById(R.id.message)).setText(R.string.file_delete_confirm);

				((Button)confirmDialog.findViewById(R.id.btn_no)).
					setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							confirmDialog.dismiss();
						}
					});

				((Button)confirmDialog.findViewById(R.id.btn_yes)).
					setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (!lastResponse.equals("")) {
								String data = lastResponse;
								lastResponse = "";

								// The record is removed first. If it was the loaded file, the
								// screen state, the GPS search and the object buttons are reset as
								// well.
								db.deleteTest(data);

								// the deleted file was the one currently loaded
								if (data.equals(lastFile)) {
									if (locationManager != null) {
										locationManager.removeUpdates(locationListener);
										autoSaveEnabled = false;
									}

									db.resetTest();
									lastFile = "";
									checkedIndex = -1;
									selectedIndex = -1;

									clearResults();
									clearReadouts(true, true, true, false);

									siteNameText.setText("");
									objectNameText.setText("");

									setObjectsButtonEnabled(false);
									setGpsButtonEnabled(false);
									setPictureEnabled(false);
									setSoundEnabled(false);
									setMapEnabled(false);
									db.setObjectId("");
								}

								operatorExtension = "";
								operatorEmail = "";

								// Removes the row the adapter marks as selected, which is the row
								// lastResponse was taken from.
								int index = adapter.getSelectedPosition();
								items.remove(index);
								lv.setItemChecked(-1, true);
								adapter.setSelectedPosition(-1);
								adapter.notifyDataSetChanged();

								setButtonEnabled(btnEmail, false);
								setButtonEnabled(btnLoad, false);
								setButtonEnabled(btnDelete, false);
							}

							confirmDialog.dismiss();
						}
					});

				confirmDialog.show();
			}
		});

		btnNew.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setSoundEnabled(false);
				// With more than one entry in the site list, the setup dialog can offer a site.
				// Otherwise the user first creates one through showNewSiteDialog(1), whose save
				// goes on to showTestSetup.
				if (db.listTestSitesWithBlank().length > 1) {
					if (locationManager != null) {
						locationManager.removeUpdates(locationListener);
						autoSaveEnabled = false;
					}
					showTestSetup();
				} else {
					showNewSiteDialog(1);
				}
				dialog.dismiss();
			}
		});
	}

	/**
	 * Text buttons are white when enabled and dark grey when disabled.
	 */
	private void setButtonEnabled(Button b, boolean e) {
		int color = e ? 0xFFFFFFFF : 0xFF444444;
		b.setEnabled(e);
		b.setTextColor(color);
	}

	/**
	 * Image buttons fade to 20 % opacity when disabled.
	 */
	private void setImageButtonEnabled(ImageButton b, boolean e) {
		float alpha = e ? (float)1.0 : (float)0.2;
		b.setEnabled(e);
		b.setAlpha(alpha);
	}

	/**
	 * Works like setImageButtonEnabled but also shows or removes the button, so the record/stop
	 * and play/stop pairs can swap places.
	 */
	private void setImageButtonState(ImageButton b, boolean e, boolean s) {
		float alpha = e ? (float)1.0 : (float)0.2;
		b.setVisibility(s ? View.VISIBLE : View.GONE);
		b.setEnabled(e);
		b.setAlpha(alpha);
	}

	/**
	 * Picks the marker style for the map. However the dialog closes, the current displayMode is
	 * saved under iconMap and the markers are redrawn without moving the camera.
	 */
	private void showMarkerIconDialog(final GoogleMap map) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_markers);
		dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().getAttributes().height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		final Button btnTower = (Button) dialog.findViewById(R.id.btn_tower_big);
		final Button btnTowerRed = (Button) dialog.findViewById(R.id.btn_tower_medium);
		final Button btnTowerBlue = (Button) dialog.findViewById(R.id.btn_tower_small);
		final Button btnMarkerBlue = (Button) dialog.findViewById(R.id.btn_marker);
		final Button btnMarkerNone = (Button) dialog.findViewById(R.id.btn_no_markers);

		btnTower.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayMode = R.drawable.ic_tower;
				dialog.dismiss();
			}
		});
		btnTowerRed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayMode = R.drawable.ic_tower_m;
				dialog.dismiss();
			}
		});
		btnTowerBlue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayMode = R.drawable.ic_tower_s;
				dialog.dismiss();
			}
		});
		btnMarkerBlue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 0 keeps the map's default marker, because drawSitesOnMap sets an icon only for
				// values above zero.
				displayMode = 0;
				dialog.dismiss();
			}
		});
		btnMarkerNone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// -1 hides both markers of every object, although their points still count toward
				// the camera bounds.
				displayMode = -1;
				dialog.dismiss();
			}
		});

		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				prefsEditor.putInt("iconMap", displayMode);
				prefsEditor.commit();
				drawSitesOnMap(map, false);
			}
		});

		dialog.show();
	}

	/**
	 * Asks whether to store a dragged marker's new position. No redraws the map, which puts the
	 * marker back at its stored position. Yes writes the position through db.updateReading and
	 * then redraws.
	 */
	private void showSaveGpsDialog(final GoogleMap map, final Marker marker) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_yes_no);

		dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;

		((TextView)dialog.findViewById(R.id.dlg_title)).setText(R.string.save_new_gps);
		((ImageView)dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_marker);
		((TextView)dialog.findViewById(R.id.message)).setText(R.string.save_new_gps_msg);

		((Button)dialog.findViewById(R.id.btn_no)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				drawSitesOnMap(map, false);
				dialog.dismiss();
			}
		});

		((Button)dialog.findViewById(R.id.btn_yes)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The snippet holds four lines: latitude, longitude, altitude and accuracy, as
				// built in drawSitesOnMap. lastFix uses another order: object id, longitude,
				// latitude, altitude, accuracy. The marker title is the object name.
				String[] gps = marker.getSnippet().split("\n");
				lastFix = new String[5];
				lastFix[0] = marker.getTitle();
				lastFix[1] = marker.getPosition().longitude + "";
				lastFix[2] = marker.getPosition().latitude + "";
				lastFix[3] = gps[2];
				lastFix[4] = gps[3];
				db.updateReading(lastFix);
				drawSitesOnMap(map, false);
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Redraws every object that has a stored position, as long as a site is loaded. data[0] is the
	 * longitude and data[1] the latitude, as the LatLng call shows, and objects missing either are
	 * skipped. With move true the camera zooms in on a single point or fits all points.
	 */
	private void drawSitesOnMap(final GoogleMap map, boolean move) {
		if (!db.getSiteName().equals("")) {
			map.clear();
			LatLngBounds.Builder b = new LatLngBounds.Builder();

			String[] objects = db.getObjectIds();
			for (int i = 0, l = objects.length, c = 0; i < l; i++) {
				String[] data = db.readObjectDetails(objects[i]);

				if (!data[0].equals("") && !data[1].equals("")) {
					c++;

					LatLng latLng = new LatLng(Double.parseDouble(data[1]), Double.parseDouble(data[0]));

					// outlined text label drawn into a bitmap, shown as a second marker
					Paint text = new Paint();
					// Each label is its own bitmap, sized to the text plus 10 pixels each way. The
					// text is drawn first as a 5-pixel white outline and then again in black on
					// top.
					android.graphics.Paint.FontMetrics fm = new android.graphics.Paint.FontMetrics();
					text.getFontMetrics(fm);
					text.setTextSize(20);
					Float width = text.measureText(objects[i]);
					Float height = text.getTextSize();
					Bitmap bitmap = Bitmap.createBitmap(width.intValue() + 10, height.intValue() + 10, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);

					text.setTextAlign(Paint.Align.CENTER);
					text.setAntiAlias(true);
					text.setFakeBoldText(true);
					text.setStyle(Paint.Style.STROKE);
					text.setStrokeWidth(5);
					text.setColor(Color.WHITE);
					canvas.drawText(objects[i], width / 2 + 5, height, text);
					text.setStrokeWidth(0);
					text.setColor(Color.BLACK);
					canvas.drawText(objects[i], width / 2 + 5, height, text);

					// The drag and info-window listeners apply to the whole map, so setting them
					// inside the loop replaces the same listener on each pass.
					map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
						@Override
						public void onMarkerDragStart(Marker arg0) {
						}
					
						@Override
						public void onMarkerDrag(Marker arg0) {
						}
						
						@Override
						public void onMarkerDragEnd(Marker marker) {
							showSaveGpsDialog(map, marker);
						}
					});

					map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
						@Override
						public View getInfoWindow(Marker arg0) {
							return null;
						}

						@Override
						public View getInfoContents(Marker arg0) {
							String[] gps = arg0.getSnippet().split("\n");
							View v = getLayoutInflater().inflate(R.layout.infoview, null);
							((TextView)v.findViewById(R.id.latitude)).setText(gps[0]);
							((TextView)v.findViewById(R.id.longitude)).setText(gps[1]);
							((TextView)v.findViewById(R.id.altitude)).setText(gps[2]);
							((TextView)v.findViewById(R.id.accuracy)).setText(gps[3]);
							return v;
						}
					});

					MarkerOptions n = new MarkerOptions();
					n.draggable(true);
					n.title(objects[i]);
					n.position(latLng);
					// The snippet order is latitude, longitude, altitude, accuracy.
					// showSaveGpsDialog and the info window read the lines in that order.
					n.snippet(data[1] + "\n" + data[0] + "\n" + data[2] + "\n" + data[3]);
					if (displayMode > 0) {
						n.icon(BitmapDescriptorFactory.fromResource(displayMode));
					}

					if (displayMode > -1) {
						map.addMarker(n);
						// A second marker, not draggable, carries the label bitmap. It is anchored
						// at its top centre, so the text hangs below the point.
						map.addMarker(new MarkerOptions()
							.position(latLng)
							.anchor(0.5f, 0f)
							.snippet(data[1] + "\n" + data[0] + "\n" + data[2] + "\n" + data[3])
							.icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
					}

					// The point is added to the bounds even when markers are hidden.
					b.include(latLng);

					if (move) {
						map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 20));
					}
				}

				// This runs on every loop pass once two points are known, so the last pass fits
				// the camera to all of them with 150 px padding. A single point stays at zoom 20.
				if (c > 1 && move) {
					map.moveCamera(CameraUpdateFactory.newLatLngBounds(b.build(), 150));
				}
			}
		}
	}

	private void refreshList(ArrayList<ObjectItem> items) {
	}

	/**
	 * Creates a site. Mode 0 comes from the clients tab and returns there on cancel or save. Mode
	 * 1 comes from the new-test flow, where save goes on to showTestSetup and cancel only closes
	 * the dialog.
	 */
	private void showNewSiteDialog(final int mode) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_site);

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
		dialog.getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;

		((TextView)dialog.findViewById(R.id.dlg_title)).setText(R.string.site_new);
		((ImageView)dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_new);

		final TextView name = (TextView) dialog.findViewById(R.id.txt_site);
		final TextView contact = (TextView) dialog.findViewById(R.id.txt_site_contact);
		final TextView address = (TextView) dialog.findViewById(R.id.txt_site_address);
		final TextView city = (TextView) dialog.findViewById(R.id.txt_site_city);
		final TextView state = (TextView) dialog.findViewById(R.id.txt_site_state);
		final TextView zip = (TextView) dialog.findViewById(R.id.txt_site_zip);
		final TextView phone = (TextView) dialog.findViewById(R.id.txt_site_phone);
		final TextView fax = (TextView) dialog.findViewById(R.id.txt_site_fax);

		((Button)dialog.findViewById(R.id.btn_site_cancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mode == 0) {
					showManagerDialog(1);
				}
				dialog.dismiss();
			}
		});

		((Button)dialog.findViewById(R.id.btn_site_save)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String scriptName = name.getText().toString();
				if (!"".equals(scriptName)) {
					// A duplicate name leaves the dialog open behind a warning. An empty name does
					// nothing.
					if (db.hasTestSite(scriptName)) {
						showYesNoDialog(R.string.site_name_alredy_exists);
					} else {
						db.addTestSite(
							name.getText().toString(),
							contact.getText().toString(),
							address.getText().toString(),
							city.getText().toString(),
							state.getText().toString(),
							zip.getText().toString(),
							phone.getText().toString(),
							fax.getText().toString()
						);

						if (mode == 0) {
							showManagerDialog(1);
						} else {
							showTestSetup();
						}
						dialog.dismiss();
					}
				}
			}
		});

		name.requestFocus();

		dialog.show();
	}

	/**
	 * Fills the operators tab with the names sorted alphabetically. The picked name goes to
	 * lastCommand, which the edit button uses.
	 */
	private void setupOperatorDialog(final Dialog dialog) {
		ListView lv = (ListView) dialog.findViewById(R.id.list_operator);
		String[] array;
		if (db.listOperators() != null) {
			array = db.listOperators();
			Arrays.sort(array);
		} else {
			// With no operators the list shows one blank row.
			array = new String[] { "" };
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
			android.R.layout.simple_list_item_activated_1, android.R.id.text1, array);

		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				String data = ((TextView)arg1).getText().toString();
				// The list text may end with a space and the localized "defaults" suffix. It is
				// removed so the bare name is stored.
				data = data.replace(" " + getResources().getString(R.string.defaults), "");
				setSelectedFile(data);
			}
		});

		((Button)dialog.findViewById(R.id.btn_operator_new)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showOperatorDialog();
				dialog.dismiss();
			}
		});

		((Button)dialog.findViewById(R.id.btn_operator_edit)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Edit does nothing until a row is picked, and it clears the pick, so a second tap
				// needs a new choice.
				if (!lastCommand.equals("")) {
					String operator = lastCommand;
					lastCommand = "";
					showOperatorDialog(operator);
					dialog.dismiss();
				}
			}
		});
	}

	private TextView statusView;
	/**
	 * label2 and deviceText are the debug views, shown when debugCounter reaches 6 and hidden
	 * again at 9.
	 */
	private TextView label2;

	private static short sequence;

	/**
	 * Stores the picked site in lastResponse, the field the buttons of the sites tab read.
	 */
	private void setSelectedSite(String selectedSite) {
		this.lastResponse = selectedSite;
	}

	/**
	 * Stores the text in operatorExtension. Callers pass a file name or an object name here.
	 */
	private void setSelectedOperator(String string) {
		this.operatorExtension = string;
	}

	/**
	 * Enables or disables every options-menu item, once the menu exists, and the manager button.
	 */
	private void setMenuEnabled(boolean enabled) {
		if (this.optionsMenu != null) {
			for (int i = 0; i < this.optionsMenu.size(); i++) {
				this.optionsMenu.getItem(i).setEnabled(enabled);
			}
		}
		setImageButtonEnabled((ImageButton) findViewById(R.id.btn_manager),
				enabled);
	}

	private void setScreenAlwaysOn(boolean on) {
		if (on) {
			getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Chooses one of eleven battery images from a percentage. The bands include their upper bound:
	 * 85 gives bat_90, 41 gives bat_50, 6 gives bat_10, above 99 gives bat_100, and 5 or less,
	 * negatives included, gives bat_0. Each image has a _w variant for high contrast.
	 */
	private void updateBatteryIcon(int temp) {

		if (temp > 99) {
			if (highContrast) {
				batteryIcon.setImageResource(R.drawable.bat_100_w);
			} else {
				batteryIcon.setImageResource(R.drawable.bat_100);
			}
		} else if (temp > 80 && temp <= 99) {
			if (highContrast) {
				batteryIcon.setImageResource(R.drawable.bat_90_w);
			} else {
				batteryIcon.setImageResource(R.drawable.bat_90);
			}
		} else if (temp > 70 && temp <= 80) {
			if (highContrast) {
				batteryIcon.setImageResource(R.drawable.bat_80_w);
			} else {
				batteryIcon.setImageResource(R.drawable.bat_80);
			}
		} else if (temp > 60 && temp <= 70) {
			if (highContrast) {
				batteryIcon.setImageResource(R.drawable.bat_70_w);
			} else {
				batteryIcon.setImageResource(R.drawable.bat_70);
			}
		} else if (temp > 50 && temp <= 60) {
			if (highContrast) {
				batteryIcon.setImageResource(R.drawable.bat_60_w);
			} else {
				batteryIcon.setImageResource(R.drawable.bat_60);
			}
		} else if (temp > 40 && temp <= 50) {
			if (highContrast) {
				batteryIcon.setImageResource(R.drawable.bat_50_w);
			} else {
				batteryIcon.setImageResource(R.drawable.bat_50);
			}
		} else if (temp > 30 && temp <= 40) {
			if (highContrast) {
				batteryIcon.setImageResource(R.drawable.bat_40_w);
			} else {
				batteryIcon.setImageResource(R.drawable.bat_40);
			}
		} else if (temp > 20 && temp <= 30) {
			if (highContrast) {
				batteryIcon.setImageResource(R.drawable.bat_30_w);
			} else {
				batteryIcon.setImageResource(R.drawable.bat_30);
			}
		} else if (temp > 10 && temp <= 20) {
			if (highContrast) {
				batteryIcon.setImageResource(R.drawable.bat_20_w);
			} else {
				batteryIcon.setImageResource(R.drawable.bat_20);
			}
		} else if (temp > 5 && temp <= 10) {
			if (highContrast) {
				batteryIcon.setImageResource(R.drawable.bat_10_w);
			} else {
				batteryIcon.setImageResource(R.drawable.bat_10);
			}
		} else if (temp <= 5) {

			if (highContrast) {
				batteryIcon.setImageResource(R.drawable.bat_0_w);
			} else {
				batteryIcon.setImageResource(R.drawable.bat_0);
			}
		}
	}

	/**
	 * Edits a stored operator. Save and default both delete the old record and add a new one from
	 * the fields, so changing the name renames the operator. Default then makes the new name the
	 * default unless it already is.
	 */
	@SuppressWarnings("deprecation")
	private void showOperatorDialog(final String operator) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_operator_details);
		dialog.getWindow().getAttributes().width = LayoutParams.FILL_PARENT;
		((TextView) dialog.findViewById(R.id.dlg_title))
				.setText(R.string.operator);
		((ImageView) dialog.findViewById(R.id.dlg_icon))
				.setImageResource(R.drawable.ic_operator);

		final TextView operatorText = ((TextView) dialog
				.findViewById(R.id.txt_operator));
		final TextView extensionText = ((TextView) dialog
				.findViewById(R.id.txt_extension));
		final TextView emailText = ((TextView) dialog
				.findViewById(R.id.txt_email));

		// details[0] goes to the extension field and details[1] to the email field, matching the
		// argument order of addOperator.
		final String[] details = db.getOperatorDetails(operator);
		operatorText.setText(operator);
		extensionText.setText(details[0]);
		emailText.setText(details[1]);

		((Button) dialog.findViewById(R.id.btn_operator_cancel))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showManagerDialog(2);
						dialog.dismiss();
					}
				});

		((Button) dialog.findViewById(R.id.btn_operator_delete))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						final Dialog confirmDialog = new Dialog(context);
						confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						confirmDialog.setCanceledOnTouchOutside(false);
						confirmDialog.setContentView(R.layout.dialog_yes_no);
						confirmDialog.getWindow().getAttributes().width = LayoutParams.WRAP_CONTENT;
						confirmDialog.getWindow().getAttributes().height = LayoutParams.WRAP_CONTENT;
						((TextView) confirmDialog.findViewById(R.id.dlg_title))
								.setText(R.string.operator_delete);
						((ImageView) confirmDialog.findViewById(R.id.dlg_icon))
								.setImageResource(R.drawable.ic_warning);
						((TextView) confirmDialog.findViewById(R.id.message))
								.setText(R.string.operator_delete_confirm);
						((Button) confirmDialog.findViewById(R.id.btn_no))
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										confirmDialog.dismiss();
									}
								});

						((Button) confirmDialog.findViewById(R.id.btn_yes))
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										// When this operator is the default, its default flag is
										// toggled first. Then the record is removed and the
										// operators tab is rebuilt.
										if (db.getDefaultOperator().equals(operator)) {
											db.toggleDefaultOperator(operator);
										}
										db.removeOperator(operator);
										showManagerDialog(2);
										dialog.dismiss();
										confirmDialog.dismiss();
									}
								});
						confirmDialog.show();
					}
				});

		((Button) dialog.findViewById(R.id.btn_operator_default))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						db.removeOperator(operator);
						db.addOperator(operatorText.getText().toString(),
								extensionText.getText().toString(), emailText
										.getText().toString());
						if (!db.getDefaultOperator().equals(operatorText.getText().toString())) db.toggleDefaultOperator(operatorText.getText().toString());
						showManagerDialog(2);
						dialog.dismiss();
					}
				});

		((Button) dialog.findViewById(R.id.btn_operator_save))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// With an empty name the tap is ignored and the dialog stays open.
						if (!operatorText.getText().toString().equals("")) {
							db.removeOperator(operator);
							db.addOperator(operatorText.getText().toString(),
									extensionText.getText().toString(),
									emailText.getText().toString());
							showManagerDialog(2);
							dialog.dismiss();
						}
					}
				});
		dialog.show();
	}

	/**
	 * Single-button warning: the yes button is hidden and the no button becomes Close. It is used
	 * for duplicate-name errors and only closes itself.
	 */
	@SuppressWarnings("deprecation")
	private void showYesNoDialog(int message) {
		final Dialog dialog = new Dialog(this.context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_yes_no);
		dialog.getWindow().getAttributes().width = LayoutParams.WRAP_CONTENT;
		dialog.getWindow().getAttributes().height = LayoutParams.WRAP_CONTENT;
		((TextView) dialog.findViewById(R.id.dlg_title))
				.setText(R.string.warning);
		((ImageView) dialog.findViewById(R.id.dlg_icon))
				.setImageResource(R.drawable.ic_warning);
		((TextView) dialog.findViewById(R.id.message)).setText(message);
		Button btn_close = ((Button) dialog.findViewById(R.id.btn_no));
		btn_close.setText(R.string.close);
		btn_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		((Button) dialog.findViewById(R.id.btn_yes))
				.setVisibility(View.GONE);

		dialog.show();
	}

	/**
	 * Edits a site from the clients tab. The name field is locked, so save removes the record and
	 * adds it again under the same name. details holds contact, address, city, state, zip, phone
	 * and fax, in that order.
	 */
	@SuppressWarnings("deprecation")
	private void showSiteEditDialog(final String site) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_site);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.getWindow().getAttributes().width = LayoutParams.FILL_PARENT;
		dialog.getWindow().getAttributes().height = LayoutParams.FILL_PARENT;
		((TextView) dialog.findViewById(R.id.dlg_title))
				.setText(R.string.site_edit);
		((ImageView) dialog.findViewById(R.id.dlg_icon))
				.setImageResource(R.drawable.ic_edit);
		((TextView) dialog.findViewById(R.id.lbl_required)).setVisibility(View.GONE);
		final TextView siteText = (TextView) dialog.findViewById(R.id.txt_site);
		final TextView contactText = (TextView) dialog
				.findViewById(R.id.txt_site_contact);
		final TextView addressText = (TextView) dialog
				.findViewById(R.id.txt_site_address);
		final TextView cityText = (TextView) dialog
				.findViewById(R.id.txt_site_city);
		final TextView stateText = (TextView) dialog
				.findViewById(R.id.txt_site_state);
		final TextView zipText = (TextView) dialog
				.findViewById(R.id.txt_site_zip);
		final TextView phoneText = (TextView) dialog
				.findViewById(R.id.txt_site_phone);
		final TextView faxText = (TextView) dialog
				.findViewById(R.id.txt_site_fax);

		siteText.setKeyListener(null);
		siteText.setClickable(false);
		siteText.setEnabled(false);
		siteText.setTextColor(0x66ffffff);

		final String[] details = db.getTestSiteDetails(site);
		siteText.setText(site);
		contactText.setText(details[0]);
		addressText.setText(details[1]);
		cityText.setText(details[2]);
		stateText.setText(details[3]);
		zipText.setText(details[4]);
		phoneText.setText(details[5]);
		faxText.setText(details[6]);

		((Button) dialog.findViewById(R.id.btn_site_cancel))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showManagerDialog(1);
						dialog.dismiss();
					}
				});

		((Button) dialog.findViewById(R.id.btn_site_save))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!"".equals(siteText.getText().toString())) {
							db.removeTestSite(site);
							db.addTestSite(siteText.getText().toString(),
									contactText.getText().toString(),
									addressText.getText().toString(),
									cityText.getText().toString(), stateText
											.getText().toString(), zipText
											.getText().toString(), phoneText
											.getText().toString(), faxText
											.getText().toString());
							showManagerDialog(1);
							dialog.dismiss();
						}
					}
				});
		// Focus moves to a view other than the locked name field.
		dialog.findViewById(R.id.dlg_firm).requestFocus();
		dialog.show();
	}

	/**
	 * Fills the clients tab with the site names, sorted. A pick stores the name in lastResponse
	 * and its row in selectedIndex. Edit and delete use both and then clear them.
	 */
	@SuppressWarnings("deprecation")
	private void setupSiteListDialog(final Dialog dialog) {
		final ListView list = (ListView) dialog.findViewById(R.id.list_sites);
		final Button btn_New = (Button) dialog.findViewById(R.id.btn_sites_new);
		final Button btn_Delete = (Button) dialog
				.findViewById(R.id.btn_site_delete);
		final Button btn_Edit = (Button) dialog.findViewById(R.id.btn_sites_edit);


		setButtonEnabled(btn_Edit, false);
		setButtonEnabled(btn_Delete, false);

		// This local list hides the static entries field, which holds the result cards.
		List<String> entries;

		if (db.listTestSites() != null) {
			entries = db.listTestSites();
			Collections.sort(entries);
		} else {
			entries = new ArrayList<String>();
		}

		final List<String> entriesF = entries;
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, android.R.id.text1, entries);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final String selectedSite = ((TextView) view).getText()
						.toString();
				setSelectedSite(selectedSite);
				selectedIndex = position;

				setButtonEnabled(btn_Edit, true);
				setButtonEnabled(btn_Delete, true);
			}
		});

		btn_New.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showNewSiteDialog(0);
				selectedIndex = -1;
				dialog.dismiss();
			}
		});

		btn_Edit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!lastResponse.equals("")) {
					final String site = lastResponse;
					lastResponse = "";
					selectedIndex = -1;
					showSiteEditDialog(site);
					dialog.dismiss();
				}
			}
		});

		btn_Delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dismiss = new Dialog(context);
				dismiss.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dismiss.setCanceledOnTouchOutside(false);
				dismiss.setContentView(R.layout.dialog_yes_no);
				dismiss.getWindow().getAttributes().width = LayoutParams.WRAP_CONTENT;
				dismiss.getWindow().getAttributes().height = LayoutParams.WRAP_CONTENT;
				((TextView) dismiss.findViewById(R.id.dlg_title))
						.setText(R.string.site_delete);
				((ImageView) dismiss.findViewById(R.id.dlg_icon))
						.setImageResource(R.drawable.ic_warning);
				((TextView) dismiss.findViewById(R.id.message))
						.setText(R.string.site_delete_confirm);

				((Button) dismiss.findViewById(R.id.btn_no))
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								dismiss.dismiss();
							}
						});

				((Button) dismiss.findViewById(R.id.btn_yes))
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Both the name and the row are required, so the row removed from
								// the list matches the record removed.
								if (!lastResponse.equals("")
										&& selectedIndex != -1) {
									final String site = lastResponse;
									lastResponse = "";
									db.removeTestSite(site);
									int remIndex = selectedIndex;
									selectedIndex = -1;
									entriesF.remove(remIndex);
									list.setItemChecked(-1, true);

									adapter.notifyDataSetChanged();
									setButtonEnabled(btn_Edit, false);
									setButtonEnabled(btn_Delete, false);
								}
								dismiss.dismiss();
							}
						});
				dismiss.show();
			}
		});
	}

	/**
	 * Builds the four-tab manager dialog and opens the tab given by what: 0 files, 1 clients, 2
	 * operators, 3 firm. All tab bodies live in the same dialog layout, so each setup method finds
	 * its views through this dialog.
	 */
	@SuppressWarnings("deprecation")
	private void showManagerDialog(int what) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_tab);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.getWindow().getAttributes().width = LayoutParams.FILL_PARENT;
		dialog.getWindow().getAttributes().height = LayoutParams.FILL_PARENT;

		final TabHost tabs = (TabHost) dialog.findViewById(R.id.tabhost);

		tabs.setup();
		tabs.getTabWidget().setDividerDrawable(R.drawable.tab_divider);

		addTab(createTabIndicator(getResources().getString(R.string.files_manager),
				R.drawable.ic_manager, tabs), R.id.dlg_savedfiles, tabs);

		// The first tab becomes current as soon as it is added, and setCurrentTab notifies the
		// listener only when the tab changes. Tab 0 is therefore filled here directly, and the
		// listener fills the other tabs when they are opened.
		setupSavedFilesDialog(dialog);

		addTab(createTabIndicator(getResources().getString(R.string.clients),
				R.drawable.ic_sites, tabs), R.id.dlg_sites, tabs);

		addTab(createTabIndicator(getResources().getString(R.string.operators),
				R.drawable.ic_operator, tabs), R.id.dlg_operator, tabs);

		addTab(createTabIndicator(getResources().getString(R.string.firm),
				R.drawable.ic_company, tabs), R.id.dlg_comp, tabs);

		tabs.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String arg0) {
				// Every tab switch fills the tab again, so the lists show edits made in the
				// meantime.
				switch (tabs.getCurrentTab()) {
				case 0:
					setupSavedFilesDialog(dialog);
					break;
				case 1:
					setupSiteListDialog(dialog);
					break;
				case 2:
					setupOperatorDialog(dialog);
					break;
				case 3:
					setupFirmDialog(dialog);
					break;
				}
			}
		});

		((Button) dialog.findViewById(R.id.btn_close_manager))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

		tabs.setCurrentTab(what);
		dialog.show();
	}

	/**
	 * Shows the stored firm details, or empty fields when there are none. Save writes all seven
	 * fields and closes the whole manager dialog. Clean empties the fields without saving.
	 */
	private void setupFirmDialog(final Dialog dialog) {
		final TextView name = (TextView) dialog.findViewById(R.id.txt_company);
		final TextView address = ((TextView) dialog.findViewById(R.id.txt_address));
		final TextView city = ((TextView) dialog.findViewById(R.id.txt_city));
		final TextView state = ((TextView) dialog.findViewById(R.id.txt_state));
		final TextView zip = ((TextView) dialog.findViewById(R.id.txt_zip));
		final TextView phone = ((TextView) dialog.findViewById(R.id.txt_phone));
		final TextView fax = ((TextView) dialog.findViewById(R.id.txt_fax));

		String[] details = db.readCompanyDetails();
		if (details != null) {
			name.setText(details[0]);
			address.setText(details[1]);
			city.setText(details[2]);
			state.setText(details[3]);
			zip.setText(details[4]);
			phone.setText(details[5]);
			fax.setText(details[6]);
		}

		((Button) dialog.findViewById(R.id.btn_firm_save))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						db.updateCompanyDetails(name.getText().toString(), address
								.getText().toString(), city.getText().toString(),
								state.getText().toString(), zip.getText()
								.toString(), phone.getText().toString(),
								fax.getText().toString());

						dialog.dismiss();
					}
				});

		((Button) dialog.findViewById(R.id.btn_firm_clean))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						name.setText("");
						address.setText("");
						city.setText("");
						state.setText("");
						zip.setText("");
						phone.setText("");
						fax.setText("");
					}
				});
	}

	/**
	 * Stores the picked operator in lastCommand, the field the edit button of the operators tab
	 * reads.
	 */
	private void setSelectedFile(String str) {
		lastCommand = str;
	}

	private void setObjectsButtonEnabled(boolean enabled) {
		setImageButtonEnabled((ImageButton) findViewById(R.id.btn_objects), enabled);
	}

	/**
	 * adjustDialog must be set and contain a view with id status, otherwise this throws.
	 */
	private void setStatusText(String text) {
		((TextView) adjustDialog.findViewById(R.id.status)).setText(text);
	}

	private void setGpsButtonEnabled(boolean enabled) {
		setImageButtonEnabled((ImageButton) findViewById(R.id.btn_gps), enabled);
	}


    // -----------------------------------------------------------------
    // Inner classes
    // -----------------------------------------------------------------

    // -----------------------------------------------------------------
    // Application settings persisted in SharedPreferences
    // -----------------------------------------------------------------
    private SharedPreferences.Editor prefsEditor;
    private int gpsTimeout;       // GPS timeout preference

    // -----------------------------------------------------------------
    // Device command state
    // -----------------------------------------------------------------
    private static short commandStep;
    private boolean responseReceived;             // Set once a response has been processed

    // -----------------------------------------------------------------
    // Layout and view references
    // -----------------------------------------------------------------

    private TextView statusLabel;
    /**
     * messageText, resistanceCompText and statusLabel are second names that bindViews gives to
     * deviceView, batteryView and checkingView.
     */
    private TextView messageText;
    private TextView resistanceCompText;          // Resistance compensated display
    private TextView capacitanceText;
    private TextView inductanceText;
    private TextView memoryText;
    private TextView checkingView;
    private TextView deviceView;
    // Views
    private TextView deviceText;
    private TextView detailText;

    // -----------------------------------------------------------------
    // Communication state
    // -----------------------------------------------------------------

    // -----------------------------------------------------------------
    // Device identity
    // -----------------------------------------------------------------
    private String deviceSerial;

    // -----------------------------------------------------------------
    // Database
    // -----------------------------------------------------------------

    // -----------------------------------------------------------------
    // Audio
    // -----------------------------------------------------------------

    // -----------------------------------------------------------------
    // Runnables
    // -----------------------------------------------------------------

    private Runnable clockTask;
    /**
     * Reply poll, posted by schedulePoll after each received chunk.
     */
    private Runnable connectTask;

    /**
     * GPS timeout, posted counterX milliseconds after a search starts.
     */
    private Runnable timeoutTask;

    // -----------------------------------------------------------------
    // UUID constant (fixed)
    // -----------------------------------------------------------------

    // =================================================================
    // Site / operator dialog
    // =================================================================

    /**
     * Shows the site edit dialog so the user can select the operator and
     * update the site contact details.
     *
     * @param operatorName text shown in the read-only site field
     */
    private void showSiteEditDialog2(final String operatorName) {
        final Dialog dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setContentView(R.layout.dialog_site);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dlg.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
        dlg.getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;

        TextView dlgTitle = (TextView) dlg.findViewById(R.id.dlg_title);
        dlgTitle.setText(R.string.site_edit);
        ((ImageView) dlg.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_edit);

        TextView lblOperator     = (TextView) dlg.findViewById(R.id.lbl_operator_sel);
        final Spinner spinner    = (Spinner) dlg.findViewById(R.id.spinner_operator);
        TextView lblRequired     = (TextView) dlg.findViewById(R.id.lbl_required);
        final TextView txtOperator = (TextView) dlg.findViewById(R.id.txt_site);
        final TextView txtContact  = (TextView) dlg.findViewById(R.id.txt_site_contact);
        final TextView txtAddress  = (TextView) dlg.findViewById(R.id.txt_site_address);
        final TextView txtCity     = (TextView) dlg.findViewById(R.id.txt_site_city);
        final TextView txtState    = (TextView) dlg.findViewById(R.id.txt_site_state);
        final TextView txtZip      = (TextView) dlg.findViewById(R.id.txt_site_zip);
        final TextView txtPhone    = (TextView) dlg.findViewById(R.id.txt_site_phone);
        final TextView txtFax      = (TextView) dlg.findViewById(R.id.txt_site_fax);

        // readCurrentOperator gives the name, extension and email, in that order; showTestDetails
        // reads the same array.
        final String[] currentOperator   = db.readCurrentOperator();
        final String operatorCheck       = currentOperator[0];
        String[] allOperators      = db.listOperators();
        if (allOperators == null) {
            allOperators = new String[0];
        }

        // Build the spinner list, inserting the current operator at position 0
        final String[] operatorList;
        // With a current operator, the spinner lists it first, then a blank entry, then every
        // stored operator, so the current one can appear twice. Example: current "A" with stored
        // ["A", "B"] gives ["A", "", "A", "B"]. Without a current operator, the blank entry comes
        // first.
        if (!operatorCheck.equals("")) {
            operatorList = new String[allOperators.length + 2];
            operatorList[0] = operatorCheck;
            operatorList[1] = "";
            System.arraycopy(allOperators, 0, operatorList, 2, allOperators.length);
        } else {
            operatorList = new String[allOperators.length + 1];
            operatorList[0] = "";
            System.arraycopy(allOperators, 0, operatorList, 1, allOperators.length);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, operatorList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        lblOperator.setVisibility(TextView.VISIBLE);
        spinner.setVisibility(Spinner.VISIBLE);
        lblRequired.setVisibility(TextView.GONE);

        // Make the site name field read-only
        txtOperator.setKeyListener(null);
        txtOperator.setClickable(false);
        txtOperator.setEnabled(false);
        txtOperator.setTextColor(0x66FFFFFF);

        String[] contactFields = db.readSiteDetails();
        txtOperator.setText(operatorName);
        txtContact.setText(contactFields[0]);
        txtAddress.setText(contactFields[1]);
        txtCity.setText(contactFields[2]);
        txtState.setText(contactFields[3]);
        txtZip.setText(contactFields[4]);
        txtPhone.setText(contactFields[5]);
        txtFax.setText(contactFields[6]);

        ((Button) dlg.findViewById(R.id.btn_site_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTestDetails();
                dlg.dismiss();
            }
        });

        ((Button) dlg.findViewById(R.id.btn_site_save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String operatorSelected = String.valueOf(spinner.getSelectedItem()).replace(" " + getResources().getString(R.string.defaults), "");
                String[] site = new String[3];
                // Keeping the current operator reuses its stored extension and email. Another
                // choice looks them up through getOperatorDetails.
                if (operatorSelected.equals(operatorCheck)) {
                    site[0] = currentOperator[0];
                    site[1] = currentOperator[1];
                    site[2] = currentOperator[2];
                } else {
                    String[] address = db.getOperatorDetails(operatorSelected);
                    site[0] = operatorSelected;
                    site[1] = address[0];
                    site[2] = address[1];
                }
                // The contact fields and the operator are written together, and then the details
                // dialog is opened again to show them.
                db.updateTestDetails(
                        txtContact.getText().toString(),
                        txtAddress.getText().toString(),
                        txtCity.getText().toString(),
                        txtState.getText().toString(),
                        txtZip.getText().toString(),
                        txtPhone.getText().toString(),
                        txtFax.getText().toString(),
                        site[0], site[1], site[2]);
                showTestDetails();
                dlg.dismiss();
            }
        });

        dlg.findViewById(R.id.dlg_firm).requestFocus();
        dlg.show();
    }

    // =================================================================
    // UI helpers
    // =================================================================

    /**
     * Enables or disables the picture button.
     */
    private void setPictureButtonEnabled(boolean enabled) {
        setImageButtonEnabled((ImageButton) findViewById(R.id.btn_picture), enabled);
    }

    /**
     * Adds a test result entry to the bottom panel and rotates the display
     * so the last 4 results are always visible.
     */
    private void appendResult(String result) {
        // Each card has six lines: test label, timestamp, raw resistance, compensated resistance,
        // C and L.
        String entry =
                statusLabel.getText() + "\n" +
                result      + "\n" +
                reading5.getText() + "\n" +
                resistanceCompText.getText() + "\n" +
                capacitanceText.getText() + "\n" +
                inductanceText.getText() + "\n";
        entries.add(entry);
        if (entries.size() == 1) ((TextView) findViewById(R.id.txtResult1)).setText(entries.get(0));
        if (entries.size() == 2) ((TextView) findViewById(R.id.txtResult2)).setText(entries.get(1));
        if (entries.size() == 3) ((TextView) findViewById(R.id.txtResult3)).setText(entries.get(2));
        if (entries.size() == 4) ((TextView) findViewById(R.id.txtResult4)).setText(entries.get(3));
        // On the fifth card the oldest is dropped and all four views are rewritten, so they show
        // the latest four in order. After the fifth card they hold cards 2, 3, 4 and 5.
        if (entries.size() == 5) {
            entries.remove(0);
            ((TextView) findViewById(R.id.txtResult1)).setText(entries.get(0));
            ((TextView) findViewById(R.id.txtResult2)).setText(entries.get(1));
            ((TextView) findViewById(R.id.txtResult3)).setText(entries.get(2));
            ((TextView) findViewById(R.id.txtResult4)).setText(entries.get(3));
        }
    }

    /**
     * Enables or disables the sound button.
     */
    private void setSoundButtonEnabled(boolean enabled) {
        setImageButtonEnabled((ImageButton) findViewById(R.id.btn_sound), enabled);
    }

    /**
     * Reads MAC, SERIAL and MODEL from the activity intent and shows model and serial.
     */
    private void showDeviceInfo() {
        // The launching intent supplies these extras. Missing ones become empty strings through
        // AppUtils.nullToEmpty.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            deviceAddress = AppUtils.nullToEmpty(b.getString("MAC"));
            deviceSerial  = AppUtils.nullToEmpty(b.getString("SERIAL"));
            deviceName    = AppUtils.nullToEmpty(b.getString("MODEL"));
        }
        String nameAndSerial = deviceName + " " + deviceSerial;
        ((TextView) findViewById(R.id.txtModel)).setText(nameAndSerial);
    }

    // =================================================================
    // Communication protocol processor
    // =================================================================

    private void processProtocol(String response) {
        try {
            // Chooses a branch by connectionState, the code of the last command pendingTask sent,
            // and treats receivedBuffer as its reply. Each branch updates the display and may
            // queue the next command; pendingTask sends it once the end of this method sets
            // firstAttempt.
            if (connectionState == DeviceCommand.ping().getCode()) {
                logMessage(connectionState, response, "(R) PING (SHORT STATS)", false);
                String payload = extractPayload(response);
                // Payload characters 4 to 7, read as hex, give the battery level. Characters 0 to
                // 3 carry the flags.
                int batteryLevel = Integer.valueOf(payload.substring(4, 8), 16);
                updateBatteryIcon(batteryLevel);
                boolean[] flags = AppUtils.hexToBits(payload.substring(0, 4));
                // A test already running (flags[0]) blanks the readouts and joins the same chain a
                // start command uses, through getTestNumber.
                if (flags[0]) {
                    testRunning = true;
                    setEnabledState(false);
                    clearReadouts(true, true, true, false);
                    commandQueue.add(DeviceCommand.getTestNumber());
                }
                if (!flags[0]) testRunning = false;
            } else if (connectionState == DeviceCommand.start().getCode()) {
                logMessage(connectionState, response, "(W) START", false);
                clearReadouts(true, true, true, false);
                commandQueue.add(DeviceCommand.getTestNumber());
            } else if (connectionState == DeviceCommand.getTestNumber().getCode()) {
                logMessage(connectionState, response, "(R) TEST NUMBER", false);
                // The test number is the four hex digits after the first six characters. "000C"
                // shows as the test label followed by 12.
                int testNum = Integer.valueOf(response.substring(6, 10), 16);
                statusLabel.setText(getString(R.string.test) + " " + testNum);
                commandQueue.add(DeviceCommand.getFullStatus());
            } else if (connectionState == DeviceCommand.getFullStatus().getCode()) {
                logMessage(connectionState, response, "(R) FULL STATUS", false);
                // Characters 30 to 33 carry the flags. flags[0] means the test is still running:
                // the partial result is shown and full status is requested again, which keeps
                // polling until the test ends.
                boolean[] flags = AppUtils.hexToBits(response.substring(30, 34));
                if (flags[0]) {
                    testRunning = true;
                    parseTestResult(response);
                    commandQueue.add(DeviceCommand.getFullStatus());
                }
                // Neither flag set means the test has finished. The final result is shown, and the
                // memory pointer request leads on to the stored result.
                if (!flags[0] && !flags[1]) {
                    parseTestResult(response);
                    commandQueue.add(DeviceCommand.getMemoryPointer());
                    setKeepScreenOn(false);
                }
                // flags[1] ends the test with the check-pole message. Readout rows 1 and 2 are
                // blanked and the controls are enabled again.
                if (flags[1]) {
                    logMessage(connectionState, response, "(R) CHECK POLE H", false);
                    testRunning = false;
                    clearReadouts(true, true, false, false);
                    messageText.setText(getString(R.string.check_pole_h));
                    setEnabledState(true);
                    setKeepScreenOn(false);
                }
            } else if (connectionState == DeviceCommand.setCompensationMode().getCode()
                    && DeviceCommand.setCompensationMode().matchesResponse(response)) {
                logMessage(connectionState, response, "(W) COMPENSATION MODE", false);
                setLedState((byte) 1);
                clearReadouts(true, true, true, false);
                messageText.setText(R.string.compensation_mode);
                setEnabledState(true);
            } else if (connectionState == DeviceCommand.setNormalMode().getCode()
                    && DeviceCommand.setNormalMode().matchesResponse(response)) {
                logMessage(connectionState, response, "(W) NORMAL MODE", false);
                setLedState((byte) 0);
                clearReadouts(true, true, true, false);
                messageText.setText(R.string.normal_mode);
                setEnabledState(true);
            } else if (connectionState == DeviceCommand.print().getCode()) {
                logMessage(connectionState, response, "(W) PRINT", false);
                // After printing, the print status is polled until flag 2 clears.
                commandQueue.add(DeviceCommand.getPrintStatus());
            } else if (connectionState == DeviceCommand.getBatteryStatus().getCode()) {
                logMessage(connectionState, response, "(R) BATTERY STATUS", false);
                int batteryVal = Integer.valueOf(response.substring(6, 10), 16);
                // Values above 100 are capped, so 0x0070 (112) shows as 100 %.
                if (100 < batteryVal) batteryVal = 100;
                messageText.setText(getString(R.string.battery) + ": " + batteryVal + "%");
                updateBatteryIcon(batteryVal);
                commandQueue.add(DeviceCommand.getTestMode());
            } else if (connectionState == DeviceCommand.getDateTime().getCode()) {
                logMessage(connectionState, response, "(R) DATE/TIME", false);
                SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
                fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                long equipmentTimestamp = 0;
                try {
                    // If the eight hex digits don't parse, the equipment time stays 0. The drift
                    // is then large and the adjust dialog appears.
                    equipmentTimestamp = Long.valueOf(response.substring(6, 14), 16);
                } catch (Exception ignored) {
                }
                // Both times are local-time seconds (see currentTimeSeconds). A drift of 4 s is
                // accepted, and one of 5 s or more in either direction brings up the question.
                long tabletTimestamp = currentTimeSeconds();
                long drift = equipmentTimestamp - tabletTimestamp;
                // Offer to adjust the equipment clock when it differs by 5 seconds or more
                if (drift >= 5L || drift <= -5L) {
                    final Dialog dlg = new Dialog(this);
                    dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dlg.setCanceledOnTouchOutside(false);
                    dlg.setContentView(R.layout.dialog_adjust_time);
                    TextView dlgTitle = (TextView) dlg.findViewById(R.id.dlg_title);
                    dlgTitle.setText(R.string.title_time_diff);
                    ((ImageView) dlg.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_time);
                    TextView lblEquipment = (TextView) dlg.findViewById(R.id.lbl_equipment);
                    TextView lblTablet    = (TextView) dlg.findViewById(R.id.lbl_tablet);
                    lblEquipment.setText(fmt.format(new Date(equipmentTimestamp * 1000L)));
                    lblTablet.setText(fmt.format(new Date(tabletTimestamp * 1000L)));
                    dlg.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Setting the clock disables the controls until the reply to
                            // setDateTime enables them again.
                            setEnabledState(false);
                            commandQueue.add(DeviceCommand.setDateTime());
                            dlg.dismiss();
                        }
                    });
                    dlg.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dlg.dismiss();
                        }
                    });
                    dlg.show();
                }
                // The clock starts whether or not the dialog is shown, because this is the last
                // step of the connection chain.
                setClockRunning(true);
                statusLabel.setText(getString(R.string.ready));
                detailText.setText("");
                setEnabledState(true);
            } else if (connectionState == DeviceCommand.setDateTime().getCode()) {
                logMessage(connectionState, response, "(W) DATE/TIME", false);
                setClockRunning(true);
                statusLabel.setText(getString(R.string.ready));
                detailText.setText("");
                setEnabledState(true);
            } else if (connectionState == DeviceCommand.getTestMode().getCode()) {
                logMessage(connectionState, response, "(R) TEST MODE", false);
                // The mode value chooses the lit LED, using the same numbers as the mode branches
                // above: 0 lights ledR and 1 lights ledRc.
                setLedState(Integer.valueOf(response.substring(6, 10), 16).byteValue());
                commandQueue.add(DeviceCommand.getFreeMemory());
            } else if (connectionState == DeviceCommand.getMemoryPointer().getCode()) {
                logMessage(connectionState, response, "(R) MEMORY POINTER", false);
                // The pointer is passed back unchanged in the last-result request.
                String pointer = response.substring(6, 10);
                commandQueue.add(DeviceCommand.getLastResult(pointer));
            } else if (connectionState == DeviceCommand.getLastResult("0").getCode()) {
                logMessage(connectionState, response, "(R) LAST RESULT", false);
                // The reply holds two 16-character blocks, and the one starting with "CB" is used;
                // if both do, the second wins. If neither does, rawString stays empty and the
                // substring calls throw into the catch below.
                String block1 = response.substring(6, 22);
                String block2 = response.substring(22, 38);
                String rawString = "";
                if (block1.startsWith("CB")) rawString = block1;
                if (block2.startsWith("CB")) rawString = block2;
                // Hex pairs 4-5, 6-7, 8-9, 10-11 and 12-13 of the block are minute, hour, day,
                // month and two-digit year. Each is printed with two digits, so "0A" becomes 10.
                byte minute = Integer.valueOf(rawString.substring(4, 6), 16).byteValue();
                byte hour   = Integer.valueOf(rawString.substring(6, 8), 16).byteValue();
                byte day    = Integer.valueOf(rawString.substring(8, 10), 16).byteValue();
                byte month  = Integer.valueOf(rawString.substring(10, 12), 16).byteValue();
                byte year   = Integer.valueOf(rawString.substring(12, 14), 16).byteValue();
                String lastResultTime =
                        String.format(Locale.getDefault(), "%02d", day) + "/" +
                        String.format(Locale.getDefault(), "%02d", month) + "/" +
                        String.format(Locale.getDefault(), "%02d", year) + " " +
                        String.format(Locale.getDefault(), "%02d", hour) + ":" +
                        String.format(Locale.getDefault(), "%02d", minute);
                appendResult(lastResultTime);
                // The readout texts lose their labels to leave bare values. The test label plus "
                // 12" gives "12", and "C= 47nF" gives "47nF".
                String earthRod      = ((String) statusLabel.getText()).replace(getResources().getString(R.string.test), "").replace(" ", "");
                // The stored date is the tablet's time when the reply arrives, not the time inside
                // the block.
                String resultDate    = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date());
                String resRawText    = ((String) reading5.getText()).replace(getResources().getString(R.string.unity_resistance_not_compensated) + "= ", "");
                String resCompText   = ((String) resistanceCompText.getText()).replace(getResources().getString(R.string.unity_resistance_compensated) + "= ", "");
                String capacitanceVal = ((String) capacitanceText.getText()).replace("C= ", "");
                String inductanceVal  = ((String) inductanceText.getText()).replace("L= ", "");
                // The reading is stored, and voice notes enabled, only while an object is current.
                if (!db.getObjectId().equals("")) {
                    db.addReading(earthRod, resultDate, resRawText, resCompText, capacitanceVal, inductanceVal);
                    setSoundButtonEnabled(true);
                }
                testRunning = false;
                setEnabledState(true);
                detailText.setText("");
            } else if (connectionState == DeviceCommand.getFreeMemory().getCode()) {
                logMessage(connectionState, response, "(R) FREE MEMORY", false);
                // Free memory in percent, with the used part rounded up. Example: 0x0800 (2048)
                // gives 204800 / 4095 = 50 remainder 50, so 51 % is used and 49 % is free.
                int memPointer = Integer.valueOf(response.substring(6, 10), 16).shortValue() * 100;
                int freeDiv = memPointer / 4095;
                if (memPointer % 4095 > 0) freeDiv += 1;
                int diskSpace = 100 - freeDiv;
                memoryText.setText(getString(R.string.free_memory) + " " + diskSpace + "%");
                commandQueue.add(DeviceCommand.getDateTime());
            } else if (connectionState == DeviceCommand.getPrintStatus().getCode()) {
                boolean[] flags = AppUtils.hexToBits(response.substring(6, 10));
                // While flag 2 is set, print status is requested again. Once it clears, the
                // controls come back.
                if (!flags[2]) {
                    detailText.setText("");
                    setEnabledState(true);
                    logMessage(connectionState, response, "(R) PRINT STATUS (NO)", false);
                } else {
                    logMessage(connectionState, response, "(R) PRINT STATUS (YES)", false);
                    commandQueue.add(DeviceCommand.getPrintStatus());
                }
            } else if (connectionState == 20) {
                processResponse(response);
            } else if (connectionState == DeviceCommand.stop().getCode()) {
                // A stop code whose reply doesn't match is ignored here, yet firstAttempt is
                // still set and the buffer cleared below.
                if (DeviceCommand.stop().matchesResponse(response)) {
                    appendDebugLog("TEST STOPPED (21): " + response);
                    testRunning = false;
                    busy = false;
                    setEnabledState(true);
                    clearReadouts(true, true, true, false);
                    messageText.setText(R.string.test_cancelled);
                    setKeepScreenOn(false);
                }
            } else {
                // A code matching none of the branches enables the controls again and shows the
                // conflict and error messages.
                appendDebugLog("RECEIVE COMMAND NOT RECOGNIZED: (" + connectionState + ") " + response);
                setEnabledState(true);
                clearReadouts(true, true, true, false);
                statusLabel.setText(R.string.internal_conflict);
                messageText.setText(R.string.error);
            }
            // These resets run only when nothing above threw. They let pendingTask send the next
            // command and start a fresh buffer. After an exception, both the buffer and the hold
            // on sending stay until startConnecting resets firstAttempt.
            firstAttempt = true;
            receivedBuffer = "";
        } catch (Exception ex) {
            logError("processProtocol", ex);
        }
    }

    /**
     * Enables or disables the map button.
     */
    private void setMapEnabled(boolean enabled) {
        ImageButton btnMap = (ImageButton) findViewById(R.id.btn_map);
        setImageButtonEnabled(btnMap, enabled);
    }

    // =================================================================
    // Preferences
    // =================================================================

    @SuppressLint("CommitPrefEdits")
    private void loadPreferences() {
        // Reads the saved settings and keeps one editor for later commits: the debug tap count,
        // marker style, contrast, auto-connect, and the GPS timeout, which defaults to 60000 ms.
        SharedPreferences prefs = getSharedPreferences("BLUELOGG", 0);
        prefsEditor = prefs.edit();
        debugCounter = (short) prefs.getInt("showDebug", 0);
        displayMode = prefs.getInt("iconMap", 0);
        highContrast = prefs.getBoolean("isHighContrast", false);
        autoConnect  = prefs.getBoolean("autoConn", true);
        counterX = prefs.getInt("GPSTIMEOUT", 60000);
    }

	private static boolean DEBUG = true;
	/**
	 * Ticks of hideTask since the last command was sent or a chunk was polled.
	 */
	private int idleSeconds;
	/**
	 * Saved under autoConn. When set, onStart connects without a menu action, and
	 * onCreateOptionsMenu keeps the menu disabled.
	 */
	private boolean autoConnect;

	/**
	 * Shows each message's text through setStatusText. It is handed to FileExporter, so status
	 * from the export thread reaches the views through this handler.
	 */
	// Shows incoming text as status of the active dialog, if the activity still exists
	// Relies on adjustDialog being set; see setStatusText.
	/**
	 * Handler that passes the message text to the activity on the UI thread.
	 */
	private static class StatusHandler extends Handler {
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

	/**
	 * The sender loop. Every 300 ms it writes the next queued command when firstAttempt allows.
	 * setConnectedState starts and stops it.
	 */
	private Runnable pendingTask;

	/**
	 * Restarts the one-second clock. Removing the old clockTask first keeps a single loop. Each
	 * tick prints the local time from currentTimeSeconds through a UTC formatter, which shows the
	 * value without shifting it again.
	 */
	private void setClockRunning(boolean run) {
		handler.removeCallbacks(clockTask);
		
		if (run) {
			clockTask = new Runnable() {
				@Override
				public void run() {
					SimpleDateFormat f = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.getDefault());
					f.setTimeZone(TimeZone.getTimeZone("UTC"));
					long now = currentTimeSeconds();
					dateText.setText(f.format(new Date(now * 1000L)));
					handler.postDelayed(this, 1000);
				}
			};
			handler.post(clockTask);
		}
	}

	private TextView connectingView;
	private TextView reading5;
	private TextView batteryView;
	private TextView dateText;

	// Walks the equipment-details sequence: each step either queues a request or parses the reply
	private void processResponse(String data) {
		// Each call first resets idleSeconds and disables the dialog's buttons. Only a complete
		// run to step 3 enables them again.
		try {
			idleSeconds = 0;
			setDetailButtonsEnabled(false);

			// commandStep is static and survives between dialog openings. Each sequence starts by
			// setting it and then calling this method with an empty string.
			switch (commandStep) {
				case 0:
					// Step 0 ignores its input and queues the time request. Replies to these
					// code-20 commands come back here through processProtocol and advance the
					// step.
					commandQueue.add(new DeviceCommand(20, "0103000C0002EE", "(R) DATE/TIME"));
					commandStep = 1;
					break;

				case 1:
					String timeHex = extractPayload(data);
					// Eight hex digits are seconds, shown through a UTC formatter as local time.
					// Any other length restarts the sequence at step 0, which asks again.
					if (timeHex.length() == 8) {
						SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.getDefault());
						fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
						long ts = ((long) Integer.valueOf(timeHex, 16)) * 1000L;
						String dateStr = fmt.format(new Date(ts));
						((TextView) activeDialog.findViewById(R.id.lbl_date)).setText(dateStr);
						commandQueue.add(new DeviceCommand(20, "010303470001B1", "(R) BATTERY STATUS"));
						commandStep = 2;
					} else {
						commandStep = 0;
						processResponse("");
					}
					break;

				case 2:
					String batHex = extractPayload(data);
					if (batHex.length() == 4) {
						// Four hex digits give the percentage, capped at 100.
						int pct = parseBatteryPercent(batHex);
						((TextView) activeDialog.findViewById(R.id.lbl_battery)).setText(pct + " %");
						commandQueue.add(new DeviceCommand(20, "010302000001F9", "(R) FREE MEMORY"));
						commandStep = 3;
					} else {
						commandStep = 0;
						processResponse("");
					}
					break;

				case 3:
					String memHex = extractPayload(data);
					if (memHex.length() == 4) {
						// Uses the same rounding as the free memory on the main screen: 0x0800
						// gives 100 - 50 - 1 = 49 %.
						int free = 100 - ((Integer.valueOf(memHex, 16).shortValue() * 100) / 4095)
								- (((Integer.valueOf(memHex, 16).shortValue() * 100) % 4095 > 0 ? 1 : 0));
						((TextView) activeDialog.findViewById(R.id.lbl_mem)).setText(free + " %");
						// The sequence stops at step 3. The next tap, or the next opening of the
						// dialog, sets the step again.
						setDetailButtonsEnabled(true);
					} else {
						commandStep = 0;
						processResponse("");
					}
					break;

				case 4:
					// Step 4 queues the erase command, with its checksum added by
					// AppUtils.appendChecksum.
					commandQueue.add(new DeviceCommand(20, AppUtils.appendChecksum("011002000001020000"), "(W) ERASE MEM"));
					commandStep = 5;
					break;

				case 5:
					// Step 5 logs the erase reply and reads date, battery and memory again from
					// step 0.
					appendDebugLog(data);
					commandStep = 0;
					processResponse("");
					break;

				case 6:
					// Step 6 sends the tablet's local-time seconds as hex and resets the step to
					// 0. The reply to this write therefore restarts the read sequence, and the
					// dialog shows the new time. Long.toHexString adds no leading zeros.
					String dateCmd = AppUtils.appendChecksum("0110000C000204" + Long.toHexString(currentTimeSeconds()));
					commandQueue.add(new DeviceCommand(20, dateCmd, "(W) SET DATE"));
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
		// Because pendingTask is stopped and the queue cleared on every change, commands queued
		// before a connect or disconnect are dropped. Callers queue new ones afterwards.
		handler.removeCallbacks(pendingTask);
		commandQueue.clear();

		if (!on) {
			testRunning = false;
			busy = false;
		}
		// optionsMenu must already be set by onCreateOptionsMenu. Connect is visible only while
		// disconnected, and disconnect only while connected.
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
			// The sender loop starts 300 ms after connecting.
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
		// Converts hex to an integer capped at 100: "0064" gives 100, and "0070" (112) also gives
		// 100.
		int val = Integer.valueOf(hex, 16);
		return 100 < val ? 100 : val;
	}

	/**
	 * Binds the readout grid: rows l1 to l3 hold three cells each, and l4c0 holds the date.
	 * statusLabel, messageText and resistanceCompText are set to the same views as checkingView,
	 * deviceView and batteryView, so writing through either name changes the same view.
	 */
	private void bindViews() {
		deviceText = (TextView) findViewById(R.id.txtDebbug);
		// The debug text view is made scrollable because logMessage keeps appending to it.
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
		statusLabel = checkingView;
		messageText = deviceView;
		resistanceCompText = batteryView;
	}

	/**
	 * Disables refresh, date and erase in the equipment dialog and shows its spinner while a
	 * request runs. activeDialog must be the open equipment dialog.
	 */
	private void setDetailButtonsEnabled(boolean on) {
		activeDialog.findViewById(R.id.btn_refresh).setEnabled(on);
		activeDialog.findViewById(R.id.btn_date).setEnabled(on);
		activeDialog.findViewById(R.id.btn_erase).setEnabled(on);
		activeDialog.findViewById(R.id.progressBar).setVisibility(on ? View.GONE : View.VISIBLE);
	}

	/**
	 * Removes the first six and the last two characters of a reply, so a 16-character reply yields
	 * characters 6 to 13. Input of eight characters gives an empty string, and shorter input
	 * throws into the catch and also gives one; the length checks in processResponse then reject
	 * it.
	 */
	private String extractPayload(String data) {
		try {
			return data.substring(6, data.length() - 2);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Applies debugCounter. At exactly 6 the debug views appear, and at 9 or more they hide and
	 * the counter goes back to 0. Values 1 to 5 and 7 to 8 leave the views as they are.
	 */
	private void updateDebugVisibility() {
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

	/**
	 * Options dialog. The contrast and auto-connect switches save at once, and the timeout spinner
	 * stores the chosen minutes as milliseconds. The equipment details button works only while
	 * connected.
	 */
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

		// The stored milliseconds select the matching label: 300000 gives "5", and 0 or less gives
		// "-". A value that matches no label leaves the first entry selected.
		String currentTimeout = "-";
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
					// Minutes become milliseconds, so "15" stores 900000.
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
				// Checked each time the dialog is shown, because the connection may have changed
				// since it was built.
				btnSwitch.setEnabled(connected);
			}
		});
		dlg.show();
	}

	/**
	 * Shows one result from a full-status reply. Hex characters 6-13 are the raw resistance, 14-21
	 * the compensated resistance, 22-25 the capacitance in nF and 26-29 the inductance in µH. The
	 * resistances pass through AppUtils.hexToFloatString.
	 */
	private void parseTestResult(String data) {
		try {
			String rHex = data.substring(6, 14);
			String rmHex = data.substring(14, 22);
			String capHex = data.substring(22, 26);
			String indHex = data.substring(26, 30);
			float r = Float.valueOf(AppUtils.hexToFloatString(rHex));
			float rm = Float.valueOf(AppUtils.hexToFloatString(rmHex));

			// A raw value of zero leaves every readout as it was. A compensated value of zero
			// leaves C and L unchanged.
			if (r > 0.0F) {
				deviceView.setText("");
				// 310 or more prints as "> 300Ω". Below that, formatResolution decides the number
				// of digits.
				if (r >= 310.0D) {
					reading5.setText(getResources().getString(R.string.unity_resistance_not_compensated) + " > 300Ω");
				} else {
					reading5.setText(getResources().getString(R.string.unity_resistance_not_compensated)
							+ "= " + formatResolution(Float.valueOf(r)) + "Ω");
				}

				if (rm > 0.0F) {
					deviceView.setText("");
					// A compensated value that is not below the raw one, or is 310 or more, prints
					// as "---".
					if ((rm >= 310.0D) || (rm >= r)) {
						batteryView.setText(getResources().getString(R.string.unity_resistance_compensated) + "= ---");
					} else {
						batteryView.setText(getResources().getString(R.string.unity_resistance_compensated)
								+ "= " + formatResolution(Float.valueOf(rm)) + "Ω");
					}

					// A capacitance of 0000 shows C as "---" and L as 0. Zero inductance with
					// non-zero capacitance leaves the previous L text.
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
		// Opens the equipment details dialog and keeps it in activeDialog for processResponse.
		// Opening it starts the read sequence at step 0. Refresh starts it again, the date button
		// jumps to step 6, and erase, after confirmation, jumps to step 4.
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
		lblSerial.setText(deviceSerial);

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
				commandStep = 0;
				processResponse("");
			}
		});
		activeDialog.show();
	}

	// --- Debug output ---

	private void appendDebugLog(String content) {
		// Works like the screen part of logMessage, but takes the text whole. Empty text still
		// goes to Logcat but is not appended to the view.
		if (DEBUG) {
			Log.e("DEBUG", content);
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

	private static short shortSequence;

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
				// Each tap adds one and saves the count at once. A count of 9 is saved, and then
				// updateDebugVisibility resets only the in-memory value to 0. On the next start
				// the saved 9 is read and reset the same way in onStart.
				debugCounter ++;
				toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
				prefsEditor.putInt("showDebug", debugCounter);
				prefsEditor.commit();
				if (debugCounter == 6)
				{	Toast toast = Toast.makeText(context, "DEBBUG ON", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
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
		try {
			// The date shown is the package's last update time, printed through a UTC formatter. A
			// failure in this block leaves the labels as the layout set them.
			lastModifiedTime = getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", java.util.Locale.getDefault());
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
		try {
			String path = Environment.getExternalStorageDirectory().toString();
			File file = new File(path + "/" + context.getResources().getString(R.string.company) + "/error.log"); 
			// The size check runs before the append, so the log starts over once it has passed
			// 1,000,000 bytes. All failures are swallowed, including a missing folder, which
			// createNewFile does not create.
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
	    // LOCATION_PROVIDERS_ALLOWED lists the allowed provider names. Without "gps", the location
	    // settings screen opens and false is returned, so the user has to tap the GPS button again
	    // afterwards.
	    if(!provider.contains("gps"))
	    {
	        startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
	        return false;
	    }
	    else
	    	return true;
	}
	
	/**
	 * Starts a GPS search for the current object. The GPS and map buttons stay disabled until a
	 * location with accuracy below timeoutSeconds (30, in metres as Location reports it) arrives
	 * and is stored. With counterX above 0, a timeout dialog appears after that many milliseconds.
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
			
			autoSaveEnabled = true;
			setGpsButtonEnabled(false);
			setMapEnabled(false);
			lastFix = new String[5];
			// The object id is taken now, so the location is stored for the object that was
			// current when the search began.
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
					// Every location overwrites slots 1 to 4, so lastFix holds the latest one even
					// before it is accurate enough. Example: accuracy 45.0 keeps listening, and a
					// later 12.5 is stored and ends the search.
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
						// lastFix is dropped after storing, and the next search builds a new
						// array.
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

	        // counterX of 0 means no timeout, so the search runs until an accurate location
	        // arrives or other code removes the updates.
	        if (counterX > 0)
	        	handler.postDelayed(timeoutTask, counterX);
		} catch (Exception e) {
			logError("getDataGPS", e);
		}
	}

	/**
	 * Shown when the GPS timeout fires. No stops the search and restores the buttons. Yes waits
	 * another counterX, but only while autoSaveEnabled is still set; storing a location clears it.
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
	 * Enables the map button only when at least one object of the loaded test has a non-empty
	 * longitude (details[0]). A null id list leaves it disabled.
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
	 * Builds adjustDialog once, without showing it. Its dismiss listener opens the send-via
	 * dialog, so every dismissal, normally the one at the end of an export, offers email or
	 * Bluetooth for downloadResult.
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
						// In this confirm dialog the no button becomes Cancel and the yes button
						// becomes Proceed.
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
								// Proceed sends the report straight to the platform's Bluetooth
								// share activity named by the ComponentName, without the app
								// chooser.
								File file = new File(downloadResult);
								final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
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
						// Email goes through the system chooser only when a report path exists.
						// Either way the path is cleared afterwards.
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
     * Shows the saved map snapshot, with its button turned into delete. showMapDialog opens this
     * only when the snapshot file exists.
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

		Button btnDelete = (Button) dialog.findViewById(com.soldarix.bluelogg.R.id.btn_new_picture);
		btnDelete.setText(com.soldarix.bluelogg.R.string.delete_snapshot);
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
     * Offers to open the system settings when there is no network, which showMap needs before it
     * shows the map.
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

	/**
	 * Idle watchdog, started by scheduleTick after connecting.
	 */
	private Runnable hideTask;
	/**
	 * Code of the command in flight, set by pendingTask when it writes. processProtocol chooses
	 * its branch by this value, and connectTask sets 99 after failed polls.
	 */
	private static int connectionState;
	/**
	 * Row of the current object in the test details list, or -1.
	 */
	private int pendingCode;
	/**
	 * Standard Bluetooth Serial Port Profile UUID.
	 */
	// Serial Port Profile UUID
	private final UUID sppUuid = UUID
			.fromString("00001101-0000-1000-8000-00805f9b34fb");

	/**
	 * Shows the loaded test's site, operator and objects. Picking a row makes that object current
	 * at once through db.setObjectId; the name is kept in operatorExtension and the row in
	 * pendingCode for delete. Site edit and comments open this dialog again when they close; new
	 * object does so only on cancel.
	 */
	private void showTestDetails() 
	{
		pendingCode = -1;
		
		Dialog details = new Dialog(this);
		details.requestWindowFeature(Window.FEATURE_NO_TITLE);
		details.setCanceledOnTouchOutside(false);
		// Neither back nor a tap outside closes it, so one of its buttons is the only way out.
		details.setCancelable(false);
		details.setContentView(R.layout.dialog_test_details);
		details.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		details.getWindow().getAttributes().width = WindowManager.LayoutParams.FILL_PARENT;
		details.getWindow().getAttributes().height = WindowManager.LayoutParams.FILL_PARENT;
		
		((TextView) details.findViewById(R.id.dlg_title))
		.setText(R.string.tests_details);
		
		((ImageView) details.findViewById(R.id.dlg_icon))
		.setImageResource(R.drawable.ic_details);
		
		TextView site = (TextView) details.findViewById(R.id.txt_testsite);
		TextView contact = (TextView) details.findViewById(R.id.txt_contact);
		TextView address = (TextView) details.findViewById(R.id.txt_address);
		TextView city = (TextView) details.findViewById(R.id.txt_city);
		TextView state = (TextView) details.findViewById(R.id.txt_state);
		TextView zipcode = (TextView) details.findViewById(R.id.txt_zipcode);
		TextView phone = (TextView) details.findViewById(R.id.txt_phone);
		TextView fax = (TextView) details.findViewById(R.id.txt_fax);
		TextView operator = (TextView) details.findViewById(R.id.txt_operator);
		TextView mobile = (TextView) details.findViewById(R.id.txt_mobile);
		TextView email = (TextView) details.findViewById(R.id.txt_email);
		
		final String siteName = db.getSiteName();
		final String[] site_details = db.readSiteDetails();
		// site_details holds contact, address, city, state, zip, phone and fax. oper_details holds
		// the name, then the values shown as mobile and email.
		final String[] oper_details = db.readCurrentOperator();
		
		site.setText(siteName);
		contact.setText(site_details[0]);
		address.setText(site_details[1]);
		city.setText(site_details[2]);
		state.setText(site_details[3]);
		zipcode.setText(site_details[4]);
		phone.setText(site_details[5]);
		fax.setText(site_details[6]);
		operator.setText(oper_details[0]);
		mobile.setText(oper_details[1]);
		email.setText(oper_details[2]);

		Button btn_edit = (Button) details.findViewById(R.id.btn_edit);
		Button btn_delete = (Button) details.findViewById(R.id.btn_object_delete);
		Button btn_new = (Button) details.findViewById(R.id.btn_object_new);
		Button btn_use = (Button) details.findViewById(R.id.btn_object_edit);
		Button btn_ok = (Button) details.findViewById(R.id.btn_object_cancel);
		Button btn_comments = (Button) details.findViewById(R.id.btn_comments);
		btn_ok.setText(R.string.close);

		setButtonEnabled(btn_use, false);
		setButtonEnabled(btn_delete, false);

		final ListView list = (ListView) details.findViewById(R.id.list_object);

		final List<String> objects = db.getObjectIdList();

		final ArrayAdapter<String> objectsArrayAdapter = new ArrayAdapter<String>(this,
				R.layout.simple_list_item, R.id.text1, objects);

		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(objectsArrayAdapter);

		((TextView) details.findViewById(R.id.lbl_obj_list))
		.append(" (" + objects.size() + ")");

		final TextView observationLabel = (TextView) details.findViewById(R.id.lbl_obs);

		// When an object is already current, its row is preselected and the close button reads as
		// ready to measure.
		if(!db.getObjectId().equals("")) 
		{
			setSelectedOperator(db.getObjectId());

			for (int i = 0; i < objects.size(); i++) 
			{
				if (db.getObjectId().equals(objects.get(i))) 
				{
					pendingCode = i;
					observationLabel.setVisibility(View.GONE);
					btn_ok.setText(R.string.ready_measure);
					setButtonEnabled(btn_use, true);
					setButtonEnabled(btn_delete, true);
				}
			}
		}
		
		if (pendingCode > -1) 
		{
			list.setItemChecked(pendingCode, true);
			list.smoothScrollToPosition(pendingCode);
		}

		list.setOnItemClickListener(new OnItemClickListener() 
		{
  			public void onItemClick(AdapterView<?> adapter, View view, int index, long arg3) {

  				String objKey = ((TextView) view).getText().toString();
  				
  				pendingCode = index;
  				list.setItemChecked(pendingCode, true);

  				setSelectedOperator(objKey);

  				db.setObjectId(objKey);
  				objectNameText.setText(objKey);
  				refreshList(db.listReadingsForObject(objKey));

  				// The GPS button stays as it is while a search runs, so a second search can't be
  				// started.
  				if (!autoSaveEnabled) {
  					setGpsButtonEnabled(true);
  				}

  				observationLabel.setVisibility(View.GONE);
  				setPictureEnabled(true);

  				btn_ok.setText(R.string.ready_measure);

  				setButtonEnabled(btn_use, true);
  				setButtonEnabled(btn_delete, true);
  			}
  		});

		btn_delete.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) {

				final Dialog dialog = new Dialog(context);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setContentView(R.layout.dialog_yes_no);

				dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.WRAP_CONTENT;
				dialog.getWindow().getAttributes().height = WindowManager.LayoutParams.WRAP_CONTENT;

				((TextView) dialog.findViewById(R.id.dlg_title))
				.setText(R.string.object_delete);

				((ImageView) dialog.findViewById(R.id.dlg_icon))
				.setImageResource(R.drawable.ic_warning);

				((TextView) dialog.findViewById(R.id.message))
				.setText(R.string.object_delete_confirm);

				((Button) dialog.findViewById(R.id.btn_no)).setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				((Button) dialog.findViewById(R.id.btn_yes)).setOnClickListener(new OnClickListener() {
					public void onClick(View v) {

						if (!operatorExtension.equals("")){
							
							String object = operatorExtension;
							operatorExtension = "";

							// When the current object is deleted, the screen forgets it first.
							// From then on no readings are stored until another object is picked.
							if (db.getObjectId().equals(object)) {

								db.setObjectId("");
								objectNameText.setText("");
								clearResults();
							}

							db.deleteObject(object);

							// pendingCode is the row that was picked, so the row removed from the
							// list matches the deleted object.
							objects.remove(pendingCode);
							pendingCode = -1;
							list.setItemChecked(pendingCode, true);
							objectsArrayAdapter.notifyDataSetChanged();
							observationLabel.setVisibility(View.VISIBLE);
							btn_ok.setText(R.string.close);

							setButtonEnabled(btn_use, false);
							setButtonEnabled(btn_delete, false);
							// The deletion may have removed the last object with a location, so
							// the map button is checked again.
							refreshLocatedState();
						}
						dialog.dismiss();
					}
				});

				dialog.show();
			}
		});

		btn_edit.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) {
				showSiteEditDialog2(siteName);
				details.dismiss();
			}
		});

		btn_new.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) {
				setSelectedOperator("");
				showNewObjectDialog();
				details.dismiss();
			}
		});

		btn_use.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				if (!operatorExtension.equals("") ) 
					reserved();
			}
		});

		btn_ok.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) {
				setSelectedOperator("");
				details.dismiss();
			}
		});
		
		btn_comments.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) {
				showComments();
				details.dismiss();				
			}
		});

		details.show();
	}

	/**
	 * Edits the test's free-text comments. Both buttons return to the test details dialog; save
	 * writes the text first.
	 */
	private void showComments() 
	{
		final Dialog comment = new Dialog(this);
		comment.requestWindowFeature(Window.FEATURE_NO_TITLE);
		comment.setCanceledOnTouchOutside(false);
		comment.setContentView(R.layout.dialog_comments);
		
		comment.getWindow().getAttributes().width = WindowManager.LayoutParams.FILL_PARENT;
		comment.getWindow().getAttributes().height = 600;
		
		((TextView) comment.findViewById(R.id.dlg_title))
		.setText(R.string.comments);
		
		((ImageView) comment.findViewById(R.id.dlg_icon))
		.setImageResource(R.drawable.ic_edit);
		
		final EditText text = (EditText) comment.findViewById(R.id.txt_comments);
		text.setText(db.getComments());
		
		Button btn_cancel = (Button) comment.findViewById(R.id.btn_cancel);
		
		btn_cancel.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				showTestDetails();
				comment.dismiss();
			}
		});
		
		Button btn_save = (Button) comment.findViewById(R.id.btn_save);
		
		btn_save.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				db.setComments(text.getText().toString());
				showTestDetails();
				comment.dismiss();
			}
		});
		comment.show();
	}	

	/**
	 * Starts a new test. Operator and site come from spinners, and an object name is required.
	 * Save opens the test, writes its file, adds the object and makes it current; cancel returns
	 * to the files tab.
	 */
	public void showTestSetup() {

		Dialog await = new Dialog(this);
		await.requestWindowFeature(Window.FEATURE_NO_TITLE);
		await.setCanceledOnTouchOutside(false);
		await.setContentView(R.layout.dialog_test_setup);
		//
		await.getWindow().getAttributes().width = WindowManager.LayoutParams.FILL_PARENT;
		//
		((TextView) await.findViewById(R.id.dlg_title))
		.setText(R.string.test_setup);
		((ImageView) await.findViewById(R.id.dlg_icon))
		.setImageResource(R.drawable.ic_new);
		//
		final Spinner spinner_operator = (Spinner) await
				.findViewById(R.id.spinner_operator);
		final Spinner spinner_sites = (Spinner) await
				.findViewById(R.id.spinner_sites);
		final TextView txt_object_name = (TextView) await
				.findViewById(R.id.txt_object_name);
		//

		String[] operators = db.listOperatorsByDefault();

		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, operators);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_operator.setAdapter(adapter1);
		//

		String[] testsites = db.listTestSitesWithBlank();
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, testsites);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_sites.setAdapter(adapter2);
		//

		((Button) await.findViewById(R.id.btn_cancel))
		.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				await.dismiss();
				showManagerDialog(0);
			}
		});
		//
		((Button) await.findViewById(R.id.btn_save))
		.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				String site = String
						.valueOf(spinner_sites.getSelectedItem());
				String operator = String.valueOf(spinner_operator
						.getSelectedItem());
				String object = txt_object_name.getText().toString();

				// An empty site or object name leaves the dialog open with nothing saved.
				if (!site.equals("") && !object.equals("")) {

					db.openTest(site, operator);
					db.writeNewTestFile();
					siteNameText.setText(site);

					if (!object.equals("")) {
						db.addObject(object);
						db.setObjectId(object);
						objectNameText.setText(object);
						setGpsButtonEnabled(true);
						setPictureEnabled(true);
					}

					setObjectsButtonEnabled(true);
					// All four readout groups and the result cards start empty for the new test.
					clearReadouts(true, true, true, true);
					clearResults();

					await.dismiss();
				}
			}
		});

		await.findViewById(R.id.dlg_newtest).requestFocus();
		await.show();
	}

	/**
	 * Opens an RFCOMM socket to the given MAC address with the serial UUID, then starts a reader
	 * thread that feeds messageHandler. It runs on a worker thread started by startConnecting and
	 * reports success as the string "true" and any failure as "false".
	 */
	public String connect(String connectionString) {
		try {
			// An earlier reader thread and a socket that is still connected are closed first, so
			// only one connection reads at a time.
			if (connection != null) 
				connection.close();
						
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			// Discovery is cancelled before connecting, because a discovery in progress slows down
			// connection attempts.
			btAdapter.cancelDiscovery();
			BluetoothDevice device = btAdapter.getRemoteDevice(connectionString);

			if (socket != null)
				if (socket.isConnected())
					socket.close();

			socket = device.createRfcommSocketToServiceRecord(sppUuid);
			try {
				socket.connect();
			} catch (IOException e) {
				// A failed connect closes the new socket before the error reaches the outer catch.
				socket.close();
				throw e;
			}
			
			connection = new BluetoothReaderThread();
			connection.init(socket, messageHandler);
			connection.start();
			return "true";

		} catch (Exception e) {
			return "false";
		}
	}

	/**
	 * Hands over to the EnableBluetooth activity, then closes this one through closeApp.
	 */
	public void enableBluetooth() {
		startActivity(new Intent(this, EnableBluetooth.class));
		closeApp();
	}

	public void setButtonImage(int id, int src, boolean isEnabled) {
		((ImageButton) findViewById(id)).setImageResource(src);
		setButtonEnabledById(id, isEnabled);
	}

	/**
	 * Builds a plain-text report with the date, brand string, app version, class, method,
	 * exception and full stack, with lines ending in CR LF. The report goes to error.log and to
	 * the debug log. A failure while building it only reaches Logcat.
	 */
	public void logError(String method, Exception error) {
		try {
			SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy HH:mm:ss.SSS", Locale.getDefault());
			String brand = getResources().getString(R.string.company);
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			String date = format.format(new Date());
			StackTraceElement[] stackTrace = error.getStackTrace();

			String report = "DATE\t: \t" + date + "\r\n";
			report += "BRAND\t: \t" + brand + "\r\n";
			report += "VERSION\t: \t" + versionName + "\r\n";
			report += "CLASS\t: \t" + getClass().getName() + "\r\n";
			report += "METHOD\t: \t" + method + "\r\n";
			report += "CAUSE\t: \t" + error.toString() + "\r\n";
			report += "STACK: \r\n";

			for (int i = 0; i < stackTrace.length; i++) {
				report += stackTrace[i].toString() + "\r\n";
			}

			report += "\r\n";

			saveErrorLog(report);
			reportErrorLog(report);

		} catch (Exception e) {
			Log.e("error log", e.toString());
		}
	}

	/**
	 * Holds the activity through a weak reference so that queued messages do not keep it alive.
	 */
	// Runs only while the activity is still reachable; a message that arrives after it
	// is collected is dropped. schedulePoll runs before the text is appended to
	// receivedBuffer.
	// Appends incoming data to the response buffer of the activity, if it still exists
	/**
	 * Handler that appends received data to the activity's response buffer.
	 */
	// The activity is held only weakly, so a pending message can't keep a finished
	// activity alive; a cleared reference drops the message.
	// The poll is rescheduled before the chunk is appended, on every received chunk.
	// Chunks are concatenated until processProtocol handles a full reply and resets
	// the buffer.
	// Reply text accumulates here until something consumes receivedBuffer.
	/**
	 * Holds the activity only weakly, so queued messages do not keep a finished activity alive; a
	 * message that arrives after the activity is collected is dropped.
	 */
	// msg.obj must be a String; any other payload fails the cast here.
	/** Appends incoming device data to the receive buffer. */
	/**
	 * Weak, so pending messages do not keep a finished activity in memory.
	 */
	// Appends received data to the receive buffer
	private static class LogHandler extends Handler {
		private final WeakReference<del_TM25R> activityRef;

		public LogHandler(del_TM25R activity) {
			super();
			this.activityRef = new WeakReference<del_TM25R>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			del_TM25R activity = activityRef.get();
			if (activity != null) {
				activity.schedulePoll();
				activity.receivedBuffer += (String) msg.obj;
			}
		}
	}

	/**
	 * While no test runs, the test button follows isEnabled and looks idle. While a test runs, it
	 * is left as it was and shows stop, so the test can still be stopped. Print and the two mode
	 * buttons always follow isEnabled, and the spinner shows whenever the controls are disabled.
	 */
	protected void setControlsEnabled(boolean isEnabled) {

		if (testRunning == false) {
			findViewById(R.id.btnTest).setEnabled(isEnabled);
			setTestButtonIdle();
		}

		if (testRunning == true) 
			setTestButtonStop();

		findViewById(R.id.btnPrint).setEnabled(isEnabled);
		findViewById(R.id.btnR).setEnabled(isEnabled);
		findViewById(R.id.btnRc).setEnabled(isEnabled);

		progressBar.setVisibility(isEnabled ? View.GONE : View.VISIBLE);
		
	}

	/**
	 * Blanks readout groups by row, whatever the parameter names say. The first flag clears row 1
	 * (status, l1c1, detail), the second row 2 (message, raw and compensated resistance), the
	 * third row 3 (free memory, C, L), and the fourth the date text.
	 */
	public void clearReadouts(boolean checking, boolean connecting,
			boolean memories, boolean datetime) {
				
		if (checking) {
			this.checkingView.setText("");
			this.connectingView.setText("");
			this.detailText.setText("");
		}

		if (connecting) {
			this.deviceView.setText("");
			this.reading5.setText("");
			this.batteryView.setText("");
		}

		if (memories) {
			this.memoryText.setText("");
			this.capacitanceText.setText("");
			this.inductanceText.setText("");
		}

		if (datetime) 
			this.dateText.setText("");		
	}

	// Other names under which this class calls its own methods.
	private void setButtonsEnabled(boolean checking, boolean connecting, boolean memories, boolean datetime) { clearReadouts(checking, connecting, memories, datetime); }
	private void setEnabledState(boolean isEnabled) { setControlsEnabled(isEnabled); }
	private void setKeepScreenOn(boolean on) { setScreenAlwaysOn(on); }
	private void setPictureEnabled(boolean enabled) { setPictureButtonEnabled(enabled); }
	private void setSoundEnabled(boolean enabled) { setSoundButtonEnabled(enabled); }
	private void setButtonEnabledById(int id, boolean state) { setButtonEnabled(id, state); }
	private Dialog showAudioDialog() { return createAudioDialog(); }
	/**
	 * Error reports go both to the file and, through appendDebugLog, to Logcat and the debug view.
	 */
	private void saveErrorLog(String report) { appendErrorLog(report); }
	private void reportErrorLog(String report) { appendDebugLog(report); }
	// The Use button of the test details: picking its row has already made the object the current one.
	private void reserved() {}

	/**
	 * Repaints backgrounds, buttons and readout text for the current contrast setting. It then
	 * redraws the test button and the lit LED from state kept in testRunning and the LED tag.
	 */
	protected void applyTheme() {

		int txtColor;

		if (highContrast) {
			findViewById(R.id.tm25m_main).setBackgroundColor(Color.BLACK);
			findViewById(R.id.tm25m_bg).setBackgroundColor(Color.BLACK);
			findViewById(R.id.tm25m_display).setBackgroundResource(R.drawable.display_black_bg);
			((TextView) findViewById(R.id.txtStatus)).setTextColor(Color.WHITE);

			findViewById(R.id.btnR).setBackgroundResource(R.drawable.tm25m_button_black);
			findViewById(R.id.btnRc).setBackgroundResource(R.drawable.tm25m_button_black);
			findViewById(R.id.btnPrint).setBackgroundResource(R.drawable.tm25m_button_black);

			txtColor = Color.WHITE;

		} else {

			// Without high contrast, the status colour shows the connection: green while
			// connected, red otherwise.
			findViewById(R.id.tm25m_main).setBackgroundResource(R.drawable.launcher_bg);
			findViewById(R.id.tm25m_bg).setBackgroundResource(R.drawable.tm25m_bg);
			findViewById(R.id.tm25m_display).setBackgroundResource(R.drawable.display_bg);			
			((TextView) findViewById(R.id.txtStatus)).setTextColor(connected ? 0xFF33D900 : 0xFFFF0000);

			findViewById(R.id.btnR).setBackgroundResource(R.drawable.tm25m_button_blue);
			findViewById(R.id.btnRc).setBackgroundResource(R.drawable.tm25m_button_blue);
			findViewById(R.id.btnPrint).setBackgroundResource(R.drawable.tm25m_button_blue);

			txtColor = Color.BLACK;
		}

		//READOUTS
		this.checkingView.setTextColor(txtColor);
		this.connectingView.setTextColor(txtColor);
		this.detailText.setTextColor(txtColor);

		this.deviceView.setTextColor(txtColor);
		this.reading5.setTextColor(txtColor);
		this.batteryView.setTextColor(txtColor);

		this.memoryText.setTextColor(txtColor);
		this.capacitanceText.setTextColor(txtColor);
		this.inductanceText.setTextColor(txtColor);

		this.dateText.setTextColor(txtColor);
		
		//TEST BUTTON STATE
		if (testRunning) {
			setTestButtonStop();

		} else {
			setTestButtonIdle();
		}

		//LED STATE
		String state = findViewById(R.id.ledR).getTag().toString();

		// The LED is redrawn from ledR's tag. onStart sets the tags to an empty string first, so
		// right after a start neither LED is redrawn here.
		if (state.equals("ON")) setLedState((byte) 0);
		if (state.equals("OFF")) setLedState((byte) 1);
	}

	/**
	 * Switches the voice-note dialog between recording and idle. While recording, close and play
	 * are off, stop takes the place of record and the chronometer runs. Afterwards the length of
	 * the file is shown.
	 */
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
					// Reads the chronometer's MM:SS text and shows the seconds over 60: "00:42"
					// shows "42/60s", and "01:00" shows "60/60s".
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
			// getDuration is divided by 1000 with integer division, so 12500 shows as "12 s".
			txtDuration.setText(audioRecorder.getDuration() / 1000 + " s");
		}
	}

	/**
	 * Opens the picture dialog on a new thread that prepares and runs its own Looper, so code the
	 * helper runs there has a message loop. An existing image for the current object is previewed;
	 * otherwise capture starts.
	 */
	public void createPicturePreviewDialog(final View view)
	{
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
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

	/**
	 * Adds an object to the loaded test. An empty or duplicate name leaves the dialog open. On
	 * save the label shows the new name, and the GPS button (unless a search runs) and the picture
	 * button are enabled; cancel goes back to the test details.
	 */
	public void showNewObjectDialog()
	{
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_object_new);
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
				if (!oName.equals(""))
				{
					if (db.hasObject(oName))
					{
						showYesNoDialog(R.string.object_name_alredy_exists);
					} else
					{
						db.addObject(txt_object_name.getText().toString());
						objectNameText.setText(txt_object_name.getText().toString());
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

	/**
	 * Does the same switching as onRecordingStateChanged, but for playback: record is disabled and
	 * stop takes the place of play while it runs.
	 */
	@Override
	public void onPlaybackStateChanged(boolean playbackState)
	{
		Chronometer t = (Chronometer) confirmDialog.findViewById(R.id.chrono);
		Button btnClose = (Button) confirmDialog.findViewById(R.id.btn_close);
		ImageButton btnRecord = (ImageButton) confirmDialog.findViewById(R.id.btn_record);
		ImageButton btnPlay = (ImageButton) confirmDialog.findViewById(R.id.btn_play);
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

	/**
	 * Print, normal mode and compensation mode work alike: beep, disable the controls, queue one
	 * command. The matching branch of processProtocol enables the controls again.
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

	/**
	 * The first tap starts a test: it keeps the screen on, marks the test running, empties the
	 * buffer and queues start. A tap while running sets busy, so pendingTask sends stop in place
	 * of the next queued command. During a test that command arrives soon, because each
	 * full-status reply queues another.
	 */
	public void devStartTest(View v)
	{
		try
		{
			if (testRunning == false)
			{
				setKeepScreenOn(true);
				testRunning = true;
				setControlsEnabled(false);
				toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
				// Leftover text in the buffer would otherwise be joined to the start reply.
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

	private boolean confirmExit = false;

	private GoogleMap googleMap;

	/**
	 * Opens the map for the loaded test. The fragment comes from the activity's fragment manager,
	 * and close or cancel removes it, so the next opening starts without the old one. Markers are
	 * drawn when the map becomes ready and again each time the dialog is shown.
	 */
	public void showMapDialog()
	{
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_map);

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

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

		mapFragment.getMapAsync(new OnMapReadyCallback()
		{

			@Override
			public void onMapReady(GoogleMap m)
			{
				googleMap = m;
				drawSitesOnMap(m, true);
			}
		});

		// When the snapshot is ready, the shutter sound plays and the image is written as a JPEG
		// to the object's snapshot file.
		final GoogleMap.SnapshotReadyCallback snapShotReadyCallback = new GoogleMap.SnapshotReadyCallback()
		{

			@Override
			public void onSnapshotReady(Bitmap snapshot)
			{
				try
				{
					mediaPlayer.start();

					FileOutputStream fos = new FileOutputStream(db.getObjectImage("snapshot"));
					try
					{
						snapshot.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					} finally
					{
						fos.close();
					}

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
				// An existing snapshot is shown instead of being replaced. Deleting it there
				// allows a new one to be taken.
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
				// The same wait toast is reused for both map-type switches.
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
				if (googleMap != null) drawSitesOnMap(googleMap, true);
			}
		});

		dialog.show();
	}

	private TextView infoText;
	private TextView valueLabel;
	private TextView unitLabel;
	private Dialog messageDialog;

	private MediaPlayer mediaPlayer;
	/**
	 * Consecutive polls without a valid frame; see connectTask.
	 */
	private int retries;

	/**
	 * Send permit for pendingTask: cleared when a command is written, set again when
	 * processProtocol finishes a reply.
	 */
	private boolean firstAttempt;

	/**
	 * Reflects the picture helper's state on the picture button. Event 0 shows the wait icon and
	 * disables the button; event 1 shows the picture icon and enables it; other events change
	 * nothing. autoFocus here only carries the enabled flag.
	 */
	@Override
	public void onStateChanged(int event)
	{
		int iconResId;
		boolean autoFocus;

		switch (event)
		{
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

	/**
	 * True when an active network is connected. showMap checks this before checking Play Services.
	 */
	public boolean isNetworkConnected()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();

		if (networkInfo != null && networkInfo.isConnected())
		{
			// connected to a network
			return true;
		}

		return false;
	}

	/**
	 * Releases what the activity holds: location updates, every pending handler task, the socket,
	 * the picture helper and the shutter player. Then it finishes the activity. A failure is
	 * logged and the remaining steps are skipped.
	 */
	public void closeApp()
	{
		try
		{
			if (locationManager != null)
			{
				locationManager.removeUpdates(locationListener);
			}

			// Passing null removes all callbacks and messages, which stops the sender, watchdog,
			// poll, clock and GPS timeout loops together.
			handler.removeCallbacksAndMessages(null);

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
			finish();
		} catch (Exception e)
		{
			logError("closeApp",e);
		}
	}

	/**
	 * Closes the reader thread and stops the clock, poll and watchdog. It then resets the
	 * connected state, which also stops pendingTask and empties the queue.
	 */
	public void disconnect()
	{
		try
		{
			if (connection != null)
				connection.close();

			setTestButtonIdle();
			setClockRunning(false);
			handler.removeCallbacks(connectTask);
			handler.removeCallbacks(hideTask);
			setConnectedState(false);

		} catch (Exception e)
		{
			logError("Disconnect",e);
		}
	}

	/**
	 * Back never leaves directly. While confirmExit is false it shows the exit dialog from
	 * DialogFactory.
	 */
	@Override
	public void onBackPressed()
	{
		if (!confirmExit)
		{
			DialogFactory.showExitDialog(this).show();
		}
	}

	private Runnable refreshTask;
	private Runnable retryTask;

	/**
	 * Sets things up in order: views and preferences before any button state, since
	 * setControlsEnabled needs progressBar from bindViews. Then come the queue, handler, tone
	 * generator, records and audio, and finally the three loop tasks. Nothing connects here;
	 * onStart does that when auto-connect is on.
	 */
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
		// adjustDialog is built now so that an export from the files tab can show it later.
		showProgressThenSend();
		progressBar.setVisibility(View.GONE);

		commandQueue = new LinkedList<DeviceCommand>();

		handler = new Handler();

		toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);

		entries = new ArrayList<String>();
		// db is given the model and serial read by showDeviceInfo, which therefore runs first.
		db = new TestRecordStore(this);
		db.setEquipment(AppUtils.nullToEmpty(deviceName), AppUtils.nullToEmpty(deviceSerial));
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
				// Runs 50 ms after the last received chunk (see schedulePoll). A complete frame
				// goes to processProtocol and resets the retry count.
				idleSeconds = 0;
				Log.e("PROCESS", receivedBuffer + " " + connectionState + " " + AppUtils.isValidFrame(receivedBuffer));
				if (AppUtils.isValidFrame(receivedBuffer))
				{
					try
					{
						// -1 plus the increment below leaves 0 after a good frame.
						retries = -1;
						processProtocol(receivedBuffer);
					} catch (Exception ex)
					{
						connectionState = 99;
						receivedBuffer = ex.toString();
						processProtocol(receivedBuffer);
					}
				}

				// Counted in polls, not in time. Starting from 0, the seventh poll in a row
				// without a valid frame sends the leftover buffer through processProtocol under
				// code 99.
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
				// Queues a ping each second once idleSeconds is past 2. Anything sent or received
				// resets idleSeconds, so a live link keeps it low. If no reply comes, firstAttempt
				// stays cleared, pings pile up unsent, and after about 21 seconds the link is
				// dropped.
				if (idleSeconds > 2 || idleSeconds > 4)
				{
					commandQueue.add(DeviceCommand.ping());
				}

				if (idleSeconds > 20)
				{
					// disconnect already calls setConnectedState(false). dateText then shows the
					// disconnected text where the clock was.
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
				// firstAttempt is the send permit. It is cleared when a command goes out and set
				// again when processProtocol finishes with the reply, so one command is in flight
				// at a time.
				if (firstAttempt)
				{
					if (!commandQueue.isEmpty())
					{

						firstAttempt = false;
						DeviceCommand cmd = null;
						String s = null;
						if (busy == false)
						{
							cmd = commandQueue.remove();
							connectionState = cmd.getCode();
							s = cmd.getHexCommand();
						} else
						{
							// With busy set, the queue is emptied and stop is sent in its place.
							// busy stays set until the stop reply arrives.
							commandQueue.clear();
							connectionState = DeviceCommand.stop().getCode();
							s = DeviceCommand.stop().getHexCommand();
							cmd = DeviceCommand.stop();
						}

						String txt = cmd.getDescription();

						logMessage(connectionState, s, txt, true);

						idleSeconds = 0;

						// The command is written as the characters of its hex text, encoded with
						// the platform default charset.
						connection.write(s.getBytes());
					}

				}
				// Posts itself again every 300 ms, whether or not it sent anything.
				handler.postDelayed(this, 300);

			}
		};

		setKeepScreenOn(true);
	}

	/**
	 * Keeps the menu for setMenuEnabled and setConnectedState and starts in the disconnected
	 * layout. The menu stays disabled while auto-connect is on; a successful connection, or the
	 * not-found dialog, enables it again.
	 */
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

	/**
	 * Connects on the first start when auto-connect is on, loads the shutter sound into a new
	 * MediaPlayer, and applies the theme and debug visibility again.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		if (autoReconnect && autoConnect)
		{
			autoReconnect = false;
			startConnecting();
		}

		try
		{
			AssetFileDescriptor afd = getAssets().openFd("shutter.mp3");
			// A player from an earlier start is released before the new one is created.
			if (mediaPlayer != null)
			{
				mediaPlayer.release();
			}
			mediaPlayer = new MediaPlayer();
			try
			{
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			} finally
			{
				afd.close();
			}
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

	/**
	 * Opens the voice-note dialog for the current object's last reading; without a current object
	 * or a reading it does nothing. The dialog is built once and reused, and play is enabled only
	 * when a note file already exists.
	 */
	public void record(View v)
	{
		if (db.getObjectId().equals(""))
		{
			return;
		}
		if (db.getLastReading().equals(""))
		{
			return;
		}
		if (confirmDialog == null)
		{
			confirmDialog = showAudioDialog();
		}

		File d = db.getTestDir();
		String f = db.getObjectKey();
		String n = db.getLastReading();

		// audioRecorder gets the test folder, object key and reading before the dialog shows, so
		// its buttons act on this reading's file.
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
			d_chrono.setBase(SystemClock.elapsedRealtime());

		}

		confirmDialog.show();


	}

	/**
	 * Starts a GPS search only when the GPS provider is allowed; otherwise checkGpsEnabled has
	 * already opened the settings.
	 */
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

	/**
	 * The map needs a network and an up-to-date Play Services. When Play Services falls short, the
	 * library's own error dialog is shown with request code 10.
	 */
	public void showMap(View v)
	{
		if (isNetworkConnected())
		{
			int playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			if (playServicesStatus != ConnectionResult.SUCCESS)
			{
				appendDebugLog("NEED UPDATE");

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

	/**
	 * Queues a code-18 command, with its checksum added by AppUtils.appendChecksum.
	 * processProtocol handles its reply by comparing code 18 with the codes in its branches.
	 */
	public void testFunction(View v)
	{
		commandQueue.add(new DeviceCommand(18, AppUtils.appendChecksum("010300100004"), "(R) SERIAL"));
	}

}
