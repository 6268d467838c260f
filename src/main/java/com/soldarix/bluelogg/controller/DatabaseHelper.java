/*
 * Stores measured objects, their tests and each test's readings in one SQLite file named from the
 * directory name and serial. It also keeps photo, annotation, report and map-snapshot files for
 * each object in a project directory on external storage. The constructor opens the database and
 * creates any missing table through createTables, then lays out the directories through
 * initStorage; the file getters and deleteObjectFiles use the directory fields set there. Rows
 * link by id: TABLE_TESTS_INFO.OBJID points to an object and TABLE_MEASUREMENTS.INFOID to a test,
 * and insertTest returns the INFOID that insertMeasurement and getMeasurements take. Reads rebuild
 * ObjectInfo, Measurement and Reading values by column position, so the column order in
 * createTables shapes every read.
 */
package com.soldarix.bluelogg.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.provider.BaseColumns;
import android.util.Log;

import com.soldarix.bluelogg.R;
import com.soldarix.meter.Measurement;
import com.soldarix.meter.MeterConfig;
import com.soldarix.meter.Reading;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

public final class DatabaseHelper extends SQLiteOpenHelper {

	private String tag = "Database";
	/**
	 * Read once per instance at construction; initStorage builds every directory path under it.
	 */
	private String storageRoot = Environment.getExternalStorageDirectory().toString();	
	/**
	 * Starts every per-object file name; deleteObjectFiles matches on it plus the padded id, so
	 * the getters and the delete must keep the same pattern.
	 */
	private String objectPrefix = "OBJID_";
	private String jpgSuffix = ".jpg";
	private String annotationSuffix = "_annotation.3gp";
	private String reportSuffix = "_report.pdf";
	private String snapshotSuffix = "_map_snapshot.jpg";


	private File rootDir;
	private File projectDir;
	private File tempDir;
	/**
	 * Pads ids to six digits, e.g. 42 becomes "000042"; a larger id such as 1234567 keeps all its
	 * digits.
	 */
	private DecimalFormat idFormat = new DecimalFormat("000000");



	/**
	 * Holds one TABLE_OBJECTS row; as an inner class it is created through a DatabaseHelper
	 * instance. Fields start as empty strings and id as 0, which is what getObject returns when no
	 * row matches.
	 */
	public class ObjectInfo
	{
		private int id;
		private String name = "";
		private String model = "";
		private String serial = "";
		private String latitude = "";
		private String longitude = "";
		private String altitude = "";
		private String accuracy = "";
		
		
		public	String	getSerial() {
			return serial;
		}
		public	void setName(final String name) {
			this.name = name;
		}
		public	void setId(final int id) {
			this.id = id;
		}
		public	String getModel() {
			return model;
		}
		public	void setModel(final String model) {
			this.model = model;
		}
		public	void setSerial(final String serial) {
			this.serial = serial;
		}
		public	String getName() {
			return name;
		}
		public	int getId() {
			return id;
		}
		public	void setLatitude(final String latitude) {
			this.latitude = latitude;
		}
		public	String getLatitude() {
			return latitude;
		}
		public	void setLongitude(final String longitude) {
			this.longitude = longitude;
		}
		public	String getLongitude() {
			return longitude;
		}
		public	void setAltitude(final String altitude) {
			this.altitude = altitude;
		}
		public	String getAltitude() {
			return altitude;
		}
		void setAccuracy(final String accuracy) {
			this.accuracy = accuracy;
		}
		String getAccuracy() {
			return accuracy;
		}



	}
	/**
	 * Holds only the database-name rule; nothing creates an instance.
	 */
	public	static	abstract class DatabaseContract implements BaseColumns {
		/**
		 * One file per instrument, named from its model and serial.
		 */
		static String databaseName(final String model, final String serial) {
			return model + "_" + serial +"_REGISTERS.db";
		}
	}

	/**
	 * Example: directoryName "Meters" and serial "123" give the file "Meters_123_REGISTERS.db" at
	 * schema version 2. createTables opens the database first, so any onUpgrade runs before the
	 * table checks. initStorage runs afterwards and leaves the directory fields unset when storage
	 * isn't mounted.
	 */
	public DatabaseHelper(final Context context, final String directoryName, final String serial) {
		super(context, DatabaseContract.databaseName(directoryName, serial), null,  2);
		createTables();	
		this.initStorage(context, directoryName);
		
		
	}

	/**
	 * Only the read-write mounted state counts; a read-only mount returns false.
	 */
	private boolean isStorageMounted()
	{
		final String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);

	}

	/**
	 * onCreate does nothing, so this runs on every construction and creates each of the three
	 * tables only if sqlite_master has no entry for it, leaving an existing file unchanged. Column
	 * order matters because the getters read by index, e.g. index 4 of TABLE_OBJECTS is LONGITUDE
	 * and index 5 is LATITUDE. AUTOINCREMENT makes SQLite keep SQLITE_SEQUENCE, which
	 * getLastObjectId and insertTest read.
	 */
	private void createTables() {

		int count;
		final SQLiteDatabase  db = this.getWritableDatabase();		
		String query = "SELECT * FROM sqlite_master WHERE type='table' AND name='TABLE_OBJECTS';";
		Cursor  c = db.rawQuery(query, null);
		count = c.getCount();
		if(count==0)
			db.execSQL("CREATE TABLE "+ "TABLE_OBJECTS" + " (" 
					+ "OBJID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" + "," 
					+ "NAME TEXT"+ "," 
					+ "MODEL TEXT"+ "," 
					+ "SERIAL TEXT"+ ","
					+ "LONGITUDE TEXT"+ "," 
					+ "LATITUDE TEXT"+ "," 
					+ "ALTITUDE TEXT"+ ","
					+ "ACCURACY TEXT" + " )");    



		c.close();			

		query = "SELECT * FROM sqlite_master WHERE type='table' AND name='TABLE_TESTS_INFO';";
		c = db.rawQuery(query, null);
		count = c.getCount();
		if(count==0)
			db.execSQL("CREATE TABLE "+ "TABLE_TESTS_INFO" + " (" 
					+ "INFOID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" + "," 
					+ "OBJID INTEGER"+ ","   
					+ "DATE DATETIME"+ ","
					+ "NUMBER INTEGER"+ ","    
					+ "TEMPERATURE_UNITY INTEGER"+ "," 
					+ "TEMPERATURE_CELCIUS INTEGER"+ ","        
					+ "METAL INTEGER" + " )");
		c.close();			


		query = "SELECT * FROM sqlite_master WHERE type='table' AND name='TABLE_MEASUREMENTS';";
		c = db.rawQuery(query, null);
		count = c.getCount();
		if(count==0)
			db.execSQL("CREATE TABLE "+ "TABLE_MEASUREMENTS" + " (" 
					+ "MEASID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" + "," 
					+ "INFOID INTEGER"+ ","    
					+ "ELAPSED INTEGER"+ "," 
					+ "R DOUBLE"+ ","        
					+ "RC DOUBLE"+ "," 
					+ "I DOUBLE"+ "," 
					+ "I_RANGE INTEGER"+ ","   
					+ "TEMPERATURE_CELCIUS DOUBLE"+ ","    
					+ "STATS INTEGER" + " )");
		c.close();



	}
	@Override
	public void onCreate(final SQLiteDatabase db) {
		// tables are created in createTables()
	}

	/**
	 * A version-1 file gains the STATS column here; new files get it directly from createTables,
	 * so both end with the same TABLE_MEASUREMENTS columns.
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		Log.e(tag, "onUpgrade");
		
		
		if(oldVersion < 2)
		{
			final String ALTER_TABLE_MEASUREMENTS = "ALTER TABLE TABLE_MEASUREMENTS ADD COLUMN STATS  INTEGER;";
			Log.e(tag, "COLUNM ADDED");
			db.execSQL(ALTER_TABLE_MEASUREMENTS);
			
		}			
	}
	
	
	/**
	 * Reads the highest OBJID ever assigned from SQLITE_SEQUENCE, or 0 when no object was ever
	 * inserted and the sequence has no row. Because of AUTOINCREMENT deleted ids are not reused,
	 * so this value can exceed the largest OBJID still present.
	 */
	private int getLastObjectId() {

		int lastId = 0;
		final String queryLastId = "SELECT seq FROM SQLITE_SEQUENCE WHERE name='TABLE_OBJECTS'";			
		final SQLiteDatabase db = this.getReadableDatabase();
		final Cursor c = db.rawQuery(queryLastId, null);

		if (c.moveToFirst()) {
			lastId = c.getInt(0);
		}
		
		c.close();
		return lastId;
		
	}
	
	/**
	 * Example: objectId 7 deletes every file whose name contains "OBJID_000007", which covers the
	 * photo, annotation, report and snapshot names built by the getters below. Needs projectDir as
	 * set by initStorage.
	 */
	private void deleteObjectFiles(final int objectId)
	{
		
		final File[]  files = projectDir.listFiles();
		for(final File f: files)
			if(f.getName().contains(objectPrefix + idFormat.format(objectId)))				
				f.delete();
	}
	
	
	/**
	 * Gives the id the next insertObject row is expected to get, e.g. a last sequence value of 5
	 * gives 6 even if object 5 was deleted. Nothing is inserted here, so the id holds only if no
	 * other insert into TABLE_OBJECTS comes first.
	 */
	ObjectInfo newObject() {	

		final ObjectInfo object = new ObjectInfo();		
		object.setId(this.getLastObjectId()+1);				
		return object;
		
	}

	/**
	 * Column positions follow createTables. Any exception yields an empty list rather than null,
	 * unlike getObject and getTests.
	 */
	public ArrayList<ObjectInfo> getAllObjects() {

		try
		{
			final ArrayList<ObjectInfo> ar = new ArrayList<ObjectInfo>();
			final SQLiteDatabase db = getReadableDatabase();
			final String query = "SELECT * FROM TABLE_OBJECTS ORDER BY NAME ASC";

			final Cursor c = db.rawQuery(query, null);
			if (c.moveToFirst()) {
				while (!c.isAfterLast()) {

					final ObjectInfo object = new ObjectInfo();

					object.setId(c.getInt(0));
					object.setName(c.getString(1));
					object.setModel(c.getString(2));
					object.setSerial(c.getString(3));
					object.setLongitude(c.getString(4));
					object.setLatitude(c.getString(5));
					object.setAltitude(c.getString(6));
					object.setAccuracy(c.getString(7));
					ar.add(object);
					c.moveToNext();			
				}
			}
			c.close();
			return ar;
		}
		catch(final Exception e)
		{
			return new ArrayList<ObjectInfo>();
		}		
	}		

	/**
	 * Returns an ObjectInfo with id 0 and empty fields when no row has this id, and null only when
	 * the query throws.
	 */
	ObjectInfo getObject(final int objId) {

		try
		{			
			final SQLiteDatabase db = getReadableDatabase();
			final String query = "SELECT * FROM TABLE_OBJECTS WHERE OBJID="+ objId;
			final Cursor c = db.rawQuery(query, null);

			final ObjectInfo object = new ObjectInfo();

			if (c.moveToFirst()) {		
				object.setId(c.getInt(0));
				object.setName(c.getString(1));
				object.setModel(c.getString(2));
				object.setSerial(c.getString(3));
				object.setLongitude(c.getString(4));
				object.setLatitude(c.getString(5));
				object.setAltitude(c.getString(6));
				object.setAccuracy(c.getString(7));


			}
			c.close();
			return object;
		}
		catch(final Exception e)
		{
			return null;
		}		
	}

	/**
	 * OBJID is left out so SQLite assigns it; the location columns get empty strings so reads
	 * return "" until updateObjectLocation fills them. Errors are only logged.
	 */
	void insertObject(final String objName, final String model, final String serial) {		

		try
		{
			
			final SQLiteDatabase db = this.getWritableDatabase();
			db.beginTransaction();
			final ContentValues values = new ContentValues();                       

			values.put("NAME", objName); 
			values.put("MODEL", model);
			values.put("SERIAL", serial);
			values.put("LONGITUDE", "");				
			values.put("LATITUDE", "");
			values.put("ALTITUDE", "");
			values.put("ACCURACY", "");
			db.insertWithOnConflict("TABLE_OBJECTS", null, values, SQLiteDatabase.CONFLICT_REPLACE);

			db.setTransactionSuccessful();
			db.endTransaction();
		}
		catch(final Exception e)
		{
			Log.e(tag, e.getMessage());
		}
	}
        
        
        
	/**
	 * Changes only the four location columns of the matching row; an unknown objId updates nothing
	 * and raises no error.
	 */
	void updateObjectLocation(final int objId, final String longitude, final String latitude, final String altitude, final String accuracy) {
		
		try
		{

			final SQLiteDatabase db = this.getWritableDatabase();
			db.beginTransaction();
			final ContentValues values = new ContentValues();
			values.put("LONGITUDE", longitude);				
			values.put("LATITUDE", latitude);
			values.put("ALTITUDE", altitude);
			values.put("ACCURACY", accuracy);
			db.update("TABLE_OBJECTS", values, "OBJID="+objId,  null);

			db.setTransactionSuccessful();
			db.endTransaction();
		}
		catch(final Exception e)
		{
			Log.e(tag, e.getMessage());
		}
	}
	/**
	 * Only NAME changes, which also moves the object within getAllObjects' name order.
	 */
	void renameObject(final int objId, final String name) {
		
		
		try
		{

			final SQLiteDatabase db = this.getWritableDatabase();
			db.beginTransaction();
			final ContentValues values = new ContentValues();
			values.put("NAME", name);				
			
			db.update("TABLE_OBJECTS", values, "OBJID="+objId,  null);

			db.setTransactionSuccessful();
			db.endTransaction();
		}
		catch(final Exception e)
		{
			Log.e(tag, e.getMessage());
		}
	}

	/**
	 * The row is removed before the files, so a file error is logged after the row is already
	 * gone.
	 */
	void deleteObject(final int objId) {
		
		try
		{
			final SQLiteDatabase db = this.getWritableDatabase();						
			db.delete("TABLE_OBJECTS", "OBJID="+objId,  null);
			
			this.deleteObjectFiles(objId);   
			
		}
		catch(final Exception e)
		{
			Log.e(tag, e.getMessage());
		}

	}
	/**
	 * After the insert is committed, reads the TABLE_TESTS_INFO sequence to return the new INFOID,
	 * e.g. 12 after the twelfth test ever stored. Returns -1 when the sequence has no row or
	 * anything throws. DATE is stored as epoch milliseconds, which getTests turns back into a
	 * Date.
	 */
	int insertTest(final int objId,  final Measurement reading) {
		
		
		
		try
		{

			final SQLiteDatabase db = this.getWritableDatabase();
			db.beginTransaction();
			final ContentValues values = new ContentValues();                       

			values.put("OBJID", objId);
			values.put("DATE", reading.getDate().getTime());
			values.put("NUMBER", reading.getNumber());
			// getTests reads these three columns back, in this order, into the temperature unit,
			// the reference temperature and the metal.
			values.put("TEMPERATURE_UNITY", reading.getConfig().getMinimumValue());
			values.put("TEMPERATURE_CELCIUS", reading.getConfig().getMaximumValue());
			values.put("METAL", reading.getConfig().getAverage());


			db.insertWithOnConflict("TABLE_TESTS_INFO", null, values, SQLiteDatabase.CONFLICT_REPLACE);

			db.setTransactionSuccessful();
			db.endTransaction();


			final String queryLastId = "SELECT seq FROM SQLITE_SEQUENCE WHERE name='TABLE_TESTS_INFO'";			

			final Cursor c = db.rawQuery(queryLastId, null);

			if (c.moveToFirst())
			{
				final int lastId = c.getInt(0);
				c.close();
				return lastId;
			}
			else
			{
				c.close();
				return -1;
			}
		}
		catch(final Exception e)
		{
			Log.e(tag, e.getMessage());
			return -1;
		}
	}


	/**
	 * Reading getters map to columns as code to ELAPSED, value to R, deviation to RC, average to
	 * I, status to I_RANGE, scale to TEMPERATURE_CELCIUS and channel to STATS; getMeasurements
	 * reads them back in this order.
	 */
	void insertMeasurement(final int testId,  final Reading reading) {

		try
		{
			
			final SQLiteDatabase db = this.getWritableDatabase();
			db.beginTransaction();
			final ContentValues values = new ContentValues();                       

			values.put("INFOID", testId);
			values.put("ELAPSED", reading.getCode());
			values.put("R", reading.getValue());
			values.put("RC", reading.getDeviation());
			values.put("I", reading.getAverage());
			values.put("I_RANGE", reading.getStatus());
			values.put("TEMPERATURE_CELCIUS", reading.getScale());			
			values.put("STATS", reading.getChannel());
			

			db.insertWithOnConflict("TABLE_MEASUREMENTS", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		catch(final Exception e)
		{
			Log.e(tag, e.getMessage());
		}
	}

	/**
	 * Loads the object's model and serial first because each Measurement is built from them; if no
	 * object row matches, both stay empty strings. Returns null on any exception.
	 */
	ArrayList<Measurement> getTests(final int objId) {

		try
		{
			final SQLiteDatabase db = this.getReadableDatabase();
			String query = "SELECT * FROM TABLE_OBJECTS WHERE OBJID=?";
			Cursor c = db.rawQuery(query, new String[] { "" + objId });
			final ObjectInfo object = new ObjectInfo();
			if (c.moveToFirst()) {		
				object.setId(c.getInt(0));
				object.setName(c.getString(1));
				object.setModel(c.getString(2));
				object.setSerial(c.getString(3));
			}
			c.close();

			final ArrayList<Measurement>  v = new  ArrayList<Measurement>();		

			query = "SELECT * FROM TABLE_TESTS_INFO WHERE OBJID="+objId;

			c = db.rawQuery(query, null);

			if (c.moveToFirst()) {
				while (!c.isAfterLast()) {

					final Measurement r = new Measurement(object.getModel(), object.getSerial());
					final MeterConfig configuration = new MeterConfig();

					r.setId(c.getInt(0));
					r.setDate(new Date(c.getLong(2)));
					r.setNumber(c.getShort(3));

					configuration.setMinimumValue(c.getShort(4));
					configuration.setMaximumValue(c.getShort(5));
					configuration.setAverage(c.getShort(6));
					r.setConfig(configuration);

					v.add(r);                

					c.moveToNext();

				}
			}
			c.close();
			return v;
		}
		catch(final Exception e)
		{
			return null;
		}		
	}
	/**
	 * Index 0 (MEASID) is skipped and index 1 is INFOID, so every Reading's index is set to
	 * testId; the other columns map back as insertMeasurement wrote them. Returns null on any
	 * exception.
	 */
	ArrayList<Reading> getMeasurements(final int testId){
		
		try
		{
			final SQLiteDatabase db = this.getReadableDatabase();
			final String query = "SELECT * FROM TABLE_MEASUREMENTS WHERE INFOID="+ testId;

			final Cursor c = db.rawQuery(query, null);
			final ArrayList<Reading>  v = new  ArrayList<Reading>();		

			if (c.moveToFirst()) {
				while (!c.isAfterLast()) {

					final Reading r = new Reading();      

					r.setIndex(c.getShort(1));
					r.setCode(c.getShort(2));
					r.setValue(c.getDouble(3));
					r.setDeviation(c.getDouble(4));
					r.setAverage(c.getDouble(5));
					r.setStatus(c.getShort(6));
					r.setScale(c.getFloat(7));
					r.setChannel(c.getInt(8));					

					v.add(r);                

					c.moveToNext();

				}
			}
			c.close();
			return v;
		}
		catch(final Exception e)
		{
			return null;
		}
	}
	
	
	/**
	 * Builds external storage/company string resource/directoryName/temp one level at a time with
	 * mkdir, which makes no missing parents, so the root must exist before the project folder and
	 * the project folder before temp. Returns whether the project folder exists afterwards; when
	 * storage isn't mounted it returns false and leaves the directory fields unset.
	 */
	public boolean initStorage(final Context context, final String directoryName)
	{
		
		if(!this.isStorageMounted())
			return false;   
		
		
		rootDir = new File(this.storageRoot+"/"+context.getResources().getString(R.string.company));
		if(!rootDir.exists())
			rootDir.mkdir();
			
		projectDir = new File(this.storageRoot+"/"+context.getResources().getString(R.string.company)+"/"+directoryName);
		tempDir = new File(projectDir+"/"+"temp");
		
		if(!projectDir.exists())
			projectDir.mkdir();
		
		if(!tempDir.exists())
			tempDir.mkdir();
		
		
		return projectDir.exists();
		
	}
	
	/**
	 * Example: objId 7 gives "OBJID_000007_report.pdf" in projectDir; only the path is built and
	 * no file is created. The three getters below follow the same pattern with their own suffix.
	 */
	File getReportFile(final int objId) {		
		String reportName = this.objectPrefix  + this.idFormat.format(objId) + this.reportSuffix;		
		File report = new File(this.projectDir,reportName);	
		
		
		return report;	
	}   
	File getAnnotationFile(final int objId) {		
		String annotationName = this.objectPrefix  + this.idFormat.format(objId) + this.annotationSuffix;		
		File annotation = new File(this.projectDir,annotationName);
		
		
		return annotation;	
	}
	public File getPhotoFile(final int objId) {		
		
		String photoName = this.objectPrefix  + this.idFormat.format(objId) + this.jpgSuffix;
		File photo = new File(this.projectDir,photoName);
		
		return photo;	
	} 
	File getSnapshotFile(final int objId) {		
		String snapshotName = this.objectPrefix  + this.idFormat.format(objId) + this.snapshotSuffix;
		File snapshot = new File(this.projectDir,snapshotName);
		
		return snapshot;	
	}
	
	/**
	 * Recreates the root and project folders if they were removed after initStorage, parent first
	 * because mkdir doesn't make parents.
	 */
	public File getProjectDirectory() 
	{
		if(!this.rootDir.exists())
			this.rootDir.mkdir();
		
		if(!this.projectDir.exists())			
			this.projectDir.mkdir();
		
		
		return this.projectDir;
	}	
	
	/**
	 * Works like getProjectDirectory and also recreates the temp folder inside the project folder.
	 */
	File getTempDirectory() 
	{
		if(!this.rootDir.exists())
			this.rootDir.mkdir();
		
		if(!this.projectDir.exists())			
			this.projectDir.mkdir();
		
		
		if(!this.tempDir.exists())
			this.tempDir.mkdir();
		
		
			
		return this.tempDir;
	}	
	
}
