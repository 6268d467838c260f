package com.soldarix.bluelogg.em4058;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.soldarix.bluelogg.AppUtils;
import com.soldarix.bluelogg.ConnectionThread;
import com.soldarix.bluelogg.DeviceCommand;
import com.soldarix.bluelogg.DeviceCommand.MeasurementCommands;
import com.soldarix.bluelogg.DialogFactory;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.em4058.model.TestResult;
import com.soldarix.bluelogg.tm25r.ReportOdtBuilder;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;

/**
 * Screen of the EM4058 earth-resistance and soil-resistivity meter. Registers read: the setup at
 * 0x2000 (w0 test type in the high byte, frequency index in the low byte; w4 distance in m) and
 * the status block at 0x0340 (w0-w1 result float, w2 voltage V, w3 flags, w4 battery %, w5 test
 * number, w6-w15 the 270 to 1470 Hz floats of a SCAN). Status flags (bit): 0 running, 4 result
 * ready, 12 configuration changed.
 */
public class EM4058 extends Activity {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    private final String logTag = "EM4058";

    private ScanResultAdapter adapter;
    private DataManager dataManager;
    private String recordKey;
    private TextView status;
    private MessageHandler handler;
    private ConnectionThread link;

    private final Queue<DeviceCommand> queue = new LinkedList<>();
    private DeviceCommand pending;
    private int pendingTicks, silentTicks;
    private String rx = "";
    private int testType, frequency, distance;

    private final Runnable pump = new Runnable() {
        @Override
        public void run() {
            if (link == null)
                return;
            // No answer within about 2 s: the frame is given up. About 20 s without any answer ends
            // the connection.
            if (pending != null && ++pendingTicks > 6)
                pending = null;
            if (++silentTicks > 66) {
                disconnect();
                status.setText(R.string.connection_lost);
                return;
            }
            if (pending == null) {
                if (queue.isEmpty())
                    queue.add(MeasurementCommands.getShortStatus());
                pending = queue.remove();
                pendingTicks = 0;
                rx = "";
                link.write((DeviceCommand.separator + pending.getHexCommand() + DeviceCommand.lineEnd).getBytes());
            }
            handler.postDelayed(this, 300);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.em4058_main);
        String model = getIntent().getStringExtra("MODEL");
        ((TextView) findViewById(R.id.lb_model)).setText(model + " - " + getIntent().getStringExtra("SERIAL"));
        status = (TextView) findViewById(R.id.lb_user_message);
        adapter = new ScanResultAdapter(this);
        ((ListView) findViewById(R.id.listview)).setAdapter(adapter);
        dataManager = new DataManager(this, model, getIntent().getStringExtra("SERIAL"));
        // The report takes its file name and date from the last 15 characters of the key.
        recordKey = model + "_" + new SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.US).format(new Date());
        handler = new MessageHandler(this);
        connect(getIntent().getStringExtra("MAC"));
    }

    @Override
    protected void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        DialogFactory.showExitDialog(this).show();
    }

    public void shutdown() {
        disconnect();
        finish();
    }

    private void connect(final String mac) {
        status.setText(R.string.connecting);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
                            .createRfcommSocketToServiceRecord(SPP_UUID);
                    socket.connect();
                    ConnectionThread thread = new ConnectionThread();
                    thread.connect(socket, handler);
                    thread.start();
                    handler.obtainMessage(3, thread).sendToTarget();
                } catch (Exception e) {
                    Log.e(logTag, "CONNECT: " + e.getMessage());
                    handler.obtainMessage(3, null).sendToTarget();
                }
            }
        }).start();
    }

    private void onConnected(ConnectionThread thread) {
        if (thread == null) {
            status.setText(R.string.equipment_not_found);
            return;
        }
        link = thread;
        status.setText(R.string.connected);
        queue.add(MeasurementCommands.getOperationMode());
        handler.post(pump);
    }

    private void disconnect() {
        handler.removeCallbacks(pump);
        if (link != null)
            link.close();
        link = null;
    }

    /**
     * Chunks are joined until they make one valid frame, which answers the pending command.
     */
    private void onData(String chunk) {
        rx += chunk;
        boolean valid;
        try {
            valid = AppUtils.isValidFrame(rx);
        } catch (Exception e) {
            valid = false;
            rx = "";
        }
        if (!valid || pending == null)
            return;
        int code = pending.getCode();
        String payload = AppUtils.extractPayload(rx.replace(DeviceCommand.separator, "").replace(DeviceCommand.lineEnd, ""));
        pending = null;
        rx = "";
        silentTicks = 0;
        switch (code) {
            case 205:
                int setup = AppUtils.parseHex(payload.substring(0, 4));
                testType = setup >> 8;
                frequency = setup & 0xFF;
                distance = AppUtils.parseHex(payload.substring(16, 20));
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
            queue.add(MeasurementCommands.getOperationMode());
            queue.add(MeasurementCommands.reset());
        }
        if (flags[4]) {
            // The result is read, then the status word is cleared so it is read once.
            queue.add(MeasurementCommands.getFullStatusExtended());
            queue.add(MeasurementCommands.reset());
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
                queue.add(MeasurementCommands.startTest());
                break;
            case R.id.bt_stop:
                queue.add(MeasurementCommands.stopTest());
                break;
            case R.id.bt_printer:
                queue.add(MeasurementCommands.printerOnOff());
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
     * what 1: data from the ConnectionThread, 2: report progress text, 3: connection attempt done
     * (obj the thread or null).
     */
    static class MessageHandler extends Handler {
        private final WeakReference<EM4058> activity;

        MessageHandler(EM4058 activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            EM4058 a = activity.get();
            if (a == null)
                return;
            switch (msg.what) {
                case 1:
                    a.onData((String) msg.obj);
                    break;
                case 2:
                    a.status.setText((String) msg.obj);
                    break;
                case 3:
                    a.onConnected((ConnectionThread) msg.obj);
                    break;
            }
        }
    }
}
