/*
 * Keeps one test's metadata and result rows in memory and saves each test as its own SQLite table
 * named model_serial_testNumber_date. Each metadata item is a row whose DESCRIPTION names it and
 * whose COL_A holds its value; RESULT rows use COL_A to COL_D. saveRecord builds the table name
 * and writes every row, and loadTest reads a table back into the fields. saveGps rewrites only the
 * GPS rows of the current table, listTests turns table names into records, and deleteTest drops a
 * table along with its .jpg and .3gp files. tableName links these calls: saveRecord and loadTest
 * set it, reset clears it, and saveGps does nothing while it is empty.
 */
package com.soldarix.bluelogg;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ResultStore {
    private final String logTag = "MD10KVxTest";
    private Context context;
    /**
     * Kept because deleteTest casts it to MD10KVx to reset the UI.
     */
    private Activity activity;
    private File resultsDir;
    private DatabaseSchema.AppDatabaseHelper dbHelper;

    /**
     * Every field starts as "" rather than null. With no test loaded, getJpgFile and get3gpFile
     * then yield ".jpg" and ".3gp".
     */
    private String model = "", serial = "", date = "", testNumber = "", dai = "", pi = "";
    private String svt = "", capacitance = "";
    private String gpsLatitude = "", gpsLongitude = "", gpsAltitude = "", gpsAccuracy = "";
    /**
     * Name of the table last saved or loaded, or "" when there is none. While it is "", saveGps
     * returns at once and deleteTest derives file names for every test.
     */
    private String tableName = "";
    /**
     * Result rows in the order they were added or loaded; saveRecord writes them in this order.
     */
    private ArrayList<Result> results = new ArrayList<>();

    public ResultStore(Activity activity) {
        this.context = activity.getApplicationContext();
        this.activity = activity;
        createResultsDir();
        dbHelper = new DatabaseSchema().new AppDatabaseHelper(this.context);
    }

    private void createResultsDir() {
        // The media files go under the app's internal files directory. mkdir creates only this
        // last level.
        this.resultsDir = new File(this.context.getFilesDir().toString() + "/results");
        if (!this.resultsDir.exists())
            this.resultsDir.mkdir();
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void addResult(String COL_A, String COL_B, String COL_C, String COL_D) {
        results.add(new Result(COL_A, COL_B, COL_C, COL_D));
    }

    /**
     * Returns a new list that holds the same Result objects. Adding to it or removing from it
     * leaves the store's own list unchanged.
     */
    public ArrayList<Result> getResults() {
        ArrayList<Result> list = new ArrayList<>();
        for (Result r : results)
            list.add(r);
        return list;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getSerial() {
        return serial;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    public void setTestNumber(String testNumber) {
        this.testNumber = testNumber;
    }

    public File getJpgFile() {
        // The name is the test number followed by the date with its underscores removed. Test
        // number "7" and date "aa_bb_cc_dddd" give "7aabbccdddd.jpg".
        return new File(resultsDir + "/" + testNumber + date.replace("_","") + ".jpg");
    }

    public void setDai(String dai) {
        this.dai = dai;
    }

    public File get3gpFile() {
        // Named like getJpgFile, so a test's two media files share one base name.
        return new File(resultsDir + "/" + testNumber + date.replace("_","") + ".3gp");
    }

    public void setPi(String pi) {
        this.pi = pi;
    }

    public String getTestNumber() {
        return testNumber;
    }

    public void setSvt(String svt) {
        this.svt = svt;
    }

    public String getDai() {
        return dai;
    }

    public void setCapacitance(String capacitance) {
        this.capacitance = capacitance;
    }

    public String getPi() {
        return pi;
    }

    public void setGpsLatitude(String gpsLatitude) {
        this.gpsLatitude = gpsLatitude;
    }

    public String getSvt() {
        return svt;
    }

    public void setGpsLongitude(String gpsLongiude) {
        this.gpsLongitude = gpsLongiude;
    }

    public String getCapacitance() {
        return capacitance;
    }

    public void setGpsAltitude(String gpsAltitude) {
        this.gpsAltitude = gpsAltitude;
    }

    public String getGpsLatitude() {
        return gpsLatitude;
    }

    public void setGpsAccuracy(String gpsAccuracy) {
        this.gpsAccuracy = gpsAccuracy;
    }

    public String getGpsLongitude() {
        return gpsLongitude;
    }

    /**
     * One measurement row. It is an inner class, so each instance also holds its ResultStore.
     * getTime, getResistance and getVoltage return COL_A, COL_B and COL_C; COL_D has no other
     * name.
     */
    public class Result {
        private String COL_A = "", COL_B = "", COL_C = "", COL_D = "";
        public Result(String COL_A, String COL_B, String COL_C, String COL_D){
            this.COL_A = COL_A;
            this.COL_B = COL_B;
            this.COL_C = COL_C;
            this.COL_D = COL_D;
        }

        public String getCOL_A() {
            return COL_A;
        }

        public String getCOL_B() {
            return COL_B;
        }

        public String getCOL_C() {
            return COL_C;
        }

        public String getCOL_D() {
            return COL_D;
        }

        public String getTime() {
            return COL_A;
        }

        public String getResistance() {
            return COL_B;
        }

        public String getVoltage() {
            return COL_C;
        }
    }

    /**
     * Removes a test's .3gp and .jpg files and then drops its table. For the loaded test, the file
     * names come from the current fields and the UI is reset afterwards, which needs the activity
     * to be an MD10KVx.
     */
    public void deleteTest(String test) {

            File _3gp = this.get3gpFile();

            // another test than the loaded one: derive the file name from the table name
            if (!test.equals(tableName)) {
                String _3gpFileName = "";
                // Name parts from index 2 onward are the test number and the date pieces, so
                // "M_S_7_aa_bb_cc_dddd" yields "7aabbccdddd", the name get3gpFile would build.
                // This holds only while model and serial contain no underscore.
                String[] test_arr= test.split("_");
                for(int i = 2; i < test_arr.length; i++) {
                    _3gpFileName += test_arr[i];
                }
                _3gp = new File(resultsDir + "/" + _3gpFileName + ".3gp");
            }
            if (_3gp.exists())
                _3gp.delete();

            File jpg = this.getJpgFile();

            if (!test.equals(tableName)) {
                String jpgFileName = "";
                String[] test_arr= test.split("_");
                for(int i = 2; i < test_arr.length; i++) {
                    jpgFileName += test_arr[i];
                }
                jpg = new File(resultsDir + "/" + jpgFileName + ".jpg");
            }
            if (jpg.exists())
                jpg.delete();

            // The table is dropped whether or not either file existed.
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            dbHelper.dropTable(db, test);

            if (test.equals(tableName)) {
                ((MD10KVx)activity).resetUi();
            }
        }

    public String getGpsAltitude() {
        return gpsAltitude;
    }

    /**
     * Reads every row of the named table. Each known DESCRIPTION sets its field from COL_A, RESULT
     * rows are rebuilt into results, and any other description is skipped. results is cleared
     * first but the other fields are not, so a field missing from the table keeps its earlier
     * value.
     */
    public void loadTest(String test) {
        try {
            // Set before the query, so tableName names this test even if reading fails.
            tableName = test;

            String query = "SELECT * FROM " + test;
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor c = db.rawQuery(query, null);
            String DESCRIPTION, COL_A, COL_B, COL_C, COL_D;

            results.clear();

            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    // Positions 0 to 4 are read as DESCRIPTION and then COL_A to COL_D.
                    DESCRIPTION = c.getString(0);
                    COL_A = c.getString(1);
                    COL_B = c.getString(2);
                    COL_C = c.getString(3);
                    COL_D = c.getString(4);

                    if (DESCRIPTION.equals("MODEL"))
                        model = COL_A;
                    else if (DESCRIPTION.equals("SERIAL"))
                        serial = COL_A;
                    else if (DESCRIPTION.equals("TEST_NUMBER"))
                        testNumber = COL_A;
                    else if (DESCRIPTION.equals("DATE"))
                        date = COL_A;
                    else if (DESCRIPTION.equals("DAI"))
                        dai = COL_A;
                    else if (DESCRIPTION.equals("PI"))
                        pi = COL_A;
                    else if (DESCRIPTION.equals("SVT"))
                        svt = COL_A;
                    else if (DESCRIPTION.equals("CAPACITANCE"))
                        capacitance = COL_A;
                    else if (DESCRIPTION.equals("GPS_LATITUDE"))
                        gpsLatitude = COL_A;
                    else if (DESCRIPTION.equals("GPS_LONGITUDE"))
                        gpsLongitude = COL_A;
                    else if (DESCRIPTION.equals("GPS_ALTITUDE"))
                        gpsAltitude = COL_A;
                    else if (DESCRIPTION.equals("GPS_ACCURACY"))
                        gpsAccuracy = COL_A;
                    else if (DESCRIPTION.equals("RESULT"))
                        results.add(new Result(COL_A, COL_B, COL_C, COL_D));
                    c.moveToNext();
                }
            }
            c.close();
        }catch (Exception e) {
            Log.e("TEST", e.getMessage());
        }
    }

    public String getGpsAccuracy() {
        return gpsAccuracy;
    }

    /**
     * Lists every table whose name does not contain "metadata", which excludes Android's
     * android_metadata. Each name is split on underscores into model, serial, test number and four
     * date and time parts. The displayed date is part 5/part 4/part 3.
     */
    public List<TestRecord> listTests() {
        try {
            List<TestRecord> items = new ArrayList<>();
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String query = "SELECT name FROM sqlite_master WHERE type='table'";
            Cursor c = db.rawQuery(query, null);
            String table_name;

            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    table_name = c.getString(0);
                    if (!table_name.contains("metadata")) {
                        TestRecord item = new TestRecord();
                        String[] test = table_name.split("_");
                        item.tableName = table_name;
                        item.model = test[0];
                        item.serial = test[1];
                        item.testNumber = test[2];
                        item.date = (test[5] + "/" + test[4] + "/" + test[3]);
                        // The time part has four or three digits: "0930" becomes "09:30" and "930"
                        // becomes "9:30".
                        item.time = (test[6].length() == 4 ?
                                (test[6].substring(0, 2) + ":" + test[6].substring(2, 4)) :
                                (test[6].substring(0, 1) + ":" + test[6].substring(1, 3)));

                        items.add(item);
                    }

                    c.moveToNext();
                }
            }
            c.close();
            return items;

        } catch (Exception e) {
            // A table name with fewer than seven parts, or any database error, makes the whole
            // call return null rather than a partial list.
            return null;
        }
    }

    /**
     * Clears the loaded test but keeps model and serial, so a later saveRecord still uses them.
     */
    public void reset(){
        tableName = "";
        date = "";
        testNumber = "";
        dai = "";
        pi = "";
        svt = "";
        capacitance = "";
        gpsLatitude = "";
        gpsLongitude = "";
        gpsAltitude = "";
        gpsAccuracy = "";
        results.clear();
    }
    /**
     * Writes the four GPS values into the current table as separate rows inside one transaction.
     * CONFLICT_REPLACE replaces an existing row only where the table's constraints report a
     * conflict.
     */
    public void saveGps() {
        try {
            if (tableName.equals("")){
                return;
            }
            Log.e(logTag, "START SAVING");
            Log.e(logTag, tableName);

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            ContentValues cv_gps_latitude = new ContentValues();
            cv_gps_latitude.put("DESCRIPTION", "GPS_LATITUDE");
            cv_gps_latitude.put("COL_A", gpsLatitude);
            db.insertWithOnConflict(tableName, null, cv_gps_latitude, SQLiteDatabase.CONFLICT_REPLACE);

            ContentValues cv_gps_longitude = new ContentValues();
            cv_gps_longitude.put("DESCRIPTION", "GPS_LONGITUDE");
            cv_gps_longitude.put("COL_A", gpsLongitude);
            db.insertWithOnConflict(tableName, null, cv_gps_longitude, SQLiteDatabase.CONFLICT_REPLACE);

            ContentValues cv_gps_altitude = new ContentValues();
            cv_gps_altitude.put("DESCRIPTION", "GPS_ALTITUDE");
            cv_gps_altitude.put("COL_A", gpsAltitude);
            db.insertWithOnConflict(tableName, null, cv_gps_altitude, SQLiteDatabase.CONFLICT_REPLACE);

            ContentValues cv_gps_accuracy = new ContentValues();
            cv_gps_accuracy.put("DESCRIPTION", "GPS_ACCURACY");
            cv_gps_accuracy.put("COL_A", gpsAccuracy);
            db.insertWithOnConflict(tableName, null, cv_gps_accuracy, SQLiteDatabase.CONFLICT_REPLACE);

            Log.e(logTag, "END SAVING");
            db.setTransactionSuccessful();
            db.endTransaction();

        }catch (Exception e){
            Log.e(logTag, e.getMessage());
        }
    }

    /**
     * Names the table from model, serial, test number and date, creates it, and writes twelve
     * metadata rows plus one RESULT row per result. listTests expects the date to hold four
     * underscore-separated parts, for seven in all, such as "M_S_7_aa_bb_cc_dddd".
     */
    public void saveRecord() {
        try {
            tableName = model + "_" + serial + "_" + testNumber + "_" + date;

            Log.e(logTag, "START SAVING");
            Log.e(logTag, tableName);

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // createTable runs before the transaction begins, so the table can exist even if
            // writing its rows fails.
            dbHelper.createTable(db, tableName);
            db.beginTransaction();

            ContentValues cv_model = new ContentValues();
            cv_model.put("DESCRIPTION", "MODEL");
            cv_model.put("COL_A", model);
            db.insertWithOnConflict(tableName, null, cv_model, SQLiteDatabase.CONFLICT_REPLACE);

            ContentValues cv_serial = new ContentValues();
            cv_serial.put("DESCRIPTION", "SERIAL");
            cv_serial.put("COL_A", serial);
            db.insertWithOnConflict(tableName, null, cv_serial, SQLiteDatabase.CONFLICT_REPLACE);

            ContentValues cv_date = new ContentValues();
            cv_date.put("DESCRIPTION", "DATE");
            cv_date.put("COL_A", date);
            db.insertWithOnConflict(tableName, null, cv_date, SQLiteDatabase.CONFLICT_REPLACE);

            ContentValues cv_test_number = new ContentValues();
            cv_test_number.put("DESCRIPTION", "TEST_NUMBER");
            cv_test_number.put("COL_A", testNumber);
            db.insertWithOnConflict(tableName, null, cv_test_number, SQLiteDatabase.CONFLICT_REPLACE);

            ContentValues cv_dai = new ContentValues();
            cv_dai.put("DESCRIPTION", "DAI");
            cv_dai.put("COL_A", dai);
            db.insertWithOnConflict(tableName, null, cv_dai, SQLiteDatabase.CONFLICT_REPLACE);

            ContentValues cv_pi = new ContentValues();
            cv_pi.put("DESCRIPTION", "PI");
            cv_pi.put("COL_A", pi);
            db.insertWithOnConflict(tableName, null, cv_pi, SQLiteDatabase.CONFLICT_REPLACE);

            ContentValues cv_svt = new ContentValues();
            cv_svt.put("DESCRIPTION", "SVT");
            cv_svt.put("COL_A", svt);
            db.insertWithOnConflict(tableName, null, cv_svt, SQLiteDatabase.CONFLICT_REPLACE);

            ContentValues cv_capacitance = new ContentValues();
            cv_capacitance.put("DESCRIPTION", "CAPACITANCE");
            cv_capacitance.put("COL_A", capacitance);
            db.insertWithOnConflict(tableName, null, cv_capacitance, SQLiteDatabase.CONFLICT_REPLACE);

            ContentValues cv_gps_latitude = new ContentValues();
            cv_gps_latitude.put("DESCRIPTION", "GPS_LATITUDE");
            cv_gps_latitude.put("COL_A", gpsLatitude);
            db.insertWithOnConflict(tableName, null, cv_gps_latitude, SQLiteDatabase.CONFLICT_REPLACE);

            ContentValues cv_gps_longitude = new ContentValues();
            cv_gps_longitude.put("DESCRIPTION", "GPS_LONGITUDE");
            cv_gps_longitude.put("COL_A", gpsLongitude);
            db.insertWithOnConflict(tableName, null, cv_gps_longitude, SQLiteDatabase.CONFLICT_REPLACE);

            ContentValues cv_gps_altitude = new ContentValues();
            cv_gps_altitude.put("DESCRIPTION", "GPS_ALTITUDE");
            cv_gps_altitude.put("COL_A", gpsAltitude);
            db.insertWithOnConflict(tableName, null, cv_gps_altitude, SQLiteDatabase.CONFLICT_REPLACE);

            ContentValues cv_gps_accuracy = new ContentValues();
            cv_gps_accuracy.put("DESCRIPTION", "GPS_ACCURACY");
            cv_gps_accuracy.put("COL_A", gpsAccuracy);
            db.insertWithOnConflict(tableName, null, cv_gps_accuracy, SQLiteDatabase.CONFLICT_REPLACE);

            ContentValues cv_result;
            // Every result becomes its own RESULT row; loadTest later turns these rows back into
            // Result objects.
            for(int i = 0; i < results.size(); i++) {
                cv_result = new ContentValues();
                cv_result.put("DESCRIPTION", "RESULT");
                cv_result.put("COL_A", results.get(i).getCOL_A());
                cv_result.put("COL_B", results.get(i).getCOL_B());
                cv_result.put("COL_C", results.get(i).getCOL_C());
                cv_result.put("COL_D", results.get(i).getCOL_D());
                db.insertWithOnConflict(tableName, null, cv_result, SQLiteDatabase.CONFLICT_REPLACE);
            }

            Log.e(logTag, "END SAVING");
            // Only after this call does endTransaction commit, so all rows are saved together.
            db.setTransactionSuccessful();
            db.endTransaction();

        }catch (Exception e){
            Log.e(logTag, e.getMessage());
        }
    }
}
