package com.soldarix.bluelogg;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.soldarix.bluelogg.host.Host;
import com.soldarix.bluelogg.host.Md10kvxInstrument;
import com.soldarix.bluelogg.host.ShadowLinkedDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLinkedDevice.class)
public class MD10KVxTest {

    private MD10KVx open(boolean answer) {
        Host.bond(false, "MD10KVx-123");
        if (answer)
            ShadowLinkedDevice.instruments.put("00:11:22:33:44:01", new Md10kvxInstrument("MD10KVx"));
        Intent intent = new Intent().putExtra("MAC", "00:11:22:33:44:01").putExtra("SERIAL", "123")
                .putExtra("MODEL", "MD10KVx").putExtra("ID", 10001);
        return Robolectric.buildActivity(MD10KVx.class, intent).setup().get();
    }

    private static String text(MD10KVx activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ChartPagerAdapter pages(MD10KVx activity) {
        return (ChartPagerAdapter) ((android.support.v4.view.ViewPager) activity.findViewById(R.id.pager)).getAdapter();
    }

    @Test
    public void statusRepliesDriveTheReadoutsAndTheFourPages() {
        MD10KVx activity = open(true);
        Host.run(2000);
        assertEquals("5000 V", text(activity, R.id.lb_defined_voltage));

        activity.findViewById(R.id.bt_start).performClick();
        Host.run(5000);
        assertEquals("2.50 G\u03a9", text(activity, R.id.lb_resistance));
        assertEquals("5.00 kV", text(activity, R.id.lb_voltage));
        assertEquals("42", text(activity, R.id.lb_test_number));
        ChartPagerAdapter adapter = pages(activity);
        for (int i = 0; i < adapter.getCount(); i++)
            assertTrue(((Fragment) adapter.getItem(i)).isAdded());
        assertTrue(adapter.getTableFragment().getSelectedIndex() >= 4);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLoadedTestIsReplayedAndItsPdfHoldsItsValues() throws Exception {
        MD10KVx activity = open(false);
        ResultStore store = new ResultStore(activity);
        store.setModel("MD10KVx");
        store.setSerial("123");
        store.setTestNumber("7");
        store.setDate("2026_12_16_1015");
        store.addResult("1000", "2.5E9", "5000.0", "2.0E-6");
        store.addResult("61000", "3.0E9", "5000.0", "1.6E-6");
        store.saveRecord();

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
        String page = PdfTextExtractor.getTextFromPage(new PdfReader(pdf.getPath()), 1);
        assertTrue(page, page.contains("16/12/2026 10:15"));
        assertTrue(page, page.contains("01:01 3.00 G\u03a9 5.00 kV 1.66 \u00b5A"));
    }

    @Test
    public void theSetupDialogOpensAndSavesBeforeTheSetupWasRead() {
        MD10KVx activity = open(false);
        DeviceCommand.TestSetupCommands.setTimeoutIndex(0);
        activity.findViewById(R.id.bt_setup).setEnabled(true);
        activity.findViewById(R.id.bt_setup).performClick();
        activity.findViewById(R.id.bt_save).performClick();
        assertEquals(activity.getString(R.string.md_updating), text(activity, R.id.lb_user_message));
    }
}
