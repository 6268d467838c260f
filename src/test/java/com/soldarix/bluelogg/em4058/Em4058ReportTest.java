/*
 * Builds an ODT report for an EM4058 site through ReportOdtBuilder and checks what it writes. A
 * DataManager holds two results and a set of coordinates under one site key, the builder saves the
 * report for that key, and the test opens the written file as a zip and searches content.xml for
 * the readings, the heading and a coordinate. A second key that contains a slash then checks where
 * its report file lands.
 */
package com.soldarix.bluelogg.em4058;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.soldarix.bluelogg.em4058.model.TestResult;
import com.soldarix.bluelogg.tm25r.ReportOdtBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Em4058ReportTest {

    @Test
    public void theReportOfASiteHoldsTheSpectrumTable() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The model and number given here come back in the report as "EM4058 - 0007".
        DataManager data = new DataManager(activity, "EM4058", "0007");
        String key = "EM4058_2026-12-16_1015";
        // The first result carries five spectrum values, and the last of them, "1.50 kΩ.m", must
        // appear in the report.
        data.addResult(key, "Soil 4P", new TestResult("1", "16/12/2026 10:15", "Soil 4P", "10 m", "SCAN",
                "80.50 \u03a9.m", "230 V", "", new String[] {"81.00 \u03a9.m", "80.75 \u03a9.m", "80.50 \u03a9.m", "80.25 \u03a9.m", "1.50 k\u03a9.m"}));
        // The second result has an empty spectrum, so the report is built with one blank spectrum
        // beside a full one.
        data.addResult(key, "Earth 3P", new TestResult("2", "16/12/2026 10:20", "Earth 3P", "", "570 Hz",
                "12.50 \u03a9", "230 V", "", new String[] {"", "", "", "", ""}));

        data.setCoordinates(key, new String[] {"-46.633308", "-23.550519", "760", "4.0"});

        ReportOdtBuilder builder = new ReportOdtBuilder(activity, data);
        builder.setHandler(new Handler(Looper.getMainLooper()));
        // The file is read right after this call with no looper idling, so the test relies on
        // saveReport having written it before returning.
        builder.saveReport(key);

        File odt = new File(builder.getReportPath());
        // The report file is named after the key with ".odt" added.
        assertTrue(odt.getPath(), odt.getName().equals("EM4058_2026-12-16_1015.odt"));
        ZipFile zip = new ZipFile(odt);
        ZipEntry entry = zip.getEntry("content.xml");
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        java.io.InputStream in = zip.getInputStream(entry);
        // read returns -1 at the end of the entry, which stops the copy.
        while ((n = in.read(buffer)) > 0)
            content.write(buffer, 0, n);
        String xml = content.toString("UTF-8");
        assertTrue(xml, xml.contains("1470 Hz"));
        assertTrue(xml, xml.contains("1.50 k\u03a9.m"));
        assertTrue(xml, xml.contains("12.50 \u03a9"));
        assertTrue(xml, xml.contains("EM4058 - 0007"));
        assertTrue(xml, xml.contains("-23.550519"));

        // A slash in the name is left out of the file name, so the report lands beside the others.
        String slashed = "North/South_2026-12-16_1015";
        data.addResult(slashed, "Earth 3P", new TestResult("1", "16/12/2026 10:15", "Earth 3P", "", "570 Hz",
                "12.50 \u03a9", "230 V", "", new String[] {"", "", "", "", ""}));
        // The same builder is reused for a second key, and its file is looked for in the directory
        // of the first report.
        builder.saveReport(slashed);
        assertTrue(new File(odt.getParentFile(), "NorthSouth_2026-12-16_1015.odt").isFile());
    }
}
