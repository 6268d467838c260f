/*
 * Drives the MD10KVx screen in Robolectric and checks its live readouts and chart pages, the
 * replay and PDF export of a saved test, the files manager, and the prompt for a setup changed on
 * the instrument. Each test first calls open, which bonds the instrument to its address before the
 * activity is built so the shadowed link can find it. The test then steps the link's threads with
 * waitFor or Host.run until the screen has caught up. Saved tests come from saveTest, which writes
 * one record with two readings; the replay and manager tests use that record's table name.
 */
package com.soldarix.bluelogg;

import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.soldarix.bluelogg.host.Host;
import com.soldarix.bluelogg.host.ShadowLinkedDevice;
import com.soldarix.standin.Instrument;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLinkedDevice.class)
public class MD10KVxTest {

    /**
     * answer decides whether the bonded instrument replies. Only an answering one gets its clock
     * tied to SystemClock.uptimeMillis, so its timing follows Robolectric's uptime.
     */
    private MD10KVx open(boolean answer) {
        Host.bond(answer, "MD10KVx-123");
        if (answer)
            instrument().setClock(SystemClock::uptimeMillis);
        // The MAC must match the key that instrument() looks up in ShadowLinkedDevice.instruments.
        Intent intent = new Intent().putExtra("MAC", "00:11:22:33:44:01").putExtra("SERIAL", "123")
                .putExtra("MODEL", "MD10KVx").putExtra("ID", 10001);
        return Robolectric.buildActivity(MD10KVx.class, intent).setup().get();
    }

    private static Instrument instrument() {
        return ShadowLinkedDevice.instruments.get("00:11:22:33:44:01");
    }

    private static String text(MD10KVx activity, int id) {
        return text(activity.findViewById(android.R.id.content), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The table name is built as model_serial_number_date, which gives
     * MD10KVx_123_7_2026_12_16_1015 here. The second reading's time of 61000 is what the replay
     * shows as 01:01 (61 s).
     */
    private static ResultStore saveTest(MD10KVx activity) {
        ResultStore store = new ResultStore(activity);
        store.setModel("MD10KVx");
        store.setSerial("123");
        store.setTestNumber("7");
        store.setDate("2026_12_16_1015");
        store.addResult("1000", "2.5E9", "5000.0", "2.0E-6");
        store.addResult("61000", "3.0E9", "5000.0", "1.6E-6");
        store.saveRecord();
        return store;
    }

    // Lets the link's threads answer until the screen shows what is expected.
    private static void waitFor(java.util.function.BooleanSupplier shown) throws InterruptedException {
        // Stops after 200 rounds of a 10 ms sleep and Host.run(100), leaving any failure to the
        // assertion that follows.
        for (int i = 0; i < 200 && !shown.getAsBoolean(); i++) {
            Thread.sleep(10);
            Host.run(100);
        }
    }

    private static ChartPagerAdapter pages(MD10KVx activity) {
        return (ChartPagerAdapter) ((android.support.v4.view.ViewPager) activity.findViewById(R.id.pager)).getAdapter();
    }

    @Test
    public void statusRepliesDriveTheReadoutsAndTheFourPages() throws Exception {
        final MD10KVx activity = open(true);
        // The defined-voltage label starts with "-" until the first status reply has been shown.
        waitFor(() -> !text(activity, R.id.lb_defined_voltage).startsWith("-"));
        assertEquals("5000 V", text(activity, R.id.lb_defined_voltage));

        // Starting makes the instrument run, and waiting for 00:05 on the elapsed time gives it
        // five seconds of readings.
        activity.findViewById(R.id.bt_start).performClick();
        waitFor(() -> text(activity, R.id.lb_time_elapsed).equals("00:05"));
        assertEquals("2.50 G\u03a9", text(activity, R.id.lb_resistance));
        assertEquals("5.00 kV", text(activity, R.id.lb_voltage));
        assertEquals("42", text(activity, R.id.lb_test_number));
        ChartPagerAdapter adapter = pages(activity);
        // Every page of the adapter must be attached, not only the one in view.
        for (int i = 0; i < adapter.getCount(); i++)
            assertTrue(((Fragment) adapter.getItem(i)).isAdded());
        // As readings arrive, the table's selection moves past its first row.
        assertTrue(adapter.getTableFragment().getSelectedIndex() > 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLoadedTestIsReplayedAndItsPdfHoldsItsValues() throws Exception {
        // A silent instrument sends no live status that could overwrite the loaded values.
        MD10KVx activity = open(false);
        saveTest(activity);

        activity.loadRecord("MD10KVx_123_7_2026_12_16_1015");
        assertEquals("7", text(activity, R.id.lb_test_number));
        assertEquals("01:01", text(activity, R.id.lb_time_elapsed));
        assertEquals(2, pages(activity).getTableFragment().getSelectedIndex());

        Host.run(500);
        activity.findViewById(R.id.bt_export).performClick();
        File pdf = new File(Environment.getExternalStorageDirectory() + "/" + activity.getString(R.string.company)
                + "/MD10KVx/Report_MD10KVx_123_7_2026_12_16_1015.pdf");
        // Message 4 (report done) shows "ready" again.
        for (int i = 0; i < 300 && !text(activity, R.id.lb_user_message).equals(activity.getString(R.string.ready)); i++) {
            Thread.sleep(100);
            Host.run(100);
        }
        // Page 1 must hold the record's date in day/month/year hour:minute form and the row of the
        // last reading.
        String page = PdfTextExtractor.getTextFromPage(new PdfReader(pdf.getPath()), 1);
        assertTrue(page, page.contains("16/12/2026 10:15"));
        // The extractor may put the R cell, drawn in the symbol font, on a line of its own.
        String row = page.replace('\n', ' ');
        // The current cell reads 1.66 µA, which matches 5000 / 3.0E9 = 1.666… µA cut to two
        // decimals rather than the stored 1.6E-6.
        assertTrue(page, row.contains("01:01 3.00 G\u03a9 5.00 kV 1.66 \u00b5A") || row.contains("01:01 5.00 kV 1.66 \u00b5A 3.00 G\u03a9"));

        // A report that cannot be written shows an error, not "ready".
        assertTrue(pdf.delete() && pdf.mkdir());
        // The report path is now a directory, so this export cannot write its file.
        activity.findViewById(R.id.bt_export).performClick();
        // Waits until anything replaces the saving message, so the next assertion can tell an
        // error from "ready".
        waitFor(() -> !text(activity, R.id.lb_user_message).equals(activity.getString(R.string.saving_data_in_pdf)));
        assertEquals(activity.getString(R.string.error), text(activity, R.id.lb_user_message));
    }

    @Test
    public void theManagerListsBacksUpAndLoadsASavedTest() {
        MD10KVx activity = open(false);
        saveTest(activity);
        // Each list row shows the model and serial, "# " plus the test number, and the date and
        // time taken from the table name.
        activity.findViewById(R.id.button_manager).performClick();
        ListView list = (ListView) activity.findViewById(R.id.listview);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("MD10KVx 123", text(row, R.id.header));
        assertEquals("# 7", text(row, R.id.recorded_index));
        assertEquals("16/12/2026 10:15", text(row, R.id.recorded_description));

        // The backup makes its folder and copies the database
        activity.findViewById(R.id.bt_backup).performClick();
        // The backup file is named after today's date, and its length must equal that of the
        // database file.
        File backup = new File(Environment.getExternalStorageDirectory() + "/" + activity.getString(R.string.company),
                "MDDATABASE_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".dbbackup");
        assertEquals(activity.getDatabasePath("DbApplication.db").length(), backup.length());

        // Clicking the row loads test 7 and closes the manager, which leaves the overlay with no
        // children.
        list.performItemClick(row, 0, 0);
        assertEquals("7", text(activity, R.id.lb_test_number));
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.md10kvx_overlay)).getChildCount());
    }

    @Test
    public void aSetupChangedOnTheInstrumentIsPromptedAndAcknowledged() throws Exception {
        final MD10KVx activity = open(true);
        final Instrument instrument = instrument();
        waitFor(() -> !text(activity, R.id.lb_defined_voltage).startsWith("-"));
        // 6000 V set on the instrument's panel
        instrument.panel(0x2003, 240);
        // The status word is cleared (acknowledged) without a click
        waitFor(() -> activity.findViewById(R.id.tx_title) != null && (flags(instrument) & (1 << 12)) == 0);
        // The prompt's title is the configurations-changed text.
        assertEquals(activity.getString(R.string.md_configurations_changed), text(activity, R.id.tx_title));
        assertEquals(0, flags(instrument) & (1 << 12));
    }

    /**
     * Reads one register straight from the instrument with a Modbus ASCII read frame. Characters 6
     * to 10 of the reply are the first data word, after the address, function and byte count.
     */
    private static int flags(Instrument instrument) {
        return AppUtils.parseHex(instrument.answer(AppUtils.appendChecksum("010303500001")).substring(6, 10));
    }

    @Test
    public void theSetupDialogOpensAndSavesBeforeTheSetupWasRead() {
        // The instrument is silent, so the setup is never read; the timeout index is set and the
        // setup button is enabled by hand.
        MD10KVx activity = open(false);
        DeviceCommand.TestSetupCommands.setTimeoutIndex(0);
        activity.findViewById(R.id.bt_setup).setEnabled(true);
        activity.findViewById(R.id.bt_setup).performClick();
        // Saving still goes through without a read setup and shows the updating message.
        activity.findViewById(R.id.bt_save).performClick();
        assertEquals(activity.getString(R.string.md_updating), text(activity, R.id.lb_user_message));
    }
}
