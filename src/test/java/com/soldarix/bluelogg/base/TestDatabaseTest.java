/*
 * Robolectric tests that drive TestDatabase on external storage that is marked as mounted. Each
 * test builds a finished Measurement2 with finishedTest and stores it with saveTestResult. It then
 * finds the stored test through listSessions and checks loadTestResult, saveGpsData or dropTable
 * against it. setUp runs before every test and opens a TestDatabase for model "MD15KVR". The table
 * name the tests expect joins name, serial, type and date millis with underscores, as in
 * "MD15KVR_00042_7_1700000000000".
 */
package com.soldarix.bluelogg.base;

import android.os.Environment;

import com.soldarix.bluelogg.TestRecord;
import com.soldarix.measure.DualReading;
import com.soldarix.measure.Measurement;
import com.soldarix.measure.Measurement2;
import com.soldarix.measure.Profile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TestDatabaseTest {
    /**
     * A fixed timestamp, so the expected table name and the picture and report file names can be
     * written out in full.
     */
    static final long MILLIS = 1700000000000L;
    private TestDatabase db;

    /** A finished manual-mode test as TestController builds it: number 7, two stored readings. */
    static Measurement2 finishedTest(int readings) {
        // Channel 0, range 2 and precision 4 are settings; of these, the load test checks only the
        // channel.
        Measurement settings = new Measurement();
        settings.setChannel(0);
        settings.setRange(2);
        settings.setPrecision(4);
        Profile manual = new Profile();
        // The profile numbers come back in other places after a load: low limit 10 as the
        // secondary mode, high limit 1 as the secondary range, and minimum 60 and maximum 30 as
        // the primary min and max index. The load assertions depend on that mapping, so keep these
        // values distinct.
        manual.setLowLimit(10);
        manual.setHighLimit(1);
        manual.setMinimum(60);
        manual.setMaximum(30);
        settings.setStatus(manual);
        Measurement2 test = new Measurement2("MD15KVR", "00042");
        test.setDate(new Date(MILLIS));
        test.setSettings(settings);
        test.setSamples(0);
        test.setType((short) 7);
        test.getPrimary().setValue(1.5);
        test.getSecondary().setLevel(2.25);
        test.setRange(4700);
        // Reading i gets primary index 15 + 5·i and value 2.5e9 + i, so with two readings the
        // second has index 20 and value 2.5e9 + 1, which the load test checks.
        for (int i = 0; i < readings; i++) {
            DualReading reading = new DualReading();
            reading.setPrimaryIndex(15 + 5 * i);
            reading.setPrimaryValue(2.5e9 + i);
            reading.setSecondaryIndex(5000);
            reading.setSecondaryValue(2e-6);
            test.addReading(reading);
        }
        return test;
    }

    @Before
    public void setUp() {
        // Storage is marked mounted before the database is built; the delete test also creates
        // files under the database's session directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        db = new TestDatabase(RuntimeEnvironment.getApplication(), "MD15KVR", TestDatabase.Constants.databaseFileName);
    }

    @Test
    public void aSavedTestIsListedAndLoadsBackWithItsReadingsAndSettings() {
        db.saveTestResult(finishedTest(2));

        // The saved test must be the only session listed for serial "00042".
        List<TestRecord> sessions = db.listSessions("00042", 2, 4);
        assertEquals(1, sessions.size());
        TestRecord record = sessions.get(0);
        assertEquals("MD15KVR_00042_7_" + MILLIS, record.tableName);
        assertEquals("00042", record.serial);
        assertEquals("7", record.testNumber);

        Measurement2 loaded = db.loadTestResult(record.tableName);
        assertEquals("MD15KVR", loaded.getName());
        assertEquals(7, loaded.getType());
        assertEquals(MILLIS, loaded.getDate().getTime());
        assertEquals(0, loaded.getSettings().getChannel());
        assertEquals(60, loaded.getPrimary().getMinIndex());
        assertEquals(30, loaded.getPrimary().getMaxIndex());
        assertEquals(10, loaded.getSecondary().getMode());
        assertEquals(1, loaded.getSecondary().getRange());
        assertEquals(1.5, loaded.getPrimary().getValue(), 0);
        assertEquals(2.25, loaded.getSecondary().getLevel(), 0);
        assertEquals(4700, loaded.getRange());
        assertEquals(2, loaded.getReadings().size());
        DualReading last = loaded.getReadings().get(1);
        assertEquals(20, last.getPrimaryIndex());
        assertEquals(2.5e9 + 1, last.getPrimaryValue(), 0);
        assertEquals(5000, last.getSecondaryIndex());
        assertEquals(2e-6, last.getSecondaryValue(), 1e-12);
    }

    @Test
    public void savingIsWriteOnceAndGpsRowsAreAppendedAfterwards() {
        Measurement2 test = finishedTest(2);
        db.saveTestResult(test);
        // A third reading is added after the first save; the second save must not store it.
        test.addReading(new DualReading());
        db.saveTestResult(test);
        test.setMinValue(-22.9);
        test.setAverage(-43.2);
        test.setStdDev(4);
        // The GPS row is written after the result is saved, carrying the min value, average and
        // standard deviation set just above.
        db.saveGpsData(test);

        Measurement2 loaded = db.loadTestResult(db.listSessions("00042", 2, 4).get(0).tableName);
        // Still two readings, because the second saveTestResult left the stored readings
        // unchanged, while the later GPS values do come back.
        assertEquals(2, loaded.getReadings().size());
        assertEquals(-22.9, loaded.getMinValue(), 0);
        assertEquals(-43.2, loaded.getAverage(), 0);
        assertEquals(4, loaded.getStdDev(), 0);
    }

    @Test
    public void deletingATestDropsItsTableAndOnlyItsFiles() throws Exception {
        db.saveTestResult(finishedTest(2));
        String table = db.listSessions("00042", 2, 4).get(0).tableName;
        // The picture and report belong to this test's timestamp; the third file uses MILLIS + 1,
        // so it belongs to another test and must survive the drop.
        File picture = db.getDataFile("00042", "" + MILLIS);
        File report = new File(db.getSessionDirectory(), "00042_" + MILLIS + "_report.pdf");
        File other = db.getDataFile("00042", "" + (MILLIS + 1));
        // createNewFile returns false if the file already exists, so this also requires all three
        // files to be new.
        assertTrue(picture.createNewFile() && report.createNewFile() && other.createNewFile());

        db.dropTable(table);

        // Dropping the table removes the session from the listing as well.
        assertTrue(db.listSessions("00042", 2, 4).isEmpty());
        assertFalse(picture.exists());
        assertFalse(report.exists());
        assertTrue(other.exists());
    }
}
