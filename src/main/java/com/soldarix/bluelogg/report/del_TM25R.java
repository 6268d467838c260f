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

public class del_TM25R extends Activity implements PictureCapture.PreviewStateListener, AudioStateListener {
    private static boolean debugEnabled = true;

    private Context context = this;
    private BluetoothSocket socket;
    private BluetoothReaderThread connection;

    private String receivedBuffer = "";
    /**
     * This is the standard Serial Port Profile UUID used for RFCOMM connections.
     */
    private final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    private boolean connected = false;
    private boolean testRunning = false;
    private boolean busy = false;

    private int timeoutSeconds = 30;
    private short debugCounter = 0;

    private static List<String> entries;
    private boolean connecting = false;
    private boolean autoReconnect = true;

    private String deviceName;
    private String deviceAddress;
    private String devicePin;
    private int displayMode;
    private int counterX;
    private boolean darkMode;
    private boolean highContrast;
    private int stateCode;

    private ToneGenerator toneGenerator;
    private Queue<DeviceCommand> commandQueue;

    private ImageView batteryIcon;
    private ProgressBar progressBar;

    private TextView label2, checkingView, objectNameText, capacitanceText,
            readingText, inductanceText, reading5, dateText, detailText,
            deviceText, deviceView, batteryView, memoryText, connectingView;

    private Menu optionsMenu;
    private PictureCapture extensionListener;

    private TestRecordStore db;
    private SharedPreferences.Editor editor;

    private static short pollCount;
    private static int sessionCount;
    private int checkedIndex = -1;

    private final int delayMs = 1000;
    private int retries = 0, idleSeconds = 0;
    private int selectedIndex = -1, selectedSubIndex = -1;

    private String lastCommand = "", lastResponse = "";
    private String currentFile = "";
    private String operatorExtension = "";
    private String operatorEmail = "";
    private String lastMessage = "";
    private boolean freshConnection = true;

    private com.google.android.gms.maps.c googleMap;

    private MediaPlayer mp;
    private AudioController audioRecorder;
    private Dialog activeDialog, confirmDialog, adjustDialog;

    private LocationManager locationManager;
    private LocationListener locationListener;
    private boolean autoSaveEnabled = false;

    private String[] lastFix;

    private Handler handler;
    private Runnable aliveTask, timeoutTask, connectTask, hideTask, pendingTask;

    private Dialog createAudioDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_audio);
        // The width is changed after setContentView so the dialog spans the screen.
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
                // The chronometer becomes visible only when recording starts.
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
                audioRecorder.startPlaying();
            }
        });
        btnStop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                audioRecorder.stopPlaying();
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dlg) {
                // The counter text is reset on every show, so a reused dialog does not show the
                // previous count.
                chronometer.setText("00/60s");
            }
        });
        return dialog;
    }

    private void emptyAction() {}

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
                // Both closing paths return to the manager dialog with the same argument.
                showManagerDialog(2);
                dialog.dismiss();
            }
        });
        button = (Button) dialog.findViewById(R.id.btn_operator_default);
        // Only save and cancel are offered when adding an operator; default and delete are hidden.
        button.setVisibility(View.GONE);
        button = (Button) dialog.findViewById(R.id.btn_operator_delete);
        button.setVisibility(View.GONE);
        button = (Button) dialog.findViewById(R.id.btn_operator_save);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String name = view.getText().toString();
                // An empty name is ignored without feedback, and the dialog stays open.
                if (!"".equals(name)) {
                    if (db.hasOperator(name)) {
                        // A duplicate name shows a message but keeps this dialog open so the name
                        // can be edited.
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
                // Yes retries the whole connect sequence from the start.
                startConnecting();
                dialog.dismiss();
            }
        });
        // Cancelling with the back key restores the same idle UI state as the No button. The
        // dialog is already dismissed at that point.
        dialog.setOnCancelListener(new Dialog.OnCancelListener() {
            public void onCancel(DialogInterface dlg) {
                setMenuEnabled(true);
                progressBar.setVisibility(View.GONE);
                setButtonsEnabled(true, true, true, true);
            }
        });
        dialog.show();
    }

    private void setTestButtonIdle() {
        // High-contrast mode uses the black drawable variants for the test button.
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

    private void clearResults() {
        // entries is static, so this clears results shared by every instance of the activity, not
        // just this screen.
        entries.clear();
        ((TextView) findViewById(R.id.txtResult1)).setText("");
        ((TextView) findViewById(R.id.txtResult2)).setText("");
        ((TextView) findViewById(R.id.txtResult3)).setText("");
        ((TextView) findViewById(R.id.txtResult4)).setText("");
    }

    /**
     * Returns local wall-clock time in seconds, not UTC epoch seconds: the raw zone offset is
     * added, plus the DST saving while DST is in effect. With a raw offset of -3 h and no DST, an
     * epoch of 1,000,000,000 s becomes 999,989,200 s.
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

    private void startConnecting() {
        idleSeconds = 0;
        freshConnection = true;
        connecting = true;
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

        // The connect attempt runs off the UI thread. Its outcome is applied to views only inside
        // runOnUiThread.
        new Thread(new Runnable() {
            public void run() {
                final String result = connect(deviceAddress);
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // connect reports success as the string "true"; anything else is
                            // treated as failure and offers a retry.
                            if (result.equals("true")) {
                                setMenuEnabled(true);
                                setConnectedState(true);
                                setControlsEnabled(false);
                                setButtonsEnabled(true, true, true, true);
                                checkingView.setText(getString(R.string.checking));
                                // The first command queued after a successful connect is a battery
                                // status request. The tick timer starts only after that.
                                commandQueue.add(DeviceCommand.getBatteryStatus());
                                connecting = false;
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
     * Static, holding only a weak reference, so queued messages do not keep the activity alive. A
     * message that arrives after the activity has been collected is dropped.
     */
    private static class LogHandler extends Handler {

        private final WeakReference<del_TM25R> activityRef;

        public LogHandler(del_TM25R activity) {
            activityRef = new WeakReference<del_TM25R>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            del_TM25R activity = activityRef.get();
            if (activity != null) {
                activity.schedulePoll();
                activity.receivedBuffer += ((String) message.obj);
            }
        }
    }

    private static class StatusHandler extends Handler {

        private final WeakReference<del_TM25R> activityRef;

        public StatusHandler(del_TM25R activity) {
            activityRef = new WeakReference<del_TM25R>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            del_TM25R activity = activityRef.get();
            if (activity != null) {
                activity.setStatusText(((String) message.obj));
            }
        }
    }

    private final StatusHandler commandHandler = new StatusHandler(this);
    private final LogHandler messageHandler = new LogHandler(this);

    /**
     * Removes any pending poll before posting, so at most one poll is queued. Each new call
     * restarts the 50 ms wait.
     */
    private void schedulePoll() {
        handler.removeCallbacks(connectTask);
        handler.postDelayed(connectTask, 50);
    }

    /**
     * Same rule as the poll: at most one pending timeout tick, restarted at 1000 ms on each call.
     */
    private void scheduleTick() {
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, 1000);
    }

    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            File file = db.getCurrentObjectImage();
            // With no current object image file, the picture is discarded.
            if (file == null) {
                return;
            }
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                Bitmap realImage = BitmapFactory.decodeByteArray(data, 0, data.length);
                // Landscape frames are rotated 90 degrees, so the stored JPEG is always taller
                // than wide or square.
                boolean landscape = realImage.getWidth() > realImage.getHeight();
                Bitmap bitmap = landscape ? rotateBitmap(realImage, 90) : realImage;
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.close();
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
     * The rotated bitmap is a new bitmap with width and height swapped for 90 or 270 degrees. The
     * last argument turns on filtering.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, int rotationAngleDegree) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix mtx = new Matrix();
        mtx.postRotate(rotationAngleDegree);
        Bitmap rotatedBMP = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
        return rotatedBMP;
    }

    private View createTabIndicator(String title, int resid, TabHost tabHost) {
        View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, tabHost.getTabWidget(), false);
        TextView tabTitle = (TextView) tabIndicator.findViewById(R.id.tab_title);
        // The title is upper-cased with the device locale, so the result can differ by language.
        tabTitle.setText(title.toUpperCase(Locale.getDefault()));
        ImageView tabIcon = (ImageView) tabIndicator.findViewById(R.id.tab_icon);
        tabIcon.setImageResource(resid);
        return tabIndicator;
    }

    private TabHost.TabSpec addTab(View indicatorView, int id, TabHost tabHost) {
        // The tab tag is derived from the id. The same id is used as the content view id, so it
        // must name a view inside the TabHost.
        TabHost.TabSpec spec = tabHost.newTabSpec(("tab_" + id));
        spec.setIndicator(indicatorView);
        int contentId = id;
        spec.setContent(contentId);
        tabHost.addTab(spec);
        return spec;
    }

    /**
     * Up to 20 keeps two decimals, rounded ("5.5" gives "5.50"). From 20 keeps one decimal,
     * truncated ("25.67" gives "25.6"). From 200 keeps the integer part, truncated ("250.9" gives
     * "250"). The later checks overwrite the earlier ones, so their order matters. NaN matches
     * none of them and comes back as "NaN". A null value fails at the first comparison, gets
     * logged, and returns an empty string.
     */
    private String formatResolution(Float value) {
        try {
            String output = value + "";
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
            // The dot is forced here so the one-decimal branch ignores the locale's separator. The
            // two-decimal branch gets the same result from Locale.ENGLISH.
            symbols.setDecimalSeparator('.');
            DecimalFormat df = new DecimalFormat("#.0", symbols);
            df.setRoundingMode(RoundingMode.DOWN);
            if (value < 20) {
                output = String.format(Locale.ENGLISH, "%.2f", value);
            }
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
                // The tags mirror which LED is lit so the state can be read back from the views.
                // Any state other than 0 or 1 leaves both LEDs as they were.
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

    private void logMessage(int direction, String bytes, String message, boolean extended) {
        short move = 0x06;
        if (debugEnabled) {
            DecimalFormat format = new DecimalFormat("00");
            // The direction is padded to two digits and the prefix plus message is padded to 27
            // characters so the byte columns line up. For example, ">>01 ASK" followed by spaces,
            // then ": " and the bytes.
            String result = String.format("%-27s",
                    (extended ? ">>" : "<<") + format.format(direction) + " " + message) + ": " + bytes;
            // Ping stats lines are kept out of logcat only. They can still reach the on-screen log
            // below.
            if (!result.contains("PING (SHORT STATS)")) {
                Log.e("DEBUG", result);
                if (!extended) {
                    Log.e("DEBUG", "   ");
                }
            }
            // Lines reach the on-screen log only once debugCounter is at least 6. Logcat output
            // does not depend on this.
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

    private void setButtonEnabled(int id, boolean state) {
        ImageButton button = (ImageButton) findViewById(id);
        // A disabled button is dimmed to 51 of 255, about 20 percent opacity, as well as made
        // unclickable.
        int alpha = state ? 255 : 51;
        button.setEnabled(state);
        button.getDrawable().setAlpha(alpha);
    }
}
