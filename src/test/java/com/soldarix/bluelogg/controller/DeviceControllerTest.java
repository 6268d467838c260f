/*
 * Drives the MPK257 screen through Main under Robolectric, with shadows standing in for the
 * Bluetooth link, camera and recorder. open bonds an Instrument through Host, starts Main with the
 * device extras, and uses reflection to pull out the private controller and its objectStore. Some
 * tests push hand-built read replies into controller.showMessage and then check the store and the
 * list rows. Others let the bonded Instrument answer and read its registers back. Dialogs shown
 * from other threads are waited for by polling with Host.run, and also with real sleeps where
 * background work is involved.
 */
package com.soldarix.bluelogg.controller;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.host.Host;
import com.soldarix.bluelogg.host.ShadowLinkedDevice;
import com.soldarix.bluelogg.host.ShadowPictureCamera;
import com.soldarix.bluelogg.host.ShadowSilentRecorder;
import com.soldarix.device.Codec;
import com.soldarix.device.Replies;
import com.soldarix.meter.Measurement;
import com.soldarix.meter.Reading;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The MPK257 screen as Main builds it, fed the replies its link would hand over.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLinkedDevice.class, ShadowPictureCamera.class, ShadowSilentRecorder.class})
public class DeviceControllerTest {
    private Main main;
    private DeviceController controller;
    private DatabaseHelper store;
    // Key of the bonded Instrument in ShadowLinkedDevice.instruments and the MAC extra given to
    // Main.
    private static final String MAC = "00:11:22:33:44:01";

    /** The MPK257 screen; a silent instrument leaves the replies to the test, else the stand-in answers. */
    private void open(boolean answer) throws Exception {
        // When answer is true, the Instrument's clock is tied to SystemClock.uptimeMillis, so its
        // time moves as Host.run advances the test clock.
        Host.bond(answer, "MPK257-00042");
        if (answer)
            ShadowLinkedDevice.instruments.get(MAC).setClock(SystemClock::uptimeMillis);
        Intent intent = new Intent().putExtra("MAC", MAC).putExtra("SERIAL", "00042")
                .putExtra("MODEL", "MPK257").putExtra("ID", 257);
        main = Robolectric.buildActivity(Main.class, intent).setup().get();
        // controller and objectStore are private, so the tests reach them by reflection. Renaming
        // either field breaks every test here.
        Field field = Main.class.getDeclaredField("controller");
        field.setAccessible(true);
        controller = (DeviceController) field.get(main);
        field = DeviceController.class.getDeclaredField("objectStore");
        field.setAccessible(true);
        store = (DatabaseHelper) field.get(controller);
        // An answering Instrument is given 3000 ms to finish the connect exchange; a silent one
        // only 500 ms.
        Host.run(answer ? 3000 : 500);
    }

    /** Makes an object in the file manager; it becomes the selected one. */
    private void newObject(String name) {
        main.findViewById(R.id.bt_manager).performClick();
        // New is reached only after the manager is opened. The save click reads the name from the
        // latest dialog, which must be the object dialog.
        main.findViewById(R.id.bt_new).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.txt_object_name)).setText(name);
        dialog.findViewById(R.id.btn_object_save).performClick();
    }

    /** The dialog showing the given view, once the thread that builds it has shown it. */
    private static Dialog dialogWith(int id) {
        // Polls up to 100 times with 50 ms of Host.run each, about 5 s of test time, before
        // failing.
        for (int i = 0; i < 100; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(id) != null)
                return dialog;
            Host.run(50);
        }
        throw new AssertionError("no dialog shows " + id);
    }

    /** A register of the stand-in. */
    private static int register(int address) {
        // Sends a Modbus read-holding-register request (slave 01, function 03) for one word at the
        // given address; 0x2006 gives "010320060001". The value is taken from the data of the
        // Instrument's reply.
        String frame = Replies.frame(String.format("0103%04X0001", address));
        return Codec.toInt(Codec.extractData(ShadowLinkedDevice.instruments.get(MAC).answer(frame)));
    }

    /** A read reply of the given data words, as the link hands it on (no colon, LRC and CRLF kept). */
    private static String reply(String data) {
        // The byte count is half the number of hex digits. The LRC is the two's complement of the
        // byte sum. Example: data "0005" gives body "0103020005", bytes summing to 0x0B, LRC 0xF5,
        // so the reply is "0103020005F5\r\n".
        String body = "0103" + String.format("%02X", data.length() / 2) + data;
        int sum = 0;
        for (int i = 0; i < body.length(); i += 2)
            sum += Integer.parseInt(body.substring(i, i + 2), 16);
        return body + String.format("%02X", (-sum) & 0xFF) + "\r\n";
    }

    private static String word(int value) {
        // Four hex digits, one 16-bit register; a value above 0xFFFF would give more digits and
        // shift the frame.
        return String.format("%04X", value);
    }

    private static String real(float value) {
        // The float's IEEE 754 bits as two registers; 10f gives "41200000".
        return String.format("%08X", Float.floatToIntBits(value));
    }

    /** Settings (°C, Tref 25 °C, copper, 10 A range, no auto save) and range replies of a connect. */
    private void connect() {
        // Message 17 carries eight words, so its byte count is 16. Message 8 carries the range
        // word 5. Both must come before any test replies.
        controller.showMessage(17, reply(word(0) + word(2) + word(0) + word(1) + word(0) + word(5)
                + word(0x6000) + word(0)));
        controller.showMessage(8, reply(word(5)));
    }

    @Test
    public void aReadingSavedDuringATestIsStoredUnderANewObjectAndShown() throws Exception {
        open(false);
        connect();
        // a holding status frame: the test runs
        StringBuilder status = new StringBuilder(word(1));
        for (int i = 1; i < 17; i++)
            status.append(word(0));
        controller.showMessage(1, reply(status.toString()));

        main.findViewById(R.id.bt_save).performClick();
        // The save click triggers these three replies, which are fed in request order. Message -14
        // holds two records of word, float, word.
        controller.showMessage(14, reply(word(0)));
        controller.showMessage(-4, reply(word(2) + word(1)));
        // the two newest records: current with elapsed time, then resistance with status
        controller.showMessage(-14, reply(word(204) + real(10f) + word(5) + word(205) + real(0.0125f)
                + word(0)));
        // Runs what the replies posted to the main looper, so the store and the list are filled
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        ArrayList<DatabaseHelper.ObjectInfo> objects = store.getAllObjects();
        assertEquals(1, objects.size());
        // A new object made during a save is named from the "object" string resource plus its id.
        assertEquals(main.getString(R.string.object) + " 1", objects.get(0).getName());
        ArrayList<Measurement> tests = store.getTests(1);
        assertEquals(1, tests.size());
        Reading reading = store.getMeasurements(tests.get(0).getId()).get(0);
        assertEquals(0.0125, reading.getValue(), 1e-6);
        assertEquals(10.0, reading.getAverage(), 1e-6);
        // A code of 5 matches the first record's last word, and a status of 5 matches the range
        // reply sent by connect.
        assertEquals(5, reading.getCode());
        assertEquals(5, reading.getStatus());

        ListView table = (ListView) main.findViewById(R.id.list_results);
        View row = table.getAdapter().getView(0, null, table);
        // In range 5, 0.0125 Ω is shown as 12.500 mΩ, and an elapsed time of 5 s as 00:05.
        assertEquals("12.500 m\u03a9", ((TextView) row.findViewById(R.id.tv_resistance)).getText().toString());
        assertEquals("10.0 A", ((TextView) row.findViewById(R.id.tv_current)).getText().toString());
        assertEquals("00:05", ((TextView) row.findViewById(R.id.tv_elapsed)).getText().toString());
    }

    @Test
    public void anObjectMadeInTheFileManagerIsExportedAsAReport() throws Exception {
        open(false);
        newObject("Busbar");
        assertEquals("Busbar", store.getObject(1).getName());
        assertEquals("Busbar", ((TextView) main.findViewById(R.id.tv_object_name)).getText().toString());

        Measurement test = DatabaseHelperTest.test(3, 1000L, 0, 0, 0);
        // The test and reading go straight into the store, so Export has something to write
        // without any instrument traffic.
        store.insertMeasurement(store.insertTest(1, test), DatabaseHelperTest.reading(5, 0.0125, 0, 10.0, 5, 0f, 0));
        main.findViewById(R.id.bt_manager).performClick();
        // the manager's Export, not the tool bar's hidden one
        main.findViewById(R.id.overlay).findViewById(R.id.bt_export).performClick();
        File report = store.getReportFile(1);
        Intent shared = null;
        // The report is written off the main thread. Each of up to 300 rounds sleeps 50 ms of real
        // time, runs 50 ms of Host time, and then checks for a started activity.
        for (int i = 0; i < 300 && shared == null; i++) {
            Thread.sleep(50);
            Host.run(50);
            shared = shadowOf(main).getNextStartedActivity();
        }

        assertTrue(report.length() > 0);
        // The started activity is a chooser that wraps the share intent. The inner intent carries
        // the report file's URI as its stream.
        Intent share = shared.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(report), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void theTestSetupTurnsCompensationOnAndReadsItBack() throws Exception {
        open(true);
        main.findViewById(R.id.bt_setup).performClick();
        // Opening the setup reads the settings from the Instrument; the 1000 ms let that exchange
        // finish before the spinner is changed.
        Host.run(1000);
        ((Spinner) main.findViewById(R.id.spComp)).setSelection(0);
        main.findViewById(R.id.buttonSave).performClick();
        Host.run(1000);

        main.findViewById(R.id.bt_setup).performClick();
        Host.run(1000);
        // Reopening the setup reads the settings again, so position 0 here comes from the
        // Instrument and not from the earlier screen state.
        assertEquals(0, ((Spinner) main.findViewById(R.id.spComp)).getSelectedItemPosition());
    }

    @Test
    public void aNewDateKeepsTheEveningInThe12HourForm() throws Exception {
        open(true);
        ShadowLinkedDevice.instruments.get(MAC).answer(Replies.frame("010620000018")); // 12-hour clock (bit 3), auto save
        shadowOf(main).clickMenuItem(R.id.options);
        Host.run(1000);
        View panel = main.findViewById(R.id.overlay);
        // 21:40 is picked, and the screen shows 09:40 because the Instrument was set to a 12-hour
        // clock.
        Host.pickTime(panel, 21, 40);
        assertEquals("09:40", ((TextView) panel.findViewById(R.id.device_time)).getText().toString());
        // The month counts from zero, so 2 comes back as March in the stored date.
        Host.pickDate(panel, 2031, 2, 15);
        panel.findViewById(R.id.buttonSave).performClick();
        Host.run(1000);

        // the clock travels as local seconds in two words
        long local = ((long) register(0x2006) << 16) | register(0x2007);
        // The count is local time, so it is read as UTC to get back the wall-clock time. Seconds
        // are dropped before comparing.
        assertEquals("2031-03-15T21:40", LocalDateTime.ofEpochSecond(local, 0, ZoneOffset.UTC).withSecond(0).toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoOfTheObjectIsSavedAsAJpegAndPreviewed() throws Exception {
        open(false);
        newObject("Busbar");
        main.findViewById(R.id.bt_picture).performClick();
        Dialog capture = dialogWith(R.id.button_capture);
        // The click is posted to the dialog's own view, so it runs on the thread that shows the
        // dialog and not on the test thread.
        capture.getWindow().getDecorView().post(() -> capture.findViewById(R.id.button_capture).performClick());
        File photo = store.getPhotoFile(1);
        // Waits up to 100 rounds of 50 ms for the photo file to receive bytes.
        for (int i = 0; i < 100 && photo.length() == 0; i++)
            Host.run(50);

        // the camera's landscape picture is stored turned to portrait
        Bitmap stored = BitmapFactory.decodeFile(photo.getPath());
        assertEquals(480, stored.getWidth());
        assertEquals(640, stored.getHeight());
        capture.getWindow().getDecorView().post(() -> capture.findViewById(R.id.btn_close).performClick());
        Host.run(500);
        // With a photo stored, the same button now opens a preview dialog instead of the capture
        // dialog.
        main.findViewById(R.id.bt_picture).performClick();
        Dialog preview = dialogWith(R.id.img_preview);
        assertEquals(480, ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.img_preview)).getDrawable()).getBitmap().getWidth());

        // closing the preview ends the thread that showed it
        Thread shown = ((Handler) ReflectionHelpers.getField(preview, "mHandler")).getLooper().getThread();
        preview.getWindow().getDecorView().post(() -> preview.findViewById(R.id.btn_close).performClick());
        shown.join(5000);
        assertFalse(shown.isAlive());
    }

    @Test
    public void aVoiceNoteIsKeptAndPlaysAfterReopening() throws Exception {
        open(false);
        newObject("Busbar");
        main.findViewById(R.id.bt_record).performClick();
        Dialog note = ShadowDialog.getLatestDialog();
        note.findViewById(R.id.btn_record).performClick();
        // 3000 ms of Host time make a three-second recording.
        Host.run(3000);
        note.findViewById(R.id.btn_stop_recording).performClick();
        note.findViewById(R.id.btn_close).performClick();
        byte[] recording = Files.readAllBytes(store.getAnnotationFile(1).toPath());
        // Bytes 4 to 11 of a 3GP file hold the "ftyp" box type and its brand, which shows the
        // recorder wrote that container.
        assertEquals("ftyp3gp4", new String(recording, 4, 8, StandardCharsets.US_ASCII));

        // Pressing the button again shows the same dialog instance, now holding the kept note and
        // its length.
        main.findViewById(R.id.bt_record).performClick();
        assertTrue(note.isShowing());
        assertEquals("3 s", ((TextView) note.findViewById(R.id.txt_duration)).getText().toString());
        assertTrue(note.findViewById(R.id.btn_play).isEnabled());
        note.findViewById(R.id.btn_play).performClick();
        // At 2900 ms the three-second playback is still running. After 200 ms more it has ended,
        // and Play returns in place of Stop.
        Host.run(2900);
        assertEquals(View.VISIBLE, note.findViewById(R.id.btn_stop).getVisibility());
        Host.run(200);
        assertEquals(View.GONE, note.findViewById(R.id.btn_stop).getVisibility());
        assertEquals(View.VISIBLE, note.findViewById(R.id.btn_play).getVisibility());
    }
}
