/*
 * Robolectric tests for a RegisterDatabase built for model "HP60KV" on storage marked mounted. The
 * saved record comes from ReportGeneratorTest.ramp: serial "00042", number 42, a fixed timestamp
 * and three samples. Each test saves it with saveTest and finds it through listTests and its
 * recordCode. It then checks readTest, saveGpsData or dropTable.
 */
package com.soldarix.bluelogg.chart;

import android.os.Environment;

import com.soldarix.bluelogg.TestRecord;
import com.soldarix.measurement.Metrics;
import com.soldarix.measurement.Record;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RegisterDatabaseTest {

    private RegisterDatabase database;

    @Before
    public void setUp() {
        // Storage is marked mounted before the database is created; the drop test also makes a
        // photo file through it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        database = new RegisterDatabase(RuntimeEnvironment.getApplication(), "HP60KV");
    }

    @Test
    public void aSavedTestLoadsBackWithItsSamples() {
        // Flag word 0b1100 must read back unchanged.
        Record saved = ReportGeneratorTest.ramp(0b1100);
        saved.getMeasurement().setSecondary(2);
        database.saveTest(saved);

        List<TestRecord> tests = database.listTests("00042", 2, 4);
        assertEquals(1, tests.size());
        assertEquals("00042", tests.get(0).serial);
        // The listed number is the record's sequence number 42 as text.
        assertEquals("42", tests.get(0).number);
        Record read = database.readTest(tests.get(0).recordCode);

        assertEquals("HP60KV", read.getTitle());
        assertEquals("00042", read.getSubtitle());
        assertEquals(42, read.getSequenceNumber());
        assertEquals(saved.getTimestamp(), read.getTimestamp());
        assertEquals(2, read.getPageIndex());
        assertEquals(2, read.getMeasurement().getSecondary());
        assertEquals(0b1100, read.getFlagWord());
        assertEquals(3, read.getHistory().size());
        Metrics last = read.getLastHistory();
        // The last history entry is the 15 s sample from ramp, with raw value 30000 and power
        // 0.0008.
        assertEquals(15, last.getIndex());
        assertEquals(30000, last.getRawValue());
        assertEquals(0.0008, last.getPower(), 1e-9);
    }

    @Test
    public void theLastGpsFixSavedWins() {
        Record saved = ReportGeneratorTest.ramp(0);
        database.saveTest(saved);
        // These values are set after the first save, so reading them back shows that saveGpsData
        // updates the stored test.
        saved.setPeakPower(-46.6);
        saved.setTotalCharge(-23.5);
        saved.setAverageCurrent(760);
        saved.setEfficiency(4.5);
        database.saveGpsData(saved);

        Record read = database.readTest(database.listTests("00042", 0, 4).get(0).recordCode);
        assertEquals(-46.6, read.getPeakPower(), 0);
        assertEquals(-23.5, read.getTotalCharge(), 0);
        assertEquals(4.5, read.getEfficiency(), 0);
    }

    @Test
    public void droppingATestRemovesItsTableAndFiles() throws Exception {
        Record saved = ReportGeneratorTest.ramp(0);
        database.saveTest(saved);
        // The photo is found by serial and timestamp millis, the same key the saved record
        // carries.
        File photo = database.getPhotoFile("00042", "" + saved.getTimestamp().getTime());
        assertTrue(photo.createNewFile());
        String table = database.listTests("00042", 0, 4).get(0).recordCode;

        database.dropTable(table);

        assertTrue(database.listTests("00042", 0, 4).isEmpty());
        assertFalse(photo.exists());
        // Once its table is dropped, reading the test gives null.
        assertNull(database.readTest(table));
    }
}
