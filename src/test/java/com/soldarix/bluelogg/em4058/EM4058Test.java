/*
 * Drives the EM4058 screen under Robolectric against an Instrument kept in
 * ShadowLinkedDevice.instruments. Front-panel setups are written into its registers with panel.
 * Three waiting helpers mix real sleeps with Host.run, so the link's threads and the main looper
 * both make progress. Each helper stops after 100 rounds, and only waitForStatus asserts at the
 * end. The cases check the back-button confirmation, and that measurement and scan results,
 * including a frequency and distance chosen on the screen, become list rows with computed values.
 */
package com.soldarix.bluelogg.em4058;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.soldarix.bluelogg.AppUtils;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.host.Host;
import com.soldarix.bluelogg.host.ShadowLinkedDevice;
import com.soldarix.standin.Instrument;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLinkedDevice.class)
public class EM4058Test {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    // Lets the link's threads answer until the list holds the given rows.
    private static void waitForRows(ListView list, int rows) throws InterruptedException {
        // Each round sleeps 20 ms of real time and runs 100 ms of Host time, so this gives up
        // after about 100 rounds without failing.
        for (int i = 0; i < 100 && list.getAdapter().getCount() < rows; i++) {
            Thread.sleep(20);
            Host.run(100);
        }
    }

    // Lets the link run until the app has cleared the status word (setup re-read, result read).
    private static void waitForAcknowledge() throws InterruptedException {
        // A read of one register at 0x0343. The reply's first data word sits at hex characters 6
        // to 9, after the slave, function and byte count. The loop ends when that word is zero.
        String flags = AppUtils.appendChecksum("010303430001");
        for (int i = 0; i < 100 && AppUtils.parseHex(instrument().answer(flags).substring(6, 10)) != 0; i++) {
            Thread.sleep(20);
            Host.run(100);
        }
    }

    // Lets the link run until the screen shows the given text (the setup read back).
    private static void waitForStatus(EM4058 activity, String shown) throws InterruptedException {
        TextView status = (TextView) activity.findViewById(R.id.lb_user_message);
        for (int i = 0; i < 100 && !status.getText().toString().equals(shown); i++) {
            Thread.sleep(20);
            Host.run(100);
        }
        // The assertion after the loop makes a timeout fail and shows the last text the screen
        // held.
        assertEquals(shown, status.getText().toString());
    }

    private static EM4058 open(boolean answer) {
        Host.bond(answer, "EM4058-0007");
        // The clock tie lets the Instrument's timing follow the Host.run steps.
        if (answer)
            instrument().setClock(SystemClock::uptimeMillis);
        Intent intent = new Intent().putExtra("MAC", "00:11:22:33:44:01").putExtra("SERIAL", "0007")
                .putExtra("MODEL", "EM4058").putExtra("ID", 4058);
        return Robolectric.buildActivity(EM4058.class, intent).setup().get();
    }

    private static Instrument instrument() {
        return ShadowLinkedDevice.instruments.get("00:11:22:33:44:01");
    }

    @Test
    public void backAsksAndYesCloses() {
        EM4058 activity = open(false);
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Back does not close the screen at once; it shows a confirmation, and only Yes finishes
        // the activity.
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_yes).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aMeasurementAndAScanBecomeRowsOfTheList() throws Exception {
        EM4058 activity = open(true);
        ListView list = (ListView) activity.findViewById(R.id.listview);
        // Earth 3P at 570 Hz set on the instrument's panel, then Start
        instrument().panel(0x2000, 0x0101);
        // The app must first clear the status word, which means it has re-read the setup, before
        // Start is pressed.
        waitForAcknowledge();
        activity.findViewById(R.id.bt_start).performClick();
        waitForRows(list, 1);
        waitForAcknowledge();
        // Soil 4P, SCAN, 10 m apart: the changed setup is read before the next result
        instrument().panel(0x2000, 0x0305, 0, 0, 0, 10);
        waitForAcknowledge();
        activity.findViewById(R.id.bt_start).performClick();
        waitForRows(list, 2);

        assertEquals(2, list.getAdapter().getCount());
        View measure = list.getAdapter().getView(0, null, list);
        assertEquals("R=", text(measure, R.id.em4058_table_item_measure_unity));
        // The first row is a plain measurement, so the distance is hidden and the scan block is
        // gone.
        assertEquals("12.75 \u03a9", text(measure, R.id.table_lb_result));
        assertEquals("570 Hz", text(measure, R.id.table_lb_frequency));
        assertEquals(View.INVISIBLE, measure.findViewById(R.id.table_lb_distance).getVisibility());
        assertEquals(View.GONE, measure.findViewById(R.id.table_scan_results).getVisibility());

        // 2 pi 10 m 12.5 ohm, and the spectrum 2 % up per frequency
        View scan = list.getAdapter().getView(1, null, list);
        assertEquals("\u03c1=", text(scan, R.id.em4058_table_item_measure_unity));
        // 2 × π × 10 m × 12.5 Ω is 785.4, shown as 785. Each following frequency adds 2 % of that:
        // 801.1, 816.8, 832.5 and 848.2, shown with the fraction cut off.
        assertEquals("785 \u03a9.m", text(scan, R.id.table_lb_result));
        assertEquals("10 m", text(scan, R.id.table_lb_distance));
        // The test number text ends with a space.
        assertEquals("43 ", text(scan, R.id.table_lb_test_number));
        assertEquals(View.VISIBLE, scan.findViewById(R.id.table_scan_results).getVisibility());
        int[] spectrum = {R.id.table_lb_270Hz, R.id.table_lb_570Hz, R.id.table_lb_870Hz, R.id.table_lb_1170Hz, R.id.table_lb_1470Hz};
        String[] expected = {"785", "801", "816", "832", "848"};
        for (int i = 0; i < 5; i++)
            assertEquals(expected[i] + " \u03a9.m", text(scan, spectrum[i]));
    }

    @Test
    public void aFrequencyAndADistanceChosenOnTheScreenReachTheNextResult() throws Exception {
        EM4058 activity = open(true);
        ListView list = (ListView) activity.findViewById(R.id.listview);
        // The first status read shows that the Instrument's setup has reached the screen before
        // the spinner is changed.
        waitForStatus(activity, "Soil 4P 270 Hz");
        ((Spinner) activity.findViewById(R.id.sp_frequency)).setSelection(2);
        ((EditText) activity.findViewById(R.id.et_distance)).setText("20");
        activity.findViewById(R.id.buttonSave).performClick();
        // Spinner position 2 is 870 Hz. The status changes only once the saved setup has been read
        // back from the Instrument.
        waitForStatus(activity, "Soil 4P 870 Hz");
        activity.findViewById(R.id.bt_start).performClick();
        waitForRows(list, 1);

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("870 Hz", text(row, R.id.table_lb_frequency));
        assertEquals("20 m", text(row, R.id.table_lb_distance));
        // 2 pi 20 m 12.5 ohm, 4 % up at the third frequency
        assertEquals("1633 \u03a9.m", text(row, R.id.table_lb_result));
    }
}
