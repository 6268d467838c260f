package com.soldarix.bluelogg.chart;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.soldarix.measurement.Measurement;
import com.soldarix.measurement.Metrics;
import com.soldarix.measurement.Record;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportGeneratorTest {

    private Activity activity;
    private File out;
    private File temp;
    private final List<Integer> what = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        out = new File(Environment.getExternalStorageDirectory(), "reports");
        temp = new File(out, "temp");
    }

    static Metrics sample(int seconds, int volts, double amps) {
        Metrics m = new Metrics();
        m.setIndex(seconds);
        m.setRawValue(volts);
        m.setPower(amps);
        return m;
    }

    static Record ramp(int flagWord) {
        Record record = new Record("HP60KV", "00042");
        record.setMeasurement(new Measurement());
        record.setTimestamp(new Date(1700000000000L));
        record.setSequenceNumber(42);
        record.setPageIndex(2);
        record.setFlagWord(flagWord);
        record.addHistory(sample(5, 10000, 0.0002));
        record.addHistory(sample(10, 20000, 0.0012));
        record.addHistory(sample(15, 30000, 0.0008));
        return record;
    }

    private String report(Record record) throws Exception {
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                what.add(msg.what);
            }
        };
        temp.mkdirs();
        new ReportGenerator(activity, out, temp, handler).generateReport(record,
                new File(out, "none.jpg"), new File(out, "none_map.jpg"),
                new File(temp, "voltage.png"), new File(temp, "current.png"));
        shadowOf(Looper.getMainLooper()).idle();
        File pdf = new File(out, "HP60KV_00042_1700000000000_report.pdf");
        if (what.get(what.size() - 1) != 1) return null;
        PdfReader reader = new PdfReader(pdf.getAbsolutePath());
        StringBuilder text = new StringBuilder();
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text.append(PdfTextExtractor.getTextFromPage(reader, page)).append('\n');
        }
        reader.close();
        return text.toString();
    }

    @Test
    public void theReportOfASavedTestCarriesItsValues() throws Exception {
        String text = report(ramp(0b1100));
        assertEquals(1, (int) what.get(what.size() - 1));
        assertTrue(text, text.contains("HP60KV") && text.contains("00042") && text.contains("42"));
        assertTrue(text, text.contains("RAMP") && text.contains("Pass"));
        // last, maximum (the voltage at the highest current) and average
        assertTrue(text, text.contains("Voltage 30.0 kV 20.0 kV 20.0 kV"));
        assertTrue(text, text.contains("Current 800 \u00B5A 1.20 mA 733 \u00B5A"));
        // table rows mm:ss | V | A
        assertTrue(text, text.contains("00:10 20.00 kV 1.20 mA"));
        assertFalse("the temp dir goes once the report is written", temp.exists());
    }

    @Test
    public void theResultWordGivesTheVerdictAndTheReason() throws Exception {
        // bit 3 alone: fail; bit 1: overcurrent
        String text = report(ramp(0b1010));
        assertTrue(text, text.contains("Fail") && text.contains("OVERCURRENT"));
        // bit 2 alone: aborted; bit 0 wins over bit 1: spark
        text = report(ramp(0b0111));
        assertTrue(text, text.contains("Aborted") && text.contains("SPARK DETECTION"));
    }

    @Test
    public void aTestWithoutSamplesWritesNoReport() throws Exception {
        Record record = ramp(0);
        record.getHistory().clear();
        report(record);
        assertEquals(2, (int) what.get(what.size() - 1));
    }
}
