/*
 * Runs a device test screen. It turns device responses into settings, live readings and a stored
 * test record, and it turns button, spinner and dialog actions into device commands queued through
 * the Main activity. Responses enter showMessage by numeric type, and most of them update the
 * shared Measurement held in settings or the Measurement2 held in currentTest, then set an
 * observable flag or the status value. update reacts to those observables by swapping the start
 * and stop buttons, enabling controls, changing icons and colouring the status bar. reset must run
 * before messages or flag changes arrive, because it creates the chart fragments that the handlers
 * write to. showStatus and attachLayout bind the buttons that the flags later toggle.
 */
package com.soldarix.bluelogg.base;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.soldarix.bluelogg.AppUtils;
import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.OverlayController;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.TestRecord;
import com.soldarix.bluelogg.ViewHelper;
import com.soldarix.bluelogg.extended.GpsLocation;
import com.soldarix.bluelogg.extended.GpsTracker;
import com.soldarix.bluelogg.extended.HoldCountDownTimer;
import com.soldarix.bluelogg.extended.MapDialogs;
import com.soldarix.bluelogg.extended.ObservableFlag;
import com.soldarix.bluelogg.extended.ObservableValue;
import com.soldarix.bluelogg.extended.PictureCapture;
import com.soldarix.bluelogg.extended.SlidingTabLayout;
import com.soldarix.bluelogg.extended.VoiceAnnotationController;
import com.soldarix.device.Codec;
import com.soldarix.bluelogg.DeviceCommand;
import com.soldarix.protocol.SettingsObservable;
import com.soldarix.measure.Configuration;
import com.soldarix.measure.DualReading;
import com.soldarix.measure.Measurement;
import com.soldarix.measure.Measurement2;
import com.soldarix.measure.ProtocolCodec;
import com.soldarix.measure.Profile;
import com.soldarix.measure.Range;
import com.soldarix.measure.Threshold;
import com.soldarix.measure.ValueFormatter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Controller of the MD15KVR test screen: device messages, setup dialogs, stored tests and action buttons
 */
@SuppressLint("SetTextI18n")
public class TestController extends OverlayController implements GpsTracker.GpsCallback, PictureCapture.PreviewStateListener, Observer {

    /**
     * Code of the selected device
     */
    public static String deviceCode = null;

    /**
     * Serial number of the selected device
     */
    public static String deviceSerial;

    /**
     * Firmware version read from the device
     */
    public static int firmwareVersion;

    public static int startPage = 1;

    /**
     * Log tag
     */
    protected String logTag = "md15kvr.Controller";

    /**
     * Id of the menu item enabled and disabled by this controller
     */
    protected int menuId;

    /**
     * Id of the layout with control buttons
     */
    protected int buttonLayoutId = R.layout.md15kvr_control_buttons;

    /**
     * Buzzer value written to the device when it differs
     */
    protected int buzzerValue = 200;

    /**
     * Time format code chosen in the general setup
     */
    protected int timeFormat = 0;

    /**
     * File index to allow delayed file export
     */
    protected int selectedFileIndex = -1;

    /**
     * Capacity passed to the chart pager adapter
     */
    protected int maxCapacity = 15;

    /**
     * Command factory that generates instructions for the device
     */
    private ProtocolCodec commandFactory = new ProtocolCodec();

    /**
     * This stores the device configuration, including limits and test settings
     */
    private Measurement settings = new Measurement();

    /**
     * Created in reset. A test start jumps to page 0, and opening a stored test jumps to page 4.
     */
    private ViewPager pager;
    /**
     * Holds the test being run or the one opened from storage, and is null when there is none. A
     * test start creates it, opening a stored file replaces it, and closing or deleting that file
     * clears it. The handlers for capacitance, PI, current, DAI and discharge responses write into
     * it without checking for null, so those responses must only arrive while it is set.
     */
    private Measurement2 currentTest;

    /**
     * This is used to show the currently read measurements
     */
    private MainResultFragment chartPanel;

    /**
     * Database controller
     */
    protected TestDatabase deviceFiles;

    /**
     * Measurement adapters for the graphic panels
     */
    private ChartDisplay graphA;
    private ChartDisplay graphB;
    private ChartDisplay graphC;
    private ChartDisplay summaryPanel;

    /**
     * True until the general settings were read once after connecting
     */
    private boolean awaitingFirstRead = true;

    private boolean isBusy = false;

    /**
     * Controls the activity flags
     */
    private ObservableFlag testRunningFlag = new ObservableFlag(1, true);
    /**
     * update tells the flags apart only by comparing these ids, so any new flag needs an id that
     * no other flag here uses.
     */
    private ObservableFlag connectionFlag  = new ObservableFlag(2, true);
    private ObservableFlag printerFlag     = new ObservableFlag(3, true);
    private ObservableFlag warningFlag     = new ObservableFlag(4, false);
    private ObservableFlag overlayFlag     = new ObservableFlag(5, false);
    private ObservableFlag filterFlag      = new ObservableFlag(6, true);

    /**
     * Observable string resource id of the status message
     */
    private ObservableValue statusMessage = new ObservableValue(1, 0);

    /**
     * These four helpers, in declaration order, open the map for a stored location, record voice
     * annotations, run GPS updates and show fixes, and capture pictures.
     */
    private MapDialogs gpsSaver;
    private VoiceAnnotationController dataExporter;
    private GpsTracker optionsDialog;
    private PictureCapture notifier;
    private Main mainActivity;
    private View generalSetupView;
    private View testSetupView;
    /**
     * Created on first use by generateReport. RefreshHandler dismisses it and setStatusText writes
     * into it, so both depend on generateReport having run first.
     */
    private Dialog progressDialog;
    private FragmentActivity activity;
    protected ReportGenerator reportGenerator;
    /**
     * Posts the delayed start-cancel check for response type 10 and receives progress messages
     * from the report generator.
     */
    protected RefreshHandler handler;

    /**
     * Helper to handle settings dialogs
     */
    protected SettingsDialogHelper helper;

    /**
     * Number formatters
     */
    protected ValueFormatter formatter = new ValueFormatter();

    /**
     * Controls the button visibility
     */
    private LinearLayout controlButtonsLayout;
    /**
     * The ViewHelper passed to the constructor. Every enable and disable of a button goes through
     * it, not directly through the view.
     */
    private ViewHelper buttonManager;
    private Button startButton;
    private ImageButton setupButton;
    private ImageButton pictureButton;
    private ImageButton mapButton;
    private ImageButton saveButton;
    private ImageButton recordButton;
    private ImageButton managerButton;
    private ImageButton gpsButton;
    private ImageButton printerButton;
    private ImageButton filterButton;
    private Button stopButton;
    private Button voltageButton;

    /**
     * Reference for the menu to allow control over the enabled status
     */
    private MenuItem testMenuItem;
    /**
     * Mode chosen in the setup dialog's mode spinner, 0 to 3 in the order of the modes array. It
     * picks the parameter group that the save button writes, and it is passed to the max voltage
     * dialog so that dialog follows the unsaved choice.
     */
    private int selectedMode;
    /**
     * Kept so that stop can look up the test menu item when prepareMenu has not yet found it.
     */
    private Menu optionsMenu;

    /**
     * Leaves activity, helper, database and handler null. Only the four-argument constructor
     * prepares an instance the other methods can use.
     */
    public TestController() { }

    /**
     * Sets the static memory map to 4 and firmwareVersion to -1 before any response arrives.
     * Because of this, the setup dialog hides the capacitance and dielectric rows until a firmware
     * response of type -16 is parsed. activity must be a Main because it is cast at once, and
     * deviceSerial must be non-null because it is trimmed. The static device fields are
     * overwritten by each construction, so every instance sees the most recently chosen device.
     */
    @SuppressLint("CommitPrefEdits")
    public TestController(FragmentActivity activity, ViewHelper fragment, String deviceCode, String deviceSerial) {
        ProtocolCodec.setMemoryMap(4);
        firmwareVersion = -1;

        helper = new SettingsDialogHelper(activity);

        this.activity = activity;
        this.mainActivity = (Main) this.activity;
        // Both setup views are inflated once and reused each time their dialog opens. Listeners
        // set on their widgets when a dialog opens replace the ones set the time before.
        this.generalSetupView = View.inflate(this.activity, R.layout.main_fgr_general_setup, null);
        this.testSetupView = View.inflate(this.activity, R.layout.md15kvr_fgr_test_setup, null);

        TestController.deviceCode = deviceCode;
        TestController.deviceSerial = deviceSerial.trim();

        handler = new RefreshHandler(this);
        buttonManager = fragment;
        notifier = PictureCapture.create();
        // The notifier is initialised with this controller as its preview listener, so its state
        // changes arrive in onStateChanged.
        notifier.init(activity, this);
        optionsDialog = new GpsTracker(this, activity);
        dataExporter = new VoiceAnnotationController(activity);
        gpsSaver = new MapDialogs(activity);

        // Add observables
        testRunningFlag.addObserver(this);
        // Every flag, the status value and the settings object report back through update. Without
        // these registrations, setting a flag would change nothing on screen. settings is handled
        // there only when it is a SettingsObservable.
        connectionFlag.addObserver(this);
        printerFlag.addObserver(this);
        filterFlag.addObserver(this);
        warningFlag.addObserver(this);
        overlayFlag.addObserver(this);
        statusMessage.addObserver(this);
        settings.addObserver(this);

        // Test files are kept per device code. The report generator writes into the database's
        // session and temp directories and reports its progress to handler.
        this.deviceFiles = new TestDatabase(this.activity, deviceCode, TestDatabase.Constants.databaseFileName);
        this.reportGenerator = new ReportGenerator(this.activity, this.deviceFiles.getSessionDirectory(), this.deviceFiles.getTempDirectory(), handler);
    }

    /**
     * Utility method to show a translatable message on the main activity status bar
     *
     * @param resId resource id of the string to show
     * @param imageResId resource id of the background
     * @param clearPrevious flag passed on to the main activity
     */
    private void showStatusResource(int resId, int imageResId, boolean clearPrevious) {
        // Resolves the resource to text here, because Main.showMessage takes a string.
        String str = activity.getString(resId);
        ((Main)activity).showMessage(str, imageResId, clearPrevious);
    }

    /**
     * Update graph adapters with new data
     *
     * @param measure the new measurement
     * @param clear flag passed on to the adapters
     * @param isLive flag passed on to the adapters
     */
    private void updateTestData(DualReading measure, boolean clear, boolean isLive) {
        // Each reading goes to the display panel and to all four chart adapters with the same
        // settings, so the panels stay in step. These fragments exist only after reset has run.
        Log.e(logTag, "### UPDATING ####################################################################");
        // Show updated values on the display panel
        chartPanel.showReading(measure, settings);
        // Update chart adapters with new data
        graphA.addSample(measure, settings, clear, isLive);
        graphB.addSample(measure, settings, clear, isLive);
        graphC.addSample(measure, settings, clear, isLive);
        // Update summary adapter with new data
        summaryPanel.addSample(measure, settings, clear, isLive);
    }

    /**
     * Enable/Disable action buttons
     *
     * @param isEnabled
     */
    private void setButtonsEnabled(boolean isEnabled) {
        // Covers the start, stop, filter, printer, setup and voltage buttons. The file and action
        // buttons in the status layout are handled separately by setActionButtonsEnabled and
        // setLimitedActionsEnabled.
        buttonManager.setButtonEnabled(startButton, isEnabled);
        buttonManager.setButtonEnabled(stopButton, isEnabled);

        buttonManager.setImageButtonEnabled(filterButton, isEnabled);
        buttonManager.setImageButtonEnabled(printerButton, isEnabled);
        buttonManager.setImageButtonEnabled(setupButton, isEnabled);

        // The voltage button does not simply copy isEnabled; it also obeys the operation mode
        // rule.
        setVoltageButtonEnabled(isEnabled);
    }

    /**
     * Enable/Disable voltage button, which is only available in the manual and timed modes
     *
     * @param isEnabled The state of the operation mode button
     */
    private void setVoltageButtonEnabled(boolean isEnabled) {
        // Only channels 0 and 1 let the button follow isEnabled. Any other value forces it off,
        // including the -1 set on disconnect. Example: channel 2 with isEnabled true leaves the
        // button disabled.
        if(settings.getChannel() != 0 &&
           settings.getChannel() != 1) {
            buttonManager.setButtonEnabled(voltageButton, false);
        }
        else {
            buttonManager.setButtonEnabled(voltageButton, isEnabled);
        }
    }

    /**
     * Helper method to enable disable all other action buttons
     *
     * @param enable true to enable all buttons
     */
    private void setActionButtonsEnabled(boolean enable) {
        // Returns until showStatus has bound the status layout, because these buttons are looked
        // up inside it.
        if(controlButtonsLayout == null) return;

        buttonManager.setImageButtonEnabled(mapButton, enable);
        buttonManager.setImageButtonEnabled(saveButton, enable);
        buttonManager.setImageButtonEnabled(managerButton, enable);
        buttonManager.setImageButtonEnabled(gpsButton, enable);
        buttonManager.setImageButtonEnabled(pictureButton, enable);
        buttonManager.setImageButtonEnabled(recordButton, enable);
    }

    /**
     * Helper method to enable or disable the map, GPS, picture and record buttons
     *
     * @param enable true to enable these buttons
     */
    private void setLimitedActionsEnabled(boolean enable) {
        // Leaves the save and manager buttons alone. This is why opening or closing a stored test
        // can change the other actions while save keeps its own state.
        if(controlButtonsLayout == null) return;

        buttonManager.setImageButtonEnabled(mapButton, enable);
        buttonManager.setImageButtonEnabled(gpsButton, enable);
        buttonManager.setImageButtonEnabled(pictureButton, enable);
        buttonManager.setImageButtonEnabled(recordButton, enable);
    }

    /**
     * Load a stored test and generate its report in a background thread
     *
     * @param index position of the test in the stored sessions list
     */
    private void generateReport(int index) {
        // Lists sessions with the same arguments that showFilesManager uses, so index refers to
        // the same position the user picked in the files list.
        List<TestRecord> sessions = deviceFiles.listSessions(deviceSerial, settings.getRange(), settings.getPrecision());
        // An index of -1 means nothing was checked in the list, as returned by
        // getCheckedItemPosition. In that case nothing happens.
        if (index > -1) {
            if (sessions == null) return;

            final Measurement2 test = deviceFiles.loadTestResult(sessions.get(index).tableName);
            if (test == null) return;

            // The loaded test takes the current date and time format codes, so the report formats
            // dates the same way the screen does.
            test.getSettings().setRange(settings.getRange());
            test.getSettings().setPrecision(settings.getPrecision());

            // The graphs temporarily hold the exported test so they can be drawn into chart files.
            // RefreshHandler puts currentTest's readings back when it receives what 1 or 2.
            graphA.clearData();
            graphB.clearData();
            graphC.clearData();
            graphA.loadSamples(test.getReadings());
            graphB.loadSamples(test.getReadings());
            graphC.loadSamples(test.getReadings());

            if (progressDialog == null) {
                createProgressDialog();
            }
            progressDialog.show();

            // Chart export and report generation run off the main thread, while the progress
            // dialog stays up. Files are named by test label and date in milliseconds, the same
            // naming that sharePdf and saveLocation use, so the report picks up the picture and
            // map snapshot of the same test.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (graphA != null) {
                        File resistanceChart = helper.exportChart(graphA, deviceFiles.getTempDirectory());
                        File voltageChart = helper.exportChart(graphB, deviceFiles.getTempDirectory());
                        File currentChart = helper.exportChart(graphC, deviceFiles.getTempDirectory());
                        reportGenerator.generate(test,
                                deviceFiles.getDataFile(test.getLabel(), "" + test.getDate().getTime()),
                                deviceFiles.getMapSnapshotFile(test.getLabel(), "" + test.getDate().getTime()),
                                resistanceChart, voltageChart, currentChart);
                    }
                }
            }).start();

            // Runs right after the worker thread starts, without waiting for the report to finish.
            hideOverlay(activity);
        }
    }

    /**
     * Change printer icon according to new status
     *
     * @param isActive
     */
    private void setPrinterIcon(boolean isActive) {
        // If no drawable resolves, the current icon stays as it is, so the wait icon set by the
        // click listener may remain.
        Drawable drawable = ResourcesCompat.getDrawable(activity.getResources(), isActive ?
                R.drawable.ic_printer_on_states :
                R.drawable.ic_printer_off_states, null);
        if (drawable != null) {
            printerButton.setImageDrawable(drawable);
        }
    }

    /**
     * Same rule as setPrinterIcon, applied to the filter button, with the filter on and off
     * drawables.
     */
    private void setFilterIcon(boolean isActive) {
        Drawable drawable = ResourcesCompat.getDrawable(activity.getResources(), isActive ?
                R.drawable.ic_filter_on_states :
                R.drawable.ic_filter_off_states, null);
        if (drawable != null) {
            filterButton.setImageDrawable(drawable);
        }
    }

    /**
     * This method opens the map only when there's a stored location available
     */
    private void saveLocation() {
        // A standard deviation of 0 is how this code marks a test with no stored GPS fix;
        // showGpsDialog starts new updates in that case. So the map opens only for a test that
        // already has a fix.
        if (currentTest == null || currentTest.getStdDev() == 0) return;

        GpsLocation gpsLocation = new GpsLocation(
                "" + currentTest.getType(),
                currentTest.getAverage(),
                currentTest.getMinValue(),
                "" + currentTest.getMaxValue(),
                "" + currentTest.getStdDev());

        // The snapshot file is named by label and date millis, the same name generateReport passes
        // to the report.
        File mapPicFile = deviceFiles.getMapSnapshotFile(currentTest.getLabel(), "" + currentTest.getDate().getTime());
        gpsSaver.openMap(mapPicFile, gpsLocation);
    }

    /**
     * Show the test setup dialog
     */
    private void showSetupDialog() {
        // Prepare and show setup dialog
        final FrameLayout overlay = AppUtils.setLayoutContent(activity, R.id.overlay, testSetupView);

        // Current Mode
        selectedMode = settings.getChannel();

        // Spinner positions 0 to 3 are used directly as channel codes. The selection is set from
        // settings.getChannel and saved back as the channel.
        final String[] modes = new String[] {
                activity.getString(R.string.Manual),
                activity.getString(R.string.Temporized),
                activity.getString(R.string.SVT),
                activity.getString(R.string.Ramp)
        };

        final Spinner spinnerFilter = helper.setupSpinnerFromResource(R.id.spFilter, R.array.enable_disable, testSetupView);
        final Spinner spinnerSettings = helper.setupSpinnerFromArray(R.id.spMode, modes, testSetupView);

        // In the enable_disable spinners, position 0 means on and 1 means off, as the capacityOn
        // test on save shows. The initial filter position is remembered because the device command
        // toggles the filter rather than setting it. It is sent only when the user moved the
        // spinner away from this value.
        final int filterSelection = !settings.isFlagSet(2) ? 1 : 0;
        spinnerFilter.setSelection(filterSelection);

        final TextView tvMaxVoltage = (TextView) testSetupView.findViewById(R.id.tvMaxVoltage);
        final TextView tvManualVoltage = (TextView) testSetupView.findViewById(R.id.tvManualVoltage);
        // Fills the voltage views for the device's current channel. The mode spinner listener
        // later refills them for the chosen mode.
        helper.updateVoltageView(settings.getChannel(), tvManualVoltage, tvMaxVoltage, settings);
        ImageButton ibSetMaxVoltage = (ImageButton) testSetupView.findViewById(R.id.bt_set_max_voltage);
        ibSetMaxVoltage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes selectedMode, not the stored channel, so the limit dialog follows a mode
                // the user picked but has not saved yet.
                helper.showMaxVoltageDialog(selectedMode, tvManualVoltage, tvMaxVoltage);
            }
        });

        final LinearLayout lineManual = (LinearLayout) testSetupView.findViewById(R.id.lineManual);
        // The manual voltage row appears only in channels 0 and 1, the same rule
        // setVoltageButtonEnabled uses for the voltage button.
        if(settings.getChannel() != 0 &&
           settings.getChannel() != 1) {
            lineManual.setVisibility(View.GONE);
        }
        else {
            lineManual.setVisibility(View.VISIBLE);
        }
        // settings.getSamples holds the test voltage, which is filled from response type 14 and on
        // save. The " V" suffix is stripped again before parsing on save.
        tvManualVoltage.setText(settings.getSamples() + " V");
        ImageButton ibSetVoltage = (ImageButton) testSetupView.findViewById(R.id.bt_set_voltage);
        ibSetVoltage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.showTestVoltageDialog(tvMaxVoltage, tvManualVoltage);
            }
        });


        // Define and update dwell time
        final LinearLayout lineTimer = (LinearLayout) testSetupView.findViewById(R.id.lineTimer);
        final TextView tvTime = (TextView) testSetupView.findViewById(R.id.tv_timer);
        // The helper decides from the channel whether the timer row is shown and fills the label
        // in the "mm:ss" form that save splits on the colon.
        helper.updateLabelFromMeasurement(settings.getChannel(), tvTime, lineTimer, settings);
        ImageButton timerButton = (ImageButton) testSetupView.findViewById(R.id.ibt_timer);
        timerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                helper.showTimerDialog(tvTime);
            }
        });

        final LinearLayout lineCapacitance = (LinearLayout) testSetupView.findViewById(R.id.lineCapacitance);
        final LinearLayout lineDielectric = (LinearLayout) testSetupView.findViewById(R.id.lineDielectric);

        final Spinner spCapacitance = helper.setupSpinnerFromResource(R.id.spCapacitance, R.array.enable_disable, testSetupView);
        final Spinner spDielectric = helper.setupSpinnerFromResource(R.id.spDielectric, R.array.enable_disable, testSetupView);
        // Preselects from the capacitance and dielectric flags, using the same position 0 = on
        // rule.
        spCapacitance.setSelection(settings.isValid() ? 0 : 1);
        spDielectric.setSelection(settings.isLocked() ? 0 : 1);

        // The dielectric row is shown only while capacitance is enabled, matching save, which
        // forces dielectric off when capacitance is off.
        spCapacitance.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                lineDielectric.setVisibility(i == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        // Hide unsupported fields
        if(firmwareVersion < 1) {
            lineCapacitance.setVisibility(View.GONE);
            lineDielectric.setVisibility(View.GONE);
        }

        final Spinner spPassFail = helper.setupSpinnerFromResource(R.id.spPassFail, R.array.enable_disable, testSetupView);
        // The maximum resistance row is visible only while pass/fail is enabled (position 0). When
        // it is disabled, save writes 0.0 as the limit.
        spPassFail.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                testSetupView.findViewById(R.id.lineMaxResistance).setVisibility(i == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        final TextView tvMaxResistance = (TextView) testSetupView.findViewById(R.id.tvLimit);
        // The helper fills the limit label and sets the pass/fail spinner for the current channel.
        helper.updateResistanceView(settings.getChannel(), tvMaxResistance, spPassFail, (LinearLayout) testSetupView.findViewById(R.id.lineMaxResistance), settings);
        ImageButton ibSetMaxResistance = (ImageButton) testSetupView.findViewById(R.id.bt_set_limite);
        ibSetMaxResistance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.showResistanceDialog(tvMaxResistance);
            }
        });

        final TextView tvPiA = (TextView) testSetupView.findViewById(R.id.tvPiTimeA);
        final TextView tvPiB = (TextView) testSetupView.findViewById(R.id.tvPiTimeB);
        // The PI and DAI times share the lineIndexes row, and both helper calls decide its
        // visibility.
        helper.updateDistanceView(settings.getChannel(), tvPiA, tvPiB, (LinearLayout) testSetupView.findViewById(R.id.lineIndexes), settings);
        ImageButton piAButton = (ImageButton) testSetupView.findViewById(R.id.bt_set_pi_a);
        piAButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.showPiRaDialog(tvPiA);
            }
        });

        ImageButton piBButton = (ImageButton) testSetupView.findViewById(R.id.bt_set_pi_b);
        piBButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.showPiRbDialog(tvPiB);
            }
        });

        final TextView tvDaiA = (TextView) testSetupView.findViewById(R.id.tvDaiTimeA);
        final TextView tvDaiB = (TextView) testSetupView.findViewById(R.id.tvDaiTimeB);
        helper.updateTimeView(settings.getChannel(), tvDaiA, tvDaiB, (LinearLayout) testSetupView.findViewById(R.id.lineIndexes), settings);
        ImageButton daiAButton = (ImageButton) testSetupView.findViewById(R.id.bt_set_dai_a);
        daiAButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.showDaiRaDialog(tvDaiA);
            }
        });
        ImageButton daiBButton = (ImageButton) testSetupView.findViewById(R.id.bt_set_dai_b);
        daiBButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                helper.showDaiRbDialog(tvDaiB);
            }
        });

        final TextView tvStepVoltage;
        final TextView tvStepTime;
        final LinearLayout row_voltage = (LinearLayout) testSetupView.findViewById(R.id.line_step_voltage);
        final LinearLayout row_time = (LinearLayout) testSetupView.findViewById(R.id.line_step_time);
        tvStepVoltage = (TextView) testSetupView.findViewById(R.id.tv_step_voltage);
        tvStepTime = (TextView) testSetupView.findViewById(R.id.tv_step_time);
        ImageButton buttonStepVoltage = (ImageButton) testSetupView.findViewById(R.id.ibt_step_voltage);
        buttonStepVoltage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                helper.showStepVoltageDialog(tvStepVoltage);
            }
        });

        ImageButton buttonStepTime = (ImageButton) testSetupView.findViewById(R.id.ibt_step_time);
        buttonStepTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                helper.showStepTimeDialog(tvStepTime);
            }
        });

        // The step voltage and step time rows belong only to channel 2, matching the rule in the
        // mode listener below.
        int visibility = settings.getChannel() == 2 ? View.VISIBLE : View.GONE;
        row_voltage.setVisibility(visibility);
        row_time.setVisibility(visibility);
        // Step voltage comes from getStep and step time from getHigh. Their " V" and " s" suffixes
        // are stripped on save.
        tvStepVoltage.setText(settings.getSummary().getStep() + " V");
        tvStepTime.setText(settings.getSummary().getHigh() + " s");

        // Set current mode selection
        spinnerSettings.setSelection(settings.getChannel());
        // Changing the mode refills every mode-dependent view from settings for the chosen mode i,
        // without writing settings. Only the save button writes. Example: choosing position 2
        // hides the manual voltage row and shows the step rows.
        spinnerSettings.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                helper.updateVoltageView(i, tvManualVoltage, tvMaxVoltage, settings);

                helper.updateResistanceView(i, tvMaxResistance, spPassFail, (LinearLayout) testSetupView.findViewById(R.id.lineMaxResistance), settings);
                helper.updateDistanceView(i, tvPiA, tvPiB, (LinearLayout) testSetupView.findViewById(R.id.lineIndexes), settings);
                helper.updateTimeView(i, tvDaiA, tvDaiB, (LinearLayout) testSetupView.findViewById(R.id.lineIndexes), settings);
                helper.updateLabelFromMeasurement(i, tvTime, lineTimer, settings);

                if(i == 0 ||
                   i == 1) {
                    lineManual.setVisibility(View.VISIBLE);
                }
                else {
                    lineManual.setVisibility(View.GONE);
                }

                if(i == 2) {
                    row_voltage.setVisibility(View.VISIBLE);
                    row_time.setVisibility(View.VISIBLE);
                }
                else {
                    row_voltage.setVisibility(View.GONE);
                    row_time.setVisibility(View.GONE);
                }
                selectedMode = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        Button buttonOk = (Button) testSetupView.findViewById(R.id.buttonSave);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check Filter option
                if(spinnerFilter.getSelectedItemPosition() != filterSelection) {
                    sendCommand(commandFactory.setCommands.toggleFilter());
                }

                // Check operation mode
                if(spinnerSettings.getSelectedItemPosition() != settings.getChannel()) {
                    settings.setChannel(spinnerSettings.getSelectedItemPosition());
                    sendCommand(commandFactory.setCommands.setOperationMode(spinnerSettings.getSelectedItemPosition()));
                }

                boolean capacityOn = spCapacitance.getSelectedItemPosition() == 0;
                boolean dielectricOn = spDielectric.getSelectedItemPosition() == 0;
                // writeSettings is sent only when either option changed. Dielectric is forced off
                // whenever capacitance is off. Example: capacitance off with the dielectric
                // spinner on still stores locked as false.
                if(capacityOn != settings.isValid() || dielectricOn != settings.isLocked()) {
                    settings.setValid(capacityOn);
                    if(capacityOn) {
                        settings.setLocked(dielectricOn);
                    }
                    else {
                        settings.setLocked(false);
                    }
                    sendCommand(commandFactory.setCommands.writeSettings(settings));
                }

                // Check test voltage
                String voltage = tvManualVoltage.getText().toString().replace("V", "").trim();
                settings.setSamples(Integer.parseInt(voltage));
                sendCommand(commandFactory.setCommands.setTestVoltage(settings.getSamples()));
                // voltage is reused to hold the maximum voltage label, which each mode case parses
                // below.
                voltage = tvMaxVoltage.getText().toString().replace("V", "").trim();

                String[] time;
                // Only the parameter group for selectedMode is written and sent; the other groups
                // in settings stay as the device last reported them.
                switch (selectedMode) {
                    case 0:
                        settings.getStatus().setTypeCode(Integer.parseInt(voltage));
                        if(spPassFail.getSelectedItemPosition() == 0) {
                            settings.getStatus().setValue(formatter.parseValue(tvMaxResistance.getText().toString()));
                        }
                        else {
                            settings.getStatus().setValue(0.0);
                        }
                        // PI times carry an "m" suffix and DAI times an "s" suffix; both are
                        // removed before parsing.
                        settings.getStatus().setLowLimit(Integer.parseInt(tvPiA.getText().toString().replace("m", "").trim()));
                        settings.getStatus().setHighLimit(Integer.parseInt(tvPiB.getText().toString().replace("m", "").trim()));
                        settings.getStatus().setMinimum(Integer.parseInt(tvDaiA.getText().toString().replace("s", "").trim()));
                        settings.getStatus().setMaximum(Integer.parseInt(tvDaiB.getText().toString().replace("s", "").trim()));
                        sendCommand(commandFactory.setCommands.writeManualParameters(settings));
                        break;

                    case 1:
                        settings.getDetails().setType(Integer.parseInt(voltage));
                        if(spPassFail.getSelectedItemPosition() == 0) {
                            settings.getDetails().setScale(formatter.parseValue(tvMaxResistance.getText().toString()));
                        }
                        else {
                            settings.getDetails().setScale(0.0);
                        }
                        // The timer label is "mm:ss" turned into seconds; for example "02:30"
                        // becomes 2 * 60 + 30 = 150. The label must contain a colon with numbers
                        // on both sides.
                        time = tvTime.getText().toString().split(":");
                        settings.getDetails().setRangeCode((Integer.parseInt(time[0]) * 60) + Integer.parseInt(time[1]));
                        settings.getDetails().setSampleRate(Integer.parseInt(tvPiA.getText().toString().replace("m", "").trim()));
                        settings.getDetails().setSampleCount(Integer.parseInt(tvPiB.getText().toString().replace("m", "").trim()));
                        settings.getDetails().setTimeout(Integer.parseInt(tvDaiA.getText().toString().replace("s", "").trim()));
                        settings.getDetails().setFlags(Integer.parseInt(tvDaiB.getText().toString().replace("s", "").trim()));
                        sendCommand(commandFactory.setCommands.writeTimedParameters(settings));
                        break;

                    case 2:
                        settings.getSummary().setLow(Integer.parseInt(voltage));
                        if(spPassFail.getSelectedItemPosition() == 0) {
                            settings.getSummary().setScale(formatter.parseValue(tvMaxResistance.getText().toString()));
                        }
                        else {
                            settings.getSummary().setScale(0.0);
                        }
                        // Step voltage and step time are parsed back from the labels that were
                        // filled with " V" and " s" above.
                        settings.getSummary().setStep(Integer.parseInt(tvStepVoltage.getText().toString().replace("V", "").trim()));
                        settings.getSummary().setHigh(Integer.parseInt(tvStepTime.getText().toString().replace("s", "").trim()));
                        sendCommand(commandFactory.setCommands.writeSvtParameters(settings));
                        break;

                    case 3:
                        settings.getReading().setCode(Integer.parseInt(voltage));
                        if(spPassFail.getSelectedItemPosition() == 0) {
                            settings.getReading().setThreshold(formatter.parseValue(tvMaxResistance.getText().toString()));
                        }
                        else {
                            settings.getReading().setThreshold(0.0);
                        }
                        time = tvTime.getText().toString().split(":");
                        // Same minutes-and-seconds conversion as the timed case, stored as the
                        // ramp count.
                        settings.getReading().setCount((Integer.parseInt(time[0]) * 60) + Integer.parseInt(time[1]));
                        sendCommand(commandFactory.setCommands.writeRampParameters(settings));
                        break;

                    default:
                        break;
                }

                // The status stays at "updating" until a later response sets another message.
                statusMessage.set(R.string.updating);
                helper.clearAndHide(overlay);
            }
        });

        Button buttonCancel = (Button) testSetupView.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel sends nothing; any values edited in the sub-dialogs stay only in the
                // labels of the reused view.
                statusMessage.set(R.string.ready);
                helper.clearAndHide(overlay);
            }
        });
    }

    /**
     * Prepare dialog for time, date and general device configuration
     */
    private void showGeneralSetup() {
        // Prepare and show setup dialog
        final FrameLayout overlay = AppUtils.setLayoutContent(activity, R.id.overlay, generalSetupView);

        final TextView dateLabel = (TextView) generalSetupView.findViewById(R.id.device_date);
        final TextView timeLabel = (TextView) generalSetupView.findViewById(R.id.device_time);
        final TextView memoryLabel = (TextView) generalSetupView.findViewById(R.id.device_memory);

        final Spinner spinnerAutoConnect = helper.setupSpinnerFromResource(R.id.spinnerAutoConnection, R.array.enable_disable, generalSetupView);
        final Spinner spinnerDateFormat = helper.setupSpinnerFromResource(R.id.spinnerDateFormat, R.array.date_format, generalSetupView);
        final Spinner spinnerTimeFormat = helper.setupSpinnerFromResource(R.id.spinnerTimeFormat, R.array.time_format, generalSetupView);
        final Spinner spinnerDisplaySettings = helper.setupSpinnerFromResource(R.id.spinnerLanguage, R.array.language_options, generalSetupView);

        // Shows the device timestamp with the stored date and time codes, and the memory usage
        // percent taken from the last status poll (type 1).
        dateLabel.setText(formatter.formatDateStyle(settings.getRange(), settings.getTimestamp()));
        timeLabel.setText(formatter.formatTime(settings.getPrecision(), settings.getTimestamp()));
        memoryLabel.setText(settings.getRate() + " %");

        // The gauge row of the shared general setup layout is hidden on this screen.
        helper.findLinearLayout(R.id.line_gauge, generalSetupView).setVisibility(View.GONE);

        ImageButton eraseDataButton = (ImageButton) generalSetupView.findViewById(R.id.button_memory);
        eraseDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirmation dialog sized to full width. The erase command is sent only from its
                // yes button.
                final Dialog dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setContentView(R.layout.dialog_yes_no);
                dialog.getWindow().getAttributes().width = LinearLayout.LayoutParams.MATCH_PARENT;

                ((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.erase_memory);
                ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
                ((TextView) dialog.findViewById(R.id.message)).setText(R.string.erase_memory_confirm);

                Button noButton = (Button) dialog.findViewById(R.id.btn_no);
                noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                Button yesButton = (Button) dialog.findViewById(R.id.btn_yes);
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // After erasing, the memory label shows the wait text; it is filled again
                        // only when the dialog is next opened.
                        sendCommand(commandFactory.setCommands.eraseMemory());

                        statusMessage.set(R.string.erase_memory);
                        memoryLabel.setText(activity.getString(R.string.wait));
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });

        // Set current AutoConnect option selection
        if(settings.isActive())
            spinnerAutoConnect.setSelection(0);
        else
            spinnerAutoConnect.setSelection(1);

        // Set current DateFormat option selection
        switch (settings.getRange()) {
            // Device date code to spinner position: 1 → 1, 2 → 0, any other → 2. Save applies the
            // inverse mapping, so an unknown code is saved back as 0.
            case 1:
                spinnerDateFormat.setSelection(1);
                break;
            case 2:
                spinnerDateFormat.setSelection(0);
                break;
            default:
                spinnerDateFormat.setSelection(2);
                break;
        }

        // Set current TimeFormat option selection
        if(settings.getPrecision() != 4) {
            // Time code 4 maps to spinner position 0 and every other code to position 1, which
            // save writes back as 3. showTimePicker treats 4 as 24-hour.
            spinnerTimeFormat.setSelection(1);
        }
        else {
            spinnerTimeFormat.setSelection(0);
        }

        // Set current language option selection
        switch (settings.getDelay()) {
            // The device delay code selects the language spinner position directly for 0 and 1;
            // any other value shows position 2.
            case 0:
                spinnerDisplaySettings.setSelection(0);
                break;
            case 1:
                spinnerDisplaySettings.setSelection(1);
                break;
            default:
                spinnerDisplaySettings.setSelection(2);
                break;
        }

        // Preview the date with the selected format
        spinnerDateFormat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Previews the date with the candidate code, using the same mapping as save,
                // without changing settings.
                switch (i) {
                    case 0:
                        dateLabel.setText(formatter.formatDateStyle(2, settings.getTimestamp()));
                        break;
                    case 1:
                        dateLabel.setText(formatter.formatDateStyle(1, settings.getTimestamp()));
                        break;
                    default:
                        dateLabel.setText(formatter.formatDateStyle(0, settings.getTimestamp()));
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        spinnerTimeFormat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // timeFormat is stored for showTimePicker. It changes only here, so the picker's
                // 24-hour mode follows the latest spinner selection.
                timeLabel.setText(formatter.formatTime(i != 0 ? 3 : 4, settings.getTimestamp()));
                timeFormat = i != 0 ? 3 : 4;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        ImageButton dateButton = (ImageButton) generalSetupView.findViewById(R.id.button_date);
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });

        ImageButton timeButton = (ImageButton) generalSetupView.findViewById(R.id.button_time);
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimePicker(timeFormat);
            }
        });

        // Set actions for OK and Cancel buttons
        Button buttonOk  = (Button) generalSetupView.findViewById(R.id.buttonSave);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position 0 turns auto-connect on and 1 turns it off. The same value is passed to
                // Main below.
                switch(spinnerAutoConnect.getSelectedItemPosition()) {
                    case 0:
                        settings.setActive(true);
                        break;
                    case 1:
                        settings.setActive(false);
                        break;
                    default:
                        break;
                }

                int dateFormatCode;
                switch(spinnerDateFormat.getSelectedItemPosition()) {
                    case 0:
                        dateFormatCode = 2;
                        break;
                    case 1:
                        dateFormatCode = 1;
                        break;
                    default:
                        dateFormatCode = 0;
                        break;
                }

                // Position 0 gives time code 4 and any other position gives 3, mirroring how the
                // dialog was preset.
                int timeFormatCode = spinnerTimeFormat.getSelectedItemPosition() != 0 ? 3 : 4;

                int displayCode = 0;
                switch(spinnerDisplaySettings.getSelectedItemPosition()) {
                    case 0:
                        break;
                    case 1:
                        displayCode = 1;
                        break;
                    default:
                        displayCode = 2;
                        break;
                }

                // The codes are written into settings before writeSettings encodes them, and the
                // same codes go to Main.saveDisplayFormats.
                settings.setRange(dateFormatCode);
                settings.setPrecision(timeFormatCode);
                settings.setDelay(displayCode);

                statusMessage.set(R.string.updating);

                // The date and time are sent before the settings. The timestamp includes any edits
                // made through the date and time pickers.
                sendCommand(commandFactory.setCommands.setDateTime(settings.getTimestamp()));
                sendCommand(commandFactory.setCommands.writeSettings(settings));

                ((Main) activity).saveAutoConnect(settings.isActive());
                ((Main) activity).saveDisplayFormats(dateFormatCode, timeFormatCode);
                helper.clearAndHide(overlay);
            }
        });

        Button buttonCancel = (Button) generalSetupView.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statusMessage.set(R.string.ready);
                // Re-enables the test menu item that stop disabled before reading the general
                // settings. The save path leaves that to the type 9 response handler.
                testMenuItem.setEnabled(true);
                helper.clearAndHide(overlay);
            }
        });
    }

    /**
     * Show dialog to list all stored test results and allow opening, closing, exporting and deleting them
     */
    private void showFilesManager() {
        final View filesLayout = View.inflate(activity, R.layout.mpk257_files_manager, null);
        final FrameLayout overlay = AppUtils.setLayoutContent(activity, R.id.overlay, filesLayout);
        final ListView fileList = (ListView) filesLayout.findViewById(R.id.list_savedfiles);
        // Test numbers are padded to five digits; for example "42" becomes "00042". Each
        // testNumber must parse as an integer.
        final DecimalFormat decimalFormat = new DecimalFormat("00000");

        // Set buttons
        final Button deleteButton = (Button) filesLayout.findViewById(R.id.bt_delete);
        final Button openButton = (Button) filesLayout.findViewById(R.id.bt_open);
        final Button newButton = (Button) filesLayout.findViewById(R.id.bt_new);
        final Button renameButton = (Button) filesLayout.findViewById(R.id.bt_rename);
        final Button closeButton = (Button) filesLayout.findViewById(R.id.bt_close);
        final Button exportButton = (Button) filesLayout.findViewById(R.id.bt_export);

        // The new and rename buttons of the shared layout are not used on this screen.
        newButton.setVisibility(View.GONE);
        renameButton.setVisibility(View.GONE);

        // List current device files
        final List<TestRecord> sessions = deviceFiles.listSessions(TestController.deviceSerial, settings.getRange(), settings.getPrecision());

        // Check for empty file lists
        int selectionIndex = -1;
        // An empty or null list leaves the list without an adapter, and the check below disables
        // every file button.
        if(sessions != null && sessions.size() > 0) {
            String[] labels = new String[sessions.size()];

            for(int i = 0; i < sessions.size(); i++) {
                labels[i] = activity.getString(R.string.test_number) + " " +
                        decimalFormat.format(Integer.parseInt(sessions.get(i).testNumber)) + " - " +
                        sessions.get(i).date;

                // Show current record with checked icon
                if (currentTest != null &&
                    currentTest.getLabel().equals(sessions.get(i).serial) &&
                    ("" + currentTest.getType()).equals(sessions.get(i).testNumber)) {
                    // The open test is marked by matching label to serial and type to test number.
                    // It is preselected and cannot be opened again.
                    labels[i] += "  \u2705";
                    openButton.setEnabled(false);
                    selectionIndex = i;
                }
            }

            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    activity, android.R.layout.simple_list_item_activated_1, android.R.id.text1, labels);

            fileList.setAdapter(adapter);
            fileList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // With no match, selectionIndex stays -1 and nothing is checked, so the check after
            // this block disables every file button.
            fileList.setItemChecked(selectionIndex, true);

            fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Clicking an item enables delete, export and open. If the item is the current
                    // test, matched here by test number and formatted date, open is disabled and
                    // close is enabled instead.
                    deleteButton.setEnabled(true);
                    exportButton.setEnabled(true);

                    openButton.setEnabled(true);
                    closeButton.setEnabled(false);

                    if(sessions.size() > 0 && currentTest != null &&
                       ("" + currentTest.getType()).equals(sessions.get(i).testNumber) &&
                       formatter.formatDate(currentTest.getDate(), settings.getRange(), settings.getPrecision()).equals(sessions.get(i).date)) {
                        openButton.setEnabled(false);
                        closeButton.setEnabled(true);
                    }
                }
            });
        }

        // Check for new files and active selections
        if (sessions == null || sessions.size() <= 0 || fileList.getCheckedItemPosition() < 0) {
            // Runs when the list is empty or nothing is checked, which happens when the open test
            // is not in the list.
            deleteButton.setEnabled(false);
            openButton.setEnabled(false);
            closeButton.setEnabled(false);
            exportButton.setEnabled(false);
        }

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setContentView(R.layout.dialog_yes_no);
                dialog.getWindow().getAttributes().width = LinearLayout.LayoutParams.MATCH_PARENT;

                ((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.erase);
                ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
                ((TextView) dialog.findViewById(R.id.message)).setText(R.string.file_delete_all_confirm);

                Button noButton = (Button) dialog.findViewById(R.id.btn_no);
                noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                Button yesButton = (Button) dialog.findViewById(R.id.btn_yes);
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int selectedIndex = fileList.getCheckedItemPosition();
                        if (selectedIndex > -1) {
                            if(sessions == null) return;
                            // Drops the test's table. If it is the open test, the panels are
                            // cleared and only the mode is redrawn while connected.
                            deviceFiles.dropTable(sessions.get(selectedIndex).tableName);

                            if (currentTest != null &&
                                currentTest.getLabel().equals(sessions.get(selectedIndex).serial) &&
                                ("" + currentTest.getType()).equals(sessions.get(selectedIndex).testNumber)) {
                                currentTest = null;
                                setLimitedActionsEnabled(false);
                                graphA.clearData();
                                graphC.clearData();
                                graphB.clearData();
                                summaryPanel.clearData();
                                chartPanel.resetDisplay();

                                if(connectionFlag.isSet()) {
                                    chartPanel.showMode(settings);
                                }
                            }
                        }

                        dialog.dismiss();
                        helper.clearAndHide(overlay);
                        // Reopens the manager so the list is rebuilt from the database. The
                        // captured sessions list would still hold the dropped entry.
                        showFilesManager();
                    }
                });

                dialog.show();
            }
        });

        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int selectedIndex = fileList.getCheckedItemPosition();
                if (selectedIndex > -1) {
                    // The panels are cleared before loading. If the load fails, currentTest stays
                    // null and the method returns before hiding the overlay.
                    currentTest = null;
                    graphA.clearData();
                    graphC.clearData();
                    graphB.clearData();
                    summaryPanel.clearData();
                    chartPanel.resetDisplay();
                    if(sessions == null) return;

                    currentTest = deviceFiles.loadTestResult(sessions.get(selectedIndex).tableName);
                    if(currentTest != null && currentTest.getSettings() != null) {
                        currentTest.getSettings().setRange(settings.getRange());
                        currentTest.getSettings().setPrecision(settings.getPrecision());
                    }
                    String labelDai = "DAI ";
                    String labelPi = "PI ";
                    if(currentTest == null) return;
                    // getSamples holds the channel recorded when the test started. Only modes 0
                    // and 1 have DAI and PI times, which give labels like "DAI (1/10)".
                    if(currentTest.getSamples() == 0 || currentTest.getSamples() == 1) {
                        labelDai = "DAI " + "(" + currentTest.getPrimary().getPrimaryValue() + "/" + currentTest.getPrimary().getSecondaryIndex() + ")";
                        labelPi = "PI " + "(" + currentTest.getSecondary().getPrimaryValue() + "/" + currentTest.getSecondary().getSecondaryIndex() + ")";
                    }

                    summaryPanel.loadSamples(currentTest.getReadings());
                    summaryPanel.showRow(currentTest.getType());
                    summaryPanel.setSelectedRow(currentTest.getSamples());

                    // These summary slots match the live handlers: DAI → addColumn, PI → setUnit,
                    // current → setNote, capacitance → setLabel, discharge → setSubtitle.
                    summaryPanel.addColumn(formatter.formatPlain(currentTest.getPrimary().getPrimaryIndex()));
                    summaryPanel.setUnit(formatter.formatPlain(currentTest.getSecondary().getPrimaryIndex()));
                    summaryPanel.setNote(formatter.formatPlain(currentTest.getCurrent()));
                    summaryPanel.setLabel(formatter.formatCapacitance(currentTest.getCapacitance()));
                    summaryPanel.setSubtitle(formatter.formatPlain(currentTest.getDischarge()));
                    summaryPanel.addHeader(formatter.formatDate(currentTest.getDate(), settings.getRange(), settings.getPrecision()));
                    summaryPanel.addFooter(labelDai);
                    summaryPanel.addRow(labelPi);

                    graphA.loadSamples(currentTest.getReadings());
                    graphB.loadSamples(currentTest.getReadings());
                    graphC.loadSamples(currentTest.getReadings());

                    chartPanel.resetDisplay();

                    if(connectionFlag.isSet()) {
                        chartPanel.showMode(settings);
                    }
                    // Update global buttons
                    setLimitedActionsEnabled(true);
                    // A test opened from storage is already saved, so save stays off while the
                    // map, GPS, picture and record buttons turn on.
                    buttonManager.setImageButtonEnabled(saveButton, false);
                }
                helper.clearAndHide(overlay);
                // Runs even when nothing was selected, switching to page 4 after hiding the
                // overlay.
                pager.setCurrentItem(4, true);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing clears the open test and all panels, then reopens the manager so the
                // check mark disappears.
                fileList.clearChoices();

                currentTest = null;
                graphA.clearData();
                graphC.clearData();
                graphB.clearData();
                summaryPanel.clearData();
                chartPanel.resetDisplay();

                if(connectionFlag.isSet()) {
                    chartPanel.showMode(settings);
                }

                // Update global buttons
                setLimitedActionsEnabled(false);
                closeButton.setEnabled(false);
                openButton.setEnabled(false);
                deleteButton.setEnabled(false);
                helper.clearAndHide(overlay);
                showFilesManager();
            }
        });

        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The index is kept in a field so that setRange(204) can export it after Main has
                // asked for storage permission.
                selectedFileIndex = fileList.getCheckedItemPosition();

                // Check storage permission
                if (Main.storagePermissionGranted) {
                    generateReport(selectedFileIndex);
                }
                else {
                    ((Main) activity).requestPermissionsFor(204);
                }
            }
        });

        filesLayout.findViewById(R.id.bt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.clearAndHide(overlay);
            }
        });
    }

    /**
     * Use voice annotations recorder to add audio to the current file
     */
    private void exportCurrentFile() {
        // The voice note file is named by label and date millis, like the other files of the test.
        // The recorder is labelled with the test number.
        if(currentTest == null) return;
        File currentFile = deviceFiles.getAnnotationFile(currentTest.getLabel(),
                                                         "" + currentTest.getDate().getTime());
        dataExporter.setFile(currentFile);
        dataExporter.show("" + currentTest.getType());
    }

    /**
     * Show message while generating the report
     */
    private void createProgressDialog() {
        // Built once and reused for every report. RefreshHandler message 0 writes progress text
        // into its status view through setStatusText.
        progressDialog = new Dialog(activity);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setContentView(R.layout.progress_bar);
        ((TextView) progressDialog.findViewById(R.id.dlg_title)).setText(R.string.please_wait);
        ((TextView) progressDialog.findViewById(R.id.message)).setText(R.string.saving_data_in_pdf);
        progressDialog.findViewById(R.id.dlg_icon).setVisibility(View.GONE);
    }

    /**
     * Creates the pager adapter and takes the five fragments from it. Nearly every data path
     * writes to these fragments, so this must run before responses or flag changes. If the pager
     * is not in the layout, the method returns and the fragment fields stay as they were.
     */
    @Override
    public void reset() {
        ChartPagerAdapter adapter = new ChartPagerAdapter(
                activity.getSupportFragmentManager(), activity.getBaseContext(), maxCapacity);

        pager = (ViewPager) activity.findViewById(R.id.pager);
        if(pager == null) return;

        pager.setAdapter(adapter);
        // Keeps pages up to four positions away alive, so fragments that are off screen still
        // exist to receive readings.
        pager.setOffscreenPageLimit(4);

        // Get each fragment
        chartPanel = adapter.getAnalogFragment();
        graphA = adapter.getResistanceFragment();
        graphB = adapter.getVoltageFragment();
        graphC = adapter.getCurrentFragment();
        summaryPanel = adapter.getTableFragment();

        // The tab strip is styled with even tabs, a custom tab view and a grey indicator, then
        // bound to the pager.
        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) activity.findViewById(R.id.sliding_tabs);
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setCustomTabView(R.layout.custom_tab, 0);
        slidingTabLayout.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.chamfer_black_top, null));
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) { return Color.GRAY; }
        });
        // Attach the view pager to our tab strip
        slidingTabLayout.setViewPager(pager);
    }


    /**
     * Binds the action buttons inside layoutId. Each button that needs a permission asks Main with
     * its own request code (200 record, 201 picture, 202 GPS, 205 map), and setRange runs the same
     * action when that code comes back.
     */
    @Override
    public void showStatus(int layoutId) {
        controlButtonsLayout = (LinearLayout) activity.findViewById(layoutId);
        controlButtonsLayout.findViewById(R.id.bt_export).setVisibility(View.GONE);
        controlButtonsLayout.findViewById(R.id.bt_details).setVisibility(View.GONE);

        mapButton = (ImageButton) controlButtonsLayout.findViewById(R.id.btn_map);
        saveButton = (ImageButton) controlButtonsLayout.findViewById(R.id.bt_save);
        managerButton = (ImageButton) controlButtonsLayout.findViewById(R.id.bt_manager);
        gpsButton = (ImageButton) controlButtonsLayout.findViewById(R.id.bt_gps);
        pictureButton = (ImageButton) controlButtonsLayout.findViewById(R.id.bt_picture);
        recordButton = (ImageButton) controlButtonsLayout.findViewById(R.id.bt_record);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves only when a test exists. Afterwards all actions are enabled, and save is
                // turned off so the same test is not stored twice from this button.
                if (currentTest != null) {
                    deviceFiles.saveTestResult(currentTest);
                    setActionButtonsEnabled(true);
                    buttonManager.setImageButtonEnabled(saveButton, false);
                }
            }
        });

        managerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilesManager();
            }
        });

        // findViewById on a view whose own id matches returns that view, so this sets the listener
        // on pictureButton itself. The action opens the picture capture for the current test.
        pictureButton.findViewById(R.id.bt_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check permissions
                if (Main.cameraPermissionGranted) {
                    sharePdf();
                } else {
                    ((Main) activity).requestPermissionsFor(201);
                }
            }
        });

        gpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check permissions
                if (Main.locationPermissionGranted) {
                    showGpsDialog();
                } else {
                    ((Main) activity).requestPermissionsFor(202);
                }
            }
        });

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Main.audioPermissionGranted) {
                    exportCurrentFile();
                } else {
                    ((Main) activity).requestPermissionsFor(200);
                }
            }
        });

        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check permissions
                if (Main.storagePermissionGranted) {
                    saveLocation();
                } else {
                    ((Main) activity).requestPermissionsFor(205);
                }
            }
        });

        // Everything starts disabled except the files manager, which works without a current test.
        setActionButtonsEnabled(false);
        buttonManager.setImageButtonEnabled(managerButton, true);
    }

    /**
     * Stores the date and time format codes. listSessions and formatDate use them to build the
     * labels that the files manager compares.
     */
    @Override
    public void showProgress(int range, int precision) {
        settings.setRange(range);
        settings.setPrecision(precision);
    }

    //* --------------------------------------------- MESSAGES HANDLER ----------------------------------------------> */
    @Override
    public void showMessage(int type, String message) {
        // Dispatches a device response by type. Most cases parse message into settings or
        // currentTest and then set a status message, which update turns into a coloured status bar
        // entry. Types not listed are ignored.
        switch (type) {

            // The first general settings read after connecting, or after a type 38 refresh, is
            // stored silently and clears awaitingFirstRead. Later reads, such as the one stop
            // requests, open the general setup dialog with the fresh values.
            case 8:
                // Save the general settings read from the device
                commandFactory.responseParser.parseGeneralSettings(settings, message);
                if(!awaitingFirstRead) {
                    showGeneralSetup();
                }
                else {
                    awaitingFirstRead = false;
                }
                break;

            // Sets ready and re-enables the test menu item that stop disabled.
            case 9:
                statusMessage.set(R.string.ready);
                testMenuItem.setEnabled(true);
                break;

            // After 4.5 s, if the test still has not started while the stop button is showing, the
            // warning and running flags are cleared with force and the start is reported as
            // cancelled.
            case 10:
                // Cancel the start when the test did not begin in time
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!testRunningFlag.isSet() && stopButton.getVisibility() == View.VISIBLE) {
                            testRunningFlag.force(false);
                            warningFlag.force(false);
                            statusMessage.set(R.string.test_cancelled);
                        }
                    }
                }, 4500L);
                break;

            case 11:
                // Compares the command codes. The stop button is re-enabled for any echoed command
                // except the stop command itself.
                if(!Codec.extractCode(commandFactory.setCommands.stopTest().getCommand()).equals(Codec.extractCode(message))) {
                    buttonManager.setButtonEnabled(stopButton, true);
                }
                break;

            case 14:
                // The test voltage is stored in settings' samples field, which the setup dialog
                // shows and update refreshes.
                settings.setSamples(commandFactory.responseParser.parseTestVoltage(message));
                statusMessage.set(R.string.test_voltage_was_read);
                break;

            case 15:
                chartPanel.showMode(settings);
                break;

            case 18:
                // Stores the capacitance result. With firmware 1 or later and dielectric enabled,
                // a discharge result (type 22) is still expected, so the buttons stay disabled.
                // Otherwise the test is finished here and save is offered when readings were kept.
                currentTest.setCapacitance(commandFactory.responseParser.parseCapacitance(message));
                chartPanel.setResultCapacitance(currentTest.getCapacitance());
                summaryPanel.setLabel(formatter.formatCapacitance(currentTest.getCapacitance()));
                if (firmwareVersion >= 1 && settings.isLocked()) {
                    statusMessage.set(R.string.calc_dd);
                }
                else {
                    statusMessage.set(R.string.md_test_finished);
                    buttonManager.setImageButtonEnabled(managerButton, true);
                    setButtonsEnabled(true);
                    if(currentTest != null && currentTest.getReadings().size() > 0) {
                        buttonManager.setImageButtonEnabled(saveButton, true);
                    }
                    else {
                        buttonManager.setImageButtonEnabled(saveButton, false);
                    }
                }
                break;

            case 19:
                // PI is kept in the secondary index. The status poll keeps asking for it while
                // this value is 0 or below.
                currentTest.getSecondary().setPrimaryIndex(commandFactory.responseParser.parsePi(message));
                chartPanel.setResultPi(currentTest.getSecondary().getPrimaryIndex());
                summaryPanel.setUnit(formatter.formatPlain(currentTest.getSecondary().getPrimaryIndex()));
                break;

            case 20:
                // Current is kept on the test. The status poll keeps asking for it while it is
                // negative.
                currentTest.setCurrent(commandFactory.responseParser.parseCurrent(message));
                chartPanel.setResultSvt(currentTest.getCurrent());
                summaryPanel.setNote(formatter.formatPlain(currentTest.getCurrent()));
                break;

            case 21:
                // DAI is kept in the primary index and asked for while it is 0 or below, in the
                // same way as PI.
                currentTest.getPrimary().setPrimaryIndex(commandFactory.responseParser.parseDai(message));
                chartPanel.setResultDai(currentTest.getPrimary().getPrimaryIndex());
                summaryPanel.addColumn(formatter.formatPlain(currentTest.getPrimary().getPrimaryIndex()));
                break;

            case 22:
                // The discharge result is the last one of a test, so this case finishes the test
                // the same way the capacitance case does when no discharge is expected.
                currentTest.setDischarge(commandFactory.responseParser.parseDischarge(message));
                chartPanel.setResultDd(currentTest.getDischarge());
                summaryPanel.setSubtitle(formatter.formatPlain(currentTest.getDischarge()));
                statusMessage.set(R.string.md_test_finished);
                buttonManager.setImageButtonEnabled(managerButton, true);
                setButtonsEnabled(true);
                if(currentTest != null && currentTest.getReadings().size() > 0) {
                    buttonManager.setImageButtonEnabled(saveButton, true);
                }
                else {
                    buttonManager.setImageButtonEnabled(saveButton, false);
                }
                break;

            case 26:
                // The stored mode decides whether the voltage button may be enabled, so the button
                // is re-evaluated right away.
                settings.setChannel(commandFactory.responseParser.parseOperationMode(message));
                statusMessage.set(R.string.operation_mode_was_read);
                setVoltageButtonEnabled(true);
                break;

            // Each parameter response replaces the matching settings sub-object with a freshly
            // parsed one.
            case 28: {
                statusMessage.set(R.string.manual_parameters_was_read);
                Profile profile = commandFactory.responseParser.parseManualParameters(message);
                settings.setStatus(profile);
                break;
            }

            case 30: {
                statusMessage.set(R.string.timed_parameters_was_read);
                Configuration configuration = commandFactory.responseParser.parseTimedParameters(message);
                settings.setDetails(configuration);
                break;
            }

            case 32: {
                statusMessage.set(R.string.svt_parameters_was_read);
                Range range = commandFactory.responseParser.parseSvtParameters(message);
                settings.setSummary(range);
                break;
            }

            // Ramp parameters are the last query in the read bursts of setMode(2) and type 38, so
            // this case also sets ready and redraws the mode.
            case 34: {
                statusMessage.set(R.string.ramp_parameters_was_read);
                Threshold threshold = commandFactory.responseParser.parseRampParameters(message);
                settings.setReading(threshold);
                statusMessage.set(R.string.ready);
                chartPanel.showMode(settings);
                break;
            }

            // These four types share one path: redraw the mode, set ready unless a test is
            // running, and re-evaluate the voltage button.
            case 29:
            case 31:
            case 33:
            case 35:
                chartPanel.resetDisplay();
                chartPanel.showMode(settings);
                if(!testRunningFlag.isSet()) {
                    statusMessage.set(R.string.ready);
                }
                setVoltageButtonEnabled(true);
                break;

            // The buzzer is written back to buzzerValue (200) whenever the device reports another
            // value.
            case 37:
                if (commandFactory.responseParser.parseBuzzer(message) != buzzerValue) {
                    sendCommand(commandFactory.setCommands.setBuzzer(buzzerValue));
                }
                statusMessage.set(R.string.buzzer_param_was_read);
                break;

            // Re-reads every setting. awaitingFirstRead is set again so the general settings reply
            // is stored without opening the dialog.
            case 38:
                awaitingFirstRead = true;
                sendCommand(commandFactory.queryCommands.readOperationMode());
                sendCommand(commandFactory.queryCommands.readBuzzer());
                sendCommand(commandFactory.queryCommands.readGeneralSettings());
                sendCommand(commandFactory.queryCommands.readManualParameters());
                sendCommand(commandFactory.queryCommands.readTimedParameters());
                sendCommand(commandFactory.queryCommands.readSvtParameters());
                sendCommand(commandFactory.queryCommands.readRampParameters());
                break;

            // Any timeout above 1000 is written back as 1000; 1000 or less is left alone.
            case 39:
                if (commandFactory.responseParser.parseTimeout(message) > 1000) {
                    sendCommand(commandFactory.setCommands.setTimeout(1000));
                }
                break;

            case -16:
                // Stored statically. The setup dialog and the end-of-test branches use it to
                // decide whether capacitance and dielectric features exist, treating anything
                // below 1 as absent.
                firmwareVersion = commandFactory.responseParser.parseFirmware(message);
                Log.e(logTag, "Firmware: " + firmwareVersion);
                statusMessage.set(R.string.firmware_was_read);
                break;

            // Type -12 triggers a memory map query, and its reply (type -9) sets the static map
            // that replaced the constructor's value of 4.
            case -12:
                sendCommand(commandFactory.queryCommands.readMemoryMap());
                break;

            case -9:
                ProtocolCodec.setMemoryMap(commandFactory.responseParser.parseMemoryMap(message));
                statusMessage.set(R.string.memory_map_was_read);
                break;

            case -4:
                settings.setLocked(commandFactory.responseParser.parseDielectricEnabled(message));
                break;

            case -1:
                settings.setValid(commandFactory.responseParser.parseCapacitanceEnabled(message));
                break;

            // The status poll. It updates the flags, memory usage and battery, handles readings
            // and result queries, and ends by mirroring the flags into the observables.
            case 1: {
                // Device status
                boolean[] flags = commandFactory.responseParser.parseFlags(message);
                settings.setFlags(flags);
                settings.setRate(commandFactory.responseParser.parseMemoryUsage(message));
                mainActivity.setBatteryLevel(settings.getBatteryLevel());
                // Flag 12 reports changed configuration; the change is acknowledged to the device.
                if(settings.isFlagSet(12)) {
                    statusMessage.set(R.string.md_configurations_changed);
                    sendCommand(commandFactory.setCommands.acknowledgeChanges());
                }

                if(settings.isFlagSet(0)) {
                    statusMessage.set(R.string.md_test_running);
                }

                // Runs only from the poll after the one that raised flag 0, because
                // testRunningFlag is set at the end of this case and update creates currentTest
                // then.
                if (testRunningFlag.isSet()) {
                    // Fill the test header once the test number is known
                    if(currentTest.getType() <= 0) {
                        // The test number is taken once, from the first poll in which the type is
                        // still 0 or below, and the header and row are filled at that point.
                        currentTest.setType(commandFactory.responseParser.parseTestNumber(message));
                        chartPanel.setTestNumber(currentTest.getType());

                        summaryPanel.setSelectedRow(currentTest.getSamples());
                        summaryPanel.showRow(currentTest.getType());
                        summaryPanel.addHeader(formatter.formatDate(currentTest.getDate(), settings.getRange(), settings.getPrecision()));

                        String labelDai = "DAI";
                        String labelPi = "PI";
                        // Only the manual and timed modes show their DAI and PI times; other modes
                        // keep the bare labels.
                        switch (settings.getChannel()) {
                            case 0:
                                labelDai = "DAI " + "(" + settings.getStatus().getMinimum() + "/" + settings.getStatus().getMaximum() + ")";
                                labelPi  = "PI " + "(" + settings.getStatus().getLowLimit() + "/" + settings.getStatus().getHighLimit() + ")";
                                break;
                            case 1:
                                labelDai = "DAI " + "(" + settings.getDetails().getTimeout() + "/" + settings.getDetails().getFlags() + ")";
                                labelPi  = "PI " + "(" + settings.getDetails().getSampleRate() + "/" + settings.getDetails().getSampleCount() + ")";
                                break;
                            default:
                                break;
                        }

                        summaryPanel.addFooter(labelDai);
                        summaryPanel.addRow(labelPi);
                    }


                    // Append new reading to current measurement
                    if(message.length() > 40) {
                        // Messages longer than 40 characters carry a reading; shorter ones carry
                        // only the status.
                        DualReading reading = commandFactory.responseParser.parseReading(message);
                        updateTestData(reading, true, false);
                        // Save only every fifth second from the fifteenth on
                        if (reading.getTime() >= 15 && (reading.getTime() % 5) == 0) {
                            // Readings are kept only at 15 s and on every fifth second after it,
                            // replacing a kept reading with the same time. Example: 15 and 20 are
                            // kept, 17 and 22 are only shown, and a second reading at 20 replaces
                            // the first.
                            if(currentTest.getReadings().size() > 0 &&
                               currentTest.getLastReading().getTime() == reading.getTime()) {
                                currentTest.getReadings().remove(currentTest.getReadings().size() - 1);
                            }

                            currentTest.addReading(reading);
                        }
                    }

                    // Each poll queries DAI, PI and current while their flag is up and no value
                    // has arrived yet.
                    if(settings.isFlagSet(6) && currentTest.getPrimary().getPrimaryIndex() <= 0.0) {
                        sendCommand(commandFactory.queryCommands.readDai());
                    }
                    if(settings.isFlagSet(5) && currentTest.getSecondary().getPrimaryIndex() <= 0.0) {
                        sendCommand(commandFactory.queryCommands.readPi());
                    }
                    if(settings.isFlagSet(7) && currentTest.getCurrent() < 0.0) {
                        sendCommand(commandFactory.queryCommands.readCurrent());
                    }
                    // While a test runs, each poll queues the next one with argument 10.
                    sendCommand(commandFactory.queryCommands.readStatus(10));
                }
                else if(message.length() > 40) {
                    // Outside a running test, readings are shown as live, and every reading from
                    // 15 s on is kept when a test exists, not only every fifth second.
                    DualReading reading = commandFactory.responseParser.parseReading(message);
                    updateTestData(reading, true, true);
                    if(reading.getTime() >= 15 && currentTest != null) {
                        if(currentTest.getReadings().size() > 0 &&
                           currentTest.getLastReading().getTime() == reading.getTime()) {
                            currentTest.getReadings().remove(currentTest.getReadings().size() - 1);
                        }

                        currentTest.addReading(reading);
                    }
                }

                // Flags 4 and 8 ask for capacitance and discharge while the stored value is still
                // negative, so each one is requested until it arrives.
                if(settings.isFlagSet(4)) {
                    if (currentTest != null &&
                        currentTest.getCapacitance() < 0) {
                        sendCommand(commandFactory.queryCommands.readCapacitance());
                    }
                }
                if(settings.isFlagSet(8)) {
                    if (currentTest != null &&
                        currentTest.getDischarge() < 0.0) {
                        sendCommand(commandFactory.queryCommands.readDischarge());
                    }
                }

                // The flags are mirrored last, after the reading has been handled. Raising
                // testRunningFlag here makes update start a new currentTest.
                printerFlag.set(settings.isFlagSet(1));
                filterFlag.set(settings.isFlagSet(2));
                testRunningFlag.set(settings.isFlagSet(0));
                overlayFlag.set(settings.isFlagSet(13));
                break;
            }

            // Type 4 responses are answered with a status acknowledgement.
            case 4:
                sendCommand(commandFactory.setCommands.acknowledgeStatus());
                break;

            default:
                break;
        }
    }

    //* --------------------------------------------------- GPS Control ---------------------------------------------> */
    @Override
    public void onResult(int result, String[] data) {
        // Result 0 shows the waiting icon. Result 1 carries four numbers, in the order
        // showGpsDialog displays them, which are stored on the test and saved. Result 2 restores
        // the GPS icon without data.
        switch (result) {
            case 0:
                buttonManager.setImageButtonResourceState(gpsButton, R.drawable.ic_wait, false);
                break;
            case 1:
                if (data != null && currentTest != null) {
                    currentTest.setAverage(Double.parseDouble(data[0]));
                    currentTest.setMinValue(Double.parseDouble(data[1]));
                    currentTest.setMaxValue(Double.parseDouble(data[2]));
                    currentTest.setStdDev(Double.parseDouble(data[3]));

                    // Save GPS updates only
                    deviceFiles.saveGpsData(currentTest);
                }
                buttonManager.setImageButtonResourceState(gpsButton, R.drawable.ic_gps_50, true);
                break;
            case 2:
                buttonManager.setImageButtonResourceState(gpsButton, R.drawable.ic_gps_50, true);
                break;
            default:
                break;
        }
    }

    /**
     * Keep the menu reference and adjust the result panel
     *
     * @param menu The options menu
     * @param id Id of the test menu item
     */
    @Override
    public void prepareMenu(Menu menu, int id) {
        // Keeps the menu and id for stop. The menu item is looked up only once.
        optionsMenu = menu;
        menuId = id;
        if (testMenuItem == null) {
            testMenuItem = menu.findItem(id);
        }

        // Nothing more happens until the result fragment has created its view.
        if (chartPanel.getView() == null) return;

        helper.autoSizeText((TableRow) chartPanel.getView().findViewById(R.id.container_resistance),
                ((TextView) chartPanel.getView().findViewById(R.id.lb_resistance)));

        chartPanel.resetDisplay();
    }

    @Override
    public void attachLayout(LinearLayout viewGroup) {
        // Inflate controls
        View layout = View.inflate(activity, buttonLayoutId, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) activity.getResources().getDimension(R.dimen.md15kvr_controls_height));
        layout.setLayoutParams(lp);

        // Replaces whatever the container held with the control buttons.
        viewGroup.removeAllViews();
        viewGroup.addView(layout);

        startButton = (Button)       layout.findViewById(R.id.bt_start);
        // Start is a hold-to-start button: the countdown reports to StartHandler, which sends the
        // start command only when the countdown completes.
        new HoldCountDownTimer(3000L, 100L, startButton, new StartHandler(this));

        stopButton = (Button)        layout.findViewById(R.id.bt_stop);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stopping before the test is running counts as a cancellation.
                if(!testRunningFlag.isSet()) {
                    statusMessage.set(R.string.test_cancelled);
                }
                sendCommandToMain(commandFactory.setCommands.stopTest());
                buttonManager.setButtonEnabled(stopButton, false);
            }
        });

        printerButton = (ImageButton) layout.findViewById(R.id.bt_printer);
        printerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the wait icon until a status poll mirrors the printer flag and update sets
                // the real icon. The status read is queued right after the toggle.
                printerButton.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_wait, null));
                sendCommand(commandFactory.setCommands.togglePrinter());
                sendCommand(commandFactory.queryCommands.readStatus(2));
            }
        });

        filterButton = (ImageButton) layout.findViewById(R.id.bt_filter);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle-then-read sequence as the printer button, for the filter.
                filterButton.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_wait, null));
                sendCommand(commandFactory.setCommands.toggleFilter());
                sendCommand(commandFactory.queryCommands.readStatus(2));
            }
        });

        voltageButton = (Button) layout.findViewById(R.id.bt_voltage);
        // The controller is passed to the voltage dialog so it can send commands and observe
        // updates.
        final TestController voltageListener = this;
        voltageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.showVoltageStepDialog(settings, voltageListener, commandFactory);
            }
        });

        setupButton = (ImageButton)  layout.findViewById(R.id.bt_setup);
        setupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSetupDialog();
            }
        });

        // Reset flags to update views
        testRunningFlag.set(false);
        // Resetting the flags makes update apply the disconnected, idle state to the new buttons
        // and icons.
        connectionFlag.set(false);
        printerFlag.set(false);
        filterFlag.set(false);
    }

    /**
     * Send a command to the device through the main activity
     *
     * @param command    The command to send
     */
    public void sendCommand(DeviceCommand command) {
        ((Main)activity).addListener(command);
    }

    /**
     * Requires the progress dialog, so it is only called while a report is being built.
     */
    public void setStatusText(String progressLabel) {
        TextView tvStatus = (TextView) progressDialog.findViewById(R.id.status);
        tvStatus.setText(progressLabel);
    }

    /**
     * Show a message on the main activity status bar
     *
     * @param message The text to show
     */
    public void showStatusMessage(String message, int imageResId, boolean clearPrevious) {
        ((Main)activity).showMessage(message, imageResId, clearPrevious);
    }

    /**
     * The active flag is the auto-connect setting: isRunning reads it, and the general setup saves
     * it as auto-connect.
     */
    @Override
    public void setEnabledState(boolean enabled) {
        settings.setActive(enabled);
    }

    @Override
    public DeviceCommand getCurrentMeasurement() {
        // The periodic request is a status read with argument 2, answered as type 1.
        return commandFactory.queryCommands.readStatus(2);
    }

    /**
     * Update controls according to the connection state
     * @param nMode new connection state
     */
    @Override
    public void setMode(int nMode) {
        // Modes 0 and 5 mark a disconnect, offer save for a running test with kept readings, and
        // fall through to stopping the test. Mode 2 starts the full settings read burst. Mode 3
        // only clears the connection. Any other mode is ignored.
        switch(nMode) {
            case 0:
                connectionFlag.set(false);
                warningFlag.set(false);

                if(testRunningFlag.isSet() && currentTest != null &&
                        currentTest.getReadings().size() > 0) {
                    buttonManager.setImageButtonEnabled(saveButton, true);
                }
                break;

            case 2:
                connectionFlag.set(true);

                statusMessage.set(R.string.read_general_params);
                sendCommand(commandFactory.queryCommands.readDeviceInfo());
                sendCommand(commandFactory.queryCommands.readCapacitanceSetting());
                sendCommand(commandFactory.queryCommands.readDielectricSetting());
                sendCommand(commandFactory.queryCommands.readGeneralSettings());
                sendCommand(commandFactory.queryCommands.readTimeout());
                sendCommand(commandFactory.queryCommands.readOperationMode());
                sendCommand(commandFactory.queryCommands.readBuzzer());
                sendCommand(commandFactory.queryCommands.readManualParameters());
                sendCommand(commandFactory.queryCommands.readTimedParameters());
                sendCommand(commandFactory.queryCommands.readSvtParameters());
                sendCommand(commandFactory.queryCommands.readRampParameters());
                // Returns so a connection does not clear the running flag or touch the manager
                // button.
                return;

            case 3:
                connectionFlag.set(false);
                return;

            case 5:
                connectionFlag.set(false);
                warningFlag.set(false);

                if(testRunningFlag.isSet() && currentTest != null &&
                        currentTest.getReadings().size() > 0) {
                    buttonManager.setImageButtonEnabled(saveButton, true);
                }
                break;

            default:
                return;
        }

        // Reached only from modes 0 and 5.
        testRunningFlag.set(false);
        buttonManager.setImageButtonEnabled(managerButton, true);
    }

    public void sendCommandToMain(DeviceCommand command) {
        ((Main)activity).removeListener(command);
    }

    @Override
    public void stop() {
        // Disables the test menu item and reads firmware, memory map and general settings. Because
        // awaitingFirstRead is normally false by then, the general settings reply opens the
        // general setup dialog.
        statusMessage.set(R.string.read_general_params);
        if(testMenuItem == null) {
            testMenuItem = optionsMenu.findItem(menuId);
        }
        testMenuItem.setEnabled(false);

        sendCommand(commandFactory.queryCommands.readFirmware());
        sendCommand(commandFactory.queryCommands.readMemoryMap());
        sendCommand(commandFactory.queryCommands.readGeneralSettings());
    }

    @Override
    public void setRange(int request) {
        // Runs the action tied to a permission request code once Main reports it: 200 voice note,
        // 201 picture, 202 GPS, 204 report export of the remembered file, 205 map.
        switch (request) {
            case 200:
                exportCurrentFile();
                break;

            case 201:
                sharePdf();
                break;

            case 202:
                showGpsDialog();
                break;

            case 204:
                generateReport(selectedFileIndex);
                break;

            case 205:
                saveLocation();
                break;

            default:
                break;
        }
    }

    /**
     * Show the picker and allow time change
     *
     */
    public void showTimePicker(int timeFormat) {
        // The picker opens at the device timestamp and uses 24-hour mode only for time code 4.
        Calendar c = new GregorianCalendar();
        c.setTime(settings.getTimestamp());
        int Hour = c.get(Calendar.HOUR_OF_DAY);
        int Minute = c.get(Calendar.MINUTE);
        boolean use24hr = timeFormat == 4;
        TimePickerDialog timePickerDialog = new TimePickerDialog(activity, timeSetListener, Hour, Minute, use24hr);
        timePickerDialog.show();
    }

    /**
     * @return whether auto connection is enabled
     */
    @Override
    public boolean isRunning() {
        // Reports the auto-connect setting stored in settings.
        return settings.isActive();
    }

    @Override
    public void finish() {
        // Releases the GPS tracker and the picture capture.
        if(optionsDialog != null) {
            optionsDialog.release();
        }

        if(notifier != null) {
            notifier.release();
        }
    }

    /**
     * Handle the state changes of the picture capture
     *
     * @param state represent the current status of the picture capture
     */
    @Override
    public void onStateChanged(final int state) {
        // The callback is moved to the UI thread before the button is changed. State 0 shows the
        // wait icon and disables the button, state 1 restores it, and any other state is ignored.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int drawable;
                boolean enabled;
                switch (state) {
                    case 0:
                        drawable = R.drawable.ic_wait;
                        enabled = false;
                        break;
                    case 1:
                        drawable = R.drawable.ic_picture_small;
                        enabled = true;
                        break;
                    default:
                        return;
                }
                buttonManager.setImageButtonResource(R.id.bt_picture, drawable, enabled);
            }
        });
    }

    /**
     * Open the picture capture for the current test
     */
    public void sharePdf() {
        // Opens the picture capture for the current test's data file, the same file generateReport
        // uses.
        if(deviceFiles == null || currentTest == null) return;

        File currentFile = deviceFiles.getDataFile(currentTest.getLabel(), "" + currentTest.getDate().getTime());
        notifier.showPicture(currentFile);
    }

    /**
     * Start GPS updates or show the stored location of the current test
     */
    public void showGpsDialog() {
        // A standard deviation of 0.0 means no fix is stored yet, so new updates start. Otherwise
        // the stored values are shown in the order onResult saved them.
        if(currentTest == null) return;
        if(currentTest.getStdDev() == 0.0) {
            // Call current position interface
            optionsDialog.startUpdates();
        }
        else {
            // Show previous GPS data
            String[] currentStats = {
                    "" + currentTest.getAverage(),
                    "" + currentTest.getMinValue(),
                    "" + currentTest.getMaxValue(),
                    "" + currentTest.getStdDev()
            };
            optionsDialog.showFixDetails(currentStats);
        }
    }

    /**
     * Show the picker to allow date change
     *
     */
    public void showDatePicker() {
        Calendar c = new GregorianCalendar();
        c.setTime(settings.getTimestamp());
        int Year = c.get(Calendar.YEAR);
        int Month = c.get(Calendar.MONTH);
        // Calendar months are zero-based, as DatePickerDialog expects, and DATE is the day of the
        // month.
        int Day = c.get(Calendar.DATE);
        DatePickerDialog datePickerDialog = new DatePickerDialog(activity, dateSetListener, Year, Month, Day);
        datePickerDialog.show();
    }

    /**
     * Act upon changes on the main flags
     *
     * @param observable The observable object
     * @param data the data parameter is passed to the notifyObservers method.
     */
    @Override
    public void update(Observable observable, Object data) {
        // Observable flags drive the buttons, the settings observable refreshes the test voltage,
        // and the status value selects the colour of the status bar.
        if(observable instanceof ObservableFlag) {
            ObservableFlag flag = (ObservableFlag) observable;
            // Set overall button state
            if (flag.id == warningFlag.id) {
                if (flag.isSet()) {
                    statusMessage.set(R.string.md_warning_test_start);
                    startButton.setVisibility(View.GONE);
                    stopButton.setVisibility(View.VISIBLE);
                    buttonManager.setButtonEnabled(stopButton, true);
                    return;
                }
                startButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.GONE);
            }
            else if (flag.id == testRunningFlag.id) {
                // Test start: clears every panel, shows page 0 and creates a new test dated now,
                // carrying the current settings and channel.
                if (flag.isSet()) {
                    warningFlag.set(false);
                    chartPanel.resetDisplay();
                    graphC.clearData();
                    graphB.clearData();
                    graphA.clearData();
                    summaryPanel.clearData();
                    chartPanel.showMode(settings);
                    pager.setCurrentItem(0);

                    if(testMenuItem != null) {
                        testMenuItem.setEnabled(false);
                    }

                    currentTest = new Measurement2(deviceCode, deviceSerial);
                    currentTest.setDate(new Date());
                    currentTest.setSettings(settings);
                    // The channel is stored in samples; opening a stored test uses it to choose
                    // the DAI and PI labels.
                    currentTest.setSamples(settings.getChannel());

                    startButton.setVisibility(View.GONE);
                    stopButton.setVisibility(View.VISIBLE);

                    buttonManager.setButtonEnabled(stopButton, true);
                    buttonManager.setImageButtonEnabled(setupButton, false);
                    setActionButtonsEnabled(false);
                    return;
                }

                // Test end: start returns and the setup button is enabled, while the other buttons
                // stay off until the results decide.
                if(testMenuItem != null) {
                    testMenuItem.setEnabled(true);
                }

                startButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.GONE);
                buttonManager.setImageButtonEnabled(setupButton, true);

                setButtonsEnabled(false);

                // With firmware below 1 or capacitance enabled, the capacitance result (type 18)
                // is still expected and finishes the test. Otherwise the test finishes here.
                if (firmwareVersion < 1 || settings.isValid()) {
                    statusMessage.set(R.string.md_calculating_capacitance);
                    return;
                }

                statusMessage.set(R.string.md_test_finished);

                buttonManager.setImageButtonEnabled(managerButton, true);
                setButtonsEnabled(true);
                if(currentTest != null && currentTest.getReadings().size() > 0) {
                    buttonManager.setImageButtonEnabled(saveButton, true);
                }
                else {
                    buttonManager.setImageButtonEnabled(saveButton, false);
                }
                return;
            }
            else if (flag.id == connectionFlag.id) {
                setButtonsEnabled(flag.isSet());
                statusMessage.set(R.string.open_port);

                // On disconnect, the next connection's first general settings read is stored
                // silently again. Channel -1 keeps the voltage button disabled until a mode is
                // read.
                if(!flag.isSet()) {
                    // Reset watch flag for next connection
                    awaitingFirstRead = true;
                    settings.setChannel(-1);
                    if (chartPanel != null) {
                        chartPanel.clearMeasurementLabels();
                    }
                }
                return;
            }
            else if (flag.id == printerFlag.id) {
                setPrinterIcon(flag.isSet());
                return;
            }
            else if (flag.id == filterFlag.id) {
                setFilterIcon(flag.isSet());
                return;
            }
            else if (flag.id == overlayFlag.id) {
                // Overlay set shows the remote lock and leaves only stop usable. Overlay cleared
                // falls through and enables the buttons.
                if (flag.isSet()) {
                    helper.showRemoteLockedOverlay(R.id.overlay);
                    setButtonsEnabled(false);
                    buttonManager.setButtonEnabled(stopButton, true);
                    return;
                }
            }
            else {
                return;
            }
            // Reached only when the warning flag or the overlay flag is cleared; every other flag
            // change returns earlier.
            setButtonsEnabled(true);
        }
        else if(observable instanceof SettingsObservable) {
            SettingsObservable value = (SettingsObservable) observable;
            // Id 1 refreshes the manual voltage label of the setup view from settings.
            if(value.id == 1) {
                // Show the updated test voltage
                if(testSetupView != null) {
                    TextView tvManualVoltage = (TextView) testSetupView.findViewById(R.id.tvManualVoltage);
                    tvManualVoltage.setText("" + settings.getSamples());
                }
            }
        }
        else if(observable instanceof ObservableValue) {
            final ObservableValue value = (ObservableValue) observable;
            if(value.id == statusMessage.id) {
                // Yellow and red messages are shown with clearPrevious true. Green messages and
                // the cancellation are shown with false.
                switch (value.get()) {
                    // Yellow backgrounds
                    case R.string.buzzer_param_was_read:
                    case R.string.calc_dd:
                    case R.string.erase_memory:
                    case R.string.firmware_was_read:
                    case R.string.manual_parameters_was_read:
                    case R.string.md_calculating_capacitance:
                    case R.string.md_configurations_changed:
                    case R.string.md_warning_test_start:
                    case R.string.memory_map_was_read:
                    case R.string.operation_mode_was_read:
                    case R.string.ramp_parameters_was_read:
                    case R.string.read_general_params:
                    case R.string.svt_parameters_was_read:
                    case R.string.test_voltage_was_read:
                    case R.string.timed_parameters_was_read:
                    case R.string.updating:
                        showStatusResource(value.get(), R.drawable.chamfer_small_yellow, true);
                        break;

                    // Green backgrounds
                    case R.string.md_test_finished:
                    case R.string.open_port:
                    case R.string.ready:
                        showStatusResource(value.get(), R.drawable.chamfer_small_green, false);
                        break;

                    // Red background
                    case R.string.md_test_running:
                        showStatusResource(value.get(), R.drawable.chamfer_small_red, true);
                        break;

                    // Yellow background
                    case R.string.test_cancelled:
                        showStatusResource(value.get(), R.drawable.chamfer_small_yellow, false);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handler for the report generation progress
     */
    public static class RefreshHandler extends Handler {
        /**
         * Holds the controller weakly, so posted messages do not keep the controller alive.
         */
        private final WeakReference<TestController> activityRef;
        public RefreshHandler(TestController controller) {
            this.activityRef = new WeakReference<TestController>(controller);
        }

        @Override
        public void handleMessage(Message message) {
            TestController controller = activityRef.get();

            switch (message.what) {
                // What 0 carries the progress text as its obj.
                case 0:
                    controller.setStatusText((String) message.obj);
                    break;

                // What 1 and 2 end the report: the dialog closes and the graphs go back from the
                // exported test to currentTest, or stay empty when there is none.
                case 1:
                case 2:
                    controller.progressDialog.dismiss();
                    controller.graphA.clearData();
                    controller.graphB.clearData();
                    controller.graphC.clearData();

                    if(controller.currentTest != null) {
                        controller.graphA.loadSamples(controller.currentTest.getReadings());
                        controller.graphB.loadSamples(controller.currentTest.getReadings());
                        controller.graphC.loadSamples(controller.currentTest.getReadings());
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Listener for the timepicker dialog
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

        // Only the hour and minute change, seconds are zeroed, and the label uses the stored time
        // code.
        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            if(generalSetupView != null) {
                TextView timeLabel = (TextView) generalSetupView.findViewById(R.id.device_time);

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(settings.getTimestamp());
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                settings.setTimestamp(calendar.getTime());
                timeLabel.setText(formatter.formatTime(settings.getPrecision(), settings.getTimestamp()));
            }
        }
    };

    /**
     * Listener for the datepicker dialog
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            if(generalSetupView != null) {
                TextView dateLabel = (TextView) generalSetupView.findViewById(R.id.device_date);
                // Hour and minute are kept from the stored timestamp: the 12-hour label has no AM/PM.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(settings.getTimestamp());
                calendar.set(year, month, day);
                settings.setTimestamp(calendar.getTime());
                dateLabel.setText(formatter.formatDateStyle(settings.getRange(), settings.getTimestamp()));
            }
        }
    };

    /**
     * Handle events from the start button hold countdown
     */
    private static class StartHandler extends Handler {
        /**
         * Counts countdown ticks since the last hold message or start.
         */
        int count = 0;

        private final WeakReference<TestController> activityRef;
        public StartHandler(TestController controller) {
            this.activityRef = new WeakReference<TestController>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            TestController controller = activityRef.get();

            switch (msg.what) {
                // A countdown tick shows the remaining time and sends a keep-alive on counts 0, 5,
                // 10 and so on.
                case 0: {
                    String counter = (String) msg.obj;
                    controller.showStatusMessage(controller.activity.getString(R.string.md_start_in) + counter,
                            R.drawable.chamfer_small_yellow, true);

                    // Keep the device awake every fifth step
                    if((count % 5) == 0) {
                        controller.sendCommand(controller.commandFactory.setCommands.keepAlive());
                    }
                    count++;
                    return;
                }

                // A hold message shows the prompt without clearing the previous status, then falls
                // to the count reset.
                case 1: {
                    String message = (String) msg.obj;
                    controller.showStatusMessage(controller.activity.getString(R.string.md_hold_start_by) + message,
                            R.drawable.chamfer_small_yellow, false);
                    break;
                }

                // Countdown complete: raising the warning flag swaps in the stop button, then the
                // start command is queued.
                case 2:
                    controller.warningFlag.set(true);
                    controller.sendCommand(controller.commandFactory.setCommands.startTest());
                    break;

                default:
                    return;
            }
            // Only cases 1 and 2 reach this reset. Ticks return early, so the count grows across
            // one countdown.
            count = 0;
        }
    }
}
