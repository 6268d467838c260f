/*
 * Drives the Main activity end to end against a simulated instrument that ShadowLinkedDevice
 * provides. The test bonds a device and launches Main with that device's MAC, serial and model. It
 * switches to RC mode, runs and stops a test, and saves it through the site dialog and then the
 * object dialog. It then checks the stored files with TestRecordStore and deletes the object.
 * Host.run moves the looper clock forward so the link's threads can act, settled polls a view
 * until it shows the expected text, and register reads the instrument's state directly.
 */
package com.soldarix.bluelogg.report;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.host.Host;
import com.soldarix.bluelogg.host.ShadowLinkedDevice;
import com.soldarix.device.Codec;
import com.soldarix.device.Replies;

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
public class Tm25rControllerTest {
    /**
     * The same address goes into the launch intent and keys ShadowLinkedDevice.instruments in
     * register.
     */
    private static final String MAC = "00:11:22:33:44:01";

    private static String text(Main main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** the text a view shows once the link's threads have caught up (at most 10 s of looper time) */
    private static String settled(Main main, int id, String expected) {
        // Steps 250 ms at a time, for up to 40 steps. It returns whatever the view shows even
        // without a match, so a failing assertion prints the real text.
        for (int t = 0; t < 10000 && !expected.equals(text(main, id)); t += 250)
            Host.run(250);
        return text(main, id);
    }

    private static int register(int address) {
        // Builds a request for one register at the given address (function 03, count 0001). For
        // 0x0080 the frame body is "010300800001". The simulated instrument answers it directly,
        // and the reply's data word comes back as an int.
        return Codec.toInt(Codec.extractData(ShadowLinkedDevice.instruments.get(MAC)
                .answer(Replies.frame(String.format("0103%04X0001", address)))));
    }

    @Test
    public void aStoppedTestInRcModeIsSavedUnderItsSiteAndObject() {
        Host.bond(true, "TM25R-00042");
        Intent intent = new Intent().putExtra("MAC", MAC).putExtra("SERIAL", "00042")
                .putExtra("MODEL", "TM25R").putExtra("ID", 25);
        Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
        // Gives the link three seconds of looper time after launch, before the first click.
        Host.run(3000);

        main.findViewById(R.id.bt_rc).performClick();
        assertEquals(main.getString(R.string.mode_rc), settled(main, R.id.tv_mode, main.getString(R.string.mode_rc)));
        // Register 0x0080 holding 1 is the instrument's side of the RC switch; the selectMode(1)
        // write in the model DeviceSessionTest targets the same register.
        assertEquals(1, register(0x0080));

        main.findViewById(R.id.bt_test).performClick();
        // Only the resistance view is waited for. The other views are read directly right after
        // it, because the same poll fills them.
        assertEquals("12.50", settled(main, R.id.tv_r, "12.50"));
        assertEquals(main.getString(R.string.running), text(main, R.id.lb_user_message));
        assertEquals("42", text(main, R.id.tv_number));
        assertEquals("11.75", text(main, R.id.tv_rc));
        assertEquals("100", text(main, R.id.tv_c));

        main.findViewById(R.id.bt_stop).performClick();
        String finished = main.getString(R.string.md_test_finished);
        assertEquals(finished, settled(main, R.id.lb_user_message, finished));
        assertTrue(main.findViewById(R.id.bt_save).isEnabled());

        // saving asks for a site first, then for the object of the test
        main.findViewById(R.id.bt_save).performClick();
        // Each click opens a new dialog, so getLatestDialog gives the site dialog first and the
        // object dialog after it.
        Dialog site = ShadowDialog.getLatestDialog();
        ((TextView) site.findViewById(R.id.txt_site)).setText("North yard");
        site.findViewById(R.id.btn_site_save).performClick();
        Dialog setup = ShadowDialog.getLatestDialog();
        ((TextView) setup.findViewById(R.id.txt_object_name)).setText("Tower A");
        setup.findViewById(R.id.btn_save).performClick();
        // Lets the save finish before the header views and files are checked.
        Host.run(500);

        assertEquals("North yard", text(main, R.id.tv_header));
        assertEquals("Tower A", text(main, R.id.tv_subheader));
        // A second store over the same activity reads back what the controller wrote; initStorage
        // has to run before listTests.
        TestRecordStore store = new TestRecordStore(main);
        store.initStorage();
        String test = store.listTests().get(0).getName();
        assertEquals("Tower A", store.listObjectIds(test)[0]);
        assertEquals("12.50", store.loadReadings(test, "Tower A").get(0).getResistance());

        // with the object in use deleted, the idle polls go on
        main.findViewById(R.id.bt_details).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_object_delete).performClick();
        // The delete button opens a yes/no confirmation, and only the yes click deletes the
        // object.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertEquals(0, store.listObjectIds(test).length);
        // Nothing is asserted here: the test passes if three more seconds of polling run without
        // an exception once the open object is gone.
        Host.run(3000);
    }
}
