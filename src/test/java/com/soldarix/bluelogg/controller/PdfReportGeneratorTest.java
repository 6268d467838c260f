package com.soldarix.bluelogg.controller;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.soldarix.bluelogg.Main;
import com.soldarix.meter.Measurement;
import com.soldarix.meter.MeterConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static com.soldarix.bluelogg.controller.DatabaseHelperTest.reading;
import static com.soldarix.bluelogg.controller.DatabaseHelperTest.test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfReportGeneratorTest {
    private Activity activity;
    private final List<Message> messages = new ArrayList<>();
    private Handler handler;
    private DatabaseHelper db;
    private DatabaseHelper.ObjectInfo object;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Locale.setDefault(Locale.ENGLISH);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        };
        db = new DatabaseHelper(activity, "MPK257", "0042");
        db.insertObject("Busbar", "MPK257", "0042");
        object = db.getObject(1);
    }

    /** Two tests of the object, the first with a reading the instrument marked overrange. */
    private ArrayList<Measurement> twoTests() {
        ArrayList<Measurement> tests = new ArrayList<>();
        Measurement first = test(7, 1000L, 0, 1, 0);
        first.addReading(reading(5, 0.125, 0.118, 10.0, 5, 31.5f, 0));
        first.addReading(reading(65, 0.3, 0.3, 10.0, 5, 31.0f, 2));
        Measurement second = test(8, 2000L, 0, 0, 1);
        second.addReading(reading(3, 1500.0, 1400.0, 0.001, 0, 80f, 0));
        tests.add(first);
        tests.add(second);
        return tests;
    }

    /** The screen's settings: °C, dates day first, 24 h clock. */
    private static MeterConfig settings() {
        MeterConfig settings = new MeterConfig();
        settings.setMinimumValue(0);
        settings.setPrimaryRange(2);
        settings.setSecondaryRange(4);
        return settings;
    }

    private String writeReport(ArrayList<Measurement> tests) throws Exception {
        File pdf = db.getReportFile(object.getId());
        PdfReportGenerator generator = new PdfReportGenerator(activity, handler,
                db.getProjectDirectory(), db.getTempDirectory());
        generator.generatePdf(object, tests, settings(), db.getPhotoFile(1), db.getSnapshotFile(1), pdf);
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        Message last = messages.get(messages.size() - 1);
        assertEquals(1, last.what);
        assertEquals(pdf, last.obj);
        PdfReader reader = new PdfReader(pdf.getAbsolutePath());
        StringBuilder text = new StringBuilder();
        for (int page = 1; page <= reader.getNumberOfPages(); page++)
            text.append(PdfTextExtractor.getTextFromPage(reader, page)).append('\n');
        reader.close();
        return text.toString();
    }

    @Test
    public void writesTheReportOfAnObjectWithTwoTests() throws Exception {
        Main.deviceId = 257;
        String text = writeReport(twoTests());

        assertTrue(text, text.contains("Busbar"));
        assertTrue(text, text.contains("number: 7"));
        assertTrue(text, text.contains("number: 8"));
        assertTrue(text, text.contains("Tref: 25 °C"));
        assertTrue(text, text.contains("Metal: Al"));
        // first test: R, I, Rc and T of the reading, then the overrange reading's status text
        assertTrue(text, text.contains("00:05"));
        assertTrue(text, text.contains("125.00"));
        assertTrue(text, text.contains("10.0 A"));
        assertTrue(text, text.contains("118.00"));
        assertTrue(text, text.contains("31.5 °C"));
        assertTrue(text, text.contains("01:05"));
        assertTrue(text, text.contains("Overrange"));
        // second test: a temperature above 70 °C blanks T and Rc
        assertTrue(text, text.contains("1500.0"));
        assertTrue(text, text.contains("1.00 mA"));
        assertFalse(text, text.contains("1400"));
        assertFalse(text, text.contains("80"));
        // the temp folder with the logo is gone once the report is written
        assertFalse(new File(db.getProjectDirectory(), "temp").exists());
    }

    @Test
    public void leavesMetalTrefAndCompensationOutForTheMpk256() throws Exception {
        Main.deviceId = 256;
        String text = writeReport(twoTests());

        assertTrue(text, text.contains("125.00"));
        assertFalse(text, text.contains("Metal:"));
        assertFalse(text, text.contains("Tref:"));
        assertFalse(text, text.contains("118.00"));
    }

    @Test
    public void reportsAnErrorForAnObjectWithoutTests() {
        new PdfReportGenerator(activity, handler, db.getProjectDirectory(), db.getTempDirectory())
                .generatePdf(object, new ArrayList<Measurement>(), settings(),
                        db.getPhotoFile(1), db.getSnapshotFile(1), db.getReportFile(1));
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, messages.get(messages.size() - 1).what);
    }
}
