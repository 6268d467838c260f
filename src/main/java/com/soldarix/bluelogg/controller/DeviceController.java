/*
 * Connects one meter to an Android screen. Button presses become DeviceCommand objects that are
 * handed to the hosting Main activity, and replies passed to showMessage become updates to the
 * settings, the gauge and the results table. A single MeterConfig is read and written by the setup
 * overlays, the reply parser and the gauge, while saved objects, tests and readings go through a
 * DatabaseHelper. The host has to call attachLayout and showStatus(int) before prepareMenu,
 * because the animators measure views those two bind, and reset has to run before panel or gauge
 * is used. A Handler runs a 500 ms refresh of the object buttons and receives progress, finish and
 * share messages from the PDF export thread.
 */
package com.soldarix.bluelogg.controller;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.soldarix.device.AppInfo;
import com.soldarix.bluelogg.DeviceCommand;
import com.soldarix.meter.DeviceSession;
import com.soldarix.meter.Measurement;
import com.soldarix.meter.MeterConfig;
import com.soldarix.meter.Reading;
import com.soldarix.meter.UnitFormat;
import com.soldarix.bluelogg.AppUtils;
import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.OverlayController;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.ViewHelper;
import com.soldarix.bluelogg.extended.GpsLocation;
import com.soldarix.bluelogg.extended.GpsTracker;
import com.soldarix.bluelogg.extended.MapDialogs;
import com.soldarix.bluelogg.extended.PictureCapture;
import com.soldarix.bluelogg.extended.SlidingTabLayout;
import com.soldarix.bluelogg.extended.VoiceAnnotationController;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Acts as the meter's OverlayController, and also receives location results through onResult and
 * camera preview state through onStateChanged. Almost all state is kept in fields that the UI
 * listeners and showMessage both change, so every callback here is expected to run on the UI
 * thread.
 */
public class DeviceController extends OverlayController implements GpsTracker.GpsCallback, PictureCapture.PreviewStateListener {

    /**
     * "showDialogSaveOptions"
     */
    public static final String LABEL_SAVE_OPTIONS = "showDialogSaveOptions";
    /**
     * "saveInSameObject"
     */
    public static final String LABEL_MODE = "saveInSameObject";
    /**
     * Static, so creating another controller replaces the name seen by every user of the class.
     * The constructor sets it before it is used to build the preferences file name.
     */
    public static String deviceName;
    public static String deviceAddress;
    static int protocolLevel = 2;
    /**
     * Holds the value parsed from a reply with code -16. Being static, it keeps the last parsed
     * value even after this controller is gone.
     */
    static int firmwareVersion;
    /**
     * Log tag for the PWM, value and voltage line that showMessage writes for each detailed status
     * reply.
     */
    private final String logTag = "mpk257.Controller";
    /**
     * Compared with AppInfo.revision. At or above 3, the digits come from the PWM field of each
     * status reply. Below 3, the controller adds its own current adjustment to the stored digits
     * after sending it.
     */
    private final int versionThreshold = 3;
    /**
     * Provides the command builders (commands), the query builders (queries) and the reply parser
     * (parser) that every exchange with the meter goes through.
     */
    private final DeviceSession device = new DeviceSession();
    /**
     * The one mutable configuration shared by the general and test setup screens, the reply
     * parser, the gauge and each live Measurement, which gets this same reference through
     * setSettings.
     */
    private final MeterConfig settings = new MeterConfig();

    /**
     * Editor taken once from the per-device preferences. Each put here is followed by commit, so a
     * choice is stored as soon as it is made.
     */
    private final SharedPreferences.Editor preferencesEditor;
    /**
     * Table fragment taken from the pager adapter. reset replaces it with a new one, so nothing
     * should hold a reference to an older panel.
     */
    private MeasurementPanel panel;
    /**
     * Created in the constructor with this controller's handler, which receives its status text,
     * finish and error messages.
     */
    private final PdfReportGenerator pdfExporter;
    /**
     * Analog gauge fragment taken from the pager adapter and replaced on every reset, just like
     * panel.
     */
    private GaugeFragment gauge;
    /**
     * Stores objects, tests and readings, and supplies the per-object files for photo, map
     * snapshot, audio note and PDF report.
     */
    private final DatabaseHelper objectStore;
    /**
     * Looked up again on every reset. The file manager uses it to jump to page index 1 after
     * opening an object.
     */
    private ViewPager pager;
    // Controles
    private int menuItemId;
    /**
     * Menu given to prepareMenu. readGeneralParams and stop find readMenuItem in it the first time
     * they run.
     */
    private Menu menu;
    /**
     * Disabled while a parameter read or setup is in progress. It is enabled again by the setup
     * Cancel buttons, by reply code 18 and by a memory-status reply that goes on to read records
     * back.
     */
    private MenuItem readMenuItem;
    // General status
    private LinearLayout bottomBar;
    // Current reading
    private LinearLayout currentLine;
    /**
     * Both animators run a height from the measured full size down to 0. start collapses the view
     * and reverse expands it. When a test starts, the bottom bar collapses and the current line
     * expands, and the reverse happens when it ends.
     */
    private ValueAnimator bottomBarAnimator;
    private ValueAnimator currentLineAnimator;
    /**
     * The three down/up pairs add -1/+1, -25/+25 and -50/+50 to currentAdjustment. The next status
     * reply that carries data hold sends the total to the meter.
     */
    private ImageButton currentStep1DownButton;
    private ImageButton currentStep1UpButton;
    private ImageButton currentStep25DownButton;
    private ImageButton currentStep25UpButton;
    private ImageButton currentStep50DownButton;
    private ImageButton currentStep50UpButton;
    // Buttons
    private ImageButton setupButton;
    /**
     * Only one of start and stop is visible at a time. updateTestButtons and reply code 10 swap
     * them, and the 4.5 s check after code 10 compares their visibility.
     */
    private Button startButton;
    private Button stopButton;
    private ImageButton printButton;
    private ImageButton saveButton;
    private ImageButton filterButton;
    /**
     * Styles the image buttons as enabled or disabled and swaps their icon resources. The enabled
     * state used as a comparison in setControlsEnabled is read back from the buttons themselves.
     */
    private ViewHelper buttonStyler;
    // Layouts inflation
    private int controlButtonsLayout = R.layout.mpk257_control_buttons;
    /**
     * Layouts inflated once in the constructor and reused each time their overlay opens. Every
     * show therefore reattaches listeners and rebuilds spinner adapters on the same views.
     */
    private int generalSetupLayout = R.layout.main_fgr_general_setup;
    private int testSetupLayout = R.layout.mpk257_fgr_test_setup;
    private int saveDialogLayout = R.layout.mpk257_dialog_save;
    // Layouts
    private View generalSetupView;
    /**
     * Inflated once, so the spinners keep their views between visits, but showTestSetup gives them
     * new adapters and selections each time.
     */
    private View testSetupView;
    private View saveDialogView;
    // Threads
    private ControllerHandler handler;
    /**
     * Built only on the first PDF export and reused after that. Handler messages 0 to 2 use it, so
     * it has to exist before the export thread reports back.
     */
    private Dialog progressDialog;
    /**
     * Set to -1 when no test row exists yet for the current run. saveMeasurement inserts a row and
     * keeps its id, so later saves in the same run add readings under that one test.
     */
    private int measurementId = -1;
    // Preferências do usuario
    private SharedPreferences preferences;
    // Configuração de salvar teste
    private boolean showSaveOptions;
    /**
     * Both flags start from the per-device preferences and default to true. They are changed by
     * the save-options dialog and by the test setup Save button.
     */
    private boolean saveInSameObject;
    // Contextos
    private FragmentActivity activity;
    // Componentes do projeto
    private VoiceAnnotationController audioRecorder;
    // Medições
    private int recordCount;
    /**
     * Becomes true on the first status reply with data hold after an idle period. It becomes false
     * on a status reply without data hold and on every setMode call.
     */
    private boolean testRunning = false;
    /**
     * Set by the setup button and read when reply code 8 (current range) arrives, which then opens
     * the test setup. showTestSetup clears it.
     */
    private boolean setupPending = false;
    /**
     * True from a save press during a run until a reply with code -14 is handled or the run ends.
     * While it is set, the running and low-current status text is not shown.
     */
    private boolean saveRequested = false;
    /**
     * Makes the locked overlay open once for each stretch of status replies that report overload.
     * It is cleared as soon as overload goes away.
     */
    private boolean lockedOverlayShown = false;
    /**
     * Set when a run ends with auto-save active. It makes the following memory-status reply read
     * records back instead of opening the general setup.
     */
    private boolean autoSavePending = false;
    /**
     * Steps added by the adjust buttons since the last status reply. They are sent as one
     * adjustCurrent command and then set back to 0.
     */
    private int currentAdjustment = 0;
    /**
     * Holds the test number, date and latest reading of the current run. A new instance for the
     * same device replaces it when a run starts.
     */
    private Measurement pendingMeasurement;
    // Célula selecionada
    private DatabaseHelper.ObjectInfo selectedObject = null;
    // Serviço de GPS
    private GpsTracker gpsManager;
    /**
     * Bottom-bar buttons bound in showStatus(int). updateObjectButtons greys them out while no
     * object is open, but their click handlers stay attached.
     */
    private ImageButton gpsButton;
    // Captura de imagens
    private PictureCapture photoCapture;
    private ImageButton pictureButton;
    // Mapa
    private MapDialogs mapViewer;
    private ImageButton mapButton;
    // Botões de gravação
    private ImageButton recordButton;
    // Seleção de temperatura referência
    private String[] tempRangeLabels;
    /**
     * Keeps the date of the stored timestamp and replaces only hour and minute, setting seconds to
     * 0. For example, picking 14 and 5 on a stored 09:30:42 gives 14:05:00 on the same day. The
     * text is then formatted with the secondary range, the value that also picks 12- or 24-hour
     * display.
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener =
            new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int i, int i1) {
                    if (generalSetupView != null) {
                        TextView timeText = (TextView) generalSetupView.findViewById(R.id.device_time);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(settings.getTimestamp());
                        calendar.set(Calendar.HOUR_OF_DAY, i);
                        calendar.set(Calendar.MINUTE, i1);
                        calendar.set(Calendar.SECOND, 0);
                        settings.setTimestamp(calendar.getTime());
                        timeText.setText(UnitFormat.formatTimeOfDay(settings.getSecondaryRange(),
                                settings.getTimestamp()));
                    }
                }
            };
    /**
     * Builds the timestamp from the picked date and the time of the stored timestamp, since the
     * 12-hour time text ("hh:mm") carries no AM/PM. The month is zero-based as in Calendar.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int yy, int mm, int dd) {
                    if (generalSetupView != null) {
                        TextView dateText = (TextView) generalSetupView.findViewById(R.id.device_date);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(settings.getTimestamp());
                        calendar.set(yy, mm, dd);
                        settings.setTimestamp(calendar.getTime());
                        dateText.setText(UnitFormat.formatDateStyle(settings.getPrimaryRange(),
                                settings.getTimestamp()));
                    }
                }
            };

    /**
     * Builds everything that does not depend on the activity's views: the three overlay layouts,
     * camera, GPS, audio and map helpers, the handler, the preferences, an empty pending
     * measurement, the store and the PDF generator. attachLayout and showStatus(int) bind the
     * views later.
     */
    @SuppressLint("CommitPrefEdits")
    public DeviceController(FragmentActivity context, ViewHelper resourceLoader,
                            String devName, String devAddr) {
        this.activity = context;

        // Default layout used until a reply with code -9 replaces it with the parsed one.
        DeviceSession.setMemoryLayout(4);

        // Inflate UIs
        generalSetupView = View.inflate(context, generalSetupLayout, null);
        testSetupView = View.inflate(context, testSetupLayout, null);
        saveDialogView = View.inflate(context, saveDialogLayout, null);

        buttonStyler = resourceLoader;

        // Photo capture
        photoCapture = PictureCapture.create();
        // Passes this controller as the PreviewStateListener, so camera state changes arrive in
        // onStateChanged.
        photoCapture.init(context, this);

        // Location service
        gpsManager = new GpsTracker(this, context);

        // Audio notes
        audioRecorder = new VoiceAnnotationController(context);

        // Mapa
        mapViewer = new MapDialogs(context);

        // Thread
        handler = new ControllerHandler(this);
        // Refresh the object buttons periodically
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateObjectButtons();
                handler.postDelayed(this, 500);
            }
        }, 500);

        // Dados do dispositivo
        deviceName = devName;
        // Both values are stored before the preferences, the pending measurement and the store are
        // built, since all of those read them.
        deviceAddress = devAddr;

        // Preferencias
        preferences = context.getSharedPreferences("BLUELOGG" + deviceName, 0);
        // A single editor is kept for the controller's lifetime, which is why the constructor
        // suppresses the lint check for an edit() without commit.
        preferencesEditor = preferences.edit();
        showSaveOptions = preferences.getBoolean(LABEL_SAVE_OPTIONS, true);
        // Missing keys read as true, so a fresh install asks how to save and keeps saving into the
        // current object.
        saveInSameObject = preferences.getBoolean(LABEL_MODE, true);

        // Medição
        pendingMeasurement = new Measurement(deviceName, deviceAddress);

        // Database helper
        objectStore = new DatabaseHelper(context, deviceName, deviceAddress);

        // PDF Generator
        pdfExporter = new PdfReportGenerator(activity, handler,
                objectStore.getProjectDirectory(), objectStore.getTempDirectory());
    }

    private LinearLayout findLinearLayout(int i, View view) {
        // Casts without checking the type, so the id must belong to a LinearLayout inside the
        // given view.
        return (LinearLayout) view.findViewById(i);
    }

    /**
     * Each call sets a new adapter, which drops any earlier selection. The callers set the
     * selection again from settings right after building the spinner.
     */
    private Spinner setupSpinnerFromResource(int spId, int arId, View view) {
        /* Viewholder Spinner e Listener. */
        ArrayAdapter<CharSequence> localAdapter = ArrayAdapter.createFromResource(activity, arId,
                android.R.layout.simple_spinner_item);

        // Uses the app's own dropdown row layout, while the closed spinner uses the platform's
        // simple item.
        localAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

        Spinner spinner = (Spinner) view.findViewById(spId);
        spinner.setAdapter(localAdapter);
        return spinner;
    }

    private Spinner setupSpinnerFromItems(int spId, String[] items, View view) {
        // Same as setupSpinnerFromResource, but takes a String array already in memory instead of
        // an array resource.
        Spinner spinner = (Spinner) view.findViewById(spId);
        ArrayAdapter localAdapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item, items);
        localAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(localAdapter);
        return spinner;
    }

    private void hideOverlay(FrameLayout overlay) {
        // Removes the overlay's children before hiding it, so the next setLayoutContent starts
        // from an empty frame.
        overlay.removeAllViews();
        overlay.setVisibility(View.GONE);
    }

    /**
     * Creates the object and test rows only when they are needed. With no object open, a
     * default-named object is made. The first save of a run inserts a test row and keeps its id,
     * and later saves reuse it. For example, if the first save gets id 7, every later reading in
     * that run goes under test 7 until measurementId is set back to -1. Only the measurement's
     * current reading is stored.
     */
    private void saveMeasurement(Measurement measurement) {
        // Verifica se a célula precisa ser criada antes de salvar
        if (selectedObject == null) {
            createObject(null);
        }
        // Verifica se o teste precisa ser criado antes de salvar
        if (measurementId == -1) {
            measurementId = objectStore.insertTest(selectedObject.getId(), measurement);
        }
        // Leituras para o teste atual
        objectStore.insertMeasurement(measurementId, measurement.getReading());
    }

    /**
     * The host activity must be a Main, because the cast is not checked.
     */
    private void showStatus(String txt, int res, boolean blink) {
        ((Main) activity).showMessage(txt, res, blink);
    }

    /**
     * Rename dialog that reuses the new-object layout and title, filled with the current name. An
     * empty name keeps the dialog open. Both buttons reopen the file manager, because the file
     * manager was hidden when this dialog opened.
     */
    private void showObjectNameDialog(final int objId, String objName) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_object_new);

        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
        }

        ((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.object_new);
        ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_new);
        final TextView name = ((TextView) dialog.findViewById(R.id.txt_object_name));
        name.setText(objName);
        name.setSelected(true);

        dialog.findViewById(R.id.btn_object_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFileManager();
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.btn_object_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // renomeia o objeto se o nome não está vazio.
                String nm = name.getText().toString();
                // Renaming the object that is open reloads it, so the table header shows the new
                // name.
                if (!nm.equals("")) {
                    objectStore.renameObject(objId, nm);
                    // Verifica se o selectedObject foi alterado.
                    if (selectedObject != null)
                        if (selectedObject.getId() == objId) {
                            selectObject(objId);
                        }
                    showFileManager();
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    /**
     * Passes the command to the host's removeListener, while sendCommand uses addListener. In this
     * class only the stop button goes through here.
     */
    private void forwardCommand(DeviceCommand command) {
        ((Main) activity).removeListener(command);
    }

    /**
     * Asks the store for a new object to get its id, then inserts the name together with the
     * device name and address. With no name given, it uses the R.string.object text, a space and
     * the id, so id 5 gives that text followed by " 5".
     */
    private void createObject(String optName) {
        // Cria a célula selecionada de acordo com as preferências do usuário
        selectedObject = objectStore.newObject();

        String objectName = optName;

        // Only saveMeasurement passes null. The create dialog always passes a non-empty name.
        if (objectName == null) {
            // Body indication
            objectName = activity.getResources().getString(R.string.object);
            // Body numbering
            objectName += " " + selectedObject.getId();
        }

        objectStore.insertObject(objectName, pendingMeasurement.getDeviceName(),
                pendingMeasurement.getDeviceAddress());

        // Update selected object name
        selectedObject.setName(objectName);

        // Muda o título da célula na página Test
        panel.showObject(selectedObject);
    }

    /**
     * The argument enables or disables start, stop, filter and setup. Which widgets change over
     * follows testRunning. Because it checks visibility first, the swap and the animations happen
     * only when the shown button actually changes, so calling it again in the same state leaves
     * the animators alone.
     */
    private void updateTestButtons(boolean freeze) {
        startButton.setEnabled(freeze);
        stopButton.setEnabled(freeze);

        buttonStyler.setImageButtonEnabled(filterButton, freeze);
        buttonStyler.setImageButtonEnabled(setupButton, freeze);

        // The current line is disabled first and enabled again only when a run is being shown.
        currentLine.setEnabled(false);

        // When testing...
        if (testRunning) {
            // Show Stop Button
            if (startButton.getVisibility() != View.GONE) {
                // Running view: stop in place of start, save and print enabled, adjust line
                // visible, bottom bar collapsing and current line expanding.
                stopButton.setVisibility(View.VISIBLE);
                startButton.setVisibility(View.GONE);
                // Show Save and Print Buttons
                buttonStyler.setImageButtonEnabled(saveButton, true);
                buttonStyler.setImageButtonEnabled(printButton, true);
                // Show Current Adjust Buttons
                currentLine.setEnabled(true);
                currentLine.setVisibility(View.VISIBLE);
                // Start animation
                bottomBarAnimator.start();
                currentLineAnimator.reverse();
            }
        } else {
            // Show Start button
            if (startButton.getVisibility() != View.VISIBLE) {
                // Idle view: start returns, save and print are disabled, the bottom bar expands
                // and the current line collapses. The line stays VISIBLE at height 0 after the
                // animation ends.
                stopButton.setVisibility(View.GONE);
                startButton.setVisibility(View.VISIBLE);
                // Hide Save and Print Buttons
                buttonStyler.setImageButtonEnabled(saveButton, false);
                buttonStyler.setImageButtonEnabled(printButton, false);
                // Hide Current Adjust Buttons
                currentLine.setEnabled(false);
                bottomBarAnimator.reverse();
                currentLineAnimator.start();
            }
        }
    }

    /**
     * Runs on every status reply. The filter button and the 1-step down button stand for their
     * groups, so each group is restyled only when its state really changes.
     */
    private void setControlsEnabled(boolean enabled) {
        if (filterButton.isEnabled() != enabled) {
            buttonStyler.setImageButtonEnabled(filterButton, enabled);
            buttonStyler.setImageButtonEnabled(setupButton, enabled);
            buttonStyler.setImageButtonEnabled(printButton, enabled);
            buttonStyler.setImageButtonEnabled(saveButton, enabled);
        }
        if (currentStep1DownButton.isEnabled() != enabled) {
            buttonStyler.setImageButtonEnabled(currentStep1DownButton, enabled);
            buttonStyler.setImageButtonEnabled(currentStep1UpButton, enabled);
            buttonStyler.setImageButtonEnabled(currentStep25DownButton, enabled);
            buttonStyler.setImageButtonEnabled(currentStep25UpButton, enabled);
            buttonStyler.setImageButtonEnabled(currentStep50DownButton, enabled);
            buttonStyler.setImageButtonEnabled(currentStep50UpButton, enabled);
        }
    }

    /**
     * Abre arquivo select pelo usuário, preenche título da célula,
     * muda o ícone...
     */
    private void selectObject(int id) {
        // reset runs first so the new table is empty. If the id is unknown, selectedObject becomes
        // null and nothing is listed.
        reset();

        selectedObject = objectStore.getObject(id);
        if (selectedObject == null) return;

        // Muda o título da célula na página Test
        panel.showObject(selectedObject);

        // Recuperar testes
        ArrayList<Measurement> tests = objectStore.getTests(selectedObject.getId());
        // A null test list leaves only the object header. Within the loop, a null reading list
        // stops loading the remaining tests.
        if (tests == null) return;

        // Para cada teste...
        for (Measurement measurement : tests) {
            // Each stored test carries its own settings, which supply the range and material
            // columns.
            MeterConfig testSettings = measurement.getSettings();

            // formatação
            String rangeText = UnitFormat.lookupEntry(settings.getMinimumValue(), testSettings.getMaximumValue()),
                    avgText = UnitFormat.getMaterialName(testSettings.getAverage()),
                    dateText = UnitFormat.formatDate(measurement.getDate(), settings.getPrimaryRange(),
                            settings.getSecondaryRange());

            // Test dates are formatted with the current date and time formats, which is why
            // general setup reloads the open object after those formats change.
            panel.addTest(measurement.getTestNumber(), dateText, rangeText, avgText);

            ArrayList<Reading> readings = objectStore.getMeasurements(measurement.getId());
            if (readings == null) {
                return;
            }

            for (Reading reading : readings) {
                // Readings are added to the measurement object so it holds the full test, even
                // though only the panel is updated here.
                measurement.addReading(reading);

                // Passes false here, while the live capture path passes true.
                panel.addReading(reading, settings, false);
            }
            // Closes the current test block in the table before the next test header is added.
            panel.endTest();
        }
    }

    /**
     * Dialog for a named new object. Every Save press calls reset before the name is checked, and
     * an empty name keeps the dialog open.
     */
    private void showCreateObjectDialog() {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_object_new);

        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
        }

        ((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.object_new);
        ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_new);
        final TextView name = ((TextView) dialog.findViewById(R.id.txt_object_name));

        dialog.findViewById(R.id.btn_object_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.btn_object_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // reset the context
                reset();

                // obtem nome da célula
                String optName = name.getText().toString();
                // createObject makes the store rows right away, before any measurement exists.
                if (!optName.equals("")) {
                    createObject(optName);
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    /**
     * Maps range index 0 to 5 to a gauge scale: maximum, step, division count and a two-line
     * label. Any other index leaves the gauge as it was. For example, index 4 gives a scale up to
     * 6.0 in 0.1 steps with 6 divisions.
     */
    private void applyRangePreset(int sel) {
        switch (sel) {
            case 0:
                gauge.showGauge(1.1, 0.01, 11, "1 mA\n2000 \u03a9");
                break;
            case 1:
                gauge.showGauge(11.0, 0.1, 11, "10 mA\n20 \u03a9");
                break;
            case 2:
                gauge.showGauge(110.0, 1.1, 11, "100 mA\n2000 m\u03a9");
                break;
            case 3:
                gauge.showGauge(1.1, 0.01, 11, "1 A\n200 m\u03a9");
                break;
            case 4:
                gauge.showGauge(6.0, 0.1, 6, "5 A\n1000 m\u03a9");
                break;
            case 5:
                gauge.showGauge(11.0, 0.1, 11, "10 A\n200 m\u03a9");
                break;
        }
    }

    /**
     * Lists every stored object and wires the action buttons. delete lists again by calling this
     * method, while open, new, rename, export and cancel hide the overlay.
     */
    private void showFileManager() {
        final View view = View.inflate(activity, R.layout.mpk257_files_manager, null);
        // setLayoutContent returns the overlay frame that must later be passed to hideOverlay.
        final FrameLayout overlay = AppUtils.setLayoutContent(activity, R.id.overlay, view);

        final ListView listView = (ListView) view.findViewById(R.id.list_savedfiles);

        final ArrayList<DatabaseHelper.ObjectInfo> list = objectStore.getAllObjects();
        // Built in parallel with list, so a checked list position also indexes the matching
        // ObjectInfo.
        final String[] arrayList = new String[list.size()];
        // Stays -1 when the open object is not in the list.
        int selected = -1;

        final Button delete = (Button) view.findViewById(R.id.bt_delete);
        final Button open = (Button) view.findViewById(R.id.bt_open);
        final Button createNew = (Button) view.findViewById(R.id.bt_new);
        final Button rename = (Button) view.findViewById(R.id.bt_rename);
        final Button close = (Button) view.findViewById(R.id.bt_close);
        final Button export = (Button) view.findViewById(R.id.bt_export);

        // desativa os botoes se nao foi selecionada nenhuma célula.
        if (selectedObject == null) {
            // With no object open, the action buttons start disabled. A tap on a row enables
            // delete, open, rename and export, but not close.
            delete.setEnabled(false);
            open.setEnabled(false);
            rename.setEnabled(false);
            close.setEnabled(false);
            export.setEnabled(false);
        }

        // The names are copied into plain strings for the adapter. The loop also finds the row of
        // the open object so it can be shown as checked.
        for (int i = 0; i < list.size(); i++) {
            arrayList[i] = "" + list.get(i).getName();
            if (selectedObject != null)
                if (selectedObject.getId() == list.get(i).getId()) {
                    selected = i;
                }
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_list_item_activated_1, android.R.id.text1, arrayList);

        listView.setAdapter(adapter);
        // Single-choice mode is what makes getCheckedItemPosition meaningful in the button
        // handlers below.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setItemChecked(selected, true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                delete.setEnabled(true);
                open.setEnabled(true);
                rename.setEnabled(true);
                export.setEnabled(true);
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Dialog dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setContentView(R.layout.dialog_yes_no);

                if (dialog.getWindow() != null) {
                    dialog.getWindow().getAttributes().width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
                }

                ((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.erase);
                ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
                ((TextView) dialog.findViewById(R.id.message)).setText(R.string.file_delete_confirm);

                dialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // If nothing is checked the position is below 0: nothing is deleted, but
                        // the confirmation still closes and the list is rebuilt.
                        int pos = listView.getCheckedItemPosition();

                        if (pos > -1) {
                            // Deleting the object that is open also clears the selection and
                            // resets the display.
                            objectStore.deleteObject(list.get(pos).getId());
                            // verifica se a célula que está sendo mostrada
                            // nesse momento foi deletada
                            if (selectedObject != null)
                                if (selectedObject.getId() == list.get(pos).getId()) {
                                    selectedObject = null;
                                    reset();
                                }
                        }
                        dialog.dismiss();
                        hideOverlay(overlay);
                        // The list and adapter were captured when the view was built, so showing
                        // the manager again is how the deleted entry disappears.
                        showFileManager();
                    }
                });

                dialog.show();
            }
        });
        open.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int pos = listView.getCheckedItemPosition();

                // Opening loads the tests into a fresh table and then switches the pager to index
                // 1.
                if (pos > -1) selectObject(list.get(pos).getId());

                hideOverlay(overlay);
                // Abre a página Test.
                pager.setCurrentItem(1, true);
            }
        });
        createNew.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Abre a opção para criar uma nova célula.
                showCreateObjectDialog();

                // The create dialog is shown first and the list overlay is hidden behind it, so
                // Cancel there does not bring the list back.
                hideOverlay(overlay);
            }
        });
        rename.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int pos = listView.getCheckedItemPosition();
                if (pos > -1) {
                    // Passes the id and the current name so the rename dialog starts from the
                    // existing text.
                    showObjectNameDialog(list.get(pos).getId(), // index
                            list.get(pos).getName()); // object name

                    hideOverlay(overlay);
                }
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // unselect items in the list
                listView.clearChoices();
                // Clearing the choices and notifying the adapter removes the checked highlight.
                // The export button keeps its enabled state.
                adapter.notifyDataSetChanged();

                // unselect item in the database
                selectedObject = null;

                // Clean all "results", reset fragments
                reset();

                // deactivate the buttons
                close.setEnabled(false);
                rename.setEnabled(false);
                open.setEnabled(false);
                delete.setEnabled(false);
            }
        });
        export.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without storage permission, this asks with code 203. setRange(203) only prepares
                // storage, so the user presses export again afterwards.
                if (!Main.storagePermissionGranted) {
                    ((Main) activity).requestPermissionsFor(203);
                } else {
                    // The object is read again from the store to get current data, including a
                    // location added since the list was built.
                    int pos = listView.getCheckedItemPosition();
                    if (pos > -1) {
                        // Busca os dados com base na seleção.
                        final DatabaseHelper.ObjectInfo object = objectStore.getObject(list.get(pos).getId());
                        // A missing object, a test list that is empty or null, or a reading list
                        // that is null each end the export without opening the progress dialog.
                        if (object == null) return;
                        final ArrayList<Measurement> tests = objectStore.getTests(object.getId());
                        // Caso nao exista medições no objeto.
                        if (tests == null || tests.size() == 0) {
                            Toast.makeText(activity, R.string.no_measurements, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Readings are attached to each test so the generator gets complete tests.
                        for (Measurement measurement : tests) {
                            ArrayList<Reading> readings =
                                    objectStore.getMeasurements(measurement.getId());
                            if (readings == null) {
                                return; // erro
                            }
                            for (Reading reading : readings) {
                                measurement.addReading(reading);
                            }
                        }
                        // The dialog is built on first use and shown for every export.
                        if (progressDialog == null) {
                            showProgressDialog();
                        }
                        progressDialog.show();
                        // The PDF is generated off the UI thread. The handler passed to the
                        // generator in the constructor turns its messages 0 to 2 back into dialog
                        // text, dismissal and sharing.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Passes the shared settings object itself, so changes made during
                                // generation would be seen by the report.
                                pdfExporter.generatePdf( //
                                        object, tests, settings, //
                                        objectStore.getPhotoFile(object.getId()), // photo
                                        objectStore.getSnapshotFile(object.getId()), // map snapshot
                                        objectStore.getReportFile(object.getId())); // pdf report
                            }
                        }).start();

                        hideOverlay(overlay);
                    }
                }
            }
        });
        view.findViewById(R.id.bt_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideOverlay(overlay);
            }
        });
    }

    /**
     * Shown by the start button when an object is open and the option is on. "Same" keeps the
     * object. "New" clears it and resets, so the first save of the run creates a new object. Both
     * then send startTest.
     */
    private void showSaveOptionsDialog() {
        final FrameLayout overlay = AppUtils.setLayoutContent(activity, R.id.overlay, saveDialogView);

        final CheckBox rememberOption = (CheckBox) saveDialogView.findViewById(R.id.cb_remember);
        ((Button) saveDialogView.findViewById(R.id.bt_same)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Desativa o dialog save options
                showSaveOptions = !rememberOption.isChecked();
                // Ticking remember stores false, so from then on start skips this dialog. The
                // chosen mode is also stored only when remember is ticked.
                preferencesEditor.putBoolean(LABEL_SAVE_OPTIONS, showSaveOptions);
                preferencesEditor.commit();

                // Atualiza a seleção
                if (rememberOption.isChecked()) {
                    saveInSameObject = true;
                    preferencesEditor.putBoolean(LABEL_MODE, true);
                    preferencesEditor.commit();
                }
                showStatus(activity.getString(R.string.md_warning_test_start), //
                        R.drawable.chamfer_small_yellow, true);
                // The meter is started only after the choice is made, which is why start returns
                // early when this dialog is shown.
                sendCommand(device.commands.startTest());

                hideOverlay(overlay);
            }
        });

        ((Button) saveDialogView.findViewById(R.id.bt_new)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Desativa o dialog save options
                showSaveOptions = !rememberOption.isChecked();
                preferencesEditor.putBoolean(LABEL_SAVE_OPTIONS, showSaveOptions);
                preferencesEditor.commit();

                // Atualiza a seleção
                if (rememberOption.isChecked()) {
                    saveInSameObject = false;
                    preferencesEditor.putBoolean(LABEL_MODE, false);
                    preferencesEditor.commit();
                }
                // Clearing the selection before reset empties the display, and saveMeasurement
                // then creates a new object.
                selectedObject = null;
                reset();
                showStatus(activity.getString(R.string.md_warning_test_start), //
                        R.drawable.chamfer_small_yellow, true);
                sendCommand(device.commands.startTest());

                hideOverlay(overlay);
            }
        });

        ((Button) saveDialogView.findViewById(R.id.bt_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideOverlay(overlay);
            }
        });
    }

    /**
     * Fills the spinners from settings and converts them back on Save. It is opened by a
     * memory-status reply (code -4) that arrives without data hold and without a pending
     * auto-save.
     */
    private void showGeneralSetup() {
        final FrameLayout overlay = AppUtils.setLayoutContent(activity, R.id.overlay, generalSetupView);

        // The date and time text start from the settings timestamp, which the picker listeners
        // change while the overlay is open.
        final TextView dateText = (TextView) generalSetupView.findViewById(R.id.device_date),
                timeText = (TextView) generalSetupView.findViewById(R.id.device_time);
        final TextView memoryText = (TextView) generalSetupView.findViewById(R.id.device_memory);

        // Buscando valores
        final Spinner gauge = setupSpinnerFromResource(R.id.spinnerGauge, R.array.hp60kv_gauge, generalSetupView),
                autoConnection = setupSpinnerFromResource(R.id.spinnerAutoConnection, R.array.enable_disable,
                        generalSetupView),
                dateFormat = setupSpinnerFromResource(R.id.spinnerDateFormat, R.array.date_format, generalSetupView),
                timeFormat = setupSpinnerFromResource(R.id.spinnerTimeFormat, R.array.time_format, generalSetupView),
                language = setupSpinnerFromResource(R.id.spinnerLanguage, R.array.language_options, generalSetupView);

        // Ajustando valores
        dateText.setText(UnitFormat.formatDateStyle(settings.getPrimaryRange(), settings.getTimestamp()));
        timeText.setText(UnitFormat.formatTimeOfDay(settings.getSecondaryRange(), settings.getTimestamp()));
        // Shows the memory-usage value that the code -4 reply stores through setPeakValue.
        memoryText.setText(settings.getPeakValue() + " %");
        // The gauge row is hidden, so the gauge spinner is filled but cannot be changed here.
        findLinearLayout(R.id.line_gauge, generalSetupView).setVisibility(View.GONE);

        // Erase asks for confirmation. The memory text shows the wait string until a later
        // memory-status reply gives a new value.
        generalSetupView.findViewById(R.id.button_memory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setContentView(R.layout.dialog_yes_no);

                if (dialog.getWindow() != null) {
                    dialog.getWindow().getAttributes().width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
                }

                ((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.erase_memory);
                ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
                ((TextView) dialog.findViewById(R.id.message)).setText(R.string.erase_memory_confirm);

                ((Button) dialog.findViewById(R.id.btn_no)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                ((Button) dialog.findViewById(R.id.btn_yes)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sendCommand(device.commands.eraseMemory());
                        showStatus(activity.getString(R.string.erase_memory), R.drawable.chamfer_small_yellow, true);
                        memoryText.setText(activity.getString(R.string.wait));

                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });

        // A locked setting shows auto-connection position 0. Save maps position 0 back to locked.
        if (settings.isLocked()) {
            autoConnection.setSelection(0);
        } else {
            autoConnection.setSelection(1);
        }

        // Date formaters
        switch (settings.getPrimaryRange()) {
            // Positions and stored values are swapped for 0 to 2: a stored 1 shows position 1, a
            // stored 2 shows position 0, anything else shows position 2. Save reverses this, so a
            // stored 2 shown at position 0 is saved back as 2.
            case 1:
                dateFormat.setSelection(1);
                break;
            case 2:
                dateFormat.setSelection(0);
                break;
            default:
                dateFormat.setSelection(2);
                break;
        }
        // A secondary range of 4 is position 0 and also means 24-hour pickers. Any other value
        // shows position 1 and is saved back as 3.
        if (settings.getSecondaryRange() != 4) {
            timeFormat.setSelection(1);
        } else {
            timeFormat.setSelection(0);
        }
        // Language positions 0 and 1 map straight to tertiary 0 and 1, and every other value goes
        // to position 2.
        switch (settings.getTertiaryRange()) {
            case 0:
                language.setSelection(0);
                break;
            case 1:
                language.setSelection(1);
                break;
            default:
                language.setSelection(2);
                break;
        }
        // Se a tela do gráfico está visivel ou não ...
        switch (this.gauge.isGaugeShown()) {
            // Only the values 0 and 1 change the gauge spinner. Any other value keeps the
            // adapter's first item.
            case 0:
                gauge.setSelection(0);
                break;
            case 1:
                gauge.setSelection(1);
                break;
        }
        generalSetupView.findViewById(R.id.button_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });
        generalSetupView.findViewById(R.id.button_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimePicker();
            }
        });

        // Save converts every spinner back into settings, sends the clock and the settings, saves
        // auto-connect and display formats on the host, and reloads the open object when the date
        // or time format changed.
        generalSetupView.findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only positions 0 and 1 exist, so the locked flag is always set explicitly.
                switch (autoConnection.getSelectedItemPosition()) {
                    case 0:
                        settings.setLocked(true);
                        break;
                    case 1:
                        settings.setLocked(false);
                        break;
                }
                int primaryRange, secondaryRange, tertiaryRange;
                switch (dateFormat.getSelectedItemPosition()) {
                    case 0:
                        primaryRange = 2;
                        break;
                    case 1:
                        primaryRange = 1;
                        break;
                    default:
                        primaryRange = 0;
                        break;
                }
                if (timeFormat.getSelectedItemPosition() != 0) {
                    secondaryRange = 3;
                } else {
                    secondaryRange = 4;
                }
                switch (language.getSelectedItemPosition()) {
                    case 0:
                        tertiaryRange = 0;
                        break;
                    case 1:
                        tertiaryRange = 1;
                        break;
                    default:
                        tertiaryRange = 2;
                        break;
                }
                // Only the date and time formats count as a change, because only those alter how
                // stored test dates are displayed. A language change alone does not reload.
                boolean changed = (settings.getPrimaryRange() != primaryRange)
                        || settings.getSecondaryRange() != secondaryRange;
                // Atualiza as configurações locais ( Leitura dos formatos )
                settings.setPrimaryRange(primaryRange);
                settings.setSecondaryRange(secondaryRange);
                settings.setTertiaryRange(tertiaryRange);
                // Atualiza os dados do relógio - Data e Hora
                showStatus(activity.getString(R.string.updating),// 1st param
                        R.drawable.chamfer_small_yellow, // 2nd param
                        true); // 3rd param
                // The date and time are sent on every Save, including when the pickers were not
                // touched.
                sendCommand(device.commands.setDateTime(settings.getTimestamp()));
                sendCommand(device.commands.writeSettings(settings));
                ((Main) activity).saveAutoConnect(settings.isLocked());
                ((Main) activity).saveDisplayFormats(primaryRange, secondaryRange);

                hideOverlay(overlay);

                // Something was changed?
                if (changed && (selectedObject != null)) {
                    // Reloading rebuilds the table so existing test dates are shown in the new
                    // format.
                    selectObject(selectedObject.getId()); // update main display
                }
            }
        });
        generalSetupView.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStatus(activity.getString(R.string.ready), R.drawable.chamfer_small_green, false);

                // readMenuItem was set by readGeneralParams or stop before this overlay could
                // open.
                readMenuItem.setEnabled(true);

                hideOverlay(overlay);
            }
        });
    }

    /**
     * Opened by reply code 8 after the setup button. Unit, range and metal are locked while a test
     * runs. Save writes the spinner values into settings, updates the gauge, toggles the buzzer
     * only when needed, stores the save mode, and sends the range and the settings.
     */
    private void showTestSetup() {
        // Cleared first, so a later code 8 reply does not open the overlay again.
        setupPending = false;
        final FrameLayout overlay = AppUtils.setLayoutContent(activity, R.id.overlay, testSetupView);

        // Buscando
        final Spinner autoSave = setupSpinnerFromResource(R.id.spAutoSave, R.array.enable_disable, testSetupView),
                tempUnit = setupSpinnerFromItems(R.id.spTempUnity,
                        new String[]{
                                "Celcius",
                                "Fahrenheit"
                        }, testSetupView),
                metal = setupSpinnerFromResource(R.id.spMetal, R.array.metals, testSetupView),
                currentRange = setupSpinnerFromItems(R.id.spCurrentRange, UnitFormat.getUnitLabels(), testSetupView),
                buzzer = setupSpinnerFromResource(R.id.spComp, R.array.enable_disable, testSetupView),
                saveIn = setupSpinnerFromResource(R.id.spSaveIn, R.array.save_in_options, testSetupView);
        // The two labels depend on the stored unit index. This array is also the adapter's backing
        // data, so the unit listener edits it in place.
        tempRangeLabels = UnitFormat.getLabelPair(settings.getMinimumValue());
        final Spinner tempRange = (Spinner) testSetupView.findViewById(R.id.spTempRange);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item, tempRangeLabels);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        tempRange.setAdapter(adapter);

        // Habilita/desabilita os controles de acordo com o estado atual.
        tempUnit.setEnabled(!testRunning);
        // Kept editable only when idle, so a running test keeps the unit and references it started
        // with.
        tempRange.setEnabled(!testRunning);
        metal.setEnabled(!testRunning);

        // For any deviceId other than 257, the temperature, reference, metal and compensation rows
        // are hidden, but their spinners are still read on Save.
        if ((Main.deviceId != 257)) {
            findLinearLayout(R.id.line_temp_unity, testSetupView).setVisibility(View.GONE);
            findLinearLayout(R.id.line_temp_ref, testSetupView).setVisibility(View.GONE);
            findLinearLayout(R.id.line_metal, testSetupView).setVisibility(View.GONE);
            findLinearLayout(R.id.line_temp_comp, testSetupView).setVisibility(View.GONE);
        }
        if (settings.isActive()) {
            autoSave.setSelection(0);
        } else {
            autoSave.setSelection(1);
        }
        // A unit index other than 0 or 1 leaves the spinner on its first item.
        switch (settings.getMinimumValue()) {
            case 0:
                tempUnit.setSelection(0);
                break;
            case 1:
                tempUnit.setSelection(1);
                break;
        }
        if (settings != null) {
            if (settings.isBeep()) {
                buzzer.setSelection(0);
            } else {
                buzzer.setSelection(1);
            }
        }
        // These stored indexes are used directly as spinner positions, so they must be valid
        // positions in each list.
        tempRange.setSelection(settings.getMaximumValue());
        metal.setSelection(settings.getAverage());
        currentRange.setSelection(settings.getRangeIndex());
        // Changing the unit relabels the two reference choices on the spot, before Save is
        // pressed.
        tempUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // Celcius / Fahrenheit
                try {
                    // Modifica o formato do ...
                    tempRangeLabels[0] = UnitFormat.getLabelPair(pos)[0];
                    // The existing array's entries are overwritten instead of creating a new
                    // array, because the adapter keeps the original array. An exception from the
                    // lookup leaves the old labels in place.
                    tempRangeLabels[1] = UnitFormat.getLabelPair(pos)[1];
                    // Notifica o adaptador de que houve mudanças.
                    adapter.notifyDataSetChanged();
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        if (saveInSameObject) {
            saveIn.setSelection(0);
        } else {
            saveIn.setSelection(1);
        }
        // Save updates settings in the order the controls appear, then sends the commands and
        // closes the overlay.
        testSetupView.findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Auto Save / Hold
                if (autoSave.getSelectedItemPosition() == 0) {
                    // Position 0 of the enable/disable list means auto-save is active. At the end
                    // of a run that makes the code 1 handler read the saved record back.
                    settings.setActive(true);
                } else {
                    settings.setActive(false);
                }
                // Temp Unity
                int currentTempUnit = settings.getMinimumValue(),
                        selectedTempUnity = tempUnit.getSelectedItemPosition();
                // The old unit is kept so that a change can trigger a reload of the open object
                // after saving.
                if (selectedTempUnity == 0) {
                    settings.setMinimumValue(0);
                } else {
                    settings.setMinimumValue(1);
                }
                // Temp Range
                settings.setMaximumValue(tempRange.getSelectedItemPosition());
                // Metal
                settings.setAverage(metal.getSelectedItemPosition());
                // Current Range
                settings.setRangeIndex(currentRange.getSelectedItemPosition());
                // Salva a unidade de temperatura
                ((Main) activity).saveTempUnit(settings.getMinimumValue());
                // Modifica o preset do gráfico
                applyRangePreset(settings.getRangeIndex());
                // The measured value is set to zero and the gauge cleared, so an old reading is
                // not shown on the new scale.
                settings.setMeasuredValue(0.0);
                gauge.clear();
                // Buzzer ligado ou desligado Beep / Silent
                boolean buzzerStatus = !settings.isBeep();
                // The meter only accepts a toggle, so it is sent only when the chosen position
                // differs from the current state. For example, if the beep is on, position 0 is
                // expected, and picking position 1 sends one toggle.
                if (buzzer.getSelectedItemPosition() != (buzzerStatus ? 1 : 0)) {
                    sendCommand(device.commands.toggleBuzzer());
                }
                // Salvar em ... ( Current Object / New Object )
                saveInSameObject = saveIn.getSelectedItemPosition() == 0;
                // Written every time, so this spinner also updates the remembered choice from the
                // save-options dialog.
                preferencesEditor.putBoolean(LABEL_MODE, saveInSameObject);
                preferencesEditor.commit();

                // Atualiza as configurações
                showStatus(activity.getString(R.string.updating), R.drawable.chamfer_small_yellow, true);
                // The range is sent before the full settings, and the gauge preset has already
                // been applied locally.
                sendCommand(device.commands.setCurrentRange(settings.getRangeIndex()));
                sendCommand(device.commands.writeSettings(settings));

                hideOverlay(overlay);

                // something was changed?
                if ((settings.getMinimumValue() != currentTempUnit)
                        && (selectedObject != null)) {
                    // The reload rebuilds the table so the stored reference labels follow the new
                    // unit.
                    selectObject(selectedObject.getId());
                }
            }
        });
        testSetupView.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStatus(activity.getString(R.string.ready), R.drawable.chamfer_small_green, false);

                readMenuItem.setEnabled(true);

                hideOverlay(overlay);
            }
        });
    }

    // Passa o diretório onde o arquivo de audio será salvo.
    private void startRecording() {
        // Does nothing without an open object. Each object has its own annotation file, and the
        // recorder shows the object's name.
        if (this.selectedObject != null) {
            File audioFile = objectStore.getAnnotationFile(selectedObject.getId());
            audioRecorder.setFile(audioFile);
            audioRecorder.show(selectedObject.getName());
        }
    }

    private void startGps() {
        // An empty latitude string means no fix has been stored, so new updates are started and
        // their results arrive in onResult.
        if (selectedObject == null) return;

        if (selectedObject.getLatitude().equals("")) {
            gpsManager.startUpdates();
        } else {
            // Builds the stored fix in the order longitude, latitude, altitude, accuracy, the same
            // order onResult reads from exif[0] to exif[3].
            String[] details = new String[]{
                    selectedObject.getLongitude(),
                    selectedObject.getLatitude(),
                    selectedObject.getAltitude(),
                    selectedObject.getAccuracy()
            };
            gpsManager.showFixDetails(details);
        }
    }

    /**
     * Only builds the dialog. The export handler calls show, and handler messages dismiss it.
     */
    private void showProgressDialog() {
        progressDialog = new Dialog(activity);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setContentView(R.layout.progress_bar);

        ((TextView) progressDialog.findViewById(R.id.dlg_title))
                .setText(R.string.please_wait);
        ((TextView) progressDialog.findViewById(R.id.message))
                .setText(R.string.saving_data_in_pdf);
        // The icon is hidden because the layout's progress bar already shows activity.
        progressDialog.findViewById(R.id.dlg_icon).setVisibility(View.GONE);
    }

    /**
     * Used on disconnect and on a lost connection, so no setup overlay stays open without a meter.
     */
    private void hideMainOverlay() {
        FrameLayout overlay = (FrameLayout) this.activity.findViewById(R.id.overlay);
        overlay.removeAllViews();
        overlay.setVisibility(View.GONE);
    }

    /**
     * First step of the setup chain. The device-parameter and current-range queries are sent, and
     * the range reply (code 8) finds setupPending set and opens the test setup. menu must already
     * be set by prepareMenu.
     */
    private void readGeneralParams() {
        // Solicita os parâmetros gerais da máquina
        showStatus(activity.getString(R.string.read_general_params), //
                R.drawable.chamfer_small_yellow, true);

        // Bloquea o read
        if (readMenuItem == null)
            readMenuItem = menu.findItem(menuItemId);

        // Stays disabled until a Cancel, reply code 18, or a memory-status reply that goes on to
        // read records enables it again.
        readMenuItem.setEnabled(false);

        sendCommand(device.queries.readDeviceParams());
        sendCommand(device.queries.readCurrentRange());
    }

    private void showTimePicker() {
        // Begin with device current time
        Calendar calendar = new GregorianCalendar();

        // The picker starts from the timestamp in settings, not from the phone clock.
        calendar.setTime(settings.getTimestamp());
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // A secondary range of 4 gives a 24-hour picker, matching the time format spinner.
        boolean is24 = settings.getSecondaryRange() == 4;
        new TimePickerDialog(activity, timeSetListener, hour, minute, is24).show();
    }

    private void showDatePicker() {
        // Begin with device current date
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(settings.getTimestamp());
        int year = calendar.get(Calendar.YEAR),
                month = calendar.get(Calendar.MONTH),
                day = calendar.get(Calendar.DAY_OF_MONTH);
        // The month from Calendar is zero-based and is passed through unchanged. The listener
        // writes it back the same way.
        new DatePickerDialog(activity, dateSetListener, year, month, day).show();
    }

    /**
     * Covers the screen while the meter reports overload, and only OK closes it. It is shown once
     * for each overload stretch, controlled by lockedOverlayShown.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showLockedOverlay() {

        final FrameLayout overlay = AppUtils.setLayoutContent(activity, R.id.overlay, generalSetupView);

        final View view = View.inflate(activity, R.layout.md10kvx_fgr_msg, null);

        // setLayoutContent placed the general setup view first, so the overlay is emptied and the
        // message view added in its place.
        overlay.removeAllViews();
        overlay.addView(view);
        overlay.setVisibility(View.VISIBLE);

        RelativeLayout base = (RelativeLayout) view.findViewById(R.id.overlay_base);

        base.requestDisallowInterceptTouchEvent(true);
        // Returning true consumes every touch on the base, so nothing behind the overlay can be
        // used.
        base.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        ((TextView) view.findViewById(R.id.tx_title))
                .setText(activity.getResources().getString(R.string.md_remote_control_locked));
        ((TextView) view.findViewById(R.id.tx_message))
                .setText(activity.getResources().getString(R.string.md_remote_control_locked_explained));

        Button button = (Button) view.findViewById(R.id.bt_confirm);
        // Only the cancel button is kept, relabelled as OK.
        button.setVisibility(View.GONE);

        button = (Button) view.findViewById(R.id.bt_cancel);
        button.setText(activity.getResources().getString(R.string.md_ok));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideOverlay(overlay);
            }
        });
    }

    /**
     * Os botões só mudam o estado do ícone, mas a função onclick permanece.
     */
    private void updateObjectButtons() {
        // Runs every 500 ms from the handler, so it follows every change of selectedObject without
        // explicit calls.
        if (selectedObject == null) {
            panel.setObjectEnabled(false);

            buttonStyler.setImageButtonEnabled(gpsButton, false);
            buttonStyler.setImageButtonEnabled(pictureButton, false);

            buttonStyler.setImageButtonEnabled(mapButton, false);
            buttonStyler.setImageButtonEnabled(recordButton, false);

        } else {
            panel.setObjectEnabled(true);

            buttonStyler.setImageButtonEnabled(gpsButton, true);
            buttonStyler.setImageButtonEnabled(pictureButton, true);
            buttonStyler.setImageButtonEnabled(recordButton, true);

            // The map needs stored coordinates, so it is enabled only when a longitude has been
            // saved.
            buttonStyler.setImageButtonEnabled(mapButton, !selectedObject.getLongitude().equals(""));
        }
    }

    /**
     * Replaces the pager adapter with new fragments, which is how the table and gauge are cleared.
     * It does not change selectedObject or measurementId. If the pager view is missing it returns
     * early, and panel and gauge keep their old fragments.
     */
    @Override
    public void reset() {
        ResultsPagerAdapter adapter =
                new ResultsPagerAdapter(activity.getSupportFragmentManager(), activity.getBaseContext());

        pager = (ViewPager) activity.findViewById(R.id.pager);
        if (pager == null) return;

        pager.setAdapter(adapter);
        // A limit of 4 keeps the neighbouring pages alive while the user swipes, so the table and
        // gauge are not recreated between pages.
        pager.setOffscreenPageLimit(4);

        // Sobrescreve as variáveis globais.
        gauge = adapter.getAnalogFragment();
        // Every later call to panel or gauge goes to these new fragments.
        panel = adapter.getTableFragment();

        // Remove a célula selecionada.
        panel.setOnCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedObject = null;
                reset();
            }
        });

        // Inicia o título da página
        SlidingTabLayout slidingTabLayout =
                (SlidingTabLayout) activity.findViewById(R.id.sliding_tabs);

        // Tabs are styled again each time because the pager gets a new adapter.
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setCustomTabView(R.layout.custom_tab, 0);
        slidingTabLayout.setBackground( //
                activity.getResources().getDrawable(R.drawable.chamfer_black_top));

        slidingTabLayout.setCustomTabColorizer( //
                new SlidingTabLayout.TabColorizer() {
                    @Override
                    public int getIndicatorColor(int position) {
                        // Every tab gets the same grey indicator, whatever its position.
                        return 0xFF888888;
                    }
                });
        // Attaching the tabs last lets them read the titles of the adapter just set.
        slidingTabLayout.setViewPager(pager);

        // coloca o preset no gráfico
        if (settings != null)
            applyRangePreset(settings.getRangeIndex());
    }

    /**
     * Binds the bottom-bar buttons. Each permission-gated button asks the host for permission with
     * code 200, 201, 202 or 203. Once it is granted, setRange gets the same code and resumes the
     * action.
     */
    @Override
    public void showStatus(int id) {
        bottomBar = (LinearLayout) activity.findViewById(id);

        // Details, save and export on the shared bar are hidden, because this controller provides
        // its own save and export.
        bottomBar.findViewById(R.id.bt_details).setVisibility(View.GONE);
        bottomBar.findViewById(R.id.bt_save).setVisibility(View.GONE);
        bottomBar.findViewById(R.id.bt_export).setVisibility(View.GONE);

        mapButton = (ImageButton) bottomBar.findViewById(R.id.btn_map);
        // Opens the map only with storage permission, an open object and a stored longitude. The
        // strings are parsed to doubles here.
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Verifica se a permissão foi dada pelo usuário.
                if (!Main.storagePermissionGranted) {
                    // Se não, solicita.
                    ((Main) activity).requestPermissionsFor(203);
                } else {
                    // A permissão já foi solicitada, deve ter uma célula para abrir um mapa
                    if (selectedObject != null)
                        // E ter as coordendas...
                        if (!selectedObject.getLongitude().equals("")) {
                            GpsLocation location = new GpsLocation(selectedObject.getName(),
                                    Double.parseDouble(selectedObject.getLongitude()),
                                    Double.parseDouble(selectedObject.getLatitude()),
                                    selectedObject.getAltitude(),
                                    selectedObject.getAccuracy());
                            // Mostra o mapa...
                            mapViewer.openMap(objectStore.getSnapshotFile(selectedObject.getId()), location);
                        }
                }
            }
        });
        bottomBar.findViewById(R.id.bt_manager).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFileManager();
            }
        });
        // After this assignment, the lookup on the next line finds the button itself.
        pictureButton = (ImageButton) bottomBar.findViewById(R.id.bt_picture);
        pictureButton.findViewById(R.id.bt_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Verifica se a permissão foi dada pelo usuário.
                if (!Main.cameraPermissionGranted) {
                    // Se não, solicita.
                    ((Main) activity).requestPermissionsFor(201);
                } else {
                    // A permissão já foi solicitada
                    takePicture();
                }
            }
        });
        gpsButton = (ImageButton) bottomBar.findViewById(R.id.bt_gps);
        gpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Verifica se a permissão foi dada pelo usuário.
                if (!Main.locationPermissionGranted) {
                    // Se não, solicita.
                    ((Main) activity).requestPermissionsFor(202);
                } else {
                    // A permissão já foi solicitada
                    startGps();
                }
            }
        });
        // Without an open object, startRecording does nothing even when permission is granted.
        recordButton = (ImageButton) bottomBar.findViewById(R.id.bt_record);

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Verifica se a permissão foi dada pelo usuário.
                if (!Main.audioPermissionGranted) {
                    // Se não, solicita.
                    ((Main) activity).requestPermissionsFor(200);
                } else {
                    // A permissão já foi solicitada
                    startRecording();
                }
            }
        });
    }

    /**
     * Despite its name, it stores the two values as the primary and secondary range, the same
     * fields general setup uses for the date and time formats.
     */
    @Override
    public void showProgress(int batteryMinLevel, int batteryMaxLevel) {
        settings.setPrimaryRange(batteryMinLevel);
        settings.setSecondaryRange(batteryMaxLevel);
    }

    /**
     * Handles one meter reply by code. Some chains span several replies. Code -4 (memory status)
     * either opens general setup or reads records back. Code -14 turns a read-back record into a
     * saved reading. Code 1 (status) starts and ends runs and sends current adjustments. Codes not
     * listed are ignored.
     */
    @Override
    public void showMessage(int what, String buffer) {
        switch (what) {
            case -16:
                // Parses the firmware version and stores it in the static field. Nothing else in
                // this class reads it.
                firmwareVersion = device.parser.parseFirmwareVersion(buffer);
                showStatus(activity.getString(R.string.firmware_was_read),
                        R.drawable.chamfer_small_yellow, true);
                return;
            case -14: {
                // Builds a separate Measurement with the current test id, number and date, so the
                // saved object is not the pendingMeasurement that status replies keep changing.
                Measurement measurement = new Measurement(pendingMeasurement.getDeviceName(),
                        pendingMeasurement.getDeviceAddress());
                measurement.setId(measurementId);
                measurement.setTestNumber(pendingMeasurement.getTestNumber());
                measurement.setDate(pendingMeasurement.getDate());
                measurement.setSettings(settings);

                // One Reading is filled from every frame in the buffer. Frame types 204, 205 and
                // 206 each set their part, and any other type is skipped.
                Reading reading = new Reading();

                for (String frame : device.parser.splitFrames(buffer)) {
                    switch (device.parser.parseFrameType(frame)) {
                        case 204:
                            device.parser.parseCurrent(frame, reading);
                            break;
                        case 205:
                            device.parser.parseResistance(frame, settings, reading);
                            break;
                        case 206:
                            device.parser.parseTemperature(frame, reading);
                            break;
                        default:
                            break;
                    }
                }
                measurement.addReading(reading);
                // May create the object and the test row. After this the new row is shown as a
                // test with one reading.
                saveMeasurement(measurement);

                // The range and material columns are filled only when settings.isBeep() is true
                // and are blank otherwise.
                String rangeText = settings.isBeep()
                        ? UnitFormat.lookupEntry(settings.getMinimumValue(), settings.getMaximumValue()) : "", //
                        avgText = settings.isBeep() ? UnitFormat.getMaterialName(settings.getAverage()) : "", //
                        dateText = UnitFormat.formatDate(measurement.getDate(), //
                                settings.getPrimaryRange(), //
                                settings.getSecondaryRange());

                panel.addTest(measurement.getTestNumber(), //
                        dateText, rangeText, avgText);
                // Passes true here, while a stored test reloaded by selectObject passes false.
                panel.addReading(measurement.getReading(), settings, true);

                // Clearing this lets the running and low-current status text show again.
                saveRequested = false; // unlock

                // When no run is active, this reply finishes an auto-save. Clearing measurementId
                // makes the next run get its own test row. Saves made during a run keep the id, so
                // their readings stay under one test.
                if (!testRunning) { // auto-save captured
                    autoSavePending = false;
                    measurementId = -1;
                }
                return;
            }
            // Follows up by asking for memory status, which comes back as code -4.
            case -12:
                sendCommand(device.queries.readMemoryStatus());
                return;
            case -9:
                // Replaces the default layout set in the constructor.
                DeviceSession.setMemoryLayout(device.parser.parseMemoryLayout(buffer));

                showStatus(activity.getString(R.string.memory_map_was_read), //
                        R.drawable.chamfer_small_yellow, true);
                return;
            case -4: {
                // The record count and memory usage both come from the same memory-status reply.
                recordCount = device.parser.parseRecordCount(buffer);
                settings.setPeakValue(device.parser.parseMemoryUsage(buffer));

                // Outside a run and without a pending auto-save, this reply ends the read chain
                // started by stop and opens general setup.
                if (!settings.isDataHold() && !autoSavePending) {
                    showGeneralSetup();
                    return;
                }
                if (readMenuItem != null) {
                    readMenuItem.setEnabled(true);
                }
                // Reads back the newest records: 3 when isBeep is true, otherwise 2, starting at
                // recordCount - (count - 1). For example, 40 records with isBeep true gives a
                // start index of 38 and a count of 3.
                int count = settings.isBeep() ? 3 : 2;

                DeviceCommand command = device.queries.readRecords(recordCount - (count - 1), // reading index
                        count);
                sendCommand(command);
                return;
            }
            case -1:
                // The function value parsed here is what the status handler passes to
                // setBatteryLevel.
                settings.setFunction(device.parser.parseFunction(buffer));
                return;
            case 1: {
                // The flags are applied to settings first, so every check below sees this reply's
                // state.
                boolean[] flags = device.parser.parseFlags(buffer);

                settings.applyFlags(flags);
                settings.setMeasuredValue(device.parser.parseMeasuredValue(buffer));

                // A low-battery state is acknowledged on every status reply that reports it.
                if (settings.isLowBattery()) {
                    sendCommand(device.commands.acknowledge());
                }
                // Overload greys out the controls and shows the locked message. The overlay opens
                // only on the first reply of the stretch.
                if (settings.isOverload()) {
                    if (!lockedOverlayShown) {
                        showLockedOverlay();
                        lockedOverlayShown = true;
                    }
                    showStatus(activity.getString(R.string.md_remote_control_locked), //
                            R.drawable.chamfer_small_yellow, false);
                    setControlsEnabled(false);
                } else {
                    lockedOverlayShown = false;
                    setControlsEnabled(true);
                }
                // Se tiver mostrando dados...
                if (settings.isDataHold()) {
                    // Register 17 is requested on every status reply that has data hold set.
                    sendCommand(device.queries.readRegister(17));

                    // On newer revisions the digits follow the PWM field of each status reply.
                    if (AppInfo.revision >= versionThreshold) {
                        settings.setDigits(device.parser.parsePwm(buffer));
                    }
                    // Do we have some adjustment to do?
                    if (currentAdjustment != 0) {
                        // The target is the current digits plus the pending steps. For example,
                        // digits of 400 and three +25 presses send 475. On older revisions the
                        // local digits are increased too, because the reply will not report them.
                        sendCommand(device.commands.adjustCurrent(settings.getDigits() + currentAdjustment));
                        if (AppInfo.revision < versionThreshold)
                            settings.setDigits(settings.getDigits() + currentAdjustment);

                        currentAdjustment = 0;
                    }
                    // Updates bottom buttons according
                    if (!testRunning) {
                        // The first data-hold reply after an idle period starts a run: a new
                        // pending measurement, digits at 0, and the button swap.
                        pendingMeasurement
                                = new Measurement(pendingMeasurement.getDeviceName(),
                                pendingMeasurement.getDeviceAddress());
                        testRunning = true;

                        settings.setDigits(0);

                        updateTestButtons(true);
                    }
                    // Values
                    Reading reading = new Reading();

                    // Only replies longer than 68 characters are parsed for test number, date and
                    // reading. Shorter replies leave the empty Reading created above for the
                    // gauge.
                    if (buffer.length() > 68) {
                        pendingMeasurement.setTestNumber(device.parser.parseTestNumber(buffer));
                        gauge.showTestNumber(pendingMeasurement.getTestNumber());
                        // Parse message
                        pendingMeasurement.setDate(device.parser.parseDate(buffer));
                        // The parser returns a new Reading, which replaces the empty one created
                        // above.
                        reading = device.parser.parseReading(buffer);
                        // Fill in real mode range
                        reading.setStatus((short) settings.getRangeIndex());
                        // The status holds the range index, and the valid flag follows
                        // settings.isBeep().
                        reading.setValid(settings.isBeep());
                        // Add logs
                        int pwm = device.parser.parsePwm(buffer);
                        double value = reading.getValue();
                        double average = device.parser.parseVoltage(buffer);

                        // Division by zero here only puts Infinity or NaN into the log line,
                        // because both values are doubles.
                        double denominator = reading.getAverage();

                        Log.e(logTag, "PWM: " + pwm + " R: " + value + //
                                " (" + (average / denominator) + ") A: " + //
                                reading.getAverage() + " V: " + device.parser.parseVoltage(buffer));

                        // A later flag overwrites an earlier one, so when flags 5 and 7 are both
                        // set the channel ends as 4.
                        if (flags[5]) {
                            reading.setChannel(1);
                        }
                        if (flags[6]) {
                            reading.setChannel(2);
                        }
                        if (flags[7]) {
                            reading.setChannel(4);
                        }
                        // When settings.isBeep() is false, deviation and scale are set to zero
                        // before the reading is stored.
                        if (!settings.isBeep()) {
                            reading.setDeviation(0.0);
                            reading.setScale(0.0f);
                        }
                        pendingMeasurement.setReading(reading);
                    }
                    // The gauge is updated on every data-hold reply, including short ones with an
                    // empty Reading.
                    gauge.updateReading(settings, reading, device.parser.parseVoltage(buffer));

                    // During a save or an overload the status text is left alone. Otherwise it
                    // shows low current when the reading's average is below the range limit, and
                    // running when it is not.
                    if (!saveRequested && !settings.isOverload()) {
                        showStatus( // "Testing" // "Little current" //
                                reading.getAverage() < settings.getRangeLimit()
                                        ? activity.getString(R.string.low_current)
                                        : activity.getString(R.string.running),
                                R.drawable.chamfer_small_red, true);
                    }
                } else {
                    // Reacts only to the change from running to idle. Later idle replies just
                    // refresh the gauge.
                    if (testRunning) {
                        testRunning = false;
                        saveRequested = false;

                        showStatus(activity.getString(R.string.finished),
                                R.drawable.chamfer_small_green, //
                                false);

                        updateTestButtons(true);

                        // With auto-save on, memory status is requested and its code -4 reply
                        // reads the last records back, which then arrive as code -14 and are
                        // saved. Without auto-save, the next run starts a new test row.
                        if (settings.isActive()) {
                            autoSavePending = true;
                            sendCommand(device.queries.readMemoryStatus());
                        } else {
                            measurementId = -1;
                        }
                    }
                    // Runs on every idle status reply so the gauge shows the current settings.
                    gauge.updateSettings(settings);
                }
                ((Main) activity).setBatteryLevel(settings.getFunction());
                return;
            }
            case 8:
                // Applies the range to the gauge preset. The setup chain opens the test setup
                // here, so the overlay shows the newly read range.
                settings.setRangeIndex(device.parser.parseCurrentRange(buffer));
                applyRangePreset(settings.getRangeIndex());
                gauge.updateSettings(settings);
                showStatus(activity.getString(R.string.connected), //
                        R.drawable.chamfer_small_green, false);
                if (setupPending) {
                    showTestSetup();
                }
                return;
            // Switches to the running view right away, without updateTestButtons. The delayed
            // check below switches it back if no status reply starts a run.
            case 10:
                stopButton.setVisibility(View.VISIBLE);
                stopButton.setEnabled(true);
                startButton.setVisibility(View.GONE);

                buttonStyler.setImageButtonEnabled(saveButton, true);
                buttonStyler.setImageButtonEnabled(printButton, true);
                currentLine.setEnabled(true);
                currentLine.setVisibility(View.VISIBLE);
                // Start animation
                bottomBarAnimator.start();
                currentLineAnimator.reverse();

                // stop test in case there is no signal
                handler.postDelayed(new Runnable() {
                    // After 4.5 s, if testRunning is still false and stop is visible,
                    // updateTestButtons(true) shows the idle view again because start is hidden.
                    @Override
                    public void run() {
                        if (!testRunning) {
                            if (stopButton.getVisibility() == View.VISIBLE) {
                                updateTestButtons(true);
                                showStatus( // "Test cancelled"
                                        activity.getString(R.string.test_cancelled),
                                        R.drawable.chamfer_small_yellow, false);
                            }
                        }
                    }
                }, 4500);
                return;
            // Shows ready only outside data hold, so a running test keeps its status text.
            case 13:
                if (!settings.isDataHold()) {
                    showStatus(activity.getString(R.string.ready), R.drawable.chamfer_small_green, false);
                }
                gauge.updateSettings(settings);
                return;
            // Same as code 13, but also asks for memory status.
            case 14:
                if (!settings.isDataHold()) {
                    showStatus(activity.getString(R.string.ready), R.drawable.chamfer_small_green, false);
                }
                sendCommand(device.queries.readMemoryStatus());
                return;
            // Asks the meter for a new status reply, which comes back as code 1.
            case 16:
                sendCommand(device.queries.readStatus());
                return;
            case 17:
                // Writes the parsed values straight into the shared settings, then saves the unit
                // on the host and updates the gauge.
                device.parser.parseSettings(settings, buffer);
                // Salva a unidade de temperatura.
                ((Main) activity).saveTempUnit(settings.getMinimumValue());
                gauge.updateSettings(settings);
                return;
            // Ends a parameter read: shows ready and enables the read menu item again.
            case 18:
                showStatus(activity.getString(R.string.ready), R.drawable.chamfer_small_green, false);

                readMenuItem.setEnabled(true);
                return;
            // Asks for the current range again, which comes back as code 8.
            case 22:
                sendCommand(device.queries.readCurrentRange());
                return;
            default:
                return;
        }
    }

    /**
     * Handles location results. Code 0 shows a waiting, disabled GPS icon. Code 1 stores a fix
     * given as longitude, latitude, altitude and accuracy in exif[0] to exif[3]. Code 2 stores
     * nothing. Codes 1 and 2 both restore the normal icon, and any other code returns without
     * changing it.
     */
    @Override
    public void onResult(int what, String[] exif) {
        switch (what) {
            case 0:
                buttonStyler.setImageButtonResourceState( //
                        gpsButton, R.drawable.ic_wait, false);
                return;
            case 1:
                // The fix is dropped when no object is open. Otherwise it is stored on the object
                // and in the store, and the table header is refreshed.
                if (exif != null && selectedObject != null) {
                    selectedObject.setLongitude(exif[0]);
                    selectedObject.setLatitude(exif[1]);
                    selectedObject.setAltitude(exif[2]);
                    selectedObject.setAccuracy(exif[3]);

                    objectStore.updateObjectLocation( //
                            selectedObject.getId(),
                            selectedObject.getLongitude(),
                            selectedObject.getLatitude(),
                            selectedObject.getAltitude(),
                            selectedObject.getAccuracy());

                    panel.showObject(selectedObject);
                }
                break;
            case 2:
                break;
            default:
                return;
        }
        buttonStyler.setImageButtonResourceState( //
                gpsButton, R.drawable.ic_gps_states, true);
    }

    /**
     * showStatus and attachLayout must have run first. The bottom bar needs a measured height,
     * and the hidden current line is measured here at the bar's width so its animator has a full
     * height to work from.
     */
    @Override
    public void prepareMenu(Menu menu_, int id) {
        menu = menu_;
        menuItemId = id;

        // Starts at the bar's current measured height, so start collapses the bar to 0 and reverse
        // brings it back to that height.
        bottomBarAnimator = ValueAnimator.ofInt(bottomBar.getMeasuredHeight(), 0);
        bottomBarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int tempHeight = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = bottomBar.getLayoutParams();
                layoutParams.height = tempHeight;
                bottomBar.setLayoutParams(layoutParams);
            }
        });
        // Both animations last 1000 ms, which is well within the 4.5 s check that follows reply
        // code 10.
        bottomBarAnimator.setDuration(1000);

        int widthSpec = View.MeasureSpec.makeMeasureSpec(bottomBar.getWidth(), View.MeasureSpec.EXACTLY),
                heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        currentLine.measure(widthSpec, heightSpec);

        // currentLine is GONE at this point, so the height used is the one measured just above at
        // the bar's width.
        currentLineAnimator = ValueAnimator.ofInt(currentLine.getMeasuredHeight(), 0);
        currentLineAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int tempHeight = (int) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = currentLine.getLayoutParams();
                layoutParams.height = tempHeight;
                currentLine.setLayoutParams(layoutParams);
            }
        });
        currentLineAnimator.setDuration(1000);
    }

    /**
     * Inflates the control buttons into the given layout, wires every button, and leaves them
     * disabled until setMode(2) enables start, stop, filter and setup.
     */
    @Override
    public void attachLayout(LinearLayout controlLayout) {
        View view = View.inflate(activity, controlButtonsLayout, null);

        view.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Clears the layout first, so attaching again does not leave two copies of the control
        // bar.
        controlLayout.removeAllViews();
        controlLayout.addView(view);

        currentLine = (LinearLayout) view.findViewById(R.id.line_current);

        // Each adjust button checks only the current digits: down steps are added while digits are
        // above 0, up steps while they are below 1000. Taps add up in currentAdjustment until the
        // next data-hold status reply sends them.
        currentStep1DownButton = (ImageButton) view.findViewById(R.id.bt_0);
        currentStep1DownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (settings.getDigits() > 0) {
                    --currentAdjustment;
                }
            }
        });
        currentStep1UpButton = (ImageButton) view.findViewById(R.id.bt_10);
        currentStep1UpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (settings.getDigits() < 1000) {
                    ++currentAdjustment;
                }
            }
        });
        currentStep25DownButton = (ImageButton) view.findViewById(R.id.bt_20);
        currentStep25DownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (settings.getDigits() > 0) {
                    currentAdjustment -= 25;
                }
            }
        });
        currentStep25UpButton = (ImageButton) view.findViewById(R.id.bt_30);
        currentStep25UpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (settings.getDigits() < 1000) {
                    currentAdjustment += 25;
                }
            }
        });
        currentStep50DownButton = (ImageButton) view.findViewById(R.id.bt_40);
        currentStep50DownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (settings.getDigits() > 0) {
                    currentAdjustment -= 50;
                }
            }
        });
        currentStep50UpButton = (ImageButton) view.findViewById(R.id.bt_50);
        currentStep50UpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (settings.getDigits() < 1000) {
                    currentAdjustment += 50;
                }
            }
        });
        setupButton = (ImageButton) view.findViewById(R.id.bt_setup);
        setupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks that reply code 8 should open the test setup when it arrives.
                setupPending = true;
                // workflow:
                // read general params -> read device memory -> show gui
                readGeneralParams();
            }
        });
        startButton = (Button) view.findViewById(R.id.bt_start);
        // With an open object and save options on, the dialog decides and sends startTest.
        // Otherwise, in new-object mode the selection is cleared and the display reset, so the
        // first save creates an object.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Mostrar ou não as opções de salvar
                if (selectedObject != null) {
                    if (showSaveOptions) {
                        showSaveOptionsDialog();
                        return;
                    }
                }
                // Actualiza como será salvo o objeto
                if (saveInSameObject == false) {
                    // reset only clears the fragments. Clearing selectedObject first is what makes
                    // saveMeasurement create a new object.
                    selectedObject = null;
                    reset();
                }
                // Inicia o teste
                showStatus(activity.getString(R.string.md_warning_test_start), //
                        R.drawable.chamfer_small_yellow, true);
                // testRunning is not set here. It waits for a status reply that reports data hold.
                sendCommand(device.commands.startTest());
            }
        });
        stopButton = (Button) view.findViewById(R.id.bt_stop);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stop goes through forwardCommand, and the idle view returns when a status reply
                // no longer reports data hold.
                forwardCommand(device.commands.stopTest());
            }
        });
        printButton = (ImageButton) view.findViewById(R.id.bt_printer);
        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCommand(device.commands.print());
            }
        });
        saveButton = (ImageButton) view.findViewById(R.id.bt_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored when idle. saveRequested stays set until a reply with code -14 is
                // handled or the run ends.
                if (testRunning) {
                    saveRequested = true;

                    showStatus(activity.getString(R.string.saving), //
                            R.drawable.chamfer_small_yellow, true);

                    // Asks the meter to store the measurement. The running status text stays
                    // hidden until saveRequested is cleared.
                    sendCommand(device.commands.storeMeasurement());
                }
            }
        });
        filterButton = (ImageButton) view.findViewById(R.id.bt_filter);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStatus(activity.getString(R.string.updating), //
                        R.drawable.chamfer_small_yellow, true);

                // Sent without changing any local setting. The filter state is learned from later
                // replies.
                sendCommand(device.commands.toggleFilter());
            }
        });
        // deactivate buttons in the initialization mode
        startButton.setEnabled(false);
        // Stop starts hidden and disabled, and start disabled, until setMode(2) calls
        // updateTestButtons(true).
        stopButton.setEnabled(false);
        stopButton.setVisibility(View.GONE);

        buttonStyler.setImageButtonEnabled(filterButton, false);
        buttonStyler.setImageButtonEnabled(saveButton, false);
        buttonStyler.setImageButtonEnabled(setupButton, false);
        buttonStyler.setImageButtonEnabled(printButton, false);

        currentLine.setEnabled(false);
        currentLine.setVisibility(View.GONE);
    }

    /**
     * Hands the command to the host's addListener. This is how every query and command in this
     * class, except stop, reaches the meter.
     */
    public void sendCommand(DeviceCommand command) {
        ((Main) activity).addListener(command);
    }

    /**
     * Called from handler message 0. progressDialog must already have been built by an export.
     */
    public void setProgressStatus(String str) {
        ((TextView) progressDialog.findViewById(R.id.status)).setText(str);
    }

    /**
     * Stores the state in the locked flag, which isRunning returns and general setup shows as the
     * auto-connection choice.
     */
    @Override
    public void setEnabledState(boolean state) {
        settings.setLocked(state);
    }

    /**
     * Builds a read of register 2 for the caller to send.
     */
    @Override
    public DeviceCommand getCurrentMeasurement() {
        return device.queries.readRegister(2);
    }

    /**
     * Clears testRunning for every status. Codes 0 (disconnected) and 5 (connection lost) show
     * their status, close overlays and show the idle buttons disabled. Code 2 queues the first
     * queries and enables the buttons. Code 3 only disables them. Any other code changes nothing
     * else.
     */
    @Override
    public void setMode(int status) {
        testRunning = false;

        switch (status) {
            case 0:
                showStatus(activity.getString(R.string.disconnected), //
                        R.drawable.chamfer_small_black, false);
                hideMainOverlay();
                break;
            case 2:
                // The first queries go out in this order: firmware, memory map, device parameters,
                // current range. Their replies arrive as separate showMessage calls.
                sendCommand(device.queries.readFirmwareVersion());
                sendCommand(device.queries.readMemoryMap());
                sendCommand(device.queries.readDeviceParams());
                sendCommand(device.queries.readCurrentRange());
                updateTestButtons(true);
                return;
            case 3:
                break;
            case 5:
                showStatus(activity.getString(R.string.connection_lost), //
                        R.drawable.chamfer_small_black, false);
                hideMainOverlay();
                break;
            default:
                return;
        }
        // With testRunning already false, this shows the idle view with start, stop, filter and
        // setup disabled.
        updateTestButtons(false);
    }

    /**
     * Despite its name, it starts a parameter read: device parameters, settings and memory status.
     * Outside a run, the memory-status reply (code -4) opens general setup. menu must already be
     * set by prepareMenu.
     */
    @Override
    public void stop() {
        // Solicita os parâmetros gerais da máquina
        showStatus(activity.getString(R.string.read_general_params), //
                R.drawable.chamfer_small_yellow, true);

        // Bloquea o read
        if (readMenuItem == null)
            readMenuItem = menu.findItem(menuItemId);

        // Disabled until general setup's Cancel, reply code 18, or a memory-status reply that
        // reads records enables it again.
        readMenuItem.setEnabled(false);

        sendCommand(device.queries.readDeviceParams());
        sendCommand(device.queries.readSettings());
        sendCommand(device.queries.readMemoryStatus());
    }

    /**
     * Called after a permission is granted, with the request code used in showStatus. The
     * storage codes prepare the directories before the action resumes.
     */
    @Override
    public void setRange(int typeOfDataSaved) {
        // É preciso verificar se a permissão foi dada
        // antes de tentar inicializar qualquer compenente.
        switch (typeOfDataSaved) {
            // Codes 200, 201 and 203 first prepare the storage folders for this device name.
            // Location (202) needs no storage and goes straight to startGps.
            case 200:
                // Se a permission foi liberada então ele tem um diretório e arquivo.
                objectStore.initStorage(activity, deviceName);
                startRecording();
                break;
            case 201:
                // Se a permission foi liberada então ele tem um diretório e arquivo.
                objectStore.initStorage(activity, deviceName);
                takePicture();
                break;
            case 202:
                startGps();
                break;
            // Export is not resumed automatically. The user presses export again now that
            // permission is granted.
            case 203:
                // Se a permission foi liberada então ele tem um diretório e arquivo.
                objectStore.initStorage(activity, deviceName);
                break;
            default:
                break;
        }
    }

    /**
     * Writes the value into the minimum-value field, which the test setup uses as its temperature
     * unit index.
     */
    public void setDeviceInterval(int duration) {
        settings.setMinimumValue(duration);
    }

    /**
     * Returns the locked flag from settings, the same flag setEnabledState writes.
     */
    @Override
    public boolean isRunning() {
        return settings.isLocked();
    }

    @Override
    public void finish() {
        // Emptying the queue stops the 500 ms refresh, any pending 4.5 s start check and any
        // queued export messages before GPS and camera are released.
        handler.removeCallbacksAndMessages(null);
        if (gpsManager != null)
            gpsManager.release();
        if (photoCapture != null)
            photoCapture.release();
    }

    /* PreviewStateListener */
    @Override
    public void onStateChanged(final int state) {
        // The state may be reported from another thread, so the icon change is posted to the UI
        // thread. State 0 shows a waiting, disabled icon, state 1 the normal enabled one, and any
        // other state is ignored.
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
                        drawable = R.drawable.ic_picture_states;
                        enabled = true;
                        break;
                    default:
                        return;
                }
                buttonStyler.setImageButtonResource(R.id.bt_picture, drawable, enabled);
            }
        });
    }

    /**
     * Does nothing without a store and an open object. Each object has one photo file, which is
     * passed to the capture helper.
     */
    public void takePicture() {
        DatabaseHelper store = objectStore;
        if (store != null) {
            if (selectedObject != null) {
                File imageFile = store.getPhotoFile(selectedObject.getId());
                photoCapture.showPicture(imageFile);
            }
        }
    }

    // Handle do Thread Handler
    public static class ControllerHandler extends Handler {
        /**
         * A weak reference, so queued export messages do not keep a finished controller alive.
         * Messages that arrive after it is collected are dropped.
         */
        private final WeakReference<DeviceController> controllerRef;

        public ControllerHandler(DeviceController controller) {
            controllerRef = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            // To avoid memory leak.
            DeviceController controller = controllerRef.get();
            if (controller == null) {
                return;
            }

            // Handle message
            switch (msg.what) {
                // Message 0 carries a status string for the progress dialog. Message 1 carries the
                // report file, which is shared after the dialog is dismissed. Message 2 only
                // dismisses the dialog.
                case 0:
                    controller.setProgressStatus((String) msg.obj);
                    break;
                case 1:
                    controller.progressDialog.dismiss();
                    File report = (File) msg.obj;
                    controller.pdfExporter.shareReport(report);
                    break;
                case 2:
                    controller.progressDialog.dismiss();
                    break;
                default:
                    break;
            }
        }
    }
}
