/*
 * Runs the screen for one measuring device reached over Bluetooth. onCreate reads the device's
 * MAC, model, serial and numeric ID from the launching intent, picks a controller for that ID and
 * restores saved display settings. BluetoothService reports back through Handler messages.
 * MessageHandler turns those into menu changes, status text, indicator changes and logged frames,
 * and passes state and data on to the controller. When a link drops after it opened but before any
 * reply arrived, ReconnectTimer counts down 20 seconds and then has the handler connect again. The
 * permission flags are public static, so other classes can read them and they are not tied to one
 * activity instance.
 */
package com.soldarix.bluelogg;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldarix.bluelogg.bluetooth.BluetoothService;
import com.soldarix.bluelogg.bluetooth.EnableBluetooth;
import com.soldarix.bluelogg.controller.DeviceController;
import com.soldarix.bluelogg.extended.ModbusFrameLogger;
import com.soldarix.bluelogg.chart.Hp60kvController;
import com.soldarix.bluelogg.md10kvr.Md10kvrController;
import com.soldarix.bluelogg.settings.DefaultSettings;
import com.soldarix.bluelogg.base.TestController;
import com.soldarix.bluelogg.report.Tm25rController;

import java.lang.ref.WeakReference;
import java.util.Date;

public class Main extends AppCompatActivity
{
    private final String tag;
    private String macAddress;
    private String modelName;
    private String serialNumber;
    /**
     * Set from the ID extra in onCreate and used there to choose the controller. It is static, so
     * it keeps the value from the last device opened in this process.
     */
    public static int deviceId;

    private BluetoothService connection;
    /**
     * Progress of the current link as the handler records it: 0 when connecting is reported, 1
     * once the link opened, 2 after the first received frame. When the link drops, this value
     * decides whether to retry or to report the loss.
     */
    private int connectionState;
    /**
     * Read timeout given to the connection once it reaches state 2. It is 600 ms unless onCreate
     * picks Tm25rController, which sets 1000 ms.
     */
    private int timeoutMillis;

    /**
     * Created in onCreate, started only by the handler on an early drop, and cancelled by
     * closeApp.
     */
    public Main.ReconnectTimer connectionTimer;
    /**
     * Records every frame that handler messages 3 (sent) and 2 (received) report.
     */
    private ModbusFrameLogger messageLogger;

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Drives the status LED, the battery icon and the user-message area.
     */
    private ViewHelper statusIndicator;

    private OverlayController controller;
    private Main.MessageHandler messageHandler;
    private Menu menu;

    public static boolean cameraPermissionGranted;
    /**
     * Each array lists the permissions requested together for one request code.
     * onRequestPermissionsResult reads grantResults by position in this same order.
     */
    public static String cameraPermissions[] =
    {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA
    };

    public static boolean storagePermissionGranted;
    public static String storagePermissions[] =
    {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static boolean audioPermissionGranted;
    public static String audioPermissions[] =
    {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.RECORD_AUDIO
    };

    public static boolean locationPermissionGranted;
    public static String locationPermissions[] =
    {
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    };

    public Date startDate;

    public Main()
    {
        tag = "Main";

        this.macAddress = "";
        this.modelName = "";
        this.serialNumber = "";

        this.connection = null;
        this.connectionState = 0;
        this.timeoutMillis = 600;

        this.messageLogger = new ModbusFrameLogger();
        this.startDate = new Date();
    }

    /**
     * Stops any discovery, looks the device up by MAC and starts a connection unless the current
     * BluetoothService reports state 2. A service in any other state is replaced, not reused, so
     * each retry starts from a new object that reports to the given handler.
     */
    private void connect(String macAddress, Handler handler, OverlayController controller)
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Discovery is cancelled first because an ongoing scan slows down a connection attempt.
        adapter.cancelDiscovery();
        BluetoothDevice device = adapter.getRemoteDevice(macAddress);

        if(connection == null)
        {
            connection = new BluetoothService(device, handler, controller.getCurrentMeasurement());
        }
        else if(connection.getState() == 2)
        {
            // Already connected
            return;
        }
        else
        {
            connection = new BluetoothService(device, handler, controller.getCurrentMeasurement());
        }

        connection.connect(false);
    }

    /**
     * Sets each static flag to true when every permission in its group is already held. It never
     * sets a flag to false.
     */
    private void checkPermissions()
    {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
           ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            storagePermissionGranted = true;
        }

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
           ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
           ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        {
            cameraPermissionGranted = true;
        }

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
           ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
           ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
        {
            audioPermissionGranted = true;
        }

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
           ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            locationPermissionGranted = true;
        }
    }

    /**
     * Stores the two format codes under the keys that onCreate reads back, with defaults 0 and 4.
     * commit writes synchronously.
     */
    public void saveDisplayFormats(int dateFormat, int timeFormat)
    {
        editor.putInt("DATE_FORMAT", dateFormat);
        editor.putInt("TIME_FORMAT", timeFormat);

        editor.commit();
    }

    /**
     * Hands the command to the current BluetoothService. Only connect creates that service, so
     * this needs an earlier connection attempt; removeListener has the same requirement.
     */
    public void addListener(DeviceCommand ongoing)
    {
        connection.addCommand(ongoing);
    }

    public void showMessage(String text, int resource, boolean spinner)
    {
        statusIndicator.showUserMessage(R.id.ct_user_message, R.id.lb_user_message, R.id.pBar, text, resource, spinner);
    }

    public void saveAutoConnect(boolean state)
    {
        editor.putBoolean("autoConn", state);
        editor.commit();
    }

    public void removeListener(DeviceCommand ongoing)
    {
        connection.removeCommand(ongoing);
    }

    /**
     * true gives the connected layout: Disconnect and Options shown, Connect and Change device
     * hidden, and layer 1 of the status LED visible. false reverses the menu, hides the LED and
     * sets the battery icon to 0.
     */
    protected void updateMenu(boolean state)
    {
        menu.findItem(R.id.connect).setVisible(!state);
        menu.findItem(R.id.connect).setEnabled(!state);
        menu.findItem(R.id.disconnect).setVisible(state);
        menu.findItem(R.id.options).setVisible(state);
        menu.findItem(R.id.options).setEnabled(state);
        menu.findItem(R.id.changedevice).setVisible(!state);

        if(state)
        {
            statusIndicator.setLayerVisible(R.id.status_led, 1, true);
        }
        else
        {
            statusIndicator.hideIndicators(R.id.status_led);
            statusIndicator.setBatteryLevel(R.id.ic_battery, 0);
        }
    }

    /**
     * The range ID doubles as the request code. onRequestPermissionsResult gets it back and, when
     * the grant succeeds, passes it to controller.setRange. For example, 202 asks for both
     * location permissions, 203 to 205 all ask for storage, and any other value requests nothing.
     */
    public void requestPermissionsFor(int rangeID)
    {
        String[] permissions = null;

        switch(rangeID)
        {
            case 200:
            {
                permissions = Main.audioPermissions;
                break;
            }

            case 201:
            {
                permissions = Main.cameraPermissions;
                break;
            }

            case 202:
            {
                permissions = Main.locationPermissions;
                break;
            }

            case 203:
            case 204:
            case 205:
            {
                permissions = Main.storagePermissions;
                break;
            }
        }

        if(permissions != null)
        {
            ActivityCompat.requestPermissions(this, permissions, rangeID);
        }
    }

    public void setBatteryLevel(int level)
    {
        statusIndicator.setBatteryLevel(R.id.ic_battery, level);
    }

    /**
     * Saved under TEMP_UNITY, which onCreate reads back into setDeviceInterval for device IDs 256
     * and 257.
     */
    public void saveTempUnit(int tempUnit)
    {
        editor.putInt("TEMP_UNITY", tempUnit);
        editor.commit();
    }

    /**
     * Tears down in this order: stop the link, cancel the countdown so its onFinish cannot post a
     * reconnect later, end the controller, then finish the activity. An exception is logged and
     * skips the steps after it.
     */
    public void closeApp()
    {
        try
        {
            disconnect();
            connectionTimer.cancel();

            controller.finish();
            finish();
        }
        catch(Exception e)
        {
            AppUtils.logException(this, "closeApp", e);
        }
    }

    /**
     * Does nothing if no connection exists yet. Errors from stop are logged, not thrown, so
     * closeApp still goes on to its next step.
     */
    public void disconnect()
    {
        try
        {
            if(connection != null)
            {
                connection.stop();
            }
        }
        catch(Exception e)
        {
            AppUtils.logException(this, "Disconnect", e);
        }
    }

    /**
     * Opens the EnableBluetooth screen, then closes this one through closeApp, which also stops
     * the link and the countdown.
     */
    public void enableBluetooth()
    {
        startActivity(new Intent(this, EnableBluetooth.class));
        closeApp();
    }

    @Override
    public void onBackPressed()
    {
        // Ignore back while a connection is being set up
        if(connection != null && connection.getState() == 1)
        {
            return;
        }

        // Otherwise the user confirms leaving through an exit dialog.
        DialogFactory.showExitDialog(this).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_view);

        // The static permission flags are refreshed before any controller is built.
        checkPermissions();

        statusIndicator = new ViewHelper(this);
        statusIndicator.setKeepScreenOn(true);
        statusIndicator.hideIndicators(R.id.status_led);

        // Without extras, MAC, model and serial stay empty and deviceId keeps its previous static
        // value.
        Bundle bundle = getIntent().getExtras();

        if(bundle != null)
        {
            macAddress = AppUtils.nullToEmpty(bundle.getString("MAC"));
            serialNumber = AppUtils.nullToEmpty(bundle.getString("SERIAL"));
            modelName = AppUtils.nullToEmpty(bundle.getString("MODEL"));
            deviceId = bundle.getInt("ID");

            TextView model = (TextView) findViewById(R.id.lb_model);
            model.setText(modelName + " " + serialNumber);

            // The version lookup and the action-bar setup share one try, so a failure in either
            // hides the version label.
            try
            {
                String version = "v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                TextView lbversion = (TextView) findViewById(R.id.lb_version);
                lbversion.setText(version);

                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setIcon(R.drawable.brand_small);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                getSupportActionBar().setElevation(0.0f);
            }
            catch(Exception e)
            {
                findViewById(R.id.lb_version).setVisibility(View.GONE);
            }
        }

        messageHandler = new Main.MessageHandler(this);
        // A 20 s countdown that ticks every 250 ms. It is not started here, only when a link drops
        // before any data arrives.
        connectionTimer = new Main.ReconnectTimer(20000, 250, messageHandler);

        // Mode 0 opens a private preferences file. The editor is kept for the save methods.
        preferences = getSharedPreferences("BLUELOGG", 0);
        editor = preferences.edit();

        // The device ID picks the controller. 60000 and 80 also hide the battery icon, and 25
        // raises the read timeout to 1000 ms.
        switch(deviceId)
        {
            case 15000:
            {
                controller = new TestController(this, statusIndicator, modelName, serialNumber);
                break;
            }

            case 256:
            case 257:
            {
                controller = new DeviceController(this, statusIndicator, modelName, serialNumber);
                break;
            }

            case 10000:
            {
                controller = new Md10kvrController(this, statusIndicator, modelName, serialNumber);
                break;
            }

            case 60000:
            {
                findViewById(R.id.ic_battery).setVisibility(View.GONE);
                controller = new Hp60kvController(this, statusIndicator, modelName, serialNumber);
                break;
            }

            case 25:
            {
                controller = new Tm25rController(this, statusIndicator, modelName, serialNumber);
                timeoutMillis = 1000;

                break;
            }

            case 80:
            {
                findViewById(R.id.ic_battery).setVisibility(View.GONE);
                controller = new DefaultSettings(this, statusIndicator, modelName, serialNumber);
            }
        }

        // Every controller gets the button area, a reset and the toolbar before the saved settings
        // are applied.
        controller.attachLayout((LinearLayout) findViewById(R.id.controls_buttons));
        controller.reset();
        controller.showStatus(R.id.tool_bar);

        if(deviceId == 256 || deviceId == 257)
        {
            DeviceController c = (DeviceController) controller;
            c.setDeviceInterval(preferences.getInt("TEMP_UNITY", 0));
        }

        // autoConn defaults to true. It is applied before onCreateOptionsMenu asks the controller
        // whether it is running.
        controller.setEnabledState(preferences.getBoolean("autoConn", true));
        controller.showProgress(preferences.getInt("DATE_FORMAT", 0), preferences.getInt("TIME_FORMAT", 4));

        // Starts with an empty message, the black chamfer and no spinner.
        showMessage("", R.drawable.chamfer_small_black, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // The menu is stored before any connection starts, because the handler's state messages
        // call updateMenu and findItem on it.
        this.menu = menu;

        menu.findItem(R.id.changedevice).setVisible(true);
        menu.findItem(R.id.disconnect).setVisible(false);
        menu.findItem(R.id.options).setEnabled(false);

        // Connects at once when the controller reports it is running. Otherwise the user starts
        // the link with Connect.
        if(controller.isRunning())
        {
            connect(macAddress, messageHandler, controller);
        }

        controller.prepareMenu(menu, R.id.options);
        return true;
    }

    @Override
    protected void onDestroy()
    {
        closeApp();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            // Options stops the controller only while a connection object exists.
            case R.id.options:
            {
                if(connection != null)
                {
                    controller.stop();
                }
                return true;
            }

            case R.id.connect:
            {
                // Clearing the finished flag lets a later drop before the first data start a new
                // countdown.
                connectionTimer.reset();
                connect(macAddress, messageHandler, controller);
                return true;
            }

            case R.id.disconnect:
            {
                disconnect();
                return true;
            }

            case R.id.changedevice:
            {
                enableBluetooth();
                return true;
            }

            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An interrupted request delivers no results, so nothing is granted.
        if(grantResults.length == 0)
        {
            return;
        }

        // grantResults is read by position in the order of the array requested for that code; for
        // 200, index 2 is RECORD_AUDIO. A denied or unknown code returns early, so setRange runs
        // only for a known code whose permissions were all granted.
        switch(requestCode)
        {
            case 200:
            {
                audioPermissionGranted =  (grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                                           grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                                           grantResults[2] == PackageManager.PERMISSION_GRANTED);

                if(!audioPermissionGranted)
                {
                    return;
                }

                break;
            }

            case 201:
            {
                cameraPermissionGranted = (grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                                           grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                                           grantResults[2] == PackageManager.PERMISSION_GRANTED);

                if(!cameraPermissionGranted)
                {
                    return;
                }

                break;
            }

            case 202:
            {
                locationPermissionGranted = (grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                                             grantResults[1] == PackageManager.PERMISSION_GRANTED);

                if(!locationPermissionGranted)
                {
                    return;
                }

                break;
            }

            case 203:
            {
                storagePermissionGranted = (grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                                            grantResults[1] == PackageManager.PERMISSION_GRANTED);

                if(!storagePermissionGranted)
                {
                    return;
                }

                break;
            }

            case 204:
            {
                storagePermissionGranted = (grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                                            grantResults[1] == PackageManager.PERMISSION_GRANTED);

                if(!storagePermissionGranted)
                {
                    return;
                }

                break;
            }

            case 205:
            {
                storagePermissionGranted = (grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                                            grantResults[1] == PackageManager.PERMISSION_GRANTED);

                if(!storagePermissionGranted)
                {
                    return;
                }

                break;
            }

            default:
            {
                return;
            }
        }

        controller.setRange(requestCode);
    }

    /**
     * The handler is static and holds the activity weakly, so queued messages do not keep a
     * finished activity alive, and messages for a collected activity are dropped. what is 1 for a
     * state change in arg1, 2 for a received frame, 3 for a sent frame, and -1 and -2 for the
     * ReconnectTimer tick and end.
     */
    private static class MessageHandler extends Handler
    {
        private final WeakReference<Main> activityRef;

        public MessageHandler(Main activity)
        {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            Main activity = activityRef.get();
            String text = null;

            if(activity == null)
            {
                return;
            }

            switch(msg.what)
            {
                // Connection state change
                case 1:
                {
                    int state = msg.arg1;
                    // The controller sees every state before the screen reacts to it.
                    activity.controller.setMode(state);

                    switch(state)
                    {
                        case 0:
                        {
                            activity.updateMenu(false);
                            activity.showMessage(activity.getString(R.string.disconnected), R.drawable.chamfer_small_black, false);
                            break;
                        }

                        // Connecting: connectionState restarts at 0 and Connect is disabled while
                        // this attempt runs.
                        case 1:
                        {
                            activity.connectionState = 0;
                            activity.menu.findItem(R.id.connect).setEnabled(false);
                            activity.showMessage(activity.getString(R.string.connecting), R.drawable.chamfer_small_yellow, true);
                            break;
                        }

                        // The link is open: the timeout is applied to this connection, and
                        // connectionState 1 marks it as open with no data yet.
                        case 2:
                        {
                            activity.connectionState = 1;
                            activity.updateMenu(true);
                            activity.showMessage(activity.getString(R.string.open_port), R.drawable.chamfer_small_yellow, true);
                            activity.connection.setTimeout(activity.timeoutMillis);
                            break;
                        }

                        // Asks the user to check that the device is powered on. No retry is
                        // scheduled in this case.
                        case 3:
                        {
                            activity.updateMenu(false);
                            activity.showMessage(activity.getString(R.string.check_powered_on, activity.modelName), R.drawable.chamfer_small_black, false);
                            break;
                        }

                        // Hides the LED. The not-responding text appears only when the read state
                        // is also 4.
                        case 4:
                        {
                            activity.statusIndicator.hideIndicator(activity.messageHandler, R.id.status_led);
                            if(activity.connection.getReadState() == 4)
                            {
                                activity.showMessage(activity.getString(R.string.not_responding, activity.modelName), R.drawable.chamfer_small_yellow, true);
                            }
                            break;
                        }

                        case 5:
                        {
                            // On a drop the menu always returns to the disconnected layout. The
                            // reaction then depends on how far the link got.
                            activity.updateMenu(false);

                            switch(activity.connectionState)
                            {
                                // Lost before any data arrived: retry until the timer runs out
                                case 1:
                                {
                                    if(!activity.connectionTimer.isFinished())
                                    {
                                        activity.connectionTimer.start();

                                    }
                                    else
                                    {
                                        activity.showMessage(activity.getString(R.string.not_ready_yet, activity.modelName), R.drawable.chamfer_small_black, false);
                                    }
                                    break;
                                }

                                // After data had arrived, the drop is only reported and no retry
                                // follows.
                                case 2:
                                {
                                    activity.showMessage(activity.getString(R.string.connection_lost), R.drawable.chamfer_small_black, false);
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    break;
                }

                // A received frame is logged and marks the link as having delivered data. arg2 and
                // the text payload go to the controller, and the LED shows its second indicator.
                case 2:
                {
                    activity.messageLogger.logReceived(msg);
                    activity.connectionState = 2;
                    activity.controller.showMessage(msg.arg2, (String) msg.obj);
                    activity.statusIndicator.showSecondIndicator(activity.messageHandler, R.id.status_led);
                    break;
                }

                // A sent frame is logged and shown on the LED's first indicator.
                case 3:
                {
                    activity.messageLogger.logSent(msg);
                    activity.statusIndicator.showIndicator(activity.messageHandler, R.id.status_led);
                    break;
                }

                // Countdown tick
                case -1:
                {
                    // msg.obj carries the whole seconds left, for example "19" when 19750 ms
                    // remain.
                    text = activity.getString(R.string.not_read, activity.modelName, (String) msg.obj);
                    activity.showMessage(text, R.drawable.chamfer_small_yellow, true);
                    break;
                }

                // Countdown finished
                case -2:
                {
                    // Countdown over: connect again, which creates a new BluetoothService in place
                    // of the dropped one.
                    activity.connect(activity.macAddress, activity.messageHandler, activity.controller);
                    break;
                }
            }
        }
    }

    /**
     * Posts each tick as message -1 and the end as message -2 to the handler. finished records
     * whether the last run ended, and that decides whether a further early drop retries. The
     * handler runs on the same main-thread queue after onFinish returns, so when it reconnects
     * finished is already true. Another drop before data then shows not_ready_yet until Connect
     * calls reset.
     */
    public class ReconnectTimer extends CountDownTimer
    {
        private final String tag;

        private long durationMillis;
        private boolean finished;
        private Handler handler;

        public ReconnectTimer(long durationMillis, long intervalMillis, Handler handler)
        {
            super(durationMillis, intervalMillis);

            tag = "CountDown";
            this.finished = false;
            this.durationMillis = durationMillis;
            this.handler = handler;
        }

        public boolean isFinished()
        {
            return this.finished;
        }

        public void reset()
        {
            finished = false;
        }

        @Override
        public void onFinish()
        {
            handler.obtainMessage(-2, -1, 1).sendToTarget();
            finished = true;
        }

        @Override
        public void onTick(long intervalMillis)
        {
            // The parameter is the time left, so integer division gives whole seconds and shows
            // "0" during the last second.
            handler.obtainMessage(-1, -1, -1, "" + intervalMillis / 1000).sendToTarget();
            finished = false;
        }
    }
}
