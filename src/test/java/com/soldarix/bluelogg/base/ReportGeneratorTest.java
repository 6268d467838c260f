package com.soldarix.bluelogg.base;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.soldarix.measure.Measurement2;
import com.soldarix.measure.ValueFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportGeneratorTest {
    private final List<Integer> ends = new ArrayList<>();
    private final ValueFormatter formatter = new ValueFormatter();
    private Activity activity;
    private TestDatabase db;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        db = new TestDatabase(activity, "MD15KVR", TestDatabase.Constants.databaseFileName);
    }

    /** Saves the test, loads it back as the files manager does, and writes its report. */
    private String report(Measurement2 test) throws Exception {
        ends.clear();
        db.saveTestResult(test);
        Measurement2 loaded = db.loadTestResult(db.listSessions("00042", 2, 4).get(0).tableName);
        loaded.getSettings().setRange(2);
        loaded.getSettings().setPrecision(4);
        File[] charts = new File[3];
        for (int i = 0; i < 3; i++) {
            charts[i] = new File(db.getTempDirectory(), "chart" + i + ".png");
            Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.BLUE);
            FileOutputStream out = new FileOutputStream(charts[i]);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        }
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != 0) ends.add(msg.what);
            }
        };
        new ReportGenerator(activity, db.getSessionDirectory(), db.getTempDirectory(), handler).generate(loaded,
                db.getDataFile("00042", "" + TestDatabaseTest.MILLIS),
                db.getMapSnapshotFile("00042", "" + TestDatabaseTest.MILLIS), charts[0], charts[1], charts[2]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, (int) ends.get(0));

        File pdf = new File(db.getSessionDirectory(), "00042_" + TestDatabaseTest.MILLIS + "_report.pdf");
        PdfReader reader = new PdfReader(pdf.getAbsolutePath());
        StringBuilder text = new StringBuilder();
        for (int page = 1; page <= reader.getNumberOfPages(); page++)
            text.append(PdfTextExtractor.getTextFromPage(reader, page)).append('\n');
        reader.close();
        return text.toString();
    }

    private static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) n++;
        return n;
    }

    @Test
    public void theReportOfASavedTestHoldsItsValues() throws Exception {
        String text = report(TestDatabaseTest.finishedTest(2));

        assertTrue(text, text.contains("MD15KVR"));
        assertTrue(text, text.contains("00042"));
        assertTrue(text, text.contains(activity.getResources().getStringArray(com.soldarix.bluelogg.R.array.op_modes)[0].toUpperCase()));
        assertTrue(text, text.contains(formatter.formatCapacitance(4700)));
        assertTrue(text, text.contains(formatter.formatPlain(1.5)));
        assertTrue(text, text.contains(formatter.formatDuration((short) 20)));
        assertTrue(text, text.contains("5.00 kV"));
        assertTrue(text, text.contains(formatter.formatCurrent(5000 / (2.5e9 + 1))));
    }

    @Test
    public void aLongTestIsSampledAndEndsOnItsLastReadingOnce() throws Exception {
        // 169 readings: step 2 reaches the last one; 170: the last one is added after the loop.
        String text = report(TestDatabaseTest.finishedTest(169));
        assertEquals(1, count(text, formatter.formatDuration((short) (15 + 5 * 168))));
        assertEquals(0, count(text, formatter.formatDuration((short) (15 + 5 * 167))));

        db.dropTable(db.listSessions("00042", 2, 4).get(0).tableName);
        text = report(TestDatabaseTest.finishedTest(170));
        assertEquals(1, count(text, formatter.formatDuration((short) (15 + 5 * 169))));
    }
}
