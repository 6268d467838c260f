/*
 * Drives the insulation tester screen. onCreate builds the readouts, store and pager, then opens a
 * CommandLink whose results come back through MessageHandler as onConnected, onReply and
 * onConnectionLost. A successful connection queues READ SETUP, and its reply enables the buttons.
 * After that, each otherwise idle poll asks for a short status, or a full one while a test runs.
 * Status replies drive the test: the running flag rising starts recording, each new elapsed second
 * is stored and passed to every page, and the flag falling queues a capacitance read. Saved tests
 * are replayed through loadRecord, and exportPdf renders three pages into a report on a background
 * thread.
 */
package com.soldarix.bluelogg;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.soldarix.bluelogg.DeviceCommand.TestSetupCommands;
import com.soldarix.bluelogg.extended.GpsTracker;
import com.soldarix.bluelogg.extended.PictureCapture;
import com.soldarix.bluelogg.extended.VoiceAnnotationController;
import com.soldarix.measure.ValueFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Screen of the MD10KVx insulation tester. Talks to the instrument one frame at a time through a
 * CommandLink and feeds the readouts, the four pages and the ResultStore. The status block at
 * 0x0350 is read as the MD15KVR's: w0 flags, w1 battery %, w2 elapsed s, w3 test number, w4-w9 R, V
 * and I floats, w10 capacitance nF, w12-w17 PI, SVT and DAI floats.
 */
public class MD10KVx extends AppCompatActivity implements GpsTracker.GpsCallback, PictureCapture.PreviewStateListener,
		CommandLink.Screen {
	/**
	 * Also handed to the link and the PDF generator, so their log lines share this tag.
	 */
	private final String logTag = "MD10KVx";

	private MainScreenController ui;
	private MainScreenController.ReadoutViews readouts;
	private ResultStore store;
	private ViewPager pager;
	/**
	 * Refetched by every resetUi because a new adapter creates new fragments. The order is
	 * resistance, voltage, current, table, and exportPdf relies on it by taking the first three as
	 * charts.
	 */
	private MeasurementListener[] pages;
	private MessageHandler handler;
	private CommandLink link;
	private GpsTracker gps;
	private PictureCapture camera;
	private VoiceAnnotationController voice;
	private final ValueFormatter formatter = new ValueFormatter();

	/**
	 * running mirrors status bit 0 of the last reply. recording lasts from a test start until the
	 * first status with bit 0 cleared. locked keeps bit 13 so the dialog opens only on its rising
	 * edge. promptSuppressed is consumed by the next configuration-changed flag.
	 */
	private boolean running, recording, locked, promptSuppressed;
	/**
	 * Reset to -1 at each test start, so the first reading of a new test is taken even at second
	 * 0.
	 */
	private int lastSecond = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.md10kvx_main);
		ui = new MainScreenController(this);
		readouts = ui.getReadoutViews();
		readouts.clearAll();
		store = new ResultStore(this);
		store.setModel(getIntent().getStringExtra("MODEL"));
		store.setSerial(getIntent().getStringExtra("SERIAL"));
		readouts.setModel(store.getModel());
		pager = (ViewPager) findViewById(R.id.pager);
		// With four pages, a limit of 3 keeps every fragment alive while the user swipes, so none
		// of the entries in pages is destroyed.
		pager.setOffscreenPageLimit(3);
		handler = new MessageHandler(this);
		link = new CommandLink(handler, this, logTag);
		gps = new GpsTracker(this);
		camera = PictureCapture.create();
		camera.init(this, this);
		voice = new VoiceAnnotationController(this);
		// resetUi must run before any status arrives, because it creates the pages array that
		// onReading iterates.
		resetUi();
		ui.showUserMessage(R.string.connecting, R.drawable.chamfer_small_yellow, true);
		// Start, stop and setup stay disabled until the READ SETUP reply reaches onSetup.
		setButtonsEnabled(false);
		link.connect(getIntent().getStringExtra("MAC"));
	}

	@Override
	protected void onDestroy() {
		disconnect();
		gps.release();
		camera.release();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		ui.showCloseDialog(this);
	}

	@Override
	public void onConnected(boolean found) {
		if (!found) {
			ui.showUserMessage(R.string.equipment_not_found, R.drawable.chamfer_small_red, false);
			return;
		}
		ui.showUserMessage(R.string.connected, R.drawable.chamfer_small_green, false);
		link.add(TestSetupCommands.readSetup());
	}

	@Override
	public void onConnectionLost() {
		setButtonsEnabled(false);
		ui.showUserMessage(R.string.connection_lost, R.drawable.chamfer_small_red, false);
	}

	@Override
	public DeviceCommand idleCommand() {
		// The full status is polled only while a test runs; outside a test the short one is enough
		// for flags and battery.
		return running ? TestSetupCommands.getFullStatus() : TestSetupCommands.getShortStatus();
	}

	private void disconnect() {
		link.disconnect();
		setButtonsEnabled(false);
	}

	public void enqueueCommand(DeviceCommand command) {
		link.add(command);
	}

	@Override
	public void onReply(int code, String payload) {
		// 104, 106 and 115 are status replies; any code not listed is ignored.
		switch (code) {
			case 104:
			case 106:
			case 115:
				onStatus(code, payload);
				break;
			case 107:
				// The first four hex digits are stored as decimal text, so "002A" gives "42".
				store.setTestNumber("" + AppUtils.parseHex(payload.substring(0, 4)));
				readouts.setTestNumber(store.getTestNumber());
				break;
			case 109:
				onSetup(payload);
				break;
			case 110:
				// The setup is read again, so the readouts follow the instrument.
				link.add(TestSetupCommands.readSetup());
				break;
			case 102:
				ui.showStoppedDialog(this);
				break;
		}
	}

	// Reply to READ SETUP: volts/25, mode code 0-7 and LIM 0-4, kept under the getters the setup
	// dialog reads.
	private void onSetup(String payload) {
		// Each field is four hex digits. A first field of 0x0028 = 40 gives 40 * 25 = 1000 V.
		int volts = AppUtils.parseHex(payload.substring(0, 4)) * 25;
		int mode = AppUtils.parseHex(payload.substring(4, 8));
		int lim = AppUtils.parseHex(payload.substring(8, 12));
		TestSetupCommands.setTimeoutIndex(volts);
		TestSetupCommands.setResistanceIndex(mode);
		TestSetupCommands.setFilterIndex(lim);
		readouts.setDefinedVoltage(volts + " V");
		readouts.setTimer(TestSetupCommands.getTimeoutLabel(mode));
		// The SVT label follows the mode only for modes 1 and 2; every other mode shows label 0.
		readouts.setSvt(TestSetupCommands.getTimeoutLabel(mode == 1 || mode == 2 ? mode : 0));
		readouts.setLim(TestSetupCommands.getResistanceLabel(lim));
		// This is the first point after connecting where the control buttons are enabled.
		setButtonsEnabled(true);
		ui.showUserMessage(R.string.ready, R.drawable.chamfer_small_green, false);
	}

	// Flags (bit): 0 running, 2 filter on, 4 capacitance, 5 PI, 6 DAI, 7 SVT ready, 10 over-range,
	// 12 configuration changed, 13 remote control locked.
	private void onStatus(int code, String payload) {
		// flags[n] is bit n of the first status word.
		boolean[] flags = AppUtils.hexToBits(payload.substring(0, 4));
		ui.setBatteryLevel(AppUtils.parseHex(payload.substring(4, 8)));
		TestSetupCommands.setBuzzerIndex(flags[2] ? 1 : 0);

		// The dialog opens only when bit 13 goes from clear to set, not on every locked reply.
		if (flags[13] && !locked)
			ui.showLockedDialog(this);
		locked = flags[13];

		if (flags[12]) {
			// Acknowledged by clearing the status word. A change the user makes in the setup
			// dialog is synchronised without asking.
			link.add(TestSetupCommands.reset());
			// The link sends one command at a time in queue order, so the reset goes out before
			// the setup read.
			if (promptSuppressed) {
				promptSuppressed = false;
				link.add(TestSetupCommands.readSetup());
			} else {
				ui.showConfigChangedDialog(this);
			}
		}

		// Only the transition from stopped to running starts a new test; repeated running replies
		// do not.
		if (flags[0] && !running)
			onTestStarted();
		running = flags[0];

		if (payload.length() >= 40 && recording) {
			int seconds = AppUtils.parseHex(payload.substring(8, 12));
			float resistance = AppUtils.hexToFloat(payload.substring(16, 24));
			float voltage = AppUtils.hexToFloat(payload.substring(24, 32));
			float current = AppUtils.hexToFloat(payload.substring(32, 40));
			// Over-range replaces the decoded resistance with the fixed value 1E13 before it is
			// stored and shown.
			if (flags[10])
				resistance = 1E13F;
			// Status arrives more than once a second, so only the first reply with a new second
			// adds a row. Replies at 5, 5 and 6 s add two rows.
			if (seconds != lastSecond) {
				lastSecond = seconds;
				// Elapsed time is kept in milliseconds as a long: 75 s becomes 75000.
				onReading(seconds * 1000L, resistance, voltage, current);
			}
		}

		// Only a code 115 reply of at least 72 characters carries the results. Each value is shown
		// only if its flag is set; otherwise the readout keeps its previous text.
		if (code == 115 && payload.length() >= 72) {
			if (flags[4])
				readouts.setCapacitance(formatter.formatCapacitance(AppUtils.parseHex(payload.substring(40, 44))));
			if (flags[5])
				readouts.setPi(formatTwoDecimals(AppUtils.hexToFloat(payload.substring(48, 56))));
			if (flags[7])
				readouts.setResultSvt(formatTwoDecimals(AppUtils.hexToFloat(payload.substring(56, 64))));
			if (flags[6])
				readouts.setDai(formatTwoDecimals(AppUtils.hexToFloat(payload.substring(64, 72))));
			// The save buttons are enabled only when rows were recorded.
			if (!store.getResults().isEmpty())
				ui.updateSaveButtons(true, store);
			setTestButtonsEnabled(true);
		}

		// Clearing recording here makes this block run once per test.
		if (!running && recording) {
			// Test over: the results are read once more together with the capacitance.
			recording = false;
			link.add(TestSetupCommands.getCapacitance());
			ui.showUserMessage(R.string.md_test_finished, R.drawable.chamfer_small_green, false);
		}
	}

	private void onTestStarted() {
		resetUi();
		recording = true;
		lastSecond = -1;
		// The timestamp is taken when the running flag rises and uses underscores instead of
		// separators.
		store.setDate(new SimpleDateFormat("yyyy_MM_dd_Hmm", Locale.US).format(new Date()));
		link.add(TestSetupCommands.getTestNumber());
		ui.showUserMessage(R.string.md_test_running, R.drawable.chamfer_small_yellow, true);
	}

	private void onReading(long ms, float resistance, float voltage, float current) {
		// The store keeps text; the pages get floats with true for a live reading.
		store.addResult("" + ms, "" + resistance, "" + voltage, "" + current);
		for (MeasurementListener page : pages)
			page.onMeasurement(this, ms, resistance, voltage, current, true);
		showReading(ms, resistance, voltage);
	}

	private void showReading(long ms, float resistance, float voltage) {
		// 75000 ms gives minutes 75000 / 60000 = 1 and seconds 75 % 60 = 15, shown as "01:15".
		readouts.setTimeElapsed(String.format(Locale.US, "%02d:%02d", ms / 60000, ms / 1000 % 60));
		readouts.setResistance(formatResistance(resistance));
		readouts.setVoltage(formatTwoDecimals(voltage / 1000) + " kV");
		readouts.setCurrent(formatCurrent(roundCurrent(voltage) / resistance));
	}

	/**
	 * Clears readings, pages and the stored test. The pages are cleared by a new pager adapter.
	 */
	public void resetUi() {
		readouts.clearReadings();
		store.reset();
		ChartPagerAdapter adapter = new ChartPagerAdapter(getSupportFragmentManager(), this);
		// Setting a new adapter discards the old fragments and with them their plotted data.
		pager.setAdapter(adapter);
		pages = new MeasurementListener[] {adapter.getResistanceFragment(), adapter.getVoltageFragment(),
				adapter.getCurrentFragment(), adapter.getTableFragment()};
		ui.updateSaveButtons(false, store);
		setTestButtonsEnabled(false);
	}

	/**
	 * Replays a saved test into the pages in one batch and shows its results.
	 */
	public void loadRecord(String tableName) {
		// resetUi clears the store first, so loadTest fills an empty one.
		resetUi();
		store.loadTest(tableName);
		ResultStore.Result last = null;
		for (ResultStore.Result r : store.getResults()) {
			// Rows are passed with false, and each page gets a single refresh after the loop
			// instead of redrawing for every row.
			for (MeasurementListener page : pages)
				page.onMeasurement(this, Long.parseLong(r.getTime()), Float.valueOf(r.getResistance()),
						Float.valueOf(r.getVoltage()), Float.valueOf(r.getCOL_D()), false);
			last = r;
		}
		for (MeasurementListener page : pages)
			page.refresh();
		// An empty test leaves the readings cleared.
		if (last != null)
			showReading(Long.parseLong(last.getTime()), Float.valueOf(last.getResistance()), Float.valueOf(last.getVoltage()));
		readouts.setTestNumber(store.getTestNumber());
		readouts.setDai(store.getDai());
		readouts.setPi(store.getPi());
		readouts.setResultSvt(store.getSvt());
		readouts.setCapacitance(store.getCapacitance());
		ui.updateSaveButtons(false, store);
		setTestButtonsEnabled(true);
	}

	private void setTestButtonsEnabled(boolean enabled) {
		ui.setGpsEnabled(enabled);
		ui.setPictureEnabled(enabled);
		ui.setRecordEnabled(enabled);
	}

	public void setButtonsEnabled(boolean enabled) {
		findViewById(R.id.bt_start).setEnabled(enabled);
		findViewById(R.id.bt_stop).setEnabled(enabled);
		findViewById(R.id.bt_setup).setEnabled(enabled);
	}

	public void suppressPrompt() {
		promptSuppressed = true;
	}

	public void onButtonClick(View v) {
		switch (v.getId()) {
			case R.id.bt_start:
				link.add(TestSetupCommands.startTest());
				break;
			case R.id.bt_stop:
				link.add(TestSetupCommands.stopTest());
				break;
			case R.id.bt_setup:
				ui.showSetupDialog(this);
				break;
			case R.id.button_save:
				// The readout texts are copied into the store before saveRecord writes it.
				store.setDai(readouts.getDai());
				store.setPi(readouts.getPi());
				store.setSvt(readouts.getSvt());
				store.setCapacitance(readouts.getCapacitance());
				store.saveRecord();
				ui.updateSaveButtons(false, store);
				break;
			case R.id.button_manager:
				List<TestRecord> tests = store.listTests();
				// A null list from the store is shown as an empty one.
				ui.showTestManager(this, store, tests != null ? tests : new ArrayList<TestRecord>());
				break;
			case R.id.bt_export:
				exportPdf();
				break;
			case R.id.bt_gps:
				// With no latitude stored yet, a fix is requested. Otherwise the stored fix is
				// shown, longitude first, the same order onResult receives.
				if (store.getGpsLatitude().equals(""))
					gps.startUpdates();
				else
					gps.showFixDetails(new String[] {store.getGpsLongitude(), store.getGpsLatitude(),
							store.getGpsAltitude(), store.getGpsAccuracy()});
				break;
			case R.id.bt_picture:
				camera.showPicture(store.getJpgFile());
				break;
			case R.id.bt_record:
				voice.setFile(store.get3gpFile());
				voice.show(store.getTestNumber());
				break;
		}
	}

	private void exportPdf() {
		final PdfReportGenerator report = new PdfReportGenerator(this, handler, logTag);
		if (!report.prepareDirectories())
			return;
		// pages[0] to pages[2] give the resistance, voltage and current charts. A chart that fails
		// to write is only logged, and the report still gets all three files.
		final File[] charts = new File[3];
		for (int i = 0; i < charts.length; i++) {
			charts[i] = new File(report.getTempDir(), "chart" + i + ".png");
			try {
				FileOutputStream out = new FileOutputStream(charts[i]);
				pages[i].getIcon().compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} catch (Exception e) {
				Log.e(logTag, "CHART " + i + ": " + e.getMessage());
			}
		}
		ui.showUserMessage(R.string.saving_data_in_pdf, R.drawable.chamfer_small_yellow, true);
		// The PDF is written off the UI thread, and the busy message stays until the handler
		// reports back.
		new Thread(new Runnable() {
			@Override
			public void run() {
				report.generatePdf(store, charts[0], charts[1], charts[2]);
			}
		}).start();
	}

	@Override
	public void onResult(int result, String[] fixData) {
		// fixData holds longitude, latitude, altitude and accuracy, in that order, and is
		// persisted at once with saveGps.
		if (result == 1) {
			store.setGpsLongitude(fixData[0]);
			store.setGpsLatitude(fixData[1]);
			store.setGpsAltitude(fixData[2]);
			store.setGpsAccuracy(fixData[3]);
			store.saveGps();
		}
		// 0 = waiting for a fix
		ui.setGpsEnabled(result != 0);
	}

	@Override
	public void onStateChanged(final int state) {
		// Called from the picture thread; 0 = the dialog is being built.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ui.setPictureEnabled(state != 0);
			}
		});
	}

	public float roundCurrent(float voltage) {
		// Rounds to the nearest whole number: 999.6 gives 1000.0.
		return Math.round(voltage);
	}

	public String formatResistance(float ohms) {
		return formatter.formatOhms(ohms);
	}

	public String formatTwoDecimals(float value) {
		return formatter.formatPlain(value);
	}

	public String formatCurrent(float amps) {
		return formatter.formatCurrent(amps);
	}

	/**
	 * what 1 and 3 go to the link; 4: PDF report done (arg1 1) or failed (arg1 0).
	 */
	public static class MessageHandler extends Handler {
		/**
		 * A weak reference lets queued messages outlive the activity without keeping it in memory.
		 */
		private final WeakReference<MD10KVx> activity;

		MessageHandler(MD10KVx activity) {
			this.activity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MD10KVx a = activity.get();
			// The link gets every message first. what 4 is handled only if the link declines it,
			// and a message that arrives after the activity is gone is dropped.
			if (a != null && !a.link.handle(msg) && msg.what == 4)
				a.ui.showUserMessage(msg.arg1 == 1 ? R.string.ready : R.string.error,
						msg.arg1 == 1 ? R.drawable.chamfer_small_green : R.drawable.chamfer_small_red, false);
		}
	}
}
