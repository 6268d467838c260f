/*
 * Stores each test record as its own SQLite table of text rows keyed by a description. It also
 * manages the external-storage folders and file names for a test's photo, voice annotation and map
 * snapshot. The constructor opens the database at version 1 and calls initStorage, which sets the
 * root, test and temp directories that the file methods read. saveTest creates a table named from
 * the record's title, subtitle, sequence number and timestamp; readTest rebuilds a Record from
 * such a table, and listTests parses those names back into list entries. dropTable removes a table
 * together with the files whose names share its subtitle and timestamp. All parsing of table names
 * assumes that no part contains an underscore.
 */
package com.soldarix.bluelogg.chart;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.TestRecord;
import com.soldarix.measurement.Measurement;
import com.soldarix.measurement.Metrics;
import com.soldarix.measurement.Record;
import com.soldarix.measurement.ValueFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Creates a database, manages data persistence, photo and annotation file names
 * for tests, also covers file directory and name setup for the tests.
 */
public final class RegisterDatabase extends SQLiteOpenHelper {

    /**
     * Only saveGpsData logs under this tag; readTest logs under "TEST".
     */
    private String logTag = "Database";

    /**
     * These are set only by initStorage when external storage is mounted; if it was not mounted at
     * construction, they stay null and the directory and file getters below cannot be used.
     */
    private File rootDir, testDir, tempDir;
    /**
     * This is read when the object is built and before initStorage runs, because field
     * initializers run right after the super() call.
     */
    private String externalRoot = Environment.getExternalStorageDirectory().toString();

    public RegisterDatabase(Context context, String companyName) {

        // Version 1 with an empty onCreate and onUpgrade means the database starts without tables,
        // and each saved test adds its own table.
        super(context, DatabaseNames.databaseName, null, 1);

        initStorage(context, companyName);
    }

    // Method is called during creation of the database
    // From SQLiteOpenHelper
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    // Method is called during an upgrade of the database,
    // From SQLiteOpenHelper
    @Override
    public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {

    }

    /**
     * Builds "m" plus the title without hyphens, then the subtitle, sequence number and timestamp
     * millis, all joined by "_"; title "AB-12", subtitle "S7", number 3 and time 1000 give
     * "mAB12_S7_3_1000".
     */
    private String tableName(Record test) {

        String tblName = "m" + test.getTitle().replaceAll("-", "");
        tblName += "_" + test.getSubtitle() + "_" + test.getSequenceNumber() + "_" + test.getTimestamp().getTime();

        return tblName;
    }

    /**
     * Wraps a name in double quotes and doubles any quote inside it, so x"y becomes "x""y" and
     * sits in SQL text as a single identifier.
     */
    private static String quoteIdentifier(String name) {

        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private boolean isStorageMounted() {

        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Deletes every file in testDir whose name contains subtitle_timestamp, which matches the
     * photo, annotation and map snapshot names built for that pair.
     */
    private void deleteFilesMatching(String subtitle, String timestamp) {

        // listFiles returns null when the directory is missing or unreadable, and then nothing is
        // deleted.
        if (testDir.listFiles() == null) {
            return;
        }

        for (File file : testDir.listFiles()) {

            if (file.getName().contains(subtitle + "_" + timestamp)) {
                file.delete();
            }
        }
    }

    /**
     * recordCode is a full table name, such as TestRecord.recordCode as filled in by listTests.
     */
    Record readTest(String recordCode) {

        Cursor c = null;
        try {
            Record r = new Record();
            Measurement m = new Measurement();

            String selectQuery = "SELECT * FROM " + quoteIdentifier(recordCode);
            SQLiteDatabase db = getReadableDatabase();
            c = db.rawQuery(selectQuery, null);

            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {

                    // Columns 0 to 5 are DESCRIPTION and COL_A to COL_E, in the order saveTest
                    // creates them; all are read as strings and parsed according to the row kind.
                    String description = c.getString(0);
                    String colA = c.getString(1);
                    String colB = c.getString(2);
                    String colC = c.getString(3);
                    String colD = c.getString(4);
                    String colE = c.getString(5);

                    // Rows with descriptions not listed here, such as PI and SVT, are skipped.
                    switch (description) {
                        case "MODEL":  // model
                            r.setTitle(colA);
                            break;
                        case "SERIAL":
                            r.setSubtitle(colA);
                            break;
                        case "TEST_NUMBER":
                            // The sequence number is parsed as an int and then narrowed to short,
                            // so values outside the short range wrap.
                            r.setSequenceNumber((short) Integer.parseInt(colA));
                            break;
                        case "DATE":
                            Date date = new Date();
                            // DATE holds epoch milliseconds as text, as saveTest writes it.
                            date.setTime(Long.parseLong(colA));
                            r.setTimestamp(date);
                            break;
                        case "OP_MODE": // op mode is also set as the measurement's secondary function
                            r.setPageIndex(Integer.parseInt(colA));
                            m.setSecondary(r.getPageIndex());
                            break;
                        case "GPS_ACCURACY":
                            r.setEfficiency(Double.parseDouble(colA));
                            break;
                        case "GPS_ALTITUDE":
                            r.setAverageCurrent(Double.parseDouble(colA));
                            break;

                        case "GPS_LATITUDE":
                            r.setTotalCharge(Double.parseDouble(colA));
                            break;
                        case "GPS_LONGITUDE":  // longitude
                            r.setPeakPower(Double.parseDouble(colA));
                            break;

                        case "RESULT":
                            r.setFlagWord(Integer.parseInt(colA));
                            break;

                        // Each MEASURE row adds one Metrics entry to the history in cursor order,
                        // with COL_A to COL_E holding index, energy, raw value, power and group.
                        case "MEASURE":
                            Metrics meas = new Metrics();
                            meas.setIndex(Integer.parseInt(colA));
                            meas.setEnergy(Double.parseDouble(colB));
                            meas.setRawValue(Integer.parseInt(colC));
                            meas.setPower(Double.parseDouble(colD));
                            meas.setGroup(Integer.parseInt(colE));
                            r.addHistory(meas);

                            break;
                    }

                    c.moveToNext();
                }
            }

            // The Measurement carries only the secondary function taken from OP_MODE; its other
            // fields keep their defaults.
            r.setMeasurement(m);
            c.close();

            return r;

        } catch (Exception e) {
            // Any failure, including a missing table or a field that is not a number, ends here,
            // and the method returns null.
            Log.e("TEST", e.getMessage());
            if (c != null) c.close();
        }

        return null;
    }

    //return a reference to Photo dir object (or create directory if does not exist)
    public File getTestDir() {

        // Recreates the root and test folders if they were removed after initStorage; mkdir
        // creates only one level, so the root is made first.
        if (!rootDir.exists()) {
            rootDir.mkdir();
        }

        if (!testDir.exists()) {
            testDir.mkdir();
        }

        return testDir;
    }

    //return reference to photo file
    public File getPhotoFile(String subtitle, String timeStamp) {

        // The name is subtitle_timeStamp.jpg inside testDir, and dropTable finds the file again
        // through that subtitle_timeStamp part.
        String photoFileName = subtitle + "_" + timeStamp + ".jpg"; // append subtitle & timestamp at the end

        return new File(testDir, photoFileName);
    }

    //get list of tests from database
    List<TestRecord> listTests(String tableNamePart, int dfp, int ftp) {

        try {
            List<TestRecord> result = new ArrayList<TestRecord>();

            // LIKE with the part wrapped in % matches any table whose name contains it; the part
            // is passed as a bound argument.
            String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name LIKE ?";
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = db.rawQuery(sql, new String[]{"%" + tableNamePart + "%"});

            //move through tables
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    String tableName = c.getString(0);

                    // Skips tables whose names contain "metadata", such as the android_metadata
                    // table that Android adds to its databases.
                    if (!tableName.contains("metadata")) {

                        TestRecord rec = new TestRecord();

                        // Expects the four "_"-separated parts made by tableName:
                        // "mAB12_S7_3_1000" gives model "mAB12" with its "m" prefix, serial "S7",
                        // number "3" and a date from 1000 ms.
                        String[] splitedTableName = tableName.split("_");
                        rec.recordCode = tableName;
                        rec.model = splitedTableName[0];
                        rec.serial = splitedTableName[1];
                        rec.number = splitedTableName[2];
                        long dateLong = Long.parseLong(splitedTableName[3]); //date
                        // dfp and ftp are passed unchanged to ValueFormat.formatDateCoded.
                        rec.date = ValueFormat.formatDateCoded(new Date(dateLong), dfp, ftp);

                        result.add(rec);
                    }

                    c.moveToNext();
                }
            }

            c.close();

            return result;

        } catch (Exception e) {
            // Any failure, such as a name that does not split into four parts or a date part that
            // is not a number, yields null instead of a partial list.
            return null;
        }
    }

    //save new test
    public void saveTest(Record test) {

        String name = tableName(test);
        String tblName = quoteIdentifier(name);
        SQLiteDatabase db = getWritableDatabase();

        // The existence check uses the raw name as stored in sqlite_master, while the SQL text
        // below uses the quoted form.
        String sql = "SELECT * FROM sqlite_master WHERE type='table' AND name=?;";
        Cursor c = db.rawQuery(sql, new String[]{name});

        // Saving the same record twice therefore keeps the first rows and writes nothing new.
        if (c.getCount() > 0) { //test table already exist? Don't create next instance of same test
            c.close();
            return;
        }

        c.close();

        // Every column is TEXT, so the numbers put below are stored as text and parsed back by
        // readTest.
        String query = "CREATE TABLE " + tblName + " (DESCRIPTION TEXT,COL_A TEXT,COL_B TEXT,COL_C TEXT,COL_D TEXT,COL_E TEXT )";
        db.execSQL(query);

        // The table is created before the transaction starts, and the inserts are committed
        // together only once setTransactionSuccessful has run.
        db.beginTransaction();

        //add item to database
        ContentValues val;

        val = new ContentValues();
        val.put("DESCRIPTION", "MODEL");
        val.put("COL_A", test.getTitle());
        // 5 is SQLiteDatabase.CONFLICT_REPLACE; the table has no key or unique constraint, so each
        // call simply adds a row.
        db.insertWithOnConflict(tblName, null, val, 5);

        val = new ContentValues();
        val.put("DESCRIPTION", "SERIAL");
        val.put("COL_A", test.getSubtitle());
        db.insertWithOnConflict(tblName, null, val, 5);

        val = new ContentValues();
        val.put("DESCRIPTION", "TEST_NUMBER");
        val.put("COL_A", test.getSequenceNumber());
        db.insertWithOnConflict(tblName, null, val, 5);

        val = new ContentValues();
        val.put("DESCRIPTION", "TEST_NUMBER");
        val.put("COL_A", test.getSequenceNumber());
        db.insertWithOnConflict(tblName, null, val, 5);

        val = new ContentValues();
        val.put("DESCRIPTION", "DATE");
        val.put("COL_A", test.getTimestamp().getTime() + "");
        db.insertWithOnConflict(tblName, null, val, 5);

        Measurement meas = test.getMeasurement();

        val = new ContentValues();
        val.put("DESCRIPTION", "OP_MODE");
        val.put("COL_A", meas.getSecondary()); //function set as secondary
        db.insertWithOnConflict(tblName, null, val, 5);

        val = new ContentValues();
        val.put("DESCRIPTION", "GPS_ACCURACY");
        val.put("COL_A", test.getEfficiency() + "");
        db.insertWithOnConflict(tblName, null, val, 5);

        val = new ContentValues();
        val.put("DESCRIPTION", "GPS_ALTITUDE");
        val.put("COL_A", test.getAverageCurrent() + "");
        db.insertWithOnConflict(tblName, null, val, 5);

        val = new ContentValues();
        val.put("DESCRIPTION", "GPS_LATITUDE");
        val.put("COL_A", test.getTotalCharge() + "");
        db.insertWithOnConflict(tblName, null, val, 5);

        val = new ContentValues();
        val.put("DESCRIPTION", "GPS_LONGITUDE");
        val.put("COL_A", test.getPeakPower() + "");
        db.insertWithOnConflict(tblName, null, val, 5);

        val = new ContentValues();
        val.put("DESCRIPTION", "PI");
        val.put("COL_A", test.getVoltage());
        db.insertWithOnConflict(tblName, null, val, 5);

        val = new ContentValues();
        val.put("DESCRIPTION", "SVT");
        val.put("COL_A", test.getCurrent());
        db.insertWithOnConflict(tblName, null, val, 5);

        val = new ContentValues();
        val.put("DESCRIPTION", "RESULT");
        val.put("COL_A", test.getFlagWord());
        db.insertWithOnConflict(tblName, null, val, 5);

        // Writes one MEASURE row per history entry, in the list's order, with the columns readTest
        // expects.
        for (Metrics i : test.getHistory()) {

            val = new ContentValues();
            val.put("DESCRIPTION", "MEASURE");
            val.put("COL_A", i.getIndex());
            val.put("COL_B", i.getEnergy());
            val.put("COL_C", i.getRawValue());
            val.put("COL_D", i.getPower());
            val.put("COL_E", i.getGroup());
            db.insertWithOnConflict(tblName, null, val, 5);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns false and leaves the directory fields untouched when external storage is not
     * mounted. Otherwise it creates the company folder, the companyName subfolder and its temp
     * folder, and returns whether the test folder exists.
     */
    public boolean initStorage(Context context, String companyName) {

        if (!isStorageMounted()) {
            return false;
        }

        // The folder name comes from the R.string.company resource, and companyName names the
        // subfolder beneath it.
        rootDir = new File(externalRoot + "/" + context.getResources().getString(R.string.company));
        if (!rootDir.exists()) rootDir.mkdir();

        testDir = new File(externalRoot + "/" + context.getResources().getString(R.string.company) + "/" + companyName);
        tempDir = new File(testDir + "/temp");
        if (!testDir.exists()) testDir.mkdir();
        if (!tempDir.exists()) tempDir.mkdir();

        return (testDir.exists());
    }

    // return the temp directory, creating missing directories
    File getTempDir() {

        // Each level is made in turn because mkdir does not create missing parents.
        if (!rootDir.exists()) rootDir.mkdir();
        if (!testDir.exists()) testDir.mkdir();
        if (!tempDir.exists()) tempDir.mkdir();

        return tempDir;
    }

    //returns annotation file name
    File getAnnotationFile(String subtitle, String timeStamp) {

        // Shares the subtitle_timeStamp stem of the photo name, so dropTable deletes this file
        // too.
        String photoFileName = subtitle + "_" + timeStamp + "_annotation.3gp"; // append subtitle & timestamp at the end

        return new File(testDir, photoFileName);
    }

    //save GPS data into the table of the test
    void saveGpsData(Record test) {

        try {
            // This is the quoted name of the test's existing table; a further row is added for
            // each of the four GPS keys beside any rows saveTest already wrote.
            String tblName = quoteIdentifier(tableName(test)); //use row table of same test group

            SQLiteDatabase db = getWritableDatabase();

            db.beginTransaction();

            //add item to database
            ContentValues val;

            val = new ContentValues();
            val.put("DESCRIPTION", "GPS_LATITUDE");
            // Values are put as numbers here rather than as strings, but TEXT column affinity
            // stores them as text either way.
            val.put("COL_A", test.getTotalCharge());
            db.insertWithOnConflict(tblName, null, val, 5);

            val = new ContentValues();
            val.put("DESCRIPTION", "GPS_LONGITUDE");
            val.put("COL_A", test.getPeakPower());
            db.insertWithOnConflict(tblName, null, val, 5);

            val = new ContentValues();
            val.put("DESCRIPTION", "GPS_ALTITUDE");
            val.put("COL_A", test.getAverageCurrent());
            db.insertWithOnConflict(tblName, null, val, 5);

            val = new ContentValues();
            val.put("DESCRIPTION", "GPS_ACCURACY");
            val.put("COL_A", test.getEfficiency());
            db.insertWithOnConflict(tblName, null, val, 5);

            db.setTransactionSuccessful();
            db.endTransaction();

        } catch (Exception e) {
            // A missing table or any other failure is only logged.
            Log.e(logTag, e.getMessage());
        }
    }

    /**
     * tblName is the unquoted name in the form made by tableName.
     */
    void dropTable(String tblName) {

        SQLiteDatabase db = getWritableDatabase();

        String query = "DROP TABLE IF EXISTS " + quoteIdentifier(tblName);
        db.execSQL(query);

        // Parts 1 and 3 are the subtitle and the timestamp, so dropping "mAB12_S7_3_1000" deletes
        // the files whose names contain "S7_1000".
        String[] splitedTableName = tblName.split("_");

        deleteFilesMatching(splitedTableName[1], splitedTableName[3]);
    }

    //returns a reference to the map snapshot file
    File getMapSnapshotFile(String subtitle, String timeStamp) {

        // Shares the subtitle_timeStamp stem, so dropTable deletes this snapshot along with the
        // test.
        String photoFileName = subtitle + "_" + timeStamp + "_map_snapshot.jpg"; // append subtitle & timestamp at the end

        return new File(testDir, photoFileName);
    }

    public abstract static class DatabaseNames {

        /**
         * Built from Hp60kvController.deviceName and deviceTag with a "_REGISTERS.db" suffix; the
         * constructor opens the database under this name.
         */
        static final String databaseName = Hp60kvController.deviceName + "_" + Hp60kvController.deviceTag + "_REGISTERS.db";
    }
}
