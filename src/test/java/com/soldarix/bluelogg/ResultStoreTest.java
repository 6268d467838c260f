/*
 * Checks ResultStore's saved tests on mounted external storage. Two tests of one instrument are
 * saved and listed, with the date and time taken from each table name. One is loaded back with its
 * PI and readings, and the other is deleted together with its picture and audio files. A second
 * case puts a foreign table in the same database and expects listTests to give null.
 */
package com.soldarix.bluelogg;

import android.app.Activity;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ResultStoreTest {
    private Activity activity;

    @Before
    public void mount() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.setupActivity(Activity.class);
    }

    /**
     * Each save also creates the test's jpg and 3gp files, so the delete can be checked against
     * real files.
     */
    private ResultStore save(String testNumber, String date) throws Exception {
        ResultStore store = new ResultStore(activity);
        store.setModel("MD10KVx");
        store.setSerial("123");
        store.setTestNumber(testNumber);
        store.setDate(date);
        store.setPi("1.50");
        store.addResult("1000", "2.5E9", "5000.0", "2.0E-6");
        store.addResult("2000", "2.6E9", "5000.0", "1.9E-6");
        store.saveRecord();
        assertTrue(store.getJpgFile().createNewFile());
        assertTrue(store.get3gpFile().createNewFile());
        return store;
    }

    @Test
    public void savesListsLoadsAndDeletesOnlyItsOwnFiles() throws Exception {
        ResultStore first = save("5", "2026_12_16_930");
        ResultStore second = save("6", "2026_12_16_1015");

        ResultStore loaded = new ResultStore(activity);
        List<TestRecord> tests = loaded.listTests();
        assertEquals(2, tests.size());
        // The list order is not relied on, so the record for test 5 is picked by its number.
        TestRecord record = tests.get(0).testNumber.equals("5") ? tests.get(0) : tests.get(1);
        // The date part 2026_12_16_930 lists as the date 16/12/2026 and the time 9:30, with the
        // hour not padded.
        assertEquals("MD10KVx_123_5_2026_12_16_930", record.tableName);
        assertEquals("16/12/2026", record.date);
        assertEquals("9:30", record.time);

        loaded.loadTest(record.tableName);
        assertEquals("1.50", loaded.getPi());
        assertEquals(2, loaded.getResults().size());
        assertEquals("2000", loaded.getResults().get(1).getTime());
        assertEquals("2.6E9", loaded.getResults().get(1).getResistance());
        assertEquals("5000.0", loaded.getResults().get(1).getVoltage());

        // The other test is deleted while this one is loaded: its files go, these stay.
        loaded.deleteTest("MD10KVx_123_6_2026_12_16_1015");
        assertFalse(second.getJpgFile().exists());
        assertFalse(second.get3gpFile().exists());
        assertTrue(first.getJpgFile().exists());
        assertTrue(first.get3gpFile().exists());
        assertEquals(1, loaded.listTests().size());
    }

    @Test
    public void aForeignTableMakesTheListNull() {
        ResultStore store = new ResultStore(activity);
        DatabaseSchema.AppDatabaseHelper db = new DatabaseSchema().new AppDatabaseHelper(activity);
        db.createTable(db.getWritableDatabase(), "notes");
        // A single table the store cannot read as a test makes the whole list null, not a shorter
        // list.
        assertEquals(null, store.listTests());
    }
}
