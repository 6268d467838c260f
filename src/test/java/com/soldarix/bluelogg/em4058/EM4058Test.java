package com.soldarix.bluelogg.em4058;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.host.EarthInstrument;
import com.soldarix.bluelogg.host.Host;
import com.soldarix.bluelogg.host.ShadowLinkedDevice;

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
        for (int i = 0; i < 100 && list.getAdapter().getCount() < rows; i++) {
            Thread.sleep(20);
            Host.run(100);
        }
    }

    private static EM4058 open(EarthInstrument instrument) {
        Host.bond(false, "EM4058-0007");
        if (instrument != null)
            ShadowLinkedDevice.instruments.put("00:11:22:33:44:01", instrument);
        Intent intent = new Intent().putExtra("MAC", "00:11:22:33:44:01").putExtra("SERIAL", "0007")
                .putExtra("MODEL", "EM4058").putExtra("ID", 4058);
        return Robolectric.buildActivity(EM4058.class, intent).setup().get();
    }

    @Test
    public void backAsksAndYesCloses() {
        EM4058 activity = open(null);
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_yes).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aMeasurementAndAScanBecomeRowsOfTheList() throws Exception {
        EarthInstrument instrument = new EarthInstrument();
        EM4058 activity = open(instrument);
        ListView list = (ListView) activity.findViewById(R.id.listview);
        Host.run(1000);

        // Earth 3P at 570 Hz
        instrument.result(0x0101, 0, 1, 12.5f);
        waitForRows(list, 1);
        // the status word is cleared after the result was read
        Host.run(1000);
        // Soil 4P, SCAN, 10 m apart: a changed setup is read before the result
        instrument.result(0x0305, 10, 2, 80.5f, 81f, 80.75f, 80.5f, 80.25f, 2500f);
        waitForRows(list, 2);

        assertEquals(2, list.getAdapter().getCount());
        View measure = list.getAdapter().getView(0, null, list);
        assertEquals("R=", text(measure, R.id.em4058_table_item_measure_unity));
        assertEquals("12.50 \u03a9", text(measure, R.id.table_lb_result));
        assertEquals("570 Hz", text(measure, R.id.table_lb_frequency));
        assertEquals(View.INVISIBLE, measure.findViewById(R.id.table_lb_distance).getVisibility());
        assertEquals(View.GONE, measure.findViewById(R.id.table_scan_results).getVisibility());

        View scan = list.getAdapter().getView(1, null, list);
        assertEquals("\u03c1=", text(scan, R.id.em4058_table_item_measure_unity));
        assertEquals("10 m", text(scan, R.id.table_lb_distance));
        assertEquals("2 ", text(scan, R.id.table_lb_test_number));
        assertEquals(View.VISIBLE, scan.findViewById(R.id.table_scan_results).getVisibility());
        assertEquals("81.0 \u03a9.m", text(scan, R.id.table_lb_270Hz));
        assertEquals("80.5 \u03a9.m", text(scan, R.id.table_lb_870Hz));
        assertEquals("2.50 k\u03a9.m", text(scan, R.id.table_lb_1470Hz));
    }
}
