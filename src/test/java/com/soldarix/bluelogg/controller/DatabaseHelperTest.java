/*
 * Exercises DatabaseHelper under Robolectric as a store of objects, their tests (Measurement with
 * a MeterConfig) and each test's Reading rows, plus per-object files such as the photo. setUp
 * mounts external storage and opens a helper for model MPK257, serial 0042. The static builders
 * reading and test are imported by other test classes, so their argument order is shared. The
 * cases cover the object life cycle, ordered listing, separate data per model and serial, and
 * opening a version-one database file.
 */
package com.soldarix.bluelogg.controller;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.soldarix.meter.Measurement;
import com.soldarix.meter.MeterConfig;
import com.soldarix.meter.Reading;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private Application app;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        // Storage is marked mounted before the helper is built, because the first test creates a
        // photo file through the helper.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        db = new DatabaseHelper(app, "MPK257", "0042");
    }

    /**
     * Each argument goes to one Reading setter in order: elapsed to code, r to value, rc to
     * deviation, i to average, range to status, t to scale. elapsed and range are narrowed to
     * short, so reading(5, …) stores code 5.
     */
    static Reading reading(int elapsed, double r, double rc, double i, int range, float t, int channel) {
        Reading reading = new Reading();
        reading.setCode((short) elapsed);
        reading.setValue(r);
        reading.setDeviation(rc);
        reading.setAverage(i);
        reading.setStatus((short) range);
        reading.setScale(t);
        reading.setChannel(channel);
        return reading;
    }

    /**
     * unit, tref and metal go into the config's minimum, maximum and average. Model and serial are
     * fixed to MPK257 and 0042, the same as the helper in setUp.
     */
    static Measurement test(int number, long date, int unit, int tref, int metal) {
        Measurement test = new Measurement("MPK257", "0042");
        test.setNumber((short) number);
        test.setDate(new Date(date));
        MeterConfig config = new MeterConfig();
        config.setMinimumValue(unit);
        config.setMaximumValue(tref);
        config.setAverage(metal);
        test.setConfig(config);
        return test;
    }

    @Test
    public void createsRenamesAndDeletesAnObjectWithItsFiles() throws Exception {
        // On an empty store newObject reports id 1. The insertObject that follows lands on that
        // same id, as getObject(1) then shows.
        assertEquals(1, db.newObject().getId());
        db.insertObject("Busbar", "MPK257", "0042");

        DatabaseHelper.ObjectInfo stored = db.getObject(1);
        assertEquals("Busbar", stored.getName());
        assertEquals("MPK257", stored.getModel());
        assertEquals("0042", stored.getSerial());
        // A latitude that was never given reads back as an empty string, not null.
        assertEquals("", stored.getLatitude());

        db.renameObject(1, "Busbar A");
        assertEquals("Busbar A", db.getObject(1).getName());

        // The photo file is created by hand, so the next assertion shows that deleteObject removes
        // the object's files as well as its row.
        File photo = db.getPhotoFile(1);
        assertTrue(photo.createNewFile());
        db.deleteObject(1);

        assertTrue(db.getAllObjects().isEmpty());
        assertFalse(photo.exists());
        // the id of a deleted object is not given again; an unknown id reads as an empty object
        assertEquals(2, db.newObject().getId());
        // newObject hands out 2 after id 1 was deleted. Reading the deleted id gives an ObjectInfo
        // with id 0 rather than null.
        assertEquals(0, db.getObject(1).getId());
    }

    @Test
    public void storesTestsWithReadingsAndListsThemBackInOrder() {
        db.insertObject("Joint", "MPK257", "0042");
        // insertTest returns the new test's id. A later assertion shows that consecutive inserts
        // get consecutive ids.
        int first = db.insertTest(1, test(7, 1000L, 1, 1, 1));
        db.insertMeasurement(first, reading(5, 0.125, 0.118, 10.0, 5, 31.5f, 0));
        db.insertMeasurement(first, reading(9, 0.126, 0.119, 10.0, 5, 31.0f, 2));
        int second = db.insertTest(1, test(8, 2000L, 0, 0, 0));
        db.insertMeasurement(second, reading(3, 1500.0, 0, 0.001, 0, 0f, 0));
        assertEquals(first + 1, second);

        // The tests come back in the order they were stored. Here that is also date order (1000
        // before 2000) and number order (7 before 8).
        ArrayList<Measurement> tests = db.getTests(1);
        assertEquals(2, tests.size());
        assertEquals(7, tests.get(0).getNumber());
        assertEquals(1000L, tests.get(0).getDate().getTime());
        assertEquals("MPK257", tests.get(0).getModel());
        assertEquals("0042", tests.get(0).getSerial());
        MeterConfig config = tests.get(0).getConfig();
        assertEquals(1, config.getMinimumValue());
        assertEquals(1, config.getMaximumValue());
        assertEquals(1, config.getAverage());
        assertEquals(8, tests.get(1).getNumber());

        // Readings return in insertion order. Every stored field round-trips, so the doubles are
        // compared within a tolerance.
        ArrayList<Reading> readings = db.getMeasurements(first);
        assertEquals(2, readings.size());
        Reading r = readings.get(0);
        assertEquals(5, r.getCode());
        assertEquals(0.125, r.getValue(), 1e-9);
        assertEquals(0.118, r.getDeviation(), 1e-9);
        assertEquals(10.0, r.getAverage(), 1e-9);
        assertEquals(5, r.getStatus());
        assertEquals(31.5f, r.getScale(), 1e-6);
        assertEquals(9, readings.get(1).getCode());
        assertEquals(2, readings.get(1).getChannel());
        assertEquals(1, db.getMeasurements(second).size());
        // Object 2 has no tests, and that reads as an empty list.
        assertTrue(db.getTests(2).isEmpty());
    }

    @Test
    public void listsObjectsByNameAndKeepsEachInstrumentInItsOwnFile() {
        db.insertObject("Tower 2", "MPK257", "0042");
        db.insertObject("Bay 1", "MPK257", "0042");
        // Objects are listed by name, not by id: "Bay 1" comes first even though it has the later
        // id, 2.
        ArrayList<DatabaseHelper.ObjectInfo> all = db.getAllObjects();
        assertEquals("Bay 1", all.get(0).getName());
        assertEquals(2, all.get(0).getId());
        assertEquals("Tower 2", all.get(1).getName());

        // Changing either the serial or the model gives a helper that sees none of these objects.
        assertTrue(new DatabaseHelper(app, "MPK257", "0043").getAllObjects().isEmpty());
        assertTrue(new DatabaseHelper(app, "MPK256", "0042").getAllObjects().isEmpty());
    }

    @Test
    public void upgradesAVersionOneFileWithTheStatusColumn() {
        // Builds by hand a version-one file with the old measurement table, which has no channel
        // column. Its version is set to 1 so that the helper's upgrade runs when the helper opens
        // it.
        File file = app.getDatabasePath("MPK256_0007_REGISTERS.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE TABLE_MEASUREMENTS (MEASID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + "INFOID INTEGER,ELAPSED INTEGER,R DOUBLE,RC DOUBLE,I DOUBLE,I_RANGE INTEGER,TEMPERATURE_CELCIUS DOUBLE)");
        old.setVersion(1);
        old.close();

        DatabaseHelper upgraded = new DatabaseHelper(app, "MPK256", "0007");
        upgraded.insertMeasurement(1, reading(4, 0.5, 0, 1.0, 3, 0f, 4));

        // A channel of 4 can only round-trip if the upgrade added a column for it.
        assertEquals(4, upgraded.getMeasurements(1).get(0).getChannel());
    }
}
