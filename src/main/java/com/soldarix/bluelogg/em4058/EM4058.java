package com.soldarix.bluelogg.em4058;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.soldarix.bluelogg.AppUtils;
import com.soldarix.bluelogg.CommandLink;
import com.soldarix.bluelogg.DeviceCommand;
import com.soldarix.bluelogg.DeviceCommand.MeasurementCommands;
import com.soldarix.bluelogg.DialogFactory;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.em4058.model.TestResult;
import com.soldarix.bluelogg.extended.GpsTracker;
import com.soldarix.bluelogg.tm25r.ReportOdtBuilder;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Screen of the EM4058 earth-resistance and soil-resistivity meter. Registers read: the setup at
 * 0x2000 (w0 test type in the high byte, frequency index in the low byte; w4 distance in m) and
 * the status block at 0x0340 (w0-w1 result float, w2 voltage V, w3 flags, w4 battery %, w5 test
 * number, w6-w15 the 270 to 1470 Hz floats of a SCAN). Status flags (bit): 0 running, 4 result
 * ready, 12 configuration changed. The frequency and the distance chosen on the screen are written
 * to the setup, which is then read back.
 */
public class EM4058 extends Activity implements GpsTracker.GpsCallback, CommandLink.Screen {

    private ScanResultAdapter adapter;
    private DataManager dataManager;
    private String recordKey;
    private TextView status;
    private MessageHandler handler;
    private CommandLink link;
    private GpsTracker gps;
    private Spinner frequencyInput;
    private EditText distanceInput;

    /** The setup as read: length is the word at 0x2003, written back unchanged. */
    private int testType, frequency, distance, length;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.em4058_main);
        String model = getIntent().getStringExtra("MODEL");
        ((TextView) findViewById(R.id.lb_model)).setText(model + " - " + getIntent().getStringExtra("SERIAL"));
        status = (TextView) findViewById(R.id.lb_user_message);
        adapter = new ScanResultAdapter(this);
        ((ListView) findViewById(R.id.listview)).setAdapter(adapter);
        frequencyInput = (Spinner) findViewById(R.id.sp_frequency);
        ArrayAdapter<String> labels = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                MeasurementCommands.getFrequencyLabels());
        labels.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        frequencyInput.setAdapter(labels);
        distanceInput = (EditText) findViewById(R.id.et_distance);
        dataManager = new DataManager(this, model, getIntent().getStringExtra("SERIAL"));
        // The report takes its file name and date from the last 15 characters of the key.
        recordKey = model + "_" + new SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.US).format(new Date());
        handler = new MessageHandler(this);
        link = new CommandLink(handler, this, "EM4058");
        gps = new GpsTracker(this);
        status.setText(R.string.connecting);
        link.connect(getIntent().getStringExtra("MAC"));
    }

    @Override
    protected void onDestroy() {
        link.disconnect();
        gps.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        DialogFactory.showExitDialog(this).show();
    }

    public void shutdown() {
        link.disconnect();
        finish();
    }

    @Override
    public void onConnected(boolean found) {
        if (!found) {
            status.setText(R.string.equipment_not_found);
            return;
        }
        status.setText(R.string.connected);
        link.add(MeasurementCommands.getOperationMode());
    }

    @Override
    public void onConnectionLost() {
        status.setText(R.string.connection_lost);
    }

    @Override
    public DeviceCommand idleCommand() {
        return MeasurementCommands.getShortStatus();
    }

    @Override
    public void onReply(int code, String payload) {
        switch (code) {
            case 205:
                int setup = AppUtils.parseHex(payload.substring(0, 4));
                testType = setup >> 8;
                frequency = setup & 0xFF;
                length = AppUtils.parseHex(payload.substring(12, 16));
                distance = AppUtils.parseHex(payload.substring(16, 20));
                if (frequency < MeasurementCommands.getFrequencyLabels().length)
                    frequencyInput.setSelection(frequency);
                distanceInput.setText(distance > 0 ? "" + distance : "");
                status.setText(getResources().getStringArray(R.array.em4058_test_types)[testType] + " "
                        + MeasurementCommands.getFrequencyLabel(frequency));
                break;
            case 204:
                onStatus(AppUtils.hexToBits(payload.substring(0, 4)));
                break;
            case 206:
                onResult(payload);
                break;
        }
    }

    private void onStatus(boolean[] flags) {
        if (flags[12]) {
            link.add(MeasurementCommands.getOperationMode());
            link.add(MeasurementCommands.reset());
        }
        if (flags[4]) {
            // The result is read, then the status word is cleared so it is read once.
            link.add(MeasurementCommands.getFullStatusExtended());
            link.add(MeasurementCommands.reset());
        } else if (flags[0]) {
            status.setText(R.string.running);
        }
    }

    /**
     * A soil test with a distance reads resistivity (ρ, Ω.m); without one it shows "Rx" as distance
     * and reads resistance like the other types.
     */
    private void onResult(String payload) {
        String type = getResources().getStringArray(R.array.em4058_test_types)[testType];
        String distanceText = "";
        if (type.contains("Soil"))
            distanceText = distance > 0 ? distance + " m" : "Rx";
        boolean resistivity = distanceText.endsWith(" m");
        String[] spectrum = {"", "", "", "", ""};
        if (MeasurementCommands.getFrequencyLabel(frequency).equals("SCAN")) {
            for (int i = 0; i < spectrum.length; i++)
                spectrum[i] = format(AppUtils.hexToFloat(payload.substring(24 + i * 8, 32 + i * 8)), resistivity);
        }
        TestResult result = new TestResult("" + AppUtils.parseHex(payload.substring(20, 24)),
                new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date()), type, distanceText,
                MeasurementCommands.getFrequencyLabel(frequency), format(AppUtils.hexToFloat(payload.substring(0, 8)), resistivity),
                AppUtils.parseHex(payload.substring(8, 12)) + " V", "", spectrum);
        dataManager.addResult(recordKey, type, result);
        adapter.add(result);
        status.setText(R.string.finished);
    }

    private String format(float value, boolean resistivity) {
        return resistivity ? MeasurementCommands.formatResistanceMeter(value) : MeasurementCommands.formatResistance(value);
    }

    public void onButtonClick(View v) {
        switch (v.getId()) {
            case R.id.bt_start:
                link.add(MeasurementCommands.startTest());
                break;
            case R.id.bt_stop:
                link.add(MeasurementCommands.stopTest());
                break;
            case R.id.bt_printer:
                link.add(MeasurementCommands.printerOnOff());
                break;
            case R.id.buttonSave: {
                // The test type stays as read; a distance goes with the write that carries it.
                String setup = String.format("%04X", testType << 8 | frequencyInput.getSelectedItemPosition());
                String metres = distanceInput.getText().toString();
                link.add(metres.isEmpty() ? MeasurementCommands.writeSetupValue(setup, length)
                        : MeasurementCommands.writeSetupDistance(setup, metres + " m"));
                link.add(MeasurementCommands.getOperationMode());
                break;
            }
            case R.id.bt_gps:
                gps.startUpdates();
                break;
            case R.id.bt_export:
                if (dataManager.getObjectNames(recordKey).length == 0)
                    return;
                final ReportOdtBuilder builder = new ReportOdtBuilder(this, dataManager);
                builder.setHandler(handler);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        builder.saveReport(recordKey);
                    }
                }).start();
                break;
        }
    }

    /**
     * A fix (result 1) becomes the site's coordinates in the report.
     */
    @Override
    public void onResult(int result, String[] fixData) {
        if (result == 1)
            dataManager.setCoordinates(recordKey, fixData);
    }

    /**
     * what 1 and 3 go to the link; 2: report progress text.
     */
    static class MessageHandler extends Handler {
        private final WeakReference<EM4058> activity;

        MessageHandler(EM4058 activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            EM4058 a = activity.get();
            if (a != null && !a.link.handle(msg) && msg.what == 2)
                a.status.setText((String) msg.obj);
        }
    }
}
