/*
 * Drives a hi-pot tester through a command queue and turns its replies into screen state, saved
 * records and attachments. Requests leave through sendCommand to the Main activity, and each reply
 * returns in showMessage with a type code. That code picks the parse and often the next request,
 * so the general reads and the test polling loop chain themselves from reply to reply. Parsed
 * values land in the shared Measurement and in five observable holders (four ObservableFlags and
 * the status ObservableValue), and update, registered as their observer, turns those changes into
 * button states, panel visibility and status-bar text. The running or loaded test is the single
 * currentTest Record, which the charts, the files panel, the report thread and the picture, voice,
 * GPS and map actions all read. The two setup panels are inflated asynchronously at construction
 * and filled from Measurement each time they are shown.
 */
package com.soldarix.bluelogg.chart;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.AsyncLayoutInflater;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.soldarix.device.AppInfo;
import com.soldarix.bluelogg.DeviceCommand;
import com.soldarix.device.TypedObservable;
import com.soldarix.bluelogg.AppUtils;
import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.OverlayController;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.TestRecord;
import com.soldarix.bluelogg.ViewHelper;
import com.soldarix.bluelogg.extended.GpsLocation;
import com.soldarix.bluelogg.extended.GpsTracker;
import com.soldarix.bluelogg.extended.MapDialogs;
import com.soldarix.bluelogg.extended.ModbusFrameLogger;
import com.soldarix.bluelogg.extended.ObservableFlag;
import com.soldarix.bluelogg.extended.ObservableValue;
import com.soldarix.bluelogg.extended.PictureCapture;
import com.soldarix.bluelogg.extended.SlidingTabLayout;
import com.soldarix.bluelogg.extended.VoiceAnnotationController;
import com.soldarix.measurement.Measurement;
import com.soldarix.measurement.MeterProtocol;
import com.soldarix.measurement.Metrics;
import com.soldarix.measurement.Record;
import com.soldarix.measurement.ValueFormat;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/*
 * Controller for the HP-60KV hi-pot tester: test control, real-time display, saved tests,
 * pictures, voice annotations, GPS tags and map
 */
@SuppressLint("SetTextI18n")
public class Hp60kvController extends OverlayController implements GpsTracker.GpsCallback, PictureCapture.PreviewStateListener, Observer {

    /**
     * Static, so every instance shares it; the constructor overwrites it with the alias, and it
     * names new Records and the RegisterDatabase.
     */
    public static String deviceName;
    /**
     * Static and shared like deviceName; holds the trimmed column name, used as the second Record
     * field and as the key passed to listTests.
     */
    public static String deviceTag;

    protected String controllerName = "hp60kv.Controller";

    /**
     * Layout that attachLayout inflates into the bar handed over by the caller; it supplies the
     * start, stop, voltage and setup buttons.
     */
    private int controlsLayoutId = R.layout.hp60kv_control_buttons;

    protected FragmentActivity activity;
    protected Main mainActivity;
    private ViewHelper viewHelper;
    private ViewPager pager;
    private MainFragment mainFragment;
    /**
     * Chart pages taken from the ResultsPagerAdapter in reset; reset must have found the pager
     * before any status reply or files-panel action, since those paths call these fields directly.
     */
    private ChartFragment voltageFragment;
    private ChartFragment currentFragment;
    private ChartFragment tableFragment;

    /**
     * Handed to ReportGenerator and used for the delayed overcurrent re-read; its message codes
     * are handled in UiHandler.
     */
    private UiHandler uiHandler;

    /**
     * Camera helper; this controller is its PreviewStateListener, so button state changes arrive
     * in onStateChanged.
     */
    private PictureCapture logger;
    /**
     * GPS helper with this class as its GpsCallback; fixes and wait states arrive in onResult.
     */
    private GpsTracker gpsLogger;
    /**
     * Receives the annotation file of currentTest in shareRecord.
     */
    private VoiceAnnotationController shareHelper;
    /**
     * Opens the map with the stored position and its snapshot file, see exportReport.
     */
    private MapDialogs reportExporter;
    /**
     * Storage of saved tests, GPS data, photo, map snapshot and annotation files, and the temp
     * directory for chart images.
     */
    private RegisterDatabase fileManager;
    /**
     * Builds the report on the background thread started by openRecord.
     */
    private ReportGenerator recordSaver;

    /**
     * Setup button from the attachLayout strip, found together with start, stop and voltage.
     */
    private ImageButton setupButton;
    /**
     * Toolbar buttons found in showStatus; they are null until then, which is why
     * setTestButtonsEnabled and setSaveButtonsEnabled return early while controlsLayout is null.
     */
    private ImageButton gpsButton;
    private ImageButton mapButton;
    private ImageButton managerButton;
    private ImageButton pictureButton;
    private ImageButton recordButton;
    private ImageButton saveButton;

    /**
     * Start and stop swap visibility in update, one shown while the other is GONE, driven by
     * generationObs and testStartObs.
     */
    private Button startButton;
    private Button stopButton;
    /**
     * Opens the live measure dialog; update enables it only while the operation mode is 0.
     */
    private Button voltageButton;

    /**
     * Both setup views come from AsyncLayoutInflater and stay null until its callback has run; the
     * show methods restart the inflation and return in that case.
     */
    private View testSetupView;
    private View generalSetupView;
    /**
     * Set in showStatus; a null value tells the toolbar enable helpers that the toolbar has not
     * been bound yet.
     */
    private LinearLayout controlsLayout;

    // device settings and protocol handlers
    private Measurement measurement = new Measurement();
    /**
     * Request builders (requests, commands) and the reply parser (parser) for the device protocol.
     */
    private MeterProtocol commands = new MeterProtocol();

    /**
     * The test being recorded or the one loaded from storage; null means no open test, and each of
     * the save, photo, voice, GPS and map actions then does nothing.
     */
    private Record currentTest;

    /**
     * Overlay frame hosting one panel at a time (test setup, general setup or files manager); each
     * show method clears it before adding its own view.
     */
    private FrameLayout panelContainer;
    /**
     * Created on the first report by createProgressDialog and reused afterwards; UiHandler
     * dismisses it and writes its status line.
     */
    private Dialog progressDialog;

    /**
     * Created by the first showTestResult and reused; later calls only change its message text.
     */
    private Dialog resultDialog;

    /**
     * Passed to the voltage dialogs in the argument position where showMaxLeakageDialog passes
     * maxLeakageLimit; its value here is 60000.
     */
    protected int timeoutMs = 60000;
    /**
     * Together with maxLimit, the remaining numeric arguments of the voltage dialogs, next to
     * timeoutMs.
     */
    private int minVoltage = 0;
    private int maxLimit = 100;
    /**
     * Menu entry that stop disables while the general parameters are read; the type 9 reply or
     * closing the general panel enables it again.
     */
    private MenuItem menuItem;
    /**
     * Files-list position kept across the storage permission request with code 204, so setRange
     * can build the report for the same entry.
     */
    private int checkedFilePos = -1;

    /**
     * Position passed to prepareMenu; stop looks menuItem up with it when prepareMenu found
     * nothing.
     */
    private int menuPosition;

    /**
     * Set by prepareMenu; stop needs it whenever menuItem is still null.
     */
    private Menu menu;

    /**
     * False while the test poll runs; requestTestStep sets it true, so the next ended reply with
     * the overcurrent flag shows the result instead of waiting again, and a cleared generation
     * lock may re-enable start.
     */
    private boolean testIdle = false;

    /**
     * Upper bound handed to the leakage dialog, taken from the protocol maximum.
     */
    protected int maxLeakageLimit = MeterProtocol.maximumValue;

    /**
     * Builds dialogs and spinners and hides or locks the overlay panel.
     */
    private DialogHelper helper;

    /**
     * Ids 1 to 4 let update tell these flags apart; they start true, true, false and false.
     * generationObs mirrors status flag 1, connectionObs follows setMode, testStartObs mirrors
     * flag 0 and warningObs flag 13.
     */
    private ObservableFlag generationObs = new ObservableFlag(1, true);
    private ObservableFlag connectionObs = new ObservableFlag(2, true);
    private ObservableFlag testStartObs = new ObservableFlag(3, false);
    private ObservableFlag warningObs = new ObservableFlag(4, false);
    /**
     * Holds a string resource id; update maps each listed id to a status-bar background and busy
     * state.
     */
    private ObservableValue statusMessage = new ObservableValue(1, 0);

    /**
     * Number of values a status reply must carry: 10 normally and 14 in ramp mode; a reply is
     * parsed only with at least four characters per value.
     */
    private int expectedLength = 10;
    /**
     * True after connect or a configuration-change reply: the next operation-mode reply then only
     * enables the setup buttons and clears it. When false, as on the path started by stop, that
     * reply opens the general setup panel.
     */
    private boolean needsGeneralRead = true;

    /**
     * Mode chosen in the setup spinner; saveTestParams picks which parameter group to write from
     * this field, not from Measurement.
     */
    private int modeIndex;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                   ANDROID FRAGMENT MANAGEMENT                             //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /*
     * Constructor
     */
    @SuppressLint("CommitPrefEdits")
    public Hp60kvController(FragmentActivity context, ViewHelper overlayHelper, String alias, String columnName) {
        // Wires helpers, observers and storage before inflating the panels. Order matters where
        // later objects use earlier ones: recordSaver takes fileManager's directories, and both
        // asynchronous inflations use panelContainer as their parent.
        helper = new DialogHelper(context);
        activity = context;
        mainActivity = (Main) activity;
        deviceName = alias;
        deviceTag = columnName.trim();
        uiHandler = new UiHandler(this);
        viewHelper = overlayHelper;
        // picture capture
        logger = PictureCapture.create();
        // Registers this controller as preview state listener, so onStateChanged may be called
        // from here on.
        logger.init(context, this);
        // gps
        gpsLogger = new GpsTracker(this, context);
        // voice annotations
        shareHelper = new VoiceAnnotationController(context);
        // map
        reportExporter = new MapDialogs(context);

        // state observers
        generationObs.addObserver(this);
        connectionObs.addObserver(this);
        testStartObs.addObserver(this);
        warningObs.addObserver(this);
        statusMessage.addObserver(this);

        // 1 - memory, 2 - data
        measurement.addObserver(this, 1);
        measurement.addObserver(this, 2);
        // saved tests and report generation
        fileManager = new RegisterDatabase(activity, deviceName);
        // Test and temp directories come from fileManager, so it must be built first; uiHandler is
        // the channel the generator gets for reporting back.
        recordSaver = new ReportGenerator(activity, fileManager.getTestDir(), fileManager.getTempDir(), uiHandler);
        // overlay panel
        panelContainer = AppUtils.showLayout(activity, R.id.overlay);

        // logging parameters
        ModbusFrameLogger.logLevel = 1;
        // Static fields, so these logging settings apply to every user of ModbusFrameLogger in the
        // process.
        ModbusFrameLogger.filterAddress = 1;

        initEmpty();
        // Both layouts inflate asynchronously; until their callbacks have run, showTestSetupPanel
        // and showGeneralSetupPanel only restart the inflation.
        initSetupLayout();
        initGeneralSetup();
    }

    private void initEmpty() {
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                  CONTROLLER INTERFACE                                     //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void setMode(int mode) {
        // Modes 0, 3 and 5 mean disconnected and mode 2 connected; any other mode returns without
        // touching connectionObs. For example mode 2 sets the flag, and update then starts the
        // firmware read.
        boolean connected = false;
        switch (mode) {
            case 0:
            case 3:
            case 5:
                break;
            case 2:
                connected = true;
                break;
            default:
                return;
        }
        connectionObs.set(connected);
    }

    /**
     * Binds the result pages and the tabs
     */
    @Override
    public void reset() {
        // Builds the adapter before looking up the pager, then binds pager, fragments and tabs;
        // with no pager view in the activity nothing is bound and the fragment fields stay as they
        // were.
        ResultsPagerAdapter adapter = new ResultsPagerAdapter(activity.getSupportFragmentManager(), activity.getBaseContext());
        pager = (ViewPager) activity.findViewById(R.id.pager);
        if (pager == null) return;
        pager.setAdapter(adapter);
        // Retains up to four pages on each side of the current one, so the chart pages keep their
        // views when the user moves between tabs.
        pager.setOffscreenPageLimit(4);

        // The fragment fields are replaced from the new adapter on every reset that finds a pager.
        mainFragment = adapter.getMainFragment();
        voltageFragment = adapter.getVoltageFragment();
        currentFragment = adapter.getCurrentFragment();
        tableFragment = adapter.getTableFragment();

        // The tab strip is bound to the pager last, after its look has been set.
        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) activity.findViewById(R.id.sliding_tabs);
        // tabs share the width evenly
        slidingTabLayout.setDistributeEvenly(true);
        // custom tab layout
        slidingTabLayout.setCustomTabView(R.layout.custom_tab, 0);
        // tab strip background
        slidingTabLayout.setBackground(activity.getResources().getDrawable(R.drawable.chamfer_black_top));
        // Customize tab indicator color
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // fixed gray
                return Color.GRAY;
            }
        });

        // associate ViewPager via SlidingTabLayout
        slidingTabLayout.setViewPager(pager);
    }

    /*
     * toolbar buttons of the saved test
     */
    @Override
    public void showStatus(int statusBarId) {
        // toolbar device controls
        controlsLayout = (LinearLayout) activity.findViewById(statusBarId);
        // hide inactive device controls
        controlsLayout.findViewById(R.id.bt_export).setVisibility(View.GONE);
        // Report export is offered by the files panel's own export button; the toolbar copies of
        // export and details stay hidden.
        controlsLayout.findViewById(R.id.bt_details).setVisibility(View.GONE);
        // main buttons
        mapButton = (ImageButton) controlsLayout.findViewById(R.id.btn_map);
        saveButton = (ImageButton) controlsLayout.findViewById(R.id.bt_save);
        managerButton = (ImageButton) controlsLayout.findViewById(R.id.bt_manager);
        gpsButton = (ImageButton) controlsLayout.findViewById(R.id.bt_gps);
        pictureButton = (ImageButton) controlsLayout.findViewById(R.id.bt_picture);
        recordButton = (ImageButton) controlsLayout.findViewById(R.id.bt_record);
        // main buttons (events dispatch)
        saveButton.setOnClickListener(this::onSaveClicked);
        managerButton.setOnClickListener(this::onManagerClicked);
        // Listener wiring: the picture button goes to onGpsClicked (camera permission, then
        // saveRecord's photo), the GPS button to onRecordClicked (location, then updateGps), the
        // record button to onPictureClicked (audio, then shareRecord's voice annotation) and the
        // map button to onExportClicked (storage, then the map).
        pictureButton.findViewById(R.id.bt_picture).setOnClickListener(this::onGpsClicked);
        gpsButton.setOnClickListener(this::onRecordClicked);
        recordButton.setOnClickListener(this::onPictureClicked);
        mapButton.setOnClickListener(this::onExportClicked);
        // states
        setTestButtonsEnabled(false);
        // Attachments stay disabled until a test is saved, while the files manager is usable at
        // once so a stored test can be opened.
        managerButton.setEnabled(true);
    }

    /*
     * date and time display formats
     */
    @Override
    public void showProgress(int doneSum, int termSum) {
        // The two values are the date and time format codes that ValueFormat uses throughout this
        // class; for example time code 4 makes showTimePicker open a 24-hour picker.
        measurement.setCount(doneSum);
        measurement.setInterval(termSum);
    }

    /*
     * read device parameters on menu button press
     */
    @Override
    public void stop() {
        // Menu action: disables the menu entry and queues three reads. Their replies chain on in
        // showMessage; when needsGeneralRead is false the operation-mode reply opens the general
        // setup panel, and the type 9 reply enables the entry again.
        statusMessage.set(R.string.read_general_params);
        // menuItem may still be null when prepareMenu found nothing; menu must then have been set
        // by prepareMenu before this runs.
        if (menuItem == null) menuItem = menu.findItem(menuPosition);
        menuItem.setEnabled(false);
        sendCommand(commands.requests.readMemoryMap());
        sendCommand(commands.requests.readMemoryUsage());
        sendCommand(commands.requests.readOperationMode());
    }

    /**
     * Process permissions callback
     */
    @Override
    public void setRange(int requestCode) {
        // Resumes the action that asked for a permission, keyed by the code given to
        // requestPermissionsFor: 200 voice annotation, 201 photo, 202 GPS, 204 report of the
        // remembered files-list entry, 205 map. Other codes are ignored.
        switch (requestCode) {
            case 200:
                shareRecord();
                break;
            case 201:
                saveRecord();
                break;
            case 202:
                updateGps();
                break;
            case 204:
                openRecord(checkedFilePos);
                break;
            case 205:
                exportReport();
                break;
            default:
                break;
        }
    }

    /*
     * embed test control buttons
     */
    @Override
    public void attachLayout(LinearLayout barLayout) {
        // Replaces whatever the bar held with the start, stop, voltage and setup strip, sized by a
        // dimension resource.
        View view = View.inflate(activity, controlsLayoutId, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) activity.getResources().getDimension(R.dimen.md15kvr_controls_height)));
        barLayout.removeAllViews();
        barLayout.addView(view);
        startButton = (Button) view.findViewById(R.id.bt_start);
        // Start asks for confirmation first; the start request is only sent from onYesStart.
        startButton.setOnClickListener(v -> showStartConfirm(v));
        stopButton = (Button) view.findViewById(R.id.bt_stop);
        // The stop button sends the request built by buildQueryStatus, through onVoltageClicked.
        stopButton.setOnClickListener(v -> onVoltageClicked(v));
        voltageButton = (Button) view.findViewById(R.id.bt_voltage);
        voltageButton.setOnClickListener(v -> showVoltageDialog(this, v));
        setupButton = (ImageButton) view.findViewById(R.id.bt_setup);
        setupButton.setOnClickListener(v -> onSetupClicked(v));

        // Both flags start true in their field initialisers; these calls put them to false now
        // that the start, stop, voltage and setup buttons exist, which update's handlers touch.
        generationObs.set(false);
        connectionObs.set(false);
    }

    /*
     * auto-connection setting
     */
    @Override
    public boolean isRunning() {
        // Reports the auto-connection setting kept in Measurement's valid flag, which
        // saveSetupSettings and setEnabledState write.
        return measurement.isValid();
    }

    /*
     * prepare activity exit
     */
    @Override
    public void finish() {
        // Releases the GPS and camera helpers; each is checked for null first.
        if (gpsLogger != null) gpsLogger.release();
        if (logger != null) logger.release();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                      EVENT HANDLERS                                       //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /// ---------------------- Device responses ----------------------

    @Override
    public void showMessage(int type, String response) {
        // Dispatches a device reply by type code. Negative codes are the general reads, positive
        // ones the test status, parameter groups and test number. Most cases return after queuing
        // their own follow-up; only a supported firmware reply (-16) and type 16 leave the switch
        // and reach the parameter reads at the end.
        DeviceCommand request;
        switch (type) {
            // firmware version
            case -16:
                statusMessage.set(R.string.firmware_was_read);
                // Models below 4 get a warning dialog and the connection is dropped; returning
                // skips the parameter reads. Model 4 or higher leaves the switch and continues to
                // them.
                if (commands.parser.parseModel(response) < 4) {
                    Dialog warning = new Dialog(activity);
                    warning.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    warning.setCanceledOnTouchOutside(false);
                    warning.setContentView(R.layout.dialog_yes_no_white);
                    if (warning.getWindow() != null) {
                        warning.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    }

                    ((TextView) warning.findViewById(R.id.dlg_title)).setText(R.string.warning);
                    ((ImageView) warning.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
                    TextView textView = (TextView) warning.findViewById(R.id.message);
                    textView.setText(mainActivity.getString(R.string.equipment_firmware_update, mainActivity.getString(R.string.company)));

                    Button no = (Button) warning.findViewById(R.id.btn_no);
                    no.setVisibility(View.GONE);

                    Button yes = (Button) warning.findViewById(R.id.btn_yes);
                    yes.setText(R.string.ok);
                    yes.setOnClickListener(v -> dismissDialog(warning, v));

                    warning.show();
                    // The disconnect is issued while the dialog stays on screen; the return below
                    // keeps the reads at the end of the method from being queued.
                    mainActivity.disconnect();
                    return;
                }
                break;
            // read the configuration again
            case 16:
                // Makes the next operation-mode reply enable the setup buttons instead of opening
                // the general panel, then leaves the switch to re-read every parameter group.
                needsGeneralRead = true;
                break;
            // Replies that only lead to the next read: -12 asks for memory usage, -9 stores the
            // memory map and then asks for the device state.
            case -12:
                request = commands.requests.readMemoryUsage();
                sendCommand(request);
                return;
            case -9:
                statusMessage.set(R.string.memory_map_was_read);
                AppInfo.setMemoryMap(commands.parser.parseMemoryMap(response));
                request = commands.requests.readDeviceState();
                sendCommand(request);
                return;
            case -4:
                // Memory usage percent goes to Measurement's primary value; the memory observer
                // (type 1) then refreshes the general panel text.
                measurement.setPrimary(commands.parser.parseMemoryUsage(response));
                return;
            case -2:
                return;
            case -1:
                // Test state flags from the device-state reply are stored the same way as status
                // flags.
                measurement.setFlags(commands.parser.parseTestState(response));
                return;

            /// ---------------------- test status and results ----------------------

            case 1:
                // Status reply, the core of the polling loop. Flags and alarms are stored first,
                // then the lock, emergency and service states set the status text, then readings
                // are handled according to whether generation is on. The last status set wins, so
                // an alarm text replaces the ready text set here.
                if (!testStartObs.isSet() && !generationObs.isSet()) statusMessage.set(R.string.ready);
                measurement.setFlags(commands.parser.parseFlags(response));
                measurement.setAlarms(commands.parser.parseAlarmFlags(response));
                // The flags are parsed a second time for the main page's result display.
                mainFragment.showResults(commands.parser.parseFlags(response));
                // configuration changed on the device
                if (measurement.isFlag(12)) {
                    // Flag 12 means the device configuration changed: any open panel is closed and
                    // a full query is queued.
                    helper.hideLayout(panelContainer);
                    statusMessage.set(R.string.md_configurations_changed);
                    request = commands.commands.buildQueryAll();
                    sendCommand(request);
                }
                // Flag 2 locks the start button; once it clears, start is re-enabled only when
                // testIdle is true, so a running poll keeps start off.
                if (measurement.isFlag(2)) {
                    statusMessage.set(R.string.generation_lock);
                    if (startButton.isEnabled()) startButton.setEnabled(false);
                } else if (!startButton.isEnabled() && testIdle) {
                    startButton.setEnabled(true);
                }
                if (measurement.isFlag(3)) {
                    statusMessage.set(R.string.emergency_stop);
                }
                if (measurement.isFlag(9)) {
                    statusMessage.set(R.string.service_center);
                }
                // voltage and current
                expectedLength = 10;
                // During generation with no record yet, only testStartObs is raised and the method
                // returns, skipping the flag mirroring at the end; update then resets the device
                // readings and clears the pages.
                if (generationObs.isSet()) {
                    if (currentTest == null) {
                        testStartObs.set(true);
                        return;
                    }
                    // ramp mode answers with more words
                    if (measurement.getSecondary() == 2) expectedLength = 14;
                    // Short replies skip parsing but the poll still continues. With 10 values at
                    // least 40 characters are needed, in ramp mode 56.
                    if (response.length() >= expectedLength * 4) {
                        Metrics metrics = commands.parser.parseMetrics(response);
                        mainFragment.showReadings(metrics, measurement);
                        // Only every fifth sample index is stored and charted: 0, 5, 10 and so on.
                        // When the last stored sample has the same index it is replaced, so two
                        // polls both returning index 15 leave one entry.
                        if (metrics.getIndex() >= 0 && metrics.getIndex() % 5 == 0) {
                            // avoid duplicate save
                            if (currentTest.getHistory().size() > 0 && currentTest.getLastHistory().getIndex() == metrics.getIndex()) {
                                currentTest.getHistory().remove(currentTest.getHistory().size() - 1);
                            }
                            currentTest.addHistory(metrics);
                            currentFragment.addSample(metrics, measurement, true, false);
                            voltageFragment.addSample(metrics, measurement, true, false);
                            tableFragment.addSample(metrics, measurement, true, false);
                        }
                    }
                    // Each status reply during generation queues the next status read, which keeps
                    // the loop going until flag 1 clears.
                    statusMessage.set(R.string.md_test_running);
                    request = commands.requests.readStatus(expectedLength);
                    sendCommand(request);
                    // Marks the poll as running; requestTestStep sets it back to true.
                    testIdle = false;
                } else if (response.length() >= expectedLength * 4) {
                    // test ended
                    Metrics metrics = commands.parser.parseMetrics(response);
                    // Test ended: the final sample is drawn with the last argument true, unlike
                    // the samples added while polling.
                    mainFragment.showReadings(metrics, measurement);
                    currentFragment.addSample(metrics, measurement, true, true);
                    voltageFragment.addSample(metrics, measurement, true, true);
                    tableFragment.addSample(metrics, measurement, true, true);

                    // result flags 7, 6, 5 and 4 as a binary word
                    String statusWord = measurement.isFlag(7) ? "1" : "0";
                    // Flags 7, 6, 5 and 4 form a four-bit word with flag 7 highest. Example: flags
                    // 7 and 6 set, 5 and 4 clear give "1100", stored as 12.
                    statusWord += measurement.isFlag(6) ? "1" : "0";
                    statusWord += measurement.isFlag(5) ? "1" : "0";
                    statusWord += measurement.isFlag(4) ? "1" : "0";
                    // Relies on currentTest having been created by the type 15 reply before
                    // generation ended.
                    currentTest.setFlagWord(Integer.parseInt(statusWord, 2));
                    tableFragment.deleteRow(Integer.parseInt(statusWord, 2));

                    // The end sample is kept only from index 10 on, with the same replacement of a
                    // duplicate last index as during the run.
                    if (metrics.getIndex() >= 10) {
                        // avoid duplicate save
                        if (currentTest.getHistory().size() > 0 && currentTest.getLastHistory().getIndex() == metrics.getIndex()) {
                            currentTest.getHistory().remove(currentTest.getHistory().size() - 1);
                        }
                        currentTest.addHistory(metrics);
                    }
                    // overcurrent: read the status once more after a delay
                    if (measurement.isFlag(5) && !testIdle) {
                        // Overcurrent (flag 5) on the first ended reply: show the wait state, keep
                        // start off and read the status once more after 2.5 s. requestTestStep
                        // sets testIdle, so the reply to that read shows the result.
                        mainFragment.showWait();
                        startButton.setEnabled(false);
                        uiHandler.postDelayed(() -> requestTestStep(), 2500L);
                    } else {
                        // Otherwise the result dialog shows at once and a new test may be started.
                        showTestResult();
                        startButton.setEnabled(true);
                    }
                }
                // Flag mirroring runs after the readings are stored. Flag 1 drives generationObs,
                // flag 0 testStartObs and flag 13 warningObs.
                generationObs.set(measurement.isFlag(1));
                testStartObs.set(measurement.isFlag(0));
                warningObs.set(measurement.isFlag(13));
                return;

            /// ---------------------- operation modes ----------------------

            case 4:
                // Operation-mode reply fills Measurement. needsGeneralRead decides the rest: true
                // (after connect or a configuration change) enables the setup buttons and clears
                // the flag; false, as after stop, opens the general setup panel.
                statusMessage.set(R.string.operation_mode_was_read);
                commands.parser.parseMeasurement(measurement, response);
                if (!needsGeneralRead) {
                    showGeneralSetupPanel();
                } else {
                    needsGeneralRead = false;
                    setSetupButtonsEnabled(true);
                }
                mainFragment.showTestStatus(measurement);
                return;
            case 5:
                // Each parameter reply stores one group in Measurement; the test setup panel reads
                // these groups back when shown.
                statusMessage.set(R.string.test_voltage_was_read);
                measurement.setLevel(commands.parser.parseLimitValue(response));
                return;
            case 6:
                statusMessage.set(R.string.manual_parameters_was_read);
                measurement.setLimits(commands.parser.parseLimits(response));
                return;
            case 7:
                statusMessage.set(R.string.svt_parameters_was_read);
                measurement.setTiming(commands.parser.parseTiming(response));
                return;
            case 8:
                statusMessage.set(R.string.ramp_parameters_was_read);
                measurement.setThresholds(commands.parser.parseThresholds(response));
                return;
            case 9:
                // Type 9 ends the general-parameter cycle started by stop by enabling the menu
                // entry again; menuItem must be set by then.
                statusMessage.set(R.string.ready);
                menuItem.setEnabled(true);
                return;
            case 11:
            case 12:
            case 13:
            case 14:
                // These replies only refresh the status area of the main page.
                mainFragment.showTestStatus(measurement);
                return;
            // test number (new test record)
            case 15:
                // Test-number reply starts a new record with this device's names, the current
                // Measurement and the present time. The table then gets the number, the coded date
                // and the operation-mode name taken from the mode array at Measurement's secondary
                // index.
                currentTest = new Record(deviceName, deviceTag);
                currentTest.setMeasurement(measurement);
                currentTest.setTimestamp(new Date());
                currentTest.setSequenceNumber(commands.parser.parseCount(response));
                mainFragment.setTestNumber(currentTest.getSequenceNumber());
                tableFragment.showRow(currentTest.getSequenceNumber());

                // The date is coded with the current date and time format codes.
                String thisTime = ValueFormat.formatDateCoded(currentTest.getTimestamp(), measurement.getCount(), measurement.getInterval());
                tableFragment.removeRow(thisTime);
                tableFragment.addEvent(activity.getResources().getStringArray(R.array.hp60kv_op_modes)[measurement.getSecondary()]);

                // The level is reset to 0 before the status area is redrawn.
                measurement.setLevel(0);
                mainFragment.showTestStatus(measurement);
                return;
            default:
                return;
        }
        // read test parameters and operation mode
        sendCommand(commands.requests.requestClock());
        // Reached only from -16 with a supported model and from 16: reads clock, limits, timing
        // and thresholds, then the operation mode, whose type 4 reply decides between enabling
        // buttons and opening the general panel.
        sendCommand(commands.requests.requestLimits());
        sendCommand(commands.requests.requestTiming());
        sendCommand(commands.requests.requestThresholds());

        request = commands.requests.readOperationMode();
        sendCommand(request);
    }

    /**
     * Observer callback for the four flags, the two Measurement observers and the status value. A
     * branch may pick one button into ref; it is enabled after all other changes, so a button
     * disabled by setSetupButtonsEnabled in the same call ends up enabled. Example: the warning
     * lock disables all setup buttons, then stop alone is enabled again.
     */
    @Override
    public void update(Observable o, Object arg) {
        Button ref = null;
        if (o instanceof ObservableFlag) {
            ObservableFlag observable = (ObservableFlag) o;
            // Flags are told apart by their id, not by reference.
            if (observable.id == connectionObs.id) {
                // connected or disconnected
                if (observable.isSet()) {
                    // Connect: mark the next operation-mode reply as the first after connecting
                    // and ask for the firmware; the reply chain in showMessage continues from
                    // there.
                    statusMessage.set(R.string.read_general_params);
                    needsGeneralRead = true;
                    DeviceCommand request = commands.requests.readFirmware();
                    sendCommand(request);
                } else {
                    // Disconnect: close any open panel and disable the test controls.
                    helper.hideLayout(panelContainer);
                    setSetupButtonsEnabled(false);
                }
            } else if (observable.id == testStartObs.id) {
                // test started
                if (observable.isSet()) {
                    // Test start: reset the device readings, clear and redraw every page and swap
                    // start for stop. Setup and attachments stay off until the run ends.
                    DeviceCommand request = commands.requests.requestReset();
                    sendCommand(request);

                    // clear screen, reset and show layout
                    mainFragment.clearDisplay();
                    mainFragment.showTestStatus(measurement);

                    voltageFragment.refreshChart();
                    currentFragment.refreshChart();
                    tableFragment.refreshChart();

                    tableFragment.setListVisible(true);
                    startButton.setVisibility(View.GONE);
                    stopButton.setVisibility(View.VISIBLE);
                    setupButton.setEnabled(false);
                    setTestButtonsEnabled(false);

                    statusMessage.set(R.string.md_warning_test_start);
                } else {
                    // Test-start flag cleared while generation is off but stop still shows: the
                    // run ended without the generation branch having restored the buttons, so
                    // generationObs is cleared with setSilently and the result is shown from here.
                    if (!generationObs.isSet() && stopButton.getVisibility() == View.VISIBLE) {
                        // generation done
                        generationObs.setSilently(false);
                        // show test results
                        showTestResult();
                    }
                }
            } else if (observable.id == generationObs.id) {
                // Generation on gives the same button swap as test start; off brings start back
                // and re-enables setup and manager.
                if (observable.isSet()) {
                    startButton.setVisibility(View.GONE);
                    stopButton.setVisibility(View.VISIBLE);
                    setupButton.setEnabled(false);
                    setTestButtonsEnabled(false);
                } else {
                    startButton.setVisibility(View.VISIBLE);
                    stopButton.setVisibility(View.GONE);
                    setupButton.setEnabled(true);
                    if (managerButton != null) managerButton.setEnabled(true);
                    // save allowed only with recorded samples
                    if (saveButton != null) {
                        // Save is enabled only when the record holds at least one sample; a run
                        // that ended before any sample was stored leaves it off.
                        if (currentTest != null && currentTest.getHistory().size() > 0) {
                            saveButton.setEnabled(true);
                        } else {
                            saveButton.setEnabled(false);
                        }
                    }
                }
            } else if (observable.id == warningObs.id) {
                if (observable.isSet()) {
                    // Warning lock (flag 13) covers the overlay with the locked screen and leaves
                    // only stop usable, through ref.
                    helper.showLockedScreen(R.id.overlay);
                    setSetupButtonsEnabled(false);
                    ref = stopButton;
                } else {
                    // When the lock clears, all setup buttons are enabled again.
                    setSetupButtonsEnabled(true);
                }
            }
        } else if (o instanceof TypedObservable) {
            TypedObservable valueWrapper = (TypedObservable) o;
            switch (valueWrapper.type) {
                // Data change: redraw the status; the voltage button is enabled through ref only
                // in mode 0 and disabled in every other mode.
                case 2:
                    mainFragment.showTestStatus(measurement);
                    // voltage button only in manual mode
                    if (measurement.getSecondary() == 0) {
                        ref = voltageButton;
                    } else {
                        voltageButton.setEnabled(false);
                    }
                    break;
                case 1:
                    // memory usage
                    if (generalSetupView != null) {
                        // Memory change: the general panel, once inflated, shows the new percent.
                        TextView memoryText = generalSetupView.findViewById(R.id.device_memory);
                        memoryText.setText(measurement.getPrimary() + "%");
                    }
                    break;
                default:
                    break;
            }
        } else if (o instanceof ObservableValue) {
            // status bar texts
            ObservableValue observable = (ObservableValue) o;
            if (observable.id == statusMessage.id) {
                // Background and busy state per message: alarms yellow and idle, reads in progress
                // yellow and busy, ready states green, a running test red and busy. Ids not listed
                // leave the status bar unchanged.
                switch (observable.get()) {
                    case R.string.emergency_stop:
                    case R.string.generation_lock:
                    case R.string.service_center:
                    case R.string.spark_detection:
                    case R.string.test_cancelled:
                        showStatusMessage(observable.get(), R.drawable.chamfer_small_yellow, false);
                        break;
                    case R.string.firmware_was_read:
                    case R.string.md_configurations_changed:
                    case R.string.md_warning_test_start:
                    case R.string.memory_map_was_read:
                    case R.string.operation_mode_was_read:
                    case R.string.read_general_params:
                    case R.string.test_voltage_was_read:
                    case R.string.updating:
                        showStatusMessage(observable.get(), R.drawable.chamfer_small_yellow, true);
                        break;
                    case R.string.md_test_finished:
                    case R.string.open_port:
                    case R.string.ready:
                        showStatusMessage(observable.get(), R.drawable.chamfer_small_green, false);
                        break;
                    case R.string.md_test_running:
                        showStatusMessage(observable.get(), R.drawable.chamfer_small_red, true);
                        break;
                    default:
                        break;
                }
            }
        }
        if (ref != null) ref.setEnabled(true);
    }

    /**
     * Resolves the string and passes text, background drawable and busy state to the activity's
     * status bar.
     */
    private void showStatusMessage(int messageId, int background, boolean busy) {
        String text = activity.getString(messageId);
        mainActivity.showMessage(text, background, busy);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                    MENU ACTION LISTENERS                                 //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /*
     * bind menu to test controller
     */
    @Override
    public void prepareMenu(Menu menuGroup, int position) {
        // Keeps menu and position for stop, then clears the main page only when its view exists.
        menu = menuGroup;
        menuPosition = position;
        if (menuItem == null) {
            menuItem = menuGroup.findItem(position);
        }
        if (mainFragment.getView() == null) return;
        mainFragment.clearDisplay();
    }

    /**
     * All device traffic leaves through this method; replies come back through showMessage.
     */
    public void sendCommand(DeviceCommand command) {
        mainActivity.addListener(command);
    }

    @Override
    public void setEnabledState(boolean state) {
        // Stores the auto-connection setting in Measurement's valid flag, which isRunning reads
        // back.
        measurement.setValid(state);
    }

    @Override
    public DeviceCommand getCurrentMeasurement() {
        // Builds the status read with a length argument of 2, where the polling loop passes 10 or
        // 14.
        return commands.requests.readStatus(2);
    }

    /*
     * GPS result: stores the position in the current test
     */
    @Override
    public void onResult(int result, String[] measurementInfo) {
        // GPS callback: 0 shows the wait icon and returns; 1 stores the four values of the fix in
        // currentTest and saves them; 2 only restores the icon; other results change nothing. The
        // fourth value, stored with setEfficiency, is what updateGps and exportReport test against
        // 0.0 to know whether a position exists.
        switch (result) {
            case 0:
                viewHelper.setImageButtonResourceState(gpsButton, R.drawable.ic_wait, false);
                return;
            case 1:
                if (measurementInfo != null && currentTest != null) {
                    // Values are parsed in order 0 to 3; without info or an open record the fix is
                    // not stored, but the icon is still restored.
                    currentTest.setPeakPower(Double.parseDouble(measurementInfo[0]));
                    currentTest.setTotalCharge(Double.parseDouble(measurementInfo[1]));
                    currentTest.setAverageCurrent(Double.parseDouble(measurementInfo[2]));
                    currentTest.setEfficiency(Double.parseDouble(measurementInfo[3]));
                    fileManager.saveGpsData(currentTest);
                }
                break;
            case 2:
                break;
            default:
                return;
        }
        viewHelper.setImageButtonResourceState(gpsButton, R.drawable.ic_gps_states, true);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                          PANELS                                           //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Enables test control buttons
     */
    private void setSetupButtonsEnabled(boolean enabled) {
        // Covers the strip from attachLayout, so attachLayout must have run before any caller.
        stopButton.setEnabled(enabled);
        startButton.setEnabled(enabled);
        setupButton.setEnabled(enabled);
        voltageButton.setEnabled(enabled);
    }

    /**
     * Toolbar attachments plus manager and save; returns without change while showStatus has not
     * run.
     */
    private void setTestButtonsEnabled(boolean enabled) {
        if (controlsLayout == null) return;
        pictureButton.setEnabled(enabled);
        gpsButton.setEnabled(enabled);
        managerButton.setEnabled(enabled);
        mapButton.setEnabled(enabled);
        saveButton.setEnabled(enabled);
        recordButton.setEnabled(enabled);
    }

    private void setStatusText(String statusLine) {
        // Writes the status line of the report progress dialog, reached from UiHandler message 0,
        // so the dialog must exist by then.
        TextView text = (TextView) progressDialog.findViewById(R.id.status);
        text.setText(statusLine);
    }

    /**
     * Like setTestButtonsEnabled but leaves manager and save as they are; used when a stored
     * record is opened or closed.
     */
    private void setSaveButtonsEnabled(boolean enabled) {
        if (controlsLayout == null) return;
        pictureButton.setEnabled(enabled);
        gpsButton.setEnabled(enabled);
        mapButton.setEnabled(enabled);
        recordButton.setEnabled(enabled);
    }


    /// ---------------------- Menu buttons actions  ---------------------------

    /**
     * Show test setup panel
     */
    private void onSetupClicked(View v) {
        // Opens the panel only once the asynchronous inflation has finished.
        showTestSetupPanel();
    }

    /**
     * Stop test
     */
    private void onVoltageClicked(View v) {
        // Bound to the stop button in attachLayout; the stop request is the command built by
        // buildQueryStatus.
        DeviceCommand request = commands.commands.buildQueryStatus();
        sendCommand(request);
    }

    /**
     * On start confirmed
     */
    private void onYesStart(Dialog dialog, View v) {
        // Start confirmed: the start request is the command built by buildQueryFlags. Start stays
        // disabled until a status reply or generation end enables it again.
        DeviceCommand request = commands.commands.buildQueryFlags();
        sendCommand(request);

        startButton.setEnabled(false);
        dialog.dismiss();
    }

    /// ---------------------- TEST SETUP PANEL ---------------------------

    /**
     * Inflate test setup layout
     */
    private void initSetupLayout() {
        // Inflation runs off the UI thread with panelContainer as parent for layout parameters;
        // the callback only stores the view, and showTestSetupPanel adds it.
        new AsyncLayoutInflater(mainActivity).inflate(R.layout.hp60kv_fgr_test_setup, panelContainer, (view, resId, parent) -> setTestLayout(view, resId, parent));
    }

    /**
     * Show test settings panel
     */
    private void showTestSetupPanel() {
        // Before inflation has finished this restarts it and returns, so that tap shows nothing
        // and a later one finds the view.
        if (testSetupView == null) {
            initSetupLayout();
            return;
        }
        // The container holds one panel at a time.
        panelContainer.removeAllViews();
        panelContainer.addView(testSetupView);
        panelContainer.setVisibility(View.VISIBLE);

        final TextView maxVoltage = testSetupView.findViewById(R.id.tvMaxVoltage);
        final TextView voltage = testSetupView.findViewById(R.id.tvManualVoltage);
        final TextView current = testSetupView.findViewById(R.id.tv_max_current);
        final TextView timer = testSetupView.findViewById(R.id.tv_timer);
        final TextView rampUp = testSetupView.findViewById(R.id.tv_ramp_up);
        final TextView rampDown = testSetupView.findViewById(R.id.tv_ramp_down);
        // maximum voltage
        ImageButton maxVoltSelector = (ImageButton) testSetupView.findViewById(R.id.bt_set_max_voltage);
        // Each edit button opens a number or timer dialog that writes into its text field;
        // saveTestParams parses those texts later.
        maxVoltSelector.setOnClickListener(v -> showMaxVoltageDialog(maxVoltage, v));
        // test voltage
        ImageButton voltSelector = (ImageButton) testSetupView.findViewById(R.id.bt_set_voltage);
        voltSelector.setOnClickListener(v -> showVoltageInput(voltage, v));
        // max leakage current
        ImageButton maxLeakageSelector = (ImageButton) testSetupView.findViewById(R.id.ibt_max_current);
        maxLeakageSelector.setOnClickListener(v -> showMaxLeakageDialog(current, v));
        // timer
        ImageButton timerSelector = (ImageButton) testSetupView.findViewById(R.id.ibt_timer);
        timerSelector.setOnClickListener(v -> resetTextField(timer, v));
        // ramp up
        ImageButton rampUpSelector = (ImageButton) testSetupView.findViewById(R.id.ibt_ramp_up);
        rampUpSelector.setOnClickListener(v -> showRampUpDialog(rampUp, v));
        // ramp down
        ImageButton rampDownSelector = (ImageButton) testSetupView.findViewById(R.id.ibt_ramp_down);
        rampDownSelector.setOnClickListener(v -> showRampDownDialog(rampDown, v));
        // create mode selector
        String[] modeString = {activity.getString(R.string.Manual), activity.getString(R.string.SVT), activity.getString(R.string.Ramp)};
        // Spinner order is manual, SVT, ramp, the same order as Measurement's secondary value.
        Spinner modeSelector = helper.createSpinnerFromArray(R.id.spMode, modeString, testSetupView);
        // Enable spinner: position 0 shows the max current line and means enabled.
        final Spinner maxCurrentSelector = helper.createSpinner(R.id.spEnableMaxCurrent, R.array.enable_disable, testSetupView);
        // max current line shown only when enabled
        maxCurrentSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (pos == 0) {
                    testSetupView.findViewById(R.id.lineMaxCurrent).setVisibility(View.VISIBLE);
                } else {
                    testSetupView.findViewById(R.id.lineMaxCurrent).setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // visibility depends on the mode
        modeSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                int maxLeakAge;
                // Stores the chosen mode and shows only the lines it uses. Each mode keeps its
                // values in its own Measurement group: manual in limits (min holds the max
                // voltage, max the leakage), SVT in timing (end time voltage, start time leakage,
                // interval seconds), ramp in thresholds (voltage high and low, current high as
                // time, power high and low as ramp rates).
                modeIndex = pos;
                switch (modeIndex) {
                    // manual
                    case 0:
                        testSetupView.findViewById(R.id.lineMaxVoltage).setVisibility(View.VISIBLE);
                        testSetupView.findViewById(R.id.lineManual).setVisibility(View.GONE);
                        testSetupView.findViewById(R.id.lineTimer).setVisibility(View.GONE);
                        testSetupView.findViewById(R.id.lineRampUp).setVisibility(View.GONE);
                        testSetupView.findViewById(R.id.lineRampDown).setVisibility(View.GONE);

                        maxVoltage.setText(measurement.getLimits().getMin() + " V");
                        maxLeakAge = measurement.getLimits().getMax();

                        break;
                    // SVT
                    case 1:
                        testSetupView.findViewById(R.id.lineMaxVoltage).setVisibility(View.GONE);
                        testSetupView.findViewById(R.id.lineManual).setVisibility(View.VISIBLE);
                        testSetupView.findViewById(R.id.lineTimer).setVisibility(View.VISIBLE);
                        testSetupView.findViewById(R.id.lineRampUp).setVisibility(View.GONE);
                        testSetupView.findViewById(R.id.lineRampDown).setVisibility(View.GONE);

                        voltage.setText(measurement.getTiming().getEndTime() + " V");
                        maxLeakAge = measurement.getTiming().getStartTime();
                        timer.setText(ValueFormat.formatMinutesSeconds(measurement.getTiming().getInterval()));

                        break;
                    // ramp
                    case 2:
                        testSetupView.findViewById(R.id.lineMaxVoltage).setVisibility(View.GONE);
                        testSetupView.findViewById(R.id.lineManual).setVisibility(View.VISIBLE);
                        testSetupView.findViewById(R.id.lineTimer).setVisibility(View.VISIBLE);
                        testSetupView.findViewById(R.id.lineRampUp).setVisibility(View.VISIBLE);
                        testSetupView.findViewById(R.id.lineRampDown).setVisibility(View.VISIBLE);

                        voltage.setText(measurement.getThresholds().getVoltageHigh() + " V");
                        maxLeakAge = measurement.getThresholds().getVoltageLow();
                        timer.setText(ValueFormat.formatMinutesSeconds(measurement.getThresholds().getCurrentHigh()));
                        rampUp.setText(measurement.getThresholds().getPowerHigh() + " V/s");
                        rampDown.setText(measurement.getThresholds().getPowerLow() + " V/s");
                        break;
                    default:
                        maxLeakAge = 0;
                        break;
                }
                // max leakage of the selected mode (0 = disabled)
                current.setText(maxLeakAge + " " + MeterProtocol.unitLabel);
                // A stored leakage of 0 means disabled: the enable spinner moves to position 1 and
                // the field shows the protocol minimum.
                if (maxLeakAge > 0) {
                    maxCurrentSelector.setSelection(0);
                } else {
                    maxCurrentSelector.setSelection(1);
                    current.setText(MeterProtocol.minimumValue + " " + MeterProtocol.unitLabel);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The spinner starts on the device's current mode.
        modeIndex = measurement.getSecondary();
        modeSelector.setSelection(modeIndex);

        // setup test parameters [SAVE panel]
        Button buttonSave = (Button) testSetupView.findViewById(R.id.buttonSave);
        // Save reads the text fields, not Measurement, so values entered in the dialogs reach the
        // device only from here.
        buttonSave.setOnClickListener(v -> saveTestParams(modeSelector, maxCurrentSelector, maxVoltage, current, voltage, timer, rampUp, rampDown, v));
        // cancel test parameters changes [CANCEL panel]
        Button buttonCancel = (Button) testSetupView.findViewById(R.id.buttonCancel);
        // Cancel leaves Measurement untouched and closes the panel.
        buttonCancel.setOnClickListener(v -> onReadyClicked(v));
    }

    /**
     * Keep the inflated view
     */
    private void setTestLayout(View inflatedView, int vId, ViewGroup vGroup) {
        // Only keeps the view; showTestSetupPanel adds it to the container.
        testSetupView = inflatedView;
    }

    /**
     * Save test parameters
     */
    void saveTestParams(Spinner modeSelector, Spinner currentSelector, TextView maxVoltage, TextView maxCurrent, TextView minVoltage, TextView minLeakage, TextView rampUp, TextView rampDown, View ignored) {
        // Parses the panel texts back into the Measurement group chosen by modeIndex and sends the
        // matching write. Arguments follow their call position: minVoltage carries the test
        // voltage field and minLeakage the timer field. Units are stripped before parsing, so
        // "1500 V" gives 1500 and "500 V/s" gives 500.
        int maxLeakAge;
        // send operation mode command (if changed)
        if (modeSelector.getSelectedItemPosition() != measurement.getSecondary()) {
            // A mode change is written first, through buildSetCounter, and only when it differs
            // from the device's mode.
            measurement.setSecondary(modeSelector.getSelectedItemPosition());
            DeviceCommand request = commands.commands.buildSetCounter(modeSelector.getSelectedItemPosition());
            sendCommand(request);
        }
        // maximum current enabled
        boolean enabled = currentSelector.getSelectedItemPosition() == 0;
        DeviceCommand request;
        switch (modeIndex) {
            case 0:
                measurement.getLimits().setMin(Integer.parseInt(maxVoltage.getText().toString().replace("V", "").trim()));
                // Leakage is written as 0 when the enable spinner is on position 1, the same value
                // the panel reads as disabled.
                maxLeakAge = enabled ? Integer.parseInt(maxCurrent.getText().toString().replace(MeterProtocol.unitLabel, "").trim()) : 0;
                measurement.getLimits().setMax(maxLeakAge);
                // send command
                request = commands.commands.buildWriteLimits(measurement);
                sendCommand(request);
                break;
            case 1:
                measurement.getTiming().setEndTime(Integer.parseInt(minVoltage.getText().toString().replace("V", "").trim()));
                maxLeakAge = enabled ? Integer.parseInt(maxCurrent.getText().toString().replace(MeterProtocol.unitLabel, "").trim()) : 0;
                measurement.getTiming().setStartTime(maxLeakAge);

                // Timer text is minutes and seconds: "02:30" gives 2 * 60 + 30 = 150 seconds.
                String[] timeSegments = minLeakage.getText().toString().split(":");
                int time = Integer.parseInt(timeSegments[0]) * 60;
                time += Integer.parseInt(timeSegments[1]);

                measurement.getTiming().setInterval(time);
                // send command
                request = commands.commands.buildWriteTiming(measurement);
                sendCommand(request);
                break;
            case 2:
                measurement.getThresholds().setVoltageHigh(Integer.parseInt(minVoltage.getText().toString().replace("V", "").trim()));
                maxLeakAge = enabled ? Integer.parseInt(maxCurrent.getText().toString().replace(MeterProtocol.unitLabel, "").trim()) : 0;
                measurement.getThresholds().setVoltageLow(maxLeakAge);

                String[] timeSegment = minLeakage.getText().toString().split(":");
                int testTime = Integer.parseInt(timeSegment[0]) * 60;
                testTime += Integer.parseInt(timeSegment[1]);

                // In ramp mode the test time goes into currentHigh and the ramp rates into
                // powerHigh and powerLow.
                measurement.getThresholds().setCurrentHigh(testTime);
                measurement.getThresholds().setPowerHigh(Integer.parseInt(rampUp.getText().toString().replace("V/s", "").trim()));
                measurement.getThresholds().setPowerLow(Integer.parseInt(rampDown.getText().toString().replace("V/s", "").trim()));
                // send command
                request = commands.commands.buildWriteThresholds(measurement);
                sendCommand(request);
                break;
            default:
                break;
        }
        // The panel closes right away; replies to the writes arrive later through showMessage.
        statusMessage.set(R.string.updating);
        helper.hideLayout(panelContainer);
    }

    /**
     * Close test settings
     */
    private void onReadyClicked(View ignored) {
        // Cancel: status back to ready, no command is sent.
        statusMessage.set(R.string.ready);
        helper.hideLayout(panelContainer);
    }

    /**
     * Show voltage dialog
     */
    private void showVoltageDialog(Hp60kvController controller, View v) {
        // Unlike the field dialogs, this one receives the controller, the protocol and
        // Measurement, with minVoltage, timeoutMs and maxLimit as its numbers.
        helper.showMeasureDialog(controller, commands, measurement, R.string.voltage, "V", minVoltage, timeoutMs, maxLimit);
    }

    // test voltage
    private void showVoltageInput(TextView textField, View ignored) {
        // Test voltage dialog, writing into the panel field read by saveTestParams.
        helper.showNumberDialog(textField, R.string.voltage, "V", 1000, timeoutMs, maxLimit);
    }

    // maximum current
    private void showMaxLeakageDialog(TextView textField, View ignored) {
        // Leakage dialog bounds come from MeterProtocol's minimum, maxLeakageLimit and
        // MeterProtocol's resolution.
        helper.showNumberDialog(textField, R.string.max_leakage, MeterProtocol.unitLabel, MeterProtocol.minimumValue, maxLeakageLimit, MeterProtocol.resolution);
    }

    // maximum voltage
    private void showMaxVoltageDialog(TextView textField, View ignored) {
        helper.showNumberDialog(textField, R.string.max_voltage, "V", minVoltage, timeoutMs, maxLimit);
    }

    // test time
    private void resetTextField(TextView textField, View ignored) {
        // saveTestParams later splits this field on ':' into minutes and seconds.
        helper.showTimerDialog(textField);
    }

    // voltage increase per second
    private void showRampUpDialog(TextView textField, View ignored) {
        // Ramp up and ramp down use the same numbers: 100, 9900 and 100.
        helper.showNumberDialog(textField, R.string.ramp_up, "V/s", 100, 9900, 100);
    }

    // voltage decrease per second
    private void showRampDownDialog(TextView textField, View ignored) {
        helper.showNumberDialog(textField, R.string.ramp_down, "V/s", 100, 9900, 100);
    }


    /// ---------------------- MANAGER PANEL ---------------------------


    /**
     * Inflate files manager layout
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showFilesManager() {
        // The files panel is inflated anew each time it opens; onFilesLayoutReady adds it to the
        // container.
        new AsyncLayoutInflater(mainActivity).inflate(R.layout.mpk257_files_manager, panelContainer, (view, resId, parent) -> onFilesLayoutReady(view, resId, parent));
    }

    /**
     * List saved files of the current device
     */
    private void onFilesLayoutReady(View view, int id, ViewGroup viewGroup) {
        showFilesPanel(view, panelContainer);
    }

    private void hidePanel(FrameLayout panel, View button) {
        helper.hideLayout(panel);
    }

    /**
     * Saved tests list
     */
    private void showFilesPanel(View view, final FrameLayout panel) {
        // Fills the list from storage on every call; delete and close call it again to refresh the
        // list.
        panel.removeAllViews();
        panel.addView(view);
        panel.setVisibility(View.VISIBLE);

        final ListView fileList = (ListView) view.findViewById(R.id.list_savedfiles);

        // Test numbers are padded to five digits: "42" shows as 00042.
        final DecimalFormat fmt = new DecimalFormat("00000"); // test number formatter
        final Button deleteButton = (Button) view.findViewById(R.id.bt_delete);
        final Button openButton = (Button) view.findViewById(R.id.bt_open);
        final Button newButton = (Button) view.findViewById(R.id.bt_new);
        final Button renameButton = (Button) view.findViewById(R.id.bt_rename);
        final Button closeButton = (Button) view.findViewById(R.id.bt_close);
        final Button exportButton = (Button) view.findViewById(R.id.bt_export);
        // hide non-used buttons
        newButton.setVisibility(View.GONE);
        renameButton.setVisibility(View.GONE);
        // initialize selected state
        if (currentTest == null) {
            // Without an open test, delete, open, close and export start disabled; clicking an
            // entry enables them.
            deleteButton.setEnabled(false);
            openButton.setEnabled(false);
            closeButton.setEnabled(false);
            exportButton.setEnabled(false);
        }
        // Lists this device's tests with dates formatted by the current codes.
        final List<TestRecord> files = fileManager.listTests(deviceTag, measurement.getCount(), measurement.getInterval());
        if (files != null && files.size() > 0) {
            String[] names = new String[files.size()]; // file names list
            int selected = -1;
            for (int i = 0; i < files.size(); i++) {
                names[i] = activity.getString(R.string.test_number) + " " + fmt.format(Integer.parseInt(files.get(i).number)) + " - " + files.get(i).date;
                // The open test is the entry whose serial and number match currentTest; it gets a
                // check mark, its index is preselected and open is disabled. With no match,
                // selected stays -1.
                if (currentTest != null && currentTest.getSubtitle().equals(files.get(i).serial) && ("" + currentTest.getSequenceNumber()).equals(files.get(i).number)) {
                    // mark the open test
                    names[i] += "  \u2705";
                    openButton.setEnabled(false);
                    selected = i;
                }
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_activated_1, android.R.id.text1, names);
            fileList.setAdapter(adapter);
            // select on item click
            fileList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            fileList.setItemChecked(selected, true);
            // The click handler sets the open and close states for the chosen entry.
            fileList.setOnItemClickListener((parent, vIew, position, id) -> onFileItemSelected(deleteButton, exportButton, openButton, closeButton, files, parent, vIew, position, id));
        }

        // delete selected record
        deleteButton.setOnClickListener(vIew -> showDeleteAllConfirm(fileList, files, panel, view, vIew));
        // load record detail
        openButton.setOnClickListener(vIew -> loadFileRecord(fileList, files, panel, vIew));
        // close the open record
        closeButton.setOnClickListener(vIew -> resetFileSelection(fileList, closeButton, openButton, deleteButton, panel, view, vIew));
        // export record report
        exportButton.setOnClickListener(vIew -> openSelectedFile(fileList, vIew));
        // hide panel
        view.findViewById(R.id.bt_cancel).setOnClickListener(vIew -> hidePanel(panel, vIew));
    }

    /**
     * Files manager selection
     */
    private void onFileItemSelected(Button delBt, Button exportBt, Button openBt, Button closeBt, List<TestRecord> files, AdapterView<?> arg0, View arg1, int pos, long id) {
        // selection states (enabled if selected)
        delBt.setEnabled(true);
        // Any selected entry allows delete and export; open is allowed unless the entry is the
        // open test, which offers close instead. Here the open test is matched by number and coded
        // date, not by serial.
        exportBt.setEnabled(true);

        openBt.setEnabled(true);
        closeBt.setEnabled(false);

        if (files.size() > 0 && currentTest != null && ("" + currentTest.getSequenceNumber()).equals(files.get(pos).number) && ValueFormat.formatDateCoded(currentTest.getTimestamp(), measurement.getCount(), measurement.getInterval()).equals(files.get(pos).date)) {
            openBt.setEnabled(false);
            closeBt.setEnabled(true);
        }
    }

    /**
     * Export the selected record
     */
    private void openSelectedFile(ListView fileList, View ignored) {
        // The position is stored so setRange can reach the same entry after a permission request.
        checkedFilePos = fileList.getCheckedItemPosition();
        if (Main.storagePermissionGranted) {
            openRecord(checkedFilePos);
        } else {
            mainActivity.requestPermissionsFor(204);
        }
    }

    /**
     * Closes the open record
     */
    private void resetFileSelection(ListView fileList, Button closeButton, Button openButton, Button deleteButton, FrameLayout panel, View view, View ignored) {
        // Close: forget currentTest, clear all pages and attachments, then rebuild the list so the
        // check mark disappears.
        fileList.clearChoices();
        currentTest = null;
        currentFragment.refreshChart();
        voltageFragment.refreshChart();
        tableFragment.refreshChart();

        mainFragment.clearDisplay();
        // The status area is redrawn only while connected.
        if (connectionObs.isSet()) mainFragment.showTestStatus(measurement);

        setSaveButtonsEnabled(false);
        closeButton.setEnabled(false);
        openButton.setEnabled(false);
        deleteButton.setEnabled(false);
        // refresh list
        helper.hideLayout(panel);
        showFilesPanel(view, panel);
    }

    /**
     * Delete confirmation
     */
    private void showDeleteAllConfirm(ListView fileList, List<TestRecord> files, FrameLayout panel, View view, View ignored) {
        // Confirmation before deletion; only the yes button deletes, and only the checked entry.
        Dialog warning = new Dialog(activity);
        warning.requestWindowFeature(Window.FEATURE_NO_TITLE);
        warning.setCanceledOnTouchOutside(false);
        warning.setContentView(R.layout.dialog_yes_no_white);
        if (warning.getWindow() != null) {
            warning.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        ((TextView) warning.findViewById(R.id.dlg_title)).setText(R.string.erase);
        ((ImageView) warning.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);

        TextView textView = (TextView) warning.findViewById(R.id.message);
        textView.setText(R.string.file_delete_all_confirm);

        // buttons to confirm or cancel deletion
        warning.findViewById(R.id.btn_no).setOnClickListener(v -> closeDialog(warning, v));
        warning.findViewById(R.id.btn_yes).setOnClickListener(v -> deleteSelectedFile(fileList, files, warning, panel, view, v));

        warning.show();
    }

    /**
     * Delete selected file
     */
    private void deleteSelectedFile(ListView fileList, List<TestRecord> files, Dialog warning, FrameLayout panel, View view, View ignored) {
        // With no checked entry (-1) nothing is deleted, but the dialog still closes and the list
        // refreshes.
        int pos = fileList.getCheckedItemPosition();
        if (pos > -1) {
            if (files == null) return;
            // Removes the stored test by its record code.
            fileManager.dropTable(files.get(pos).recordCode);
            // reset current file if matches
            if (currentTest != null && currentTest.getSubtitle().equals(files.get(pos).serial) && ("" + currentTest.getSequenceNumber()).equals(files.get(pos).number)) {
                currentTest = null;
                setSaveButtonsEnabled(false);
                currentFragment.refreshChart();
                voltageFragment.refreshChart();
                tableFragment.refreshChart();
                mainFragment.clearDisplay();
                if (connectionObs.isSet()) mainFragment.showTestStatus(measurement);
            }
        }
        // refresh file list
        warning.dismiss();
        helper.hideLayout(panel);
        showFilesPanel(view, panel);
    }

    /**
     * Load selected record
     */
    private void loadFileRecord(ListView fileList, List<TestRecord> files, FrameLayout panel, View ignored) {
        // Open: clear the pages, read the stored record, apply the current date and time format
        // codes, then fill the table and both charts and move the pager to page index 4.
        int pos = fileList.getCheckedItemPosition();
        if (pos > -1) {
            currentTest = null;
            currentFragment.refreshChart();
            voltageFragment.refreshChart();
            tableFragment.refreshChart();
            mainFragment.clearDisplay();

            if (files == null) return;
            // When the read gives null the pages stay cleared and the method returns before the
            // panel is hidden.
            currentTest = fileManager.readTest(files.get(pos).recordCode);
            // use the current date and time formats
            if (currentTest != null && currentTest.getMeasurement() != null) {
                currentTest.getMeasurement().setCount(measurement.getCount());
                currentTest.getMeasurement().setInterval(measurement.getInterval());
            }
            if (currentTest == null) return;
            tableFragment.loadSamples(currentTest.getHistory());
            tableFragment.showRow(currentTest.getSequenceNumber());
            // The table event names the record's mode through its page index, in the same mode
            // array used for live tests.
            tableFragment.addEvent(activity.getResources().getStringArray(R.array.hp60kv_op_modes)[currentTest.getPageIndex()]);
            tableFragment.deleteRow(currentTest.getFlagWord());

            String currentTime = ValueFormat.formatDateCoded(currentTest.getTimestamp(), measurement.getCount(), measurement.getInterval());
            tableFragment.removeRow(currentTime);

            voltageFragment.loadSamples(currentTest.getHistory());
            currentFragment.loadSamples(currentTest.getHistory());
            // summary
            mainFragment.clearDisplay();
            // The status area is redrawn only while connected and with a device mode above 0.
            if (connectionObs.isSet() && measurement.getSecondary() > 0) mainFragment.showTestStatus(measurement);
            setSaveButtonsEnabled(true);
        }
        helper.hideLayout(panel);
        // Also runs when no entry was checked, hiding the panel and moving the pager.
        pager.setCurrentItem(4, true);
    }

    /**
     * Generate the report of a saved record
     */
    private void openRecord(int pos) {
        // Report of a files-list entry: the list is read again and indexed by pos, so pos must
        // still point at the same entry. Charts are loaded with the saved samples before the
        // background thread captures them.
        if (pos > -1) {
            final List<TestRecord> files = fileManager.listTests(deviceTag, measurement.getCount(), measurement.getInterval());
            if (files == null) return;
            Record saved = fileManager.readTest(files.get(pos).recordCode);
            if (saved == null) return;
            // use the current date and time formats
            saved.getMeasurement().setCount(measurement.getCount());
            saved.getMeasurement().setInterval(measurement.getInterval());
            // reset previous
            voltageFragment.refreshChart();
            currentFragment.refreshChart();

            voltageFragment.loadSamples(saved.getHistory());
            currentFragment.loadSamples(saved.getHistory());
            if (progressDialog == null) {
                createProgressDialog();
            }
            progressDialog.show();
            // report generated in background
            Thread shareThread = new Thread(() -> saveTestRecord(saved));
            // The report runs on its own thread while the progress dialog shows; UiHandler
            // messages 1 and 2 dismiss the dialog.
            shareThread.start();
            hideOverlay(activity);
        }
    }

    /**
     * PDF report with chart snapshots
     */
    private void saveTestRecord(Record record) {
        // Runs on the report thread: saves both chart images to the temp directory and passes
        // them, with the photo and map snapshot files keyed by subtitle and timestamp in
        // milliseconds, to the report generator.
        if (voltageFragment != null) {
            File voltageCapture = helper.saveChartImage(voltageFragment, fileManager.getTempDir());
            File currentCapture = helper.saveChartImage(currentFragment, fileManager.getTempDir());
            recordSaver.generateReport(record, fileManager.getPhotoFile(record.getSubtitle(), "" + record.getTimestamp().getTime()), fileManager.getMapSnapshotFile(record.getSubtitle(), "" + record.getTimestamp().getTime()), voltageCapture, currentCapture);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                      RECORD MENU                                          //
    ///////////////////////////////////////////////////////////////////////////////////////////////


    /**
     * Main buttons
     */
    private void onManagerClicked(View view) {
        // open files manager layout
        showFilesManager();
    }

    private void onGpsClicked(View view) {
        // Photo flow: with camera permission save at once, else request code 201, which setRange
        // maps back to saveRecord.
        if (Main.cameraPermissionGranted) {
            saveRecord();
        } else {
            mainActivity.requestPermissionsFor(201);
        }
    }

    private void onRecordClicked(View view) {
        // GPS flow: location permission or request code 202.
        if (Main.locationPermissionGranted) {
            updateGps();
        } else {
            mainActivity.requestPermissionsFor(202);
        }
    }

    private void onPictureClicked(View view) {
        // Voice annotation flow: audio permission or request code 200.
        if (Main.audioPermissionGranted) {
            shareRecord();
        } else {
            mainActivity.requestPermissionsFor(200);
        }
    }

    private void onExportClicked(View view) {
        // Map flow: storage permission or request code 205.
        if (Main.storagePermissionGranted) {
            exportReport();
        } else {
            mainActivity.requestPermissionsFor(205);
        }
    }


    /**
     * GPS position of the current test
     */
    private void updateGps() {
        // No open test, no action.
        if (currentTest == null) return;
        // An efficiency of 0.0 means no fix stored yet, so GPS updates start and their result
        // lands in onResult; otherwise the four stored values are shown.
        if (currentTest.getEfficiency() == 0.0) {
            // no position yet
            gpsLogger.startUpdates();
        } else {
            // show stored position
            String[] discardTags = {"" + currentTest.getPeakPower(), "" + currentTest.getTotalCharge(), "" + currentTest.getAverageCurrent(), "" + currentTest.getEfficiency()};
            gpsLogger.showFixDetails(discardTags);
        }
    }

    /**
     * Open map with the stored position
     */
    private void exportReport() {
        // The map opens only for a test with a stored fix; GpsLocation gets the test number and
        // the four stored values, the last two as text.
        if (currentTest != null && currentTest.getEfficiency() != 0.0) {
            GpsLocation details = new GpsLocation("" + currentTest.getSequenceNumber(), currentTest.getPeakPower(), currentTest.getTotalCharge(), "" + currentTest.getAverageCurrent(), "" + currentTest.getEfficiency());
            File snapshotFile = fileManager.getMapSnapshotFile(currentTest.getSubtitle(), "" + currentTest.getTimestamp().getTime());
            reportExporter.openMap(snapshotFile, details);
        }
    }

    /**
     * Picture of the current test
     */
    public void saveRecord() {
        if (fileManager != null && currentTest != null) {
            // Photo file keyed by subtitle and timestamp in milliseconds, the same key the report
            // uses.
            File annotation = fileManager.getPhotoFile(currentTest.getSubtitle(), "" + currentTest.getTimestamp().getTime());
            logger.showPicture(annotation);
        }
    }

    /**
     * Voice annotation of the current test
     */
    private void shareRecord() {
        if (currentTest != null) {
            // Annotation file with the same key; the helper is shown with the test number.
            File share = fileManager.getAnnotationFile(currentTest.getSubtitle(), "" + currentTest.getTimestamp().getTime());
            shareHelper.setFile(share);
            shareHelper.show("" + currentTest.getSequenceNumber());
        }
    }

    /**
     * Save current test to database
     */
    private void onSaveClicked(View view) {
        if (currentTest != null) {
            // After saving, attachments become available and save is disabled until the next run
            // ends with samples.
            fileManager.saveTest(currentTest);
            setTestButtonsEnabled(true);
            saveButton.setEnabled(false);
        }
    }

    // progress dialog of the report generation
    private void createProgressDialog() {
        // Cannot be cancelled by touching outside; status updates arrive through setStatusText.
        progressDialog = new Dialog(activity);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setContentView(R.layout.progress_bar);

        // set title
        TextView dialogLabel = (TextView) progressDialog.findViewById(R.id.dlg_title);
        dialogLabel.setText(R.string.please_wait);
        // initial status
        TextView message = (TextView) progressDialog.findViewById(R.id.message);
        message.setText(R.string.saving_data_in_pdf);
        // hidden icon
        View icon = progressDialog.findViewById(R.id.dlg_icon);
        icon.setVisibility(View.GONE);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                        DATE/TIME PICKER                                   //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private TimePickerDialog.OnTimeSetListener timeListener = (view, hourOfDay, minutes) -> {
        // Keeps the date part of the device timestamp and replaces hour and minute, with seconds
        // at 0; the field is redrawn with the current time format code.
        if (generalSetupView != null) {
            TextView text = (TextView) generalSetupView.findViewById(R.id.device_time);
            // set device time
            Calendar c = Calendar.getInstance();
            c.setTime(measurement.getTimestamp());
            c.set(Calendar.HOUR_OF_DAY, hourOfDay);
            c.set(Calendar.MINUTE, minutes);
            c.set(Calendar.SECOND, 0);
            measurement.setTimestamp(c.getTime());
            text.setText(ValueFormat.formatTimeOfDay(measurement.getInterval(), measurement.getTimestamp()));
        }
    };

    /**
     * Both picker listeners change only Measurement's timestamp; it reaches the device when
     * saveSetupSettings writes the date and time.
     */
    private DatePickerDialog.OnDateSetListener dateListener = (view, year, month, dayOfMonth) -> {
        if (generalSetupView != null) {
            TextView text = (TextView) generalSetupView.findViewById(R.id.device_date);
            // keep the time shown: the hour and minute come from the device time itself, since the
            // 12-hour text ("hh:mm") carries no AM/PM.
            Calendar c = Calendar.getInstance();
            c.setTime(measurement.getTimestamp());
            // The month from the date picker is zero-based, like Calendar's.
            c.set(year, month, dayOfMonth);
            measurement.setTimestamp(c.getTime());
            text.setText(ValueFormat.formatDateByPattern(measurement.getCount(), measurement.getTimestamp()));
        }
    };

    /**
     * Format code for the time picker, set to 4 or 3 by the time format spinner; it is 0 before
     * the spinner first fires, which opens a 12-hour picker.
     */
    private int timeFormatCode = 0;

    /**
     * Opens the picker at the device timestamp's hour and minute; the 24-hour view only for code
     * 4.
     */
    private void showTimePicker(int type) {
        Calendar c;
        c = new GregorianCalendar();
        c.setTime(measurement.getTimestamp());
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        // 24-hour view for time format code 4
        boolean is24HoursView = (type == 4);
        TimePickerDialog timePickerDialog = new TimePickerDialog(activity, timeListener, hour, minute, is24HoursView);
        timePickerDialog.show();
    }

    private void onTimeButton(View ignored) {
        showTimePicker(timeFormatCode);
    }

    /**
     * Opens the picker at the device timestamp's year, month and day.
     */
    private void showDatePicker() {
        Calendar c;
        c = new GregorianCalendar();
        c.setTime(measurement.getTimestamp());

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(activity, dateListener, year, month, day);
        datePickerDialog.show();
    }

    private void onDateClick(View ignored) {
        showDatePicker();
    }

    /**
     * Picture button state, set on the UI thread
     */
    @Override
    public void onStateChanged(int state) {
        // The camera state may arrive off the UI thread, so the button update is posted to it.
        activity.runOnUiThread(() -> updatePictureButton(state));
    }

    /**
     * State 0 shows a static wait icon, state 1 the animated picture icon; any other state is
     * ignored.
     */
    private void updatePictureButton(int state) {
        ViewHelper helper1 = viewHelper;
        int resource;
        boolean animated;
        switch (state) {
            case 0:
                resource = R.drawable.ic_wait;
                animated = false;
                break;
            case 1:
                resource = R.drawable.ic_picture_states;
                animated = true;
                break;
            default:
                return;
        }
        helper1.setImageButtonResource(R.id.bt_picture, resource, animated);
    }

    /**
     * Static, with a weak owner reference, so queued messages do not keep the controller
     * reachable. Code 0 sets the progress status text from msg.obj; codes 1 and 2 close the
     * progress dialog and redraw both charts from currentTest. The constructor hands this handler
     * to ReportGenerator.
     */
    public static class UiHandler extends Handler {
        private final WeakReference<Hp60kvController> owner;

        public UiHandler(Hp60kvController owner) {
            this.owner = new WeakReference<Hp60kvController>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            Hp60kvController owner = this.owner.get();
            switch (msg.what) {
                case 0:
                    owner.setStatusText((String) msg.obj);
                    break;
                case 1:
                case 2:
                    owner.progressDialog.dismiss();
                    owner.voltageFragment.refreshChart();
                    owner.currentFragment.refreshChart();
                    // Restores the open test's samples in place of the saved record that
                    // openRecord drew for the report; with no open test the charts stay cleared.
                    if (owner.currentTest == null) return;

                    owner.voltageFragment.loadSamples(owner.currentTest.getHistory());
                    owner.currentFragment.loadSamples(owner.currentTest.getHistory());
                    break;
                default:
                    break;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                         LOCAL SETTINGS                                    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * General device setup
     */
    private void showGeneralSetupPanel() {
        // Same lazy inflation as the test panel; this path is reached from the operation-mode
        // reply when needsGeneralRead is false.
        if (generalSetupView == null) {
            initGeneralSetup();
            return;
        }
        panelContainer.removeAllViews();
        panelContainer.addView(generalSetupView);
        panelContainer.setVisibility(View.VISIBLE);
        TextView dateView = (TextView) generalSetupView.findViewById(R.id.device_date);
        TextView timeView = (TextView) generalSetupView.findViewById(R.id.device_time);
        TextView memoryView = (TextView) generalSetupView.findViewById(R.id.device_memory);

        // controls
        Spinner buzzerView = helper.createSpinner(R.id.spBuzzer, R.array.hp60kv_buzzer, generalSetupView);
        // Spinners are rebuilt on each showing and set from Measurement: valid for
        // auto-connection, active for buzzer, count for date format, interval for time format,
        // index for language.
        Spinner connectionSelector = helper.createSpinner(R.id.spinnerAutoConnection, R.array.enable_disable, generalSetupView);
        Spinner dateSelector = helper.createSpinner(R.id.spinnerDateFormat, R.array.date_format, generalSetupView);
        Spinner timeSelector = helper.createSpinner(R.id.spinnerTimeFormat, R.array.time_format, generalSetupView);
        Spinner languageSelector = helper.createSpinner(R.id.spinnerLanguage, R.array.language_options, generalSetupView);

        // current values
        dateView.setText(ValueFormat.formatDateByPattern(measurement.getCount(), measurement.getTimestamp()));
        timeView.setText(ValueFormat.formatTimeOfDay(measurement.getInterval(), measurement.getTimestamp()));
        memoryView.setText(measurement.getPrimary() + " " + "%");

        // hide memory gauge line
        helper.findLinearLayout(R.id.line_gauge, generalSetupView).setVisibility(View.GONE);
        // erase memory button
        ImageButton memoryEraser = (ImageButton) generalSetupView.findViewById(R.id.button_memory);
        // Erase asks for confirmation; the memory text goes along so it can show a wait text.
        memoryEraser.setOnClickListener(v -> showEraseMemoryConfirm(memoryView, v));

        // auto-connection
        if (measurement.isValid()) {
            // Position 0 means enabled on both of these two-choice spinners.
            connectionSelector.setSelection(0);
        } else {
            connectionSelector.setSelection(1);
        }
        // buzzer
        if (measurement.isActive()) {
            buzzerView.setSelection(0);
        } else {
            buzzerView.setSelection(1);
        }
        // date format
        switch (measurement.getCount()) {
            // Date code to position: 1 to 1, 2 to 0, any other code to 2; saveSetupSettings
            // applies the reverse mapping.
            case 1:
                dateSelector.setSelection(1);
                break;
            case 2:
                dateSelector.setSelection(0);
                break;
            default:
                dateSelector.setSelection(2);
                break;
        }
        // time format
        if (measurement.getInterval() != 4) {
            // Time code 4 is position 0, any other code position 1.
            timeSelector.setSelection(1);
        } else {
            timeSelector.setSelection(0);
        }
        // language
        switch (measurement.getIndex()) {
            // Language codes 0 and 1 keep their position; any other code shows position 2.
            case 0:
                languageSelector.setSelection(0);
                break;
            case 1:
                languageSelector.setSelection(1);
                break;
            default:
                languageSelector.setSelection(2);
                break;
        }
        // date format preview
        dateSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Preview only: the position is turned into a date code for display, and
                // Measurement changes only on save.
                switch (pos) {
                    case 0:
                        dateView.setText(ValueFormat.formatDateByPattern(2, measurement.getTimestamp()));
                        break;
                    case 1:
                        dateView.setText(ValueFormat.formatDateByPattern(1, measurement.getTimestamp()));
                        break;
                    default:
                        dateView.setText(ValueFormat.formatDateByPattern(0, measurement.getTimestamp()));
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // time format preview
        timeSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Position 0 gives code 4, any other 3; the code also sets timeFormatCode so the
                // picker follows the previewed format. Example: position 1 previews with code 3
                // and opens a 12-hour picker.
                int timeMode = (pos != 0) ? 3 : 4;
                timeView.setText(ValueFormat.formatTimeOfDay(timeMode, measurement.getTimestamp()));
                timeFormatCode = timeMode;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // date editor (calendar)
        ImageButton dateSelector2 = (ImageButton) generalSetupView.findViewById(R.id.button_date);
        dateSelector2.setOnClickListener(v -> onDateClick(v));
        // time editor
        ImageButton timeButton = (ImageButton) generalSetupView.findViewById(R.id.button_time);
        timeButton.setOnClickListener(v -> onTimeButton(v));

        // setup general parameters [SAVE panel]
        Button buttonSave = (Button) generalSetupView.findViewById(R.id.buttonSave);
        // Save reads all five spinners at once.
        buttonSave.setOnClickListener(v -> saveSetupSettings(connectionSelector, buzzerView, dateSelector, timeSelector, languageSelector, v));
        // cancel changes [CANCEL panel]
        Button buttonCancel = (Button) generalSetupView.findViewById(R.id.buttonCancel);
        // Cancel also enables the menu entry that stop disabled.
        buttonCancel.setOnClickListener(v -> onReadyGeneral(v));
    }

    /**
     * Keep the inflated view
     */
    private void setGeneralLayout(View inflatedView, int vId, ViewGroup vGroup) {
        generalSetupView = inflatedView;
    }

    /**
     * Update general device settings
     */
    private void saveSetupSettings(Spinner connectionSetting, Spinner buzzerSetting, Spinner dateSetting, Spinner timeSetting, Spinner languageSetting, View view) {
        // auto-connection
        switch (connectionSetting.getSelectedItemPosition()) {
            // Auto-connection: position 0 sets Measurement's valid flag, position 1 clears it.
            case 0:
                measurement.setValid(true);
                break;
            case 1:
                measurement.setValid(false);
                break;
            default:
                break;
        }
        // buzzer option
        boolean active = buzzerSetting.getSelectedItemPosition() == 0;
        // date format
        int dateType;
        // Date position to code: 0 to 2, 1 to 1, else 0. Example: position 0 stores code 2, which
        // showGeneralSetupPanel maps back to position 0.
        switch (dateSetting.getSelectedItemPosition()) {
            case 0:
                dateType = 2;
                break;
            case 1:
                dateType = 1;
                break;
            default:
                dateType = 0;
                break;
        }

        // time format
        int timeType = 4;
        // Position 0 keeps code 4; any other position stores 3.
        if (timeSetting.getSelectedItemPosition() != 0) timeType = 3;

        // language
        int language = 2;
        // Positions 0 and 1 give codes 0 and 1; any other position keeps the default 2.
        switch (languageSetting.getSelectedItemPosition()) {
            case 0:
                language = 0;
                break;
            case 1:
                language = 1;
                break;
            default:
                break;
        }
        // Measurement is updated before the write command is built from it.
        measurement.setCount(dateType);
        measurement.setInterval(timeType);
        measurement.setIndex(language);
        measurement.setActive(active);

        // send commands
        statusMessage.set(R.string.updating);
        // date and time
        DeviceCommand request = commands.commands.writeDateTime(measurement.getTimestamp());
        // Date and time are written from Measurement's timestamp, as edited by the pickers.
        sendCommand(request);
        // other settings
        request = commands.commands.buildWriteMeasurement(measurement);
        // Formats, language and buzzer are written together from Measurement.
        sendCommand(request);
        // save auto-connect and display formats
        mainActivity.saveAutoConnect(measurement.isValid());
        // The activity keeps the auto-connection setting and both format codes locally.
        mainActivity.saveDisplayFormats(dateType, timeType);
        // hide panel
        helper.hideLayout(panelContainer);
    }

    /**
     * Inflate general setup layout
     */
    private void initGeneralSetup() {
        new AsyncLayoutInflater(mainActivity).inflate(R.layout.hp60kv_fgr_general_setup, panelContainer, (view, resId, parent) -> setGeneralLayout(view, resId, parent));
    }

    /**
     * Close general settings
     */
    private void onReadyGeneral(View view) {
        statusMessage.set(R.string.ready);
        menuItem.setEnabled(true);
        // hide panel
        helper.hideLayout(panelContainer);
    }

    /**
     * Erase memory confirm dialog
     */
    private void showEraseMemoryConfirm(TextView memoryView, View ignored) {
        // Confirmation dialog; only yes sends the erase.
        Dialog warning = new Dialog(activity);
        warning.requestWindowFeature(Window.FEATURE_NO_TITLE);
        warning.setCanceledOnTouchOutside(false);
        warning.setContentView(R.layout.dialog_yes_no_white);
        if (warning.getWindow() != null) {
            warning.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        ((TextView) warning.findViewById(R.id.dlg_title)).setText(R.string.erase_memory);
        ((ImageView) warning.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);

        TextView textView = (TextView) warning.findViewById(R.id.message);
        textView.setText(R.string.erase_memory_confirm);

        // buttons to confirm or cancel
        Button no = (Button) warning.findViewById(R.id.btn_no);
        no.setOnClickListener(v -> closeDialogNo(warning, v));
        Button yes = (Button) warning.findViewById(R.id.btn_yes);
        yes.setOnClickListener(v -> eraseMemory(memoryView, warning, v));

        warning.show();
    }

    /**
     * Erase device memory
     */
    private void eraseMemory(TextView statusView, Dialog warning, View ignored) {
        // Sends the erase and shows a wait text in the memory field; the new percent arrives later
        // through the memory observer.
        DeviceCommand request = commands.commands.eraseMemory();
        sendCommand(request);
        statusMessage.set(R.string.erase_memory);
        statusView.setText(activity.getString(R.string.wait));
        // close dialog
        warning.dismiss();
    }

    /**
     * Test start confirmation
     */
    private void showStartConfirm(View ignored) {
        // Neither back nor an outside touch closes this confirmation; the message is shown
        // upper-case.
        Dialog warning = new Dialog(activity);
        warning.requestWindowFeature(Window.FEATURE_NO_TITLE);
        warning.setCanceledOnTouchOutside(false);
        warning.setCancelable(false);
        warning.setContentView(R.layout.dialog_yes_no_white);
        if (warning.getWindow() != null) {
            warning.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        ((TextView) warning.findViewById(R.id.dlg_title)).setText(R.string.md_warning_test_start);
        ((ImageView) warning.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
        TextView serialText = (TextView) warning.findViewById(R.id.message);
        serialText.setText(activity.getResources().getString(R.string.hipot_is_grounded).toUpperCase());

        // buttons
        Button no = (Button) warning.findViewById(R.id.btn_no);
        no.setOnClickListener(v -> dismissDialogNo(warning, v));
        Button yes = (Button) warning.findViewById(R.id.btn_yes);
        yes.setOnClickListener(v -> onYesStart(warning, v));
        warning.show();
    }

    // dismiss the firmware warning
    private static void dismissDialog(Dialog dialog, View button) {
        dialog.dismiss();
    }

    // dismiss on test start NO
    private static void dismissDialogNo(Dialog dialog, View button) {
        dialog.dismiss();
    }

    // dismiss on delete NO
    private static void closeDialog(Dialog dialog, View button) {
        dialog.dismiss();
    }

    // dismiss on erase memory NO
    private static void closeDialogNo(Dialog dialog, View button) {
        dialog.dismiss();
    }

    /**
     * Delayed status read after overcurrent
     */
    private void requestTestStep() {
        // Runs 2.5 s after an overcurrent end: one more status read with the current expected
        // length, with testIdle set so its reply shows the result.
        DeviceCommand request = commands.requests.readStatus(expectedLength);
        sendCommand(request);
        testIdle = true;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                           DIALOGS                                         //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Shows the test result and the failure reason
     */
    private void showTestResult() {
        // Builds the result from flags 7 and 6: both set is pass, 7 alone fail, neither no result,
        // 6 alone aborted. A reason line follows when flag 4 (spark) or, without it, flag 5
        // (overcurrent) is set. Example: flags 7 and 5 set give FAIL with reason OVERCURRENT.
        String message;
        if (measurement.isFlag(6) && measurement.isFlag(7)) {
            // passed
            message = activity.getString(R.string.result).toUpperCase() + " : " + activity.getString(R.string.pass);
        } else if (!measurement.isFlag(6) && measurement.isFlag(7)) {
            // failed
            message = activity.getString(R.string.result).toUpperCase() + " : " + activity.getString(R.string.fail);
        } else if (!measurement.isFlag(6)) {
            // no result
            message = activity.getString(R.string.result).toUpperCase() + " : " + " - - - ";
        } else {
            // aborted
            message = activity.getString(R.string.result).toUpperCase() + " : " + activity.getString(R.string.aborted);
        }
        // break reason (optional)
        if (measurement.isFlag(4)) {
            message += "\r\n" + activity.getString(R.string.reason).toUpperCase() + " : " + activity.getString(R.string.spark_detection).toUpperCase();
        } else if (measurement.isFlag(5)) {
            message += "\r\n" + activity.getString(R.string.reason).toUpperCase() + " : " + activity.getString(R.string.overcurrent).toUpperCase();
        }
        // one dialog reused
        if (resultDialog == null) {
            // The dialog is built once; later calls only change its message.
            resultDialog = new Dialog(activity);
            resultDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            resultDialog.setCanceledOnTouchOutside(false);
            resultDialog.setContentView(R.layout.dialog_message_white);

            if (resultDialog.getWindow() != null) {
                resultDialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            ((TextView) resultDialog.findViewById(R.id.dlg_title)).setText(R.string.md_test_finished);
            ((ImageView) resultDialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
            // buttons
            resultDialog.findViewById(R.id.btn_yes).setOnClickListener(v -> closeResultDialog(v));
        }
        // message
        TextView serialText = (TextView) resultDialog.findViewById(R.id.message);
        serialText.setText(message);
        // show
        resultDialog.show();
    }

    /**
     * Hide result dialog
     */
    private void closeResultDialog(View view) {
        // Only dismisses; resultDialog stays for the next result.
        resultDialog.dismiss();
    }
}
