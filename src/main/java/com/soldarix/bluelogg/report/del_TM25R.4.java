package com.soldarix.bluelogg.report;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import com.soldarix.bluelogg.AppUtils;
import com.soldarix.bluelogg.AudioStateListener;
import com.soldarix.bluelogg.DeviceCommand;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.extended.CameraPreview.PreviewStateListener;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.TimeZone;
import java.util.UUID;

public class del_TM25R extends Activity implements
        PreviewStateListener ,AudioStateListener{

    // -----------------------------------------------------------------
    // Inner classes
    // -----------------------------------------------------------------

    /**
     * Handler that appends received data to the activity's response buffer.
     */
    private static class LogHandler extends Handler {
        private final WeakReference<del_TM25R> mActivity;

        public LogHandler(del_TM25R activity) {
            mActivity = new WeakReference<del_TM25R>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity is held only weakly, so a pending message can't keep a finished
            // activity alive; a cleared reference drops the message.
            del_TM25R activity = mActivity.get();
            if (activity != null) {
                // The poll is rescheduled before the chunk is appended, on every received chunk.
                activity.schedulePoll();
                // Chunks are concatenated until processProtocol handles a full reply and resets
                // the buffer.
                activity.receivedBuffer += (String) msg.obj;
            }
        }
    }

    /**
     * Handler that passes the message text to the activity on the UI thread.
     */
    private static class StatusHandler extends Handler {
        private final WeakReference<del_TM25R> mActivity;

        public StatusHandler(del_TM25R activity) {
            mActivity = new WeakReference<del_TM25R>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            del_TM25R activity = mActivity.get();
            if (activity != null) {
                activity.setStatusText((String) msg.obj);
            }
        }
    }

    // -----------------------------------------------------------------
    // Application settings persisted in SharedPreferences
    // -----------------------------------------------------------------

    private short debugCounter = 0;
    private boolean highContrast; // High contrast mode enabled
    private boolean autoConnect;  // Auto-connect at startup
    private SharedPreferences.Editor prefsEditor;
    private int displayMode;      // Map icon preference
    private int gpsTimeout;       // GPS timeout preference
    private Context context = this;  // Reference to current activity context

    // -----------------------------------------------------------------
    // Device command state
    // -----------------------------------------------------------------

    private static int connectionState;           // Current command ID
    private static short commandStep;
    private boolean connected = false;
    private boolean testRunning = false;           // Equipment is running a test
    private boolean busy = false;
    private boolean responseReceived;             // Set once a response has been processed
    /**
     * The list is static, so results survive a new instance of this activity and are shared
     * between instances.
     */
    private static List<String> entries;          // Test result table

    // -----------------------------------------------------------------
    // Layout and view references
    // -----------------------------------------------------------------

    private TextView statusLabel;
    private TextView messageText;
    private TextView reading5;                    // Resistance not compensated display
    private TextView resistanceCompText;          // Resistance compensated display
    private TextView capacitanceText;
    private TextView inductanceText;
    private TextView memoryText;
    private TextView checkingView;
    private TextView deviceView;
    private TextView deviceText;
    private TextView detailText;

    // -----------------------------------------------------------------
    // Communication state
    // -----------------------------------------------------------------

    private Queue<DeviceCommand> commandQueue;     // Pending commands to send
    /**
     * LogHandler appends to this buffer and only processProtocol empties it.
     */
    private String receivedBuffer = "";            // Accumulated response buffer
    private BluetoothSocket socket;                // Active Bluetooth socket
    private BluetoothReaderThread connection;
    private Dialog activeDialog;

    // -----------------------------------------------------------------
    // Device identity
    // -----------------------------------------------------------------

    private String deviceAddress;
    private String deviceSerial;
    private String deviceName;

    // -----------------------------------------------------------------
    // Database
    // -----------------------------------------------------------------

    private TestRecordStore db;
    private Dialog confirmDialog;
    private Dialog adjustDialog;

    // -----------------------------------------------------------------
    // Audio
    // -----------------------------------------------------------------

    private ToneGenerator toneGenerator;

    // -----------------------------------------------------------------
    // Runnables
    // -----------------------------------------------------------------

    private Runnable clockTask;
    private Runnable connectTask;

    private Runnable timeoutTask;

    // -----------------------------------------------------------------
    // UUID constant (fixed)
    // -----------------------------------------------------------------

    private final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    // =================================================================
    // Site / operator dialog
    // =================================================================

    /**
     * Shows the site edit dialog so the user can select the operator and
     * update the site contact details.
     *
     * @param operatorName text shown in the read-only site field
     */
    private void showSiteEditDialog(final String operatorName) {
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

        final String[] currentOperator   = db.readCurrentOperator();
        final String operatorCheck       = currentOperator[0];
        String[] allOperators      = db.listOperators();

        // Build the spinner list, inserting the current operator at position 0
        final String[] operatorList;
        // When a current operator exists, it is listed first and a blank entry second, so the
        // spinner opens on it. Otherwise the blank entry is first.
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

        // The seven site fields come back in a fixed order: contact, address, city, state, zip,
        // phone, fax.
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
                String operatorSelected = String.valueOf(spinner.getSelectedItem());
                String[] site = new String[3];
                // Choosing the current operator again reuses its stored details instead of looking
                // them up by name. This also covers the blank entry when no current operator is
                // set.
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

        // Focus goes to dlg_firm, so the disabled site field doesn't get it.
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
        // Each entry is six lines: status, the given result text, then the four measurement
        // readouts.
        String entry =
                statusLabel.getText() + "\n" +
                result      + "\n" +
                reading5.getText() + "\n" +
                resistanceCompText.getText() + "\n" +
                capacitanceText.getText() + "\n" +
                inductanceText.getText() + "\n";
        // The list never holds more than four entries. The fifth add drops the oldest and redraws
        // all four slots, so slot 1 always shows the oldest of the last four results.
        entries.add(entry);
        if (entries.size() == 1) ((TextView) findViewById(R.id.txtResult1)).setText(entries.get(0));
        if (entries.size() == 2) ((TextView) findViewById(R.id.txtResult2)).setText(entries.get(1));
        if (entries.size() == 3) ((TextView) findViewById(R.id.txtResult3)).setText(entries.get(2));
        if (entries.size() == 4) ((TextView) findViewById(R.id.txtResult4)).setText(entries.get(3));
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
        Bundle b = getIntent().getExtras();
        // Without extras the three fields keep their earlier values. On first use they are null,
        // and concatenation then shows "null null".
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
            // The branch is chosen by the code of the command last sent, held in the static
            // connectionState. Most branches queue the next command, so one reply drives a chain:
            // battery, test mode, free memory, date/time, then ready. A test runs start, test
            // number, full status (repeated while running), memory pointer, last result.
            if (connectionState == DeviceCommand.ping().getCode()) {
                logMessage(connectionState, response, "(R) PING (SHORT STATS)", false);
                String payload = extractPayload(response);
                // Digits 4..8 of the payload hold the battery value in hex, and digits 0..4 hold
                // the flag word.
                int batteryLevel = Integer.valueOf(payload.substring(4, 8), 16);
                updateBatteryIcon(batteryLevel);
                boolean[] flags = AppUtils.hexToBits(payload.substring(0, 4));
                // The equipment is already testing, so the UI is locked and the test readout chain
                // is started as though START had been sent.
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
                // Four hex digits after the 6-character header, e.g. "0007" gives test 7.
                int testNum = Integer.valueOf(response.substring(6, 10), 16);
                statusLabel.setText(getString(R.string.test) + " " + testNum);
                commandQueue.add(DeviceCommand.getFullStatus());
            } else if (connectionState == DeviceCommand.getFullStatus().getCode()) {
                logMessage(connectionState, response, "(R) FULL STATUS", false);
                // Four hex digits at offset 30 hold the status bits. flags[0] means a test is
                // running, and another full status is queued to poll. Neither flag set means the
                // test ended, so the stored result is fetched through the memory pointer. flags[1]
                // reports the H pole check. flags[0] and flags[1] can both run in the same reply.
                boolean[] flags = AppUtils.hexToBits(response.substring(30, 34));
                if (flags[0]) {
                    testRunning = true;
                    parseTestResult(response);
                    commandQueue.add(DeviceCommand.getFullStatus());
                }
                if (!flags[0] && !flags[1]) {
                    parseTestResult(response);
                    commandQueue.add(DeviceCommand.getMemoryPointer());
                    setKeepScreenOn(false);
                }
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
                commandQueue.add(DeviceCommand.getPrintStatus());
            } else if (connectionState == DeviceCommand.getBatteryStatus().getCode()) {
                logMessage(connectionState, response, "(R) BATTERY STATUS", false);
                // The value is capped at 100 so the label and icon never exceed 100%.
                int batteryVal = Integer.valueOf(response.substring(6, 10), 16);
                if (100 < batteryVal) batteryVal = 100;
                messageText.setText(getString(R.string.battery) + ": " + batteryVal + "%");
                updateBatteryIcon(batteryVal);
                commandQueue.add(DeviceCommand.getTestMode());
            } else if (connectionState == DeviceCommand.getDateTime().getCode()) {
                logMessage(connectionState, response, "(R) DATE/TIME", false);
                SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
                // Both times are formatted in UTC from second counts, so the two labels can be
                // compared directly.
                fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                long equipmentTimestamp = 0;
                try {
                    // If the hex field can't be parsed the timestamp stays 0. The drift is then
                    // large and negative, so the adjust dialog is always offered.
                    equipmentTimestamp = Long.valueOf(response.substring(6, 14), 16);
                } catch (Exception ignored) {
                }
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
                    // Timestamps are in seconds; Date needs milliseconds.
                    lblEquipment.setText(fmt.format(new Date(equipmentTimestamp * 1000L)));
                    lblTablet.setText(fmt.format(new Date(tabletTimestamp * 1000L)));
                    dlg.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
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
                setLedState(Integer.valueOf(response.substring(6, 10), 16).byteValue());
                commandQueue.add(DeviceCommand.getFreeMemory());
            } else if (connectionState == DeviceCommand.getMemoryPointer().getCode()) {
                logMessage(connectionState, response, "(R) MEMORY POINTER", false);
                String pointer = response.substring(6, 10);
                commandQueue.add(DeviceCommand.getLastResult(pointer));
            } else if (connectionState == DeviceCommand.getLastResult("0").getCode()) {
                logMessage(connectionState, response, "(R) LAST RESULT", false);
                // The reply holds two 16-digit blocks and the one starting with "CB" is used; if
                // both match, block2 wins. If neither matches, rawString stays empty, substring
                // throws and the outer catch skips the buffer reset at the end.
                String block1 = response.substring(6, 22);
                String block2 = response.substring(22, 38);
                String rawString = "";
                if (block1.startsWith("CB")) rawString = block1;
                if (block2.startsWith("CB")) rawString = block2;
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
                // The "Test" label and spaces are removed from the status text, leaving only the
                // test number as the earth rod key.
                String earthRod      = ((String) statusLabel.getText()).replace(getResources().getString(R.string.test), "").replace(" ", "");
                String resultDate    = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date());
                // Each readout has its unit label prefix removed, so only the value is stored.
                String resRawText    = ((String) reading5.getText()).replace(getResources().getString(R.string.unity_resistance_not_compensated) + "= ", "");
                String resCompText   = ((String) resistanceCompText.getText()).replace(getResources().getString(R.string.unity_resistance_compensated) + "= ", "");
                String capacitanceVal = ((String) capacitanceText.getText()).replace("C= ", "");
                String inductanceVal  = ((String) inductanceText.getText()).replace("L= ", "");
                // A reading is stored only when an object is selected; otherwise the result stays
                // in the on-screen panel alone.
                if (!db.getObjectId().equals("")) {
                    db.addReading(earthRod, resultDate, resRawText, resCompText, capacitanceVal, inductanceVal);
                    setSoundButtonEnabled(true);
                }
                testRunning = false;
                setEnabledState(true);
                detailText.setText("");
            } else if (connectionState == DeviceCommand.getFreeMemory().getCode()) {
                logMessage(connectionState, response, "(R) FREE MEMORY", false);
                // Worked example: 0x0800 = 2048, times 100 = 204800. 204800 / 4095 = 50 remainder
                // 50, rounded up to 51, so 49% is shown. Because of shortValue(), a raw value of
                // 0x8000 or more becomes negative before the multiply.
                int memPointer = Integer.valueOf(response.substring(6, 10), 16).shortValue() * 100;
                int freeDiv = memPointer / 4095;
                if (memPointer % 4095 > 0) freeDiv += 1;
                int diskSpace = 100 - freeDiv;
                memoryText.setText(getString(R.string.free_memory) + " " + diskSpace + "%");
                commandQueue.add(DeviceCommand.getDateTime());
            } else if (connectionState == DeviceCommand.getPrintStatus().getCode()) {
                boolean[] flags = AppUtils.hexToBits(response.substring(6, 10));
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
                // A stop code whose reply doesn't match is ignored here, yet responseReceived is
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
                appendDebugLog("RECEIVE COMMAND NOT RECOGNIZED: (" + connectionState + ") " + response);
                setEnabledState(true);
                clearReadouts(true, true, true, false);
                statusLabel.setText(R.string.internal_conflict);
                messageText.setText(R.string.error);
            }
            // This is reached only when no exception was thrown. On a parse failure the flag stays
            // as it was and the partial buffer is kept.
            responseReceived = true;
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
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = getSharedPreferences("BLUELOGG", 0);
        // The editor is kept for later writes, which is why the CommitPrefEdits lint warning is
        // suppressed.
        prefsEditor = prefs.edit();
        debugCounter = (short) prefs.getInt("showDebug", 0);
        displayMode = prefs.getInt("iconMap", 0);
        highContrast = prefs.getBoolean("isHighContrast", false);
        // Auto-connect is on by default when the key has never been saved.
        autoConnect  = prefs.getBoolean("autoConn", true);
        gpsTimeout = prefs.getInt("GPSTIMEOUT", 60000);
    }

}
