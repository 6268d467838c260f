package com.soldarix.bluelogg.report;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldarix.bluelogg.DeviceCommand;
import com.soldarix.device.model.Device;
import com.soldarix.device.model.DeviceSession;
import com.soldarix.device.model.Measurement;
import com.soldarix.device.model.ObjectRecord;
import com.soldarix.device.model.SiteObject;
import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.OverlayController;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.ViewHelper;
import com.soldarix.bluelogg.extended.GpsLocation;
import com.soldarix.bluelogg.extended.GpsTracker;
import com.soldarix.bluelogg.extended.MapDialogs;
import com.soldarix.bluelogg.extended.ObservableFlag;
import com.soldarix.bluelogg.extended.ObservableValue;
import com.soldarix.bluelogg.extended.PictureCapture;
import com.soldarix.bluelogg.extended.SlidingTabLayout;
import com.soldarix.bluelogg.extended.VoiceAnnotationController;
import com.soldarix.bluelogg.extended.VoiceAnnotationListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/** Classe de gerenciamento do TM25R  */
@SuppressLint("SetTextI18n")
public class Tm25rController extends OverlayController implements  VoiceAnnotationListener, GpsTracker.GpsCallback, PictureCapture.PreviewStateListener, DialogListener, Observer {

    private final String tag = "tm25r.Controller";
    private int controlsLayoutId = R.layout.tm25r_control_buttons;
    private ImageButton pictureButton;
    private ImageButton recordButton;
    private ImageButton gpsButton;
    private ImageButton mapButton;
    private ImageButton detailsButton;
    private ImageButton printerButton;
    private ImageButton rButton, rcButton;
    private ImageButton managerButton;
    private ImageButton saveButton;
    private Button testButton, stopButton;
    private FragmentActivity activity;
    private Main mainActivity;
    private Menu menu;
    private MenuItem menuItem;
    private DeviceSession device;
    private int menuId;

    private ControllerHandler handler;  //message handler
    private ViewPager pager;            //ViewPager that will host the section contents.
    private PictureCapture pictureCapture;
    private GpsTracker gpsTracker;      //gps tracker
    private ViewHelper viewHelper;      //UI helper
    private MapDialogs mapDialogs;

    private View generalSetupView, testSetupView;
    private OdtReportWriter reportTask;
    private Dialog progressDialog;
    private LinearLayout buttonLayout;
    private DialogController recordActions; // device settings dialog builder
    private TableFragment reportPage;
    private GeneralPage generalPage;
    private ObservableFlag testState, portState, idleState;
    private ObservableValue statusMessage;
    private int pendingTab = -1;

    private VoiceAnnotationController voiceAnnotation;

    private DataStore recordStore;      //file system handler

    private SiteObject currentRecord;
    private boolean openManagerOnConnect;
    //---- device data variables ---
    private Device readout = new Device();
    private boolean autoRefresh = true;
    public static int firmwareVersion;
    public static String deviceAddress, deviceTitle;
    public static int mode = 1;
    private boolean printing = false;
    private boolean paused = false;

    /** Default constructor
     * @param address a device address hosted on this controller
     * */
    @SuppressLint("CommitPrefEdits")
    public Tm25rController(FragmentActivity activity, ViewHelper helper, String address, String name){
        super();

        this.activity = activity;
        device = new DeviceSession();
        // Static device state is reset for each new controller. The memory map is 0 and the
        // firmware version -1 until the device reports them.
        DeviceSession.setMemoryMap(0);
        device.setActive(false);
        firmwareVersion = -1;

        recordStore = new DataStore(activity, address, name);
        recordActions =  new DialogController(this, activity, recordStore);

        generalSetupView = View.inflate(activity, R.layout.main_fgr_general_setup, null);
        testSetupView = View.inflate(activity, R.layout.md15kvr_fgr_test_setup, null);
        mainActivity = (Main) activity;
        deviceAddress = address;
        deviceTitle = name.trim();
        handler = new ControllerHandler(this);
        viewHelper = helper;
        pictureCapture = PictureCapture.create();
        pictureCapture.init(activity, this);
        gpsTracker = new GpsTracker(this, activity);
        voiceAnnotation = new VoiceAnnotationController(activity);
        voiceAnnotation.setListener(this);
        mapDialogs = new MapDialogs(activity);

        // The ids are compared only within the same observable class in update(). So statusMessage
        // sharing id 1 with testState does not clash.
        testState = new ObservableFlag(1, true);
        portState = new ObservableFlag(2, true);
        idleState = new ObservableFlag(5, false);
        statusMessage = new ObservableValue(1, 0);

        // The controller observes all three flags, the status value and the current record.
        // update() dispatches on the observable's class.
        testState.addObserver(this);
        portState.addObserver(this);
        idleState.addObserver(this);
        statusMessage.addObserver(this);
        currentRecord = new SiteObject();
        currentRecord.addObserver(this);
        currentRecord.setName("");
        currentRecord.createObject("");
        generalPage = new GeneralPage();
        reportPage = new TableFragment();
        // The report page is given chart type 3 with an empty label.
        reportPage.setChartType(3, "");

        readout.setOption(0);
        readout.setType(4);
    }

    /** show status text on main screen */
    private void showStatusMessage(final int resId, final int resColor, boolean indeterminate){
        String message = activity.getString(resId);
        ((Main)activity).showMessage(message, resColor, indeterminate);
    }

    private void updateItem(ObjectRecord item, boolean devDetails, boolean chart) {
        if(item != null){
            generalPage.showRecord(readout, item);

            if(chart){
                reportPage.addRecord(item);
            }
        }
    }

    private void setTestControlsEnabled(boolean cond){
        viewHelper.setButtonEnabled(testButton, cond);
        viewHelper.setEnabled(printerButton, cond);
        viewHelper.setEnabled(rButton, cond);
        viewHelper.setEnabled(rcButton, cond);
    }

    /** enable buttons when a test is finished */
    private void setButtonsEnabled(boolean cond){
        // The buttons are looked up in showStatus. Before that there is nothing to enable, and
        // observer callbacks may already call this.
        if(buttonLayout == null) return;

        viewHelper.setEnabled(managerButton, cond);
        // Details need a note to show, so the button stays off without one regardless of cond.
        if(currentRecord == null || currentRecord.getNote().equals(""))
            viewHelper.setEnabled(detailsButton, false);
        else viewHelper.setEnabled(detailsButton, cond);

        // Saving needs at least one measured record.
        if(currentRecord == null || currentRecord.getObject() == null || currentRecord.getObject().getRecords().size() <= 0)
            viewHelper.setEnabled(saveButton, false);
        else viewHelper.setEnabled(saveButton, cond);

        // Location, picture and map buttons stay off while the record has no object or still
        // carries an empty or "obj" name. "obj" is the name case 4 of showMessage gives to
        // measurements that arrived before any record was named.
        if ( (currentRecord != null && currentRecord.getObject() == null) ||
                currentRecord.getName().equals("") || currentRecord.getName().equals("obj"))
            cond = false;
        viewHelper.setEnabled(mapButton, cond);
        viewHelper.setEnabled(gpsButton, cond);
        viewHelper.setEnabled(pictureButton, cond);
        viewHelper.setEnabled(recordButton, cond);
    }

    /** edit a record */
    private void openCurrentRecord(){
        if(currentRecord != null) {
            recordStore.reload();
            // Three paths. With no note and the name "obj", the setup dialog opens if sites exist,
            // or the new-site dialog if none do. With a note but still "obj", only a name is
            // missing, so the new-object dialog opens. Any other state is a named record and is
            // saved directly.
            if(currentRecord.getNote().equals("") && currentRecord.getName().equals("obj")){
                if(recordStore.getSites().size() > 0)
                    recordActions.showTestSetup(false, currentRecord);
                else
                    recordActions.showSiteNew(1, currentRecord);
            }
            else if(!currentRecord.getNote().equals("") && currentRecord.getName().equals("obj")){
                recordActions.showNewObjectDialog();
            }
            else {
                recordStore.save(currentRecord);
                currentRecord.setSaved(true);
                viewHelper.setEnabled(saveButton, false);
                updateItem(currentRecord.getObject().getLastRecord(), true, true);
            }
        }
    }

    /** show voice annotation with an empty text */
    private void clearMessage(){
        voiceAnnotation.show("- - -");
    }
    /** show recorded locations on a map */
    private void showMap(){
        if(recordStore != null && currentRecord != null && currentRecord.getFile() != null) {
            // An empty accuracy means no fix was ever stored for this object, so there is nothing
            // to place on a map.
            if(currentRecord.getObject().getAccuracy().equals("")) return;

            ArrayList<GpsLocation> markers = new ArrayList<>();

            for(String recordName : recordStore.getRecordNames(currentRecord.getPath())){
                String[] record = recordStore.getGpsData(currentRecord.getPath(), recordName);
                // Records saved without a location have an empty first field and are left off the
                // map. The first two fields must parse as decimal numbers.
                if(record[0].equals("")) continue;

                markers.add(new GpsLocation(
                        recordName, Double.parseDouble(record[0]), Double.parseDouble(record[1]),
                        record[2], record[3]));
            }
            if(markers.size() > 0) mapDialogs.openMap(recordStore.getSessionPictureFile(currentRecord.getFile()), markers);
        }
    }

    /** exporting report dialog builder */
    private void createProgressDialog(){
        progressDialog = new Dialog(activity);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setContentView(R.layout.progress_bar);
        ((TextView)progressDialog.findViewById(R.id.dlg_title)).setText(R.string.please_wait);
        ((TextView)progressDialog.findViewById(R.id.message)).setText(R.string.saving_data_in_odt);
        progressDialog.findViewById(R.id.dlg_icon).setVisibility(View.GONE);
    }

    @Override
    public void reset(){
        //create the adapter that will return a fragment for each of the primary  sections of the activity.
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(activity.getSupportFragmentManager(), activity.getBaseContext());
        pagerAdapter.addPage(generalPage);
        pagerAdapter.addPage(reportPage);

        pager = (ViewPager) activity.findViewById(R.id.pager);
        if(pager == null) return;
        pager.setAdapter(pagerAdapter);
        pager.setOffscreenPageLimit(pagerAdapter.getCount());

        SlidingTabLayout tabs = (SlidingTabLayout) activity.findViewById(R.id.sliding_tabs);
        tabs.setDistributeEvenly(true);
        tabs.setTabView(R.layout.custom_tab, 0);
        tabs.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.chamfer_black_top, null));
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getTabColor(int position) {
                return Color.GRAY;
            }
        });
        tabs.setViewPager(pager);
    }

    @Override
    public void showStatus(int id) {
        buttonLayout = (LinearLayout) activity.findViewById(id);
        // Export is not offered for this device, and the record button is hidden.
        buttonLayout.findViewById(R.id.bt_export).setVisibility(View.GONE);
        mapButton = (ImageButton) buttonLayout.findViewById(R.id.btn_map);
        saveButton = (ImageButton) buttonLayout.findViewById(R.id.bt_save);
        managerButton = (ImageButton) buttonLayout.findViewById(R.id.bt_manager);
        gpsButton = (ImageButton) buttonLayout.findViewById(R.id.bt_gps);
        pictureButton = (ImageButton) buttonLayout.findViewById(R.id.bt_picture);
        recordButton = (ImageButton) buttonLayout.findViewById(R.id.bt_record);
        detailsButton = (ImageButton) buttonLayout.findViewById(R.id.bt_details);
        viewHelper.setEnabled(detailsButton, false);
        recordButton.setVisibility(View.GONE);

        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without storage permission, code 203 is requested and setRange(203) resumes the
                // save.
                if(Main.storagePermissionGranted)
                    openCurrentRecord();
                else ((Main)activity).requestPermissionsFor(203);
            }
        });

        managerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Main.storagePermissionGranted) {
                    recordStore.reload();
                    recordActions.showManager(0, currentRecord);
                }
                else {
                    openManagerOnConnect = true;
                    ((Main)activity).requestPermissionsFor(203);
                }
            }
        });

        detailsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!currentRecord.getNote().equals("")) recordActions.showTestDetails(currentRecord);
            }
        });

        // Camera permission is requested with code 201, and setRange(201) reopens the picture.
        pictureButton.findViewById(R.id.bt_picture).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Main.cameraPermissionGranted)
                    openPicture();
                else ((Main)activity).requestPermissionsFor(201);
            }
        });

        gpsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Location permission is requested with code 202, and setRange(202) reopens the
                // GPS editor.
                if(Main.locationPermissionGranted)
                    openGpsEditor();
                else ((Main)activity).requestPermissionsFor(202);
            }
        });

        mapButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 205 brings the map back through setRange once granted.
                if(Main.storagePermissionGranted)
                    showMap();
                else ((Main)activity).requestPermissionsFor(205);
            }
        });
        // At first only the manager is usable. The other buttons wait for a record.
        setButtonsEnabled(false);
        viewHelper.setEnabled(managerButton, true);
    }

    @Override
    public void showProgress(int current, int total) {
        // Main hands over the user's date and time formats, which the equipment dialog shows.
        readout.setDateFormat(current);
        readout.setTimeFormat(total);
    }

    @Override
    public void showMessage(int msgType, String message) {
        switch(msgType){
            case -4:
                // Answers the equipment info request sent by stop(), and re-enables the menu item
                // that stop() disabled.
                readout.setStatus(device.parser.parseEquipmentStatus(message));
                statusMessage.setValue(R.string.ready);
                recordActions.showEquipmentDetails(readout);
                menuItem.setEnabled(true);
                break;
            case -16:
                // firmwareVersion stays -1 from the constructor until this response arrives.
                firmwareVersion = device.parser.parseFirmware(message);
                statusMessage.setValue(R.string.firmware_was_read);
                break;
            case 7:
                viewHelper.setEnabled(printerButton, true);
                statusMessage.setValue(R.string.ready);
                printing = false;
                break;
            case -1:
                readout.setStatus(device.parser.parseStatus(message));
                break;
            case -9:
                int memoryMap = device.parser.parseMemoryMap(message);
                DeviceSession.setMemoryMap(memoryMap);
                DeviceSession.setMemoryMap(memoryMap);
                statusMessage.setValue(R.string.memory_map_was_read);
                break;
            case 2:
                readout.setMode(device.parser.parseMode(message));
                generalPage.setMode(readout.getMode());
                statusMessage.setValue(R.string.ready);
                break;
            case -2:
                statusMessage.setValue(R.string.ready);
                recordActions.showEquipmentDetails(readout);
                break;
            case -12:
                statusMessage.setValue(R.string.ready);
                readout.setStatus(100);
                recordActions.showEquipmentDetails(readout);
                break;
            case 1:
                // Outside a test, a readout updates device state and battery level. Messages
                // longer than 16 characters also carry a record. During a test, each record is
                // parsed, given its picture path and shown, and the next record is requested at
                // once. This keeps reading until flag 0 clears.
                if(!testState.getValue()){
                    device.parser.parseReadout(readout, message);
                    mainActivity.setBatteryLevel(readout.getBatteryLevel());
                    if(message.length() > 16)
                        device.parser.parseRecord(readout, currentRecord.getObject().getLastRecord(), message);
                    // While a print is pending, readouts must not re-enable the printer button.
                    // Case 7 re-enables it and clears printing.
                    if(!printing) viewHelper.setEnabled(printerButton, readout.hasFlag(3));
                }
                else {
                    if(message.length() > 16){
                        device.parser.parseRecord(readout, currentRecord.getObject().getLastRecord(), message);
                        String picName = recordStore.getPicturePath(currentRecord.getName(), currentRecord.getObject().getLastRecord().getId());
                        currentRecord.getObject().getLastRecord().setPicture(new File(picName));
                        updateItem(currentRecord.getObject().getLastRecord(), true, false);
                    }
                    showPopup(device.requests.readNextRecord());
                }
                if(readout.hasFlag(1)){
                    statusMessage.setValue(R.string.check_pole_h);
                }
                // Flag 0 of the readout drives testState. Through update() it switches the screen
                // between the running and idle layouts.
                testState.setValue(readout.hasFlag(0));
                break;
            case 4:
                int measure = device.parser.parseMeasure(message);
                ObjectRecord item = new ObjectRecord();
                item.setId(measure+"");
                if(currentRecord.getObject() == null || currentRecord.getName().equals(""))
                    currentRecord.createObject("obj");
                currentRecord.getObject().addRecord(item);
                currentRecord.setSaved(false);
                break;
            case 3:
                // Only the response to the mode-1 command counts as mode 1. Any other response to
                // a mode change is taken as mode 0.
                if (message.equals(device.commands.selectMode(1).getResponse()))
                    readout.setMode(1);
                else readout.setMode(0);
                generalPage.setMode(readout.getMode());
                viewHelper.setButtonEnabled(testButton, true);
                viewHelper.setEnabled(rButton, true);
                viewHelper.setEnabled(rcButton, true);
                statusMessage.setValue(R.string.ready);
                break;
        }
    }

    /** receive result from asynch classes */
    @Override
    public void onResult(int result, String[] vals) {
        switch(result){
            case 0:
                // Shows a waiting icon while a location fix is being acquired.
                viewHelper.setIcon(gpsButton, R.drawable.ic_wait, false);
                break;
            case 1:
                if(vals != null && currentRecord != null){
                    // The fix comes as longitude, latitude, altitude, accuracy, the order
                    // openGpsEditor builds from the stored fix.
                    currentRecord.getObject().setLatitude(vals[1]);
                    currentRecord.getObject().setLongitude(vals[0]);
                    currentRecord.getObject().setAltitude(vals[2]);
                    currentRecord.getObject().setAccuracy(vals[3]);

                    recordStore.saveLocation(currentRecord.getPath(), currentRecord.getObject());
                }
            // Case 1 has no break. After a fix is stored, execution falls into case 2 so the GPS
            // icon leaves its waiting state.
            case 2:
                viewHelper.setIcon(gpsButton, R.drawable.ic_gps_states, true);
                break;
        }
    }
    /** Called when overflow menu is opened. */
    @Override
    public void prepareMenu(Menu menu, int menuId){
        this.menu = menu;
        this.menuId = menuId;
        if(menuItem == null) menuItem = menu.findItem(menuId);

        if(generalPage.getView() == null)
            return;

        generalPage.refresh();
    }

    /** buttons header */
    @Override
    public void attachLayout(LinearLayout controlPanel){
        View buttons = View.inflate(activity, controlsLayoutId, null);
        buttons.setLayoutParams(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) activity.getResources().getDimension(R.dimen.md15kvr_controls_height)));
        // Any previous control buttons are removed before this layout is added.
        controlPanel.removeAllViews();
        controlPanel.addView(buttons);

        testButton = (Button) buttons.findViewById(R.id.bt_test);
        stopButton = (Button) buttons.findViewById(R.id.bt_stop);
        rButton = (ImageButton) buttons.findViewById(R.id.bt_r);
        rcButton = (ImageButton) buttons.findViewById(R.id.bt_rc);
        printerButton = (ImageButton) buttons.findViewById(R.id.bt_printer);

        rButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Test and mode buttons stay disabled until the device answers, which case 3 of
                // showMessage handles by re-enabling them.
                showPopup(device.commands.selectMode(0));
                viewHelper.setButtonEnabled(testButton, false);
                viewHelper.setEnabled(rButton, false);
                viewHelper.setEnabled(rcButton, false);
                statusMessage.setValue(R.string.updating);
            }
        });
        // Same as the R button but for mode 1. Case 3 of showMessage re-enables the controls.
        rcButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup(device.commands.selectMode(1));
                viewHelper.setButtonEnabled(testButton, false);
                viewHelper.setEnabled(rButton, false);
                viewHelper.setEnabled(rcButton, false);
                statusMessage.setValue(R.string.updating);
            }
        });
        printerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the command is sent, so readouts arriving meanwhile leave the printer
                // button disabled.
                printing = true;
                statusMessage.setValue(R.string.printing);
                showPopup(device.commands.print());
                viewHelper.setEnabled(printerButton, false);
            }
        });
        testButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //--- iniciar teste ---
                showPopup(device.commands.startTest());
                // Everything stays disabled until testState goes false, which update() handles by
                // restoring the idle layout.
                statusMessage.setValue(R.string.md_warning_test_start);
                if(menuItem != null) menuItem.setEnabled(false);
                viewHelper.setButtonEnabled(testButton, false);
                viewHelper.setEnabled(rButton, false);
                viewHelper.setEnabled(rcButton, false);
                viewHelper.setEnabled(printerButton, false);
                setButtonsEnabled(false);
            }
        });
        stopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup(device.commands.stopTest());
            }
        });

        // Both flags start true in the constructor. Setting them false here lets update() lay out
        // the idle test controls and disable the test buttons.
        testState.setValue(false);
        portState.setValue(false);
    }

    //send a command through the main activity
    public void showPopup(DeviceCommand command){
        ((Main)activity).addListener(command);
    }

    @Override
    public void onSaveDevice(Device data) {
        statusMessage.setValue(R.string.updating);
        mainActivity.saveAutoConnect(data.isRunning());
        // Mode is chosen from the readout's option. The answer is handled by case 3 of
        // showMessage.
        showPopup(device.commands.selectMode(data.getOption()));
    }

    @Override
    public void onDialogClosed(File file) {
        recordActions.showObjectDetails(currentRecord, file);
    }
    @Override
    public void onShowPhoto(File file, DialogInterface.OnDismissListener listener) {
        pictureCapture.showPictureWithListener(file, listener);
    }
    @Override
    public void onPlayTest(File file, String annotation) {
        if(file == null) return;

        voiceAnnotation.setFile(file);
        // Without audio permission, code 200 is requested and setRange(200) later shows an empty
        // annotation.
        if(Main.audioPermissionGranted)
            voiceAnnotation.show(annotation);
        else ((Main)activity).requestPermissionsFor(200);
    }

    @Override
    public void onFileDeleted(String name) {
        if(currentRecord != null && currentRecord.getFile() != null)
            if(currentRecord.getFile().getName().equals(name)){
                // When the current record's file is deleted, a fresh empty record replaces it. The
                // new instance needs its own observer registration, or update() would stop hearing
                // about it.
                currentRecord = null;
                currentRecord = new SiteObject();
                currentRecord.addObserver(this);
                currentRecord.setName("");
                currentRecord.createObject("");
                generalPage.refresh();
                reportPage.refresh();
            }
    }

    public void showStatusText(String message, int msgColor, boolean running){
        ((Main)activity).showMessage(message, msgColor, running);
    }

    @Override
    public void onStartTest(String newNote, String name, String oldNote) {
        currentRecord.setName(name);
        // The previous note is kept as the comment and the new one becomes the note. A record
        // without an object gets one created from the new note.
        currentRecord.setComment(oldNote);
        if(currentRecord.getObject() != null)
            currentRecord.setNote(newNote);
        else currentRecord.createObject(newNote);
        reportPage.refresh();

        //compor o caminho da imagem de cada registro
        for(ObjectRecord item : currentRecord.getObject().getRecords()){
            String imgname = recordStore.getPicturePath(currentRecord.getName(), item.getId());
            item.setPicture(new File(imgname));
        }
        recordStore.save(currentRecord);
        viewHelper.setEnabled(saveButton, false);
        generalPage.setHeader(currentRecord.getNote());
        generalPage.setSubheader(currentRecord.getName());
        updateItem(currentRecord.getObject().getLastRecord(), true, true);
    }

    @Override
    public void setEnabledState(boolean cond) {
        // Only the readout's enabled flag changes here. No UI is updated.
        readout.setEnabled(cond);
    }

    @Override
    public DeviceCommand getCurrentMeasurement() {
        return device.requests.readMeasurement();
    }

    @Override
    public void setMode(int mode) {
        switch(mode){
            case 0:
            case 5:
                portState.setValue(false);
                testState.setValue(false);
                viewHelper.setEnabled(managerButton, true);
                break;
            case 2:
                // Once the port opens, firmware, memory map, general status and settings are
                // requested in that order. Each answer arrives through showMessage.
                portState.setValue(true);
                statusMessage.setValue(R.string.read_general_params);
                showPopup(device.requests.readFirmware());
                showPopup(device.requests.readMemoryMap());
                showPopup(device.requests.readGeneralStatus());
                showPopup(device.requests.readSettings());
                break;
            case 3:
                portState.setValue(false);
                break;
            case 4:
                statusMessage.setValue(R.string.not_responding);
                break;
        }
    }
    @Override
    public void onLoadFile(String name) {
        recordStore.rename(name, currentRecord);
        generalPage.setHeader(currentRecord.getNote());
        recordActions.showTestDetails(currentRecord);
    }

    @Override
    public void stop() {
        statusMessage.setValue(R.string.read_general_params);
        // menu and menuId are stored only by prepareMenu, so this depends on the menu having been
        // prepared first.
        if(menuItem == null) menuItem = menu.findItem(menuId);
        menuItem.setEnabled(false);
        showPopup(device.requests.readGeneralStatus());
        showPopup(device.requests.readEquipmentInfo());
    }

    @Override
    public void setRange(int range) {
        // Receives the codes given to requestPermissionsFor and resumes the action that asked for
        // the permission: 203 manager or save, 200 voice note, 201 picture, 202 GPS, 205 map.
        switch(range){
            case 203:
                recordStore.reload();
                // Set when the manager button had to ask for storage permission. It routes the
                // grant back to the manager instead of to saving.
                if(openManagerOnConnect){
                    recordActions.showManager(0, currentRecord);
                    openManagerOnConnect = false;
                } else openCurrentRecord();
                break;
            case 200:
                clearMessage();
                break;
            case 201:
                openPicture();
                break;
            case 202:
                openGpsEditor();
                break;
            case 205:
                showMap();
                break;
        }
    }

    /** Devices report - name the current record's object */
    @Override
    public void onNewObject(String note) {
        currentRecord.setName(note);
        generalPage.setSubheader(note);
        openCurrentRecord();
    }

    @Override
    public void onEmailFile(String markerType){
        if(Main.storagePermissionGranted){
            Log.e(tag, "REPORT: " + markerType);
            SiteObject site = new SiteObject();
            final ArrayList<Measurement> reportData = recordStore.loadReport(markerType, site);
            // The report is written on a background thread. Progress and completion come back as
            // ControllerHandler messages: 0 updates the status text, 1 dismisses the dialog and
            // shares the file, 2 only dismisses.
            reportTask = new OdtReportWriter(activity, handler, recordStore, site, reportData);

            //configura a janela de dialogo do progressDialog
            if(progressDialog == null) createProgressDialog();
            progressDialog.show();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    reportTask.saveReport();
                }
            }).start();
        }
        else ((Main)activity).requestPermissionsFor(203);
    }

    @Override
    public boolean isRunning(){
        return readout.isRunning();
    }

    @Override
    public void finish() {
        if(gpsTracker != null)
            gpsTracker.release();
        if(pictureCapture != null)
            pictureCapture.release();
    }

    @Override
    public void onStateChanged(final int state) {
        // Picture state may be reported off the UI thread, so icon changes are posted to it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch(state){
                    case 0:
                        viewHelper.setIcon(pictureButton, R.drawable.ic_wait, false);
                        break;
                    case 1:
                        viewHelper.setIcon(pictureButton, R.drawable.ic_picture_states, true);
                        break;
                }
            }
        });
    }

    /**
     * progressDialog is created in onEmailFile, so this is meant only for report progress messages.
     */
    public void setStatusText(String message) {
        //Configura texto de status
        ((TextView) progressDialog.findViewById(R.id.status)).setText(message);
    }

    /* handler de resposta dos asynch */
    public static class ControllerHandler extends Handler {
        /**
         * A weak reference, so messages posted by the report thread do not keep the controller
         * reachable.
         */
        private final WeakReference<Tm25rController> controllerRef;
        public ControllerHandler(Tm25rController handler){
            controllerRef = new WeakReference<>(handler);
        }
        @Override
        public void handleMessage (Message msg){
            Tm25rController asyncTask = controllerRef.get();

            switch (msg.what) {
                case 0:
                    asyncTask.setStatusText((String) msg.obj);
                    break;
                case 1:
                    asyncTask.progressDialog.dismiss();

                    File fileToShare = (File) msg.obj;
                    asyncTask.reportTask.share(fileToShare);
                    break;
                case 2:
                    asyncTask.progressDialog.dismiss();
                    break;
            }
        }
    }

    public void openPicture(){
        if(recordStore != null && currentRecord != null && currentRecord.getFile() != null){
            if(currentRecord.getName().equals("")) return;

            File file = recordStore.getPictureFile(currentRecord.getFile(), currentRecord.getName());
            pictureCapture.showPicture(file);
        }
    }

    public void openGpsEditor(){
        if(recordStore != null && currentRecord != null && currentRecord.getFile() != null) {
            if(currentRecord.getName().equals("")) return;

            // An empty accuracy means no fix has been stored for this object yet, so live updates
            // start. Otherwise the stored values are shown.
            if(currentRecord.getObject().getAccuracy().equals(""))
                gpsTracker.startUpdates();
            else {
                String[] values = new String[]{currentRecord.getObject().getLongitude(), currentRecord.getObject().getLatitude(),
                        currentRecord.getObject().getAltitude(), currentRecord.getObject().getAccuracy()};
                gpsTracker.showFixDetails(values);
            }
        }
    }

    @Override
    public void onCloseFile() {
        // Starts an unnamed, empty record. Its empty name keeps the location and picture buttons
        // disabled.
        currentRecord = null;
        currentRecord = new SiteObject();
        currentRecord.addObserver(this);
        currentRecord.setName("");
        currentRecord.createObject("");
        generalPage.setHeader("- - -");
        generalPage.setSubheader("- - -");
        generalPage.clearResults();
        reportPage.refresh();
    }

    @Override
    public void onReadyToMeasure() {
        viewHelper.setEnabled(saveButton, false);
        generalPage.setHeader(currentRecord.getNote());
        if(currentRecord.getObject() != null && currentRecord.getObject().getRecords() != null)
            reportPage.setRecords(currentRecord.getObject().getRecords());
        if(currentRecord.getObject() == null) return;

        generalPage.setSubheader(currentRecord.getName());
    }

    @Override
    public void onEraseMemory() {
        statusMessage.setValue(R.string.updating);
        showPopup(device.commands.refresh());
    }

    @Override
    public void update(Observable observable, Object data) {
        if(observable instanceof ObservableFlag){
            final ObservableFlag state = (ObservableFlag)observable;
            if(state.id == testState.id){
                // Running layout: test status is requested, results are cleared, the first tab is
                // shown and the stop button replaces the test button. Record actions are disabled
                // until the test ends.
                if(state.getValue()) {
                    statusMessage.setValue(R.string.running);
                    showPopup(device.requests.readTestStatus());
                    generalPage.clearResults();
                    pager.setCurrentItem(0);
                    if(menuItem != null) menuItem.setEnabled(false);
                    testButton.setVisibility(View.GONE);
                    stopButton.setVisibility(View.VISIBLE);
                    viewHelper.setEnabled(rButton, false);
                    viewHelper.setEnabled(rcButton, false);
                    setButtonsEnabled(false);
                }
                else {
                    statusMessage.setValue(R.string.md_test_finished);
                    if(menuItem != null) menuItem.setEnabled(true);
                    testButton.setVisibility(View.VISIBLE);
                    viewHelper.setButtonEnabled(testButton, true);
                    stopButton.setVisibility(View.GONE);
                    viewHelper.setEnabled(rButton, true);
                    viewHelper.setEnabled(rcButton, true);
                    setButtonsEnabled(true);
                }
            }
            else if(state.id == portState.id){
                // Test controls follow the port state, so they are usable only while the port is
                // open.
                setTestControlsEnabled(state.getValue());
                statusMessage.setValue(R.string.open_port);
            }
        }
        else if (observable instanceof SiteObject){
            // The notification data from SiteObject is unboxed to an int. 1 reacts to name or
            // object changes and 2 to note changes.
            switch((int)data){
                case 1:
                    // No object, or a placeholder name of "" or "obj", means the record cannot
                    // hold pictures or locations yet.
                    if(currentRecord.getObject() == null ||
                            (currentRecord.getObject() != null && currentRecord.getName().equals("")) ||
                            (currentRecord.getObject() != null && currentRecord.getName().equals("obj"))){
                        reportPage.refresh();
                        generalPage.clearRecord();
                        viewHelper.setEnabled(pictureButton, false);
                        viewHelper.setEnabled(gpsButton, false);
                        viewHelper.setEnabled(mapButton, false);
                    } else {
                        viewHelper.setEnabled(pictureButton, true);
                        viewHelper.setEnabled(gpsButton, true);
                        viewHelper.setEnabled(mapButton, true);
                    }
                    break;
                case 2:
                    try{
                        if(!currentRecord.getNote().equals(""))
                            viewHelper.setEnabled(detailsButton, true);
                        else viewHelper.setEnabled(detailsButton, false);
                    }
                    catch (Exception err){
                    }
                    break;
            }
        }
        else if(observable instanceof ObservableValue){
            final ObservableValue state = (ObservableValue)observable;
            if(state.id == statusMessage.id) {
                // Status chips follow a color scheme: green for idle states, red with a spinner
                // while running, and yellow for busy or warning states.
                switch (state.getValue()){
                    case R.string.open_port:
                    case R.string.ready:
                        showStatusMessage(state.getValue(), R.drawable.chamfer_small_green, false);
                        break;
                    case R.string.running:
                        showStatusMessage(state.getValue(), R.drawable.chamfer_small_red, true);
                        break;
                    case R.string.printing:
                    case R.string.updating:
                    case R.string.read_general_params:
                    case R.string.md_configurations_changed:
                    case R.string.operation_mode_was_read:
                    case R.string.manual_parameters_was_read:
                    case R.string.md_warning_test_start:
                    case R.string.test_voltage_was_read:
                    case R.string.erase_memory:
                    case R.string.buzzer_param_was_read:
                    case R.string.memory_map_was_read:
                    case R.string.firmware_was_read:
                        showStatusMessage(state.getValue(), R.drawable.chamfer_small_yellow, true);
                        break;
                    case R.string.md_test_finished:
                        showStatusMessage(state.getValue(), R.drawable.chamfer_small_green, false);
                        break;
                    case R.string.test_cancelled:
                        showStatusMessage(state.getValue(), R.drawable.chamfer_small_yellow, false);
                        break;
                    case R.string.not_responding:
                        // This message is formatted with the device address, so it goes through
                        // showStatusText and not by resource id.
                        showStatusText(activity.getString(R.string.not_responding, deviceAddress),
                                R.drawable.chamfer_small_yellow, true);
                        break;
                    // This warning also invalidates the shown results, so they are cleared and
                    // saving is disabled.
                    case R.string.check_pole_h:
                        showStatusMessage(state.getValue(), R.drawable.chamfer_small_yellow, false);
                        viewHelper.setEnabled(saveButton, false);
                        generalPage.clearResults();
                        break;
                }
            }
        }
    }
}
