/*
 * Robolectric tests that run Main against a simulated Instrument kept in
 * ShadowLinkedDevice.instruments under MAC. open bonds a device named model + "-00042" and gives
 * the instrument the uptime clock. It then launches Main with the extras EnableBluetooth sends and
 * runs Host for 3000 ms before returning. ask passes a raw frame straight to the instrument and
 * returns its reply without going through the app. register uses ask to read one register, so
 * tests check what the app wrote. The tests cover a full test run and saving, setup values per
 * mode, the voltage ceiling and setting the clock.
 */
package com.soldarix.bluelogg.chart;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.host.Host;
import com.soldarix.bluelogg.host.ShadowLinkedDevice;
import com.soldarix.device.Codec;
import com.soldarix.device.Replies;
import com.soldarix.measurement.Limits;
import com.soldarix.measurement.MeterProtocol;
import com.soldarix.measurement.Thresholds;
import com.soldarix.measurement.Timing;
import com.soldarix.standin.Instrument;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLinkedDevice.class)
public class Hp60kvControllerTest {

    private static final String MAC = "00:11:22:33:44:01";
    private final MeterProtocol protocol = new MeterProtocol();

    private Main open(int id, String model) {
        Host.bond(true, model + "-00042");
        // The instrument reads time from SystemClock.uptimeMillis, the clock Robolectric's main
        // looper runs on, so time advanced for the app also passes for the instrument.
        ShadowLinkedDevice.instruments.get(MAC).setClock(SystemClock::uptimeMillis);
        Intent intent = new Intent().putExtra("MAC", MAC).putExtra("SERIAL", "00042")
                .putExtra("MODEL", model).putExtra("ID", id);
        Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
        Host.run(3000);
        return main;
    }

    private static String ask(String frame) {
        Instrument instrument = ShadowLinkedDevice.instruments.get(MAC);
        return instrument.answer(frame);
    }

    private static int register(int address) {
        // Example: register(0x2005) frames "0103" + "2005" + "0001", a read of one register at
        // 0x2005 for unit 1, and decodes the reply's data field to an int.
        return Codec.toInt(Codec.extractData(ask(Replies.frame(String.format("0103%04X0001", address)))));
    }

    /** Fills the test setup panel for one mode and saves it. */
    private static void setUp(Main main, int mode, String voltage, int current, String timer, String up, String down) {
        main.findViewById(R.id.bt_setup).performClick();
        Host.run(100);
        View panel = main.findViewById(R.id.overlay);
        ((Spinner) panel.findViewById(R.id.spMode)).setSelection(mode);
        // The mode is chosen first and given time to apply, because the voltage field filled next
        // depends on it: tvMaxVoltage for mode 0, tvManualVoltage otherwise.
        Host.run(100);
        ((Spinner) panel.findViewById(R.id.spEnableMaxCurrent)).setSelection(0);
        ((TextView) panel.findViewById(mode == 0 ? R.id.tvMaxVoltage : R.id.tvManualVoltage)).setText(voltage);
        ((TextView) panel.findViewById(R.id.tv_max_current)).setText(current + " " + MeterProtocol.unitLabel);
        ((TextView) panel.findViewById(R.id.tv_timer)).setText(timer);
        ((TextView) panel.findViewById(R.id.tv_ramp_up)).setText(up);
        ((TextView) panel.findViewById(R.id.tv_ramp_down)).setText(down);
        // The second of running after Save lets the values reach the instrument before the test
        // reads registers back.
        panel.findViewById(R.id.buttonSave).performClick();
        Host.run(1000);
    }

    @Test
    public void aTestRunsToItsResultAndIsSavedForTheManager() {
        Main main = open(60000, "HP60KV");
        // Frames with function 06 write one register directly; here 0x201A gets 0x000F.
        ask(Replies.frame("0106201A000F")); // an SVT test of 15 s
        // Register 0x2005 holds the mode, as the setup test reads it back; 1 is the value setUp
        // leaves there for mode index 1.
        ask(Replies.frame("010620050001"));
        main.findViewById(R.id.bt_start).performClick();
        // Start asks for confirmation first; the test only begins after the yes button.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // Twenty seconds covers the 15 s test so the result dialog is showing.
        Host.run(20000);

        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals("RESULT : Pass", ((TextView) result.findViewById(R.id.message)).getText().toString());
        assertEquals("42", ((TextView) main.findViewById(R.id.lb_test_number)).getText().toString());
        main.findViewById(R.id.bt_save).performClick();
        main.findViewById(R.id.bt_manager).performClick();
        // the manager's layout is inflated on a worker thread
        for (int i = 0; i < 100 && main.findViewById(R.id.list_savedfiles) == null; i++)
            Host.run(100);
        ListView tests = (ListView) main.findViewById(R.id.list_savedfiles);
        assertEquals(1, tests.getCount());
        // the open test is marked in the list
        assertTrue(tests.getItemAtPosition(0).toString().startsWith("Test number 00042 - "));
        assertTrue(tests.getItemAtPosition(0).toString().endsWith("\u2705"));
    }

    @Test
    public void setupPanelValuesAreWrittenAndReadBackPerMode() {
        Main main = open(60000, "HP60KV");

        setUp(main, 1, "10000 V", 1000, "01:00", "", "");
        assertEquals(1, register(0x2005));
        // Mode 1 values come back in the timing block: voltage 10000 as end time, current 1000 as
        // start time, and timer "01:00" as an interval of 60 seconds.
        Timing timing = protocol.parser.parseTiming(ask(protocol.requests.requestTiming().getFrame()));
        assertEquals(10000, timing.getEndTime());
        assertEquals(1000, timing.getStartTime());
        assertEquals(60, timing.getInterval());

        setUp(main, 2, "20000 V", 500, "02:00", "1000 V/s", "2000 V/s");
        assertEquals(2, register(0x2005));
        // In mode 2 the fields land under these names: voltage 20000 as voltage high, current 500
        // as voltage low, timer "02:00" as 120 in current high, and ramp up 1000 and ramp down
        // 2000 in the power fields.
        Thresholds ramp = protocol.parser.parseThresholds(ask(protocol.requests.requestThresholds().getFrame()));
        assertEquals(20000, ramp.getVoltageHigh());
        assertEquals(500, ramp.getVoltageLow());
        assertEquals(120, ramp.getCurrentHigh());
        assertEquals(1000, ramp.getPowerHigh());
        assertEquals(2000, ramp.getPowerLow());

        setUp(main, 0, "5000 V", 3000, "00:00", "", "");
        assertEquals(0, register(0x2005));
        // Mode 0 keeps its voltage and current in the limits block: 5000 as min and 3000 as max.
        Limits manual = protocol.parser.parseLimits(ask(protocol.requests.requestLimits().getFrame()));
        assertEquals(5000, manual.getMin());
        assertEquals(3000, manual.getMax());
    }

    /** Types a test voltage into the Voltage dialog; returns whether the dialog took it. */
    private static boolean typeVoltage(Main main, String volts) {
        main.findViewById(R.id.bt_voltage).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_number)).setText(volts);
        dialog.findViewById(R.id.bt_save).performClick();
        Host.run(1000);
        // A rejected value leaves the dialog open, so a closed dialog means the value was taken.
        boolean taken = !dialog.isShowing();
        // Dismissed in both cases, so the next call's getLatestDialog finds a new dialog.
        dialog.dismiss();
        return taken;
    }

    @Test
    public void theVoltageCeilingIs80kVForId80() {
        Main main = open(80, "HP80KV");
        assertTrue(!typeVoltage(main, "80100"));
        assertTrue(typeVoltage(main, "80000"));
        // 80000 V is stored as 800 in register 0x0401.
        assertEquals(800, register(0x0401));
    }

    @Test
    public void aNewDateKeepsTheAfternoonInThe12HourForm() {
        Main main = open(60000, "HP60KV");
        ask(Replies.frame("010620000008")); // the instrument shows a 12-hour clock (bit 3)
        // The options menu opens the panel that holds the clock and date pickers.
        shadowOf(main).clickMenuItem(R.id.options);
        Host.run(1000);
        View panel = main.findViewById(R.id.overlay);
        // 15:30 is shown as "03:30" because the instrument uses the 12-hour form, yet the saved
        // clock keeps the afternoon hour.
        Host.pickTime(panel, 15, 30);
        assertEquals("03:30", ((TextView) panel.findViewById(R.id.device_time)).getText().toString());
        // Month 5 ends up as June in the expected date, so the picker counts months from zero.
        Host.pickDate(panel, 2024, 5, 20);
        panel.findViewById(R.id.buttonSave).performClick();
        Host.run(1000);

        // the clock travels as local seconds in two words
        long local = ((long) register(0x000C) << 16) | register(0x000D);
        // The high word from 0x000C shifted left 16 bits, ORed with the low word from 0x000D,
        // gives the seconds; reading them at UTC returns the local wall time that was picked.
        assertEquals("2024-06-20T15:30", java.time.LocalDateTime.ofEpochSecond(local, 0,
                java.time.ZoneOffset.UTC).withSecond(0).toString());
    }
}
