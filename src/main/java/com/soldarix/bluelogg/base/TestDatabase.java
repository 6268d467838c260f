/*
 * Stores each finished test as its own SQLite table, named from model, serial, test number and
 * time in milliseconds, whose rows hold a key in DESCRIPTION and its values as text in COL_A to
 * COL_D. saveTestResult writes these rows once per table name, saveGpsData appends GPS rows to the
 * same table, loadTestResult rebuilds a Measurement2 from them, and listSessions turns table names
 * back into TestRecord entries; saving and loading must agree on which Measurement2 getter feeds
 * each key. The constructor also builds a directory tree on external storage, and sessionDir is
 * where the data, annotation and map snapshot files are placed and where dropTable deletes them.
 * No table is created in onCreate; each test's table is created in saveTestResult.
 */
package com.soldarix.bluelogg.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.TestRecord;
import com.soldarix.measure.Calibration;
import com.soldarix.measure.DualReading;
import com.soldarix.measure.Measurement;
import com.soldarix.measure.Measurement2;
import com.soldarix.measure.Source;
import com.soldarix.measure.ValueFormatter;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class TestDatabase extends SQLiteOpenHelper
{

	private String logTag = "Database";
	private String prefix = "";

	protected ValueFormatter formatter;

	private String externalRoot = Environment.getExternalStorageDirectory()
			.toString();
	private File rootDir;
	private File sessionDir;
	private File tempDir;
	private String jpgSuffix = ".jpg";
	private String annotationSuffix = "_annotation.3gp";
	private String reportSuffix = "_report.pdf";
	private String mapSnapshotSuffix = "_map_snapshot.jpg";

	private DecimalFormat numberFormat = new DecimalFormat("000000");

	public TestDatabase(Context context, String prefix, String filename)
	{
		// SQLiteOpenHelper calls onUpgrade only when this version is raised above the one stored
		// in the database file.
		super(context, filename, null, 1);

		// If external storage isn't mounted, createDirectories returns false without setting
		// rootDir, sessionDir or tempDir, and that result is ignored here.
		this.createDirectories(context, prefix);
		formatter = new ValueFormatter();
	}

	@Override
	public void onCreate(SQLiteDatabase database)
	{
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	/**
	 * Applies every row of the table to a new Measurement2 by its DESCRIPTION, ignores unknown keys,
	 * and returns null on any exception, including a parse failure.
	 */
	public Measurement2 loadTestResult(String source)
	{
		try
		{
			Measurement2 result = new Measurement2();
			Calibration calibration = new Calibration();
			Source measureSource = new Source();
			Measurement measureDescription = new Measurement();
			String query = "SELECT * FROM ";
			// Quoting makes the whole name, whatever characters model and serial bring, one
			// identifier in the query.
			query += quoteIdentifier(source);

			SQLiteDatabase database = getReadableDatabase();

			Cursor cursor = database.rawQuery(query, null);

			if (cursor.moveToFirst())
            {
                while (!cursor.isAfterLast())
                {
					// Columns are read by position, 0 being DESCRIPTION and 1 to 4 being COL_A to
					// COL_D as created in saveTestResult. Keys may come in any order and a
					// repeated key is applied again, so the last such row read wins; only RESULT
					// rows accumulate.
					String descripton = cursor.getString(0);
					String columnA = cursor.getString(1);
					String columnB = cursor.getString(2);
					String columnC = cursor.getString(3);
					String columnD = cursor.getString(4);
					if (descripton.equals("MODEL"))
					{
						result.setName(columnA);
					}
					else if (descripton.equals("SERIAL"))
					{
						result.setLabel(columnA);
					}
					else if (descripton.equals("TEST_NUMBER"))
					{
						// TEST_NUMBER, CAPACITANCE, the interval rows and the RESULT indices go
						// through Integer.parseInt; text that isn't an integer throws, and the
						// catch returns null for the whole test.
						result.setType((short) Integer.parseInt(columnA));
					}
					else if (descripton.equals("DATE"))
					{
						Date date = new Date();
						Long everything = Long.parseLong(columnA);
						date.setTime(everything);
						result.setDate(date);
					}
					else if (descripton.equals("OP_MODE"))
					{
						result.setMode(Integer.parseInt(columnA));
						// The mode is copied into the Measurement's channel, the only setting
						// restored; setSettings attaches it after the loop.
						measureDescription.setChannel(result.getMode());
					}
					else if (descripton.equals("DAI_CONFIG"))
					{
						calibration.setFirstInterval(Integer.parseInt(columnA));
						calibration.setSecondInterval(Integer.parseInt(columnB));
					}
					else if (descripton.equals("DAI"))
					{
						calibration.setValue(Double.parseDouble(columnA));
						result.setPrimary(calibration);
					}
					else if (descripton.equals("PI_CONFIG"))
					{
						measureSource.setFirstInterval(Integer.parseInt(columnA));
						measureSource.setSecondInterval(Integer.parseInt(columnB));
					}
					else if (descripton.equals("PI"))
					{
						measureSource.setLevel(Double.parseDouble(columnA));
						result.setSecondary(measureSource);
					}
					else if (descripton.equals("SVT"))
					{
						result.setCurrent(Double.parseDouble(columnA));
					}
					else if (descripton.equals("CAPACITANCE"))
					{
						result.setRange(Integer.parseInt(columnA));
					}
					else if (descripton.equals("DD"))
					{
						result.setVoltage(Double.parseDouble(columnA));
						// A DD row sets the static TestController.firmwareVersion to 1, which
						// makes MainResultFragment.showMode show the DD result label; a test
						// without a DD row leaves it unchanged.
						TestController.firmwareVersion = 1;
					}
					else if (descripton.equals("GPS_LATITUDE"))
					{
						// The GPS values use the same Measurement2 fields as on save: latitude in
						// MinValue, longitude in Average, altitude in MaxValue and accuracy in
						// StdDev.
						result.setMinValue(Double.parseDouble(columnA));
					}
					else if (descripton.equals("GPS_LONGITUDE"))
					{
						result.setAverage(Double.parseDouble(columnA));
					}
					else if (descripton.equals("GPS_ALTITUDE"))
					{
						result.setMaxValue(Double.parseDouble(columnA));
					}
					else if (descripton.equals("GPS_ACCURACY"))
					{
						result.setStdDev(Double.parseDouble(columnA));
					}
					else if (descripton.equals("RESULT"))
					{
						// Each RESULT row becomes one DualReading in row order: COL_A primary
						// index, COL_B primary value, COL_C secondary index, COL_D secondary
						// value.
						DualReading dualReading = new DualReading();
						dualReading.setPrimaryIndex(Integer.parseInt(columnA));
						dualReading.setPrimaryValue(Double.parseDouble(columnB));
						dualReading.setSecondaryIndex(Integer.parseInt(columnC));
						dualReading.setSecondaryValue(Double.parseDouble(columnD));
						result.addReading(dualReading);

					}
					cursor.moveToNext();

				}

			}

			result.setSettings(measureDescription);

			cursor.close();

			return result;
		}
		catch (Exception e)
		{
			Log.e("TEST", e.getMessage());
			return null;
		}
	}

	public File getDataFile(String prefix, String sessionId)
	{
		// For example prefix "P" and session "X" give the file P_X.jpg inside sessionDir.
		String fileName = prefix + "_" + sessionId + this.jpgSuffix;
		return new File(this.sessionDir, fileName);
	}

	public List<TestRecord> listSessions(String prefix, int dateTimeStyle,
			int timeStyle)
	{
		try
		{
			List<TestRecord> sessions = new ArrayList<TestRecord>();
			SQLiteDatabase database = this.getReadableDatabase();
			// The prefix goes in as a bound LIKE pattern wrapped in %, so it matches anywhere in a
			// table name, and a % or _ inside it acts as a wildcard.
			String query = "SELECT name FROM sqlite_master "
					+ "WHERE type='table' AND name LIKE ?";
			Cursor cursor = database.rawQuery(query,
					new String[] { "%" + prefix + "%" });
			if (cursor.moveToFirst())
			{
				while (!cursor.isAfterLast())
				{
					String name = cursor.getString(0);
					// Skips tables whose names contain "metadata", such as the android_metadata
					// table Android adds to each database.
					if (!name.contains("metadata"))
					{
						TestRecord record = new TestRecord();
						// The name is split on "_" into model, serial, test number and
						// milliseconds: "M1_S9_3_5000" gives model M1, serial S9 and number 3. A
						// "_" inside model or serial shifts the tokens, and if the fourth token is
						// missing or not a number the whole list comes back null.
						String[] tokens = name.split("_");
						record.tableName = name;
						record.model = tokens[0];
						record.serial = tokens[1];
						record.testNumber = tokens[2];
						long timestamp = Long.parseLong(tokens[3]);
						Date recordDate = new Date(timestamp);
						record.date = formatter.formatDate(recordDate,
								dateTimeStyle, timeStyle);
						sessions.add(record);
					}
					cursor.moveToNext();
				}
			}
			cursor.close();
			return sessions;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public void saveTestResult(Measurement2 result)
	{

		// each test is stored in its own table named model_serial_number_time
		String sessionId = result.getName() + "_" + result.getLabel() + "_"
				+ result.getType() + "_" + result.getDate().getTime();

		SQLiteDatabase database = this.getWritableDatabase();

		// The lookup uses the unquoted name because sqlite_master stores it without quotes; an
		// existing table makes the method return without writing, so saving the same test twice
		// keeps the first rows.
		String query = "SELECT * FROM sqlite_master WHERE type='table' AND name=?;";
		Cursor cursor = database.rawQuery(query, new String[] { sessionId });

		boolean tableExists = cursor.getCount() > 0;
		cursor.close();
		if (tableExists)
		{
			return;
		}

		// From here on the quoted form is used so the name stays one identifier in CREATE TABLE
		// and in every insert.
		sessionId = quoteIdentifier(sessionId);

		query = "CREATE TABLE " + sessionId
				+ " (DESCRIPTION TEXT,COL_A TEXT,COL_B TEXT,COL_C TEXT,COL_D TEXT )";
		// CREATE TABLE runs before the transaction begins, so the table remains even if the
		// inserts are not committed, and a later save of the same test then stops at the existence
		// check.
		database.execSQL(query);

		database.beginTransaction();

		ContentValues modelValue = new ContentValues();
		modelValue.put("DESCRIPTION", "MODEL");
		modelValue.put("COL_A", result.getName());

		// The table has no key or unique column, so CONFLICT_REPLACE finds no conflict and each
		// insert adds a row.
		database.insertWithOnConflict(sessionId, null, modelValue,
				SQLiteDatabase.CONFLICT_REPLACE);

		ContentValues serialValue = new ContentValues();
		serialValue.put("DESCRIPTION", "SERIAL");
		serialValue.put("COL_A", result.getLabel());

		database.insertWithOnConflict(sessionId, null, serialValue,
				SQLiteDatabase.CONFLICT_REPLACE);

		ContentValues test_numberValue = new ContentValues();
		test_numberValue.put("DESCRIPTION", "TEST_NUMBER");
		test_numberValue.put("COL_A", result.getType());

		database.insertWithOnConflict(sessionId, null, test_numberValue,
				SQLiteDatabase.CONFLICT_REPLACE);

		ContentValues date_Value = new ContentValues();
		date_Value.put("DESCRIPTION", "DATE");
		date_Value.put("COL_A", result.getDate().getTime() + "");

		database.insertWithOnConflict(sessionId, null, date_Value,
				SQLiteDatabase.CONFLICT_REPLACE);

		Measurement measureDecriptor = result.getSettings();

		ContentValues op_modeValue = new ContentValues();
		op_modeValue.put("DESCRIPTION", "OP_MODE");
		op_modeValue.put("COL_A", measureDecriptor.getChannel());

		database.insertWithOnConflict(sessionId, null, op_modeValue,
				SQLiteDatabase.CONFLICT_REPLACE);

		Calibration calibration = new Calibration();
		Source measureSource = new Source();

		// Only channels 0 and 1 carry DAI and PI intervals; for any other channel the DAI_CONFIG
		// and PI_CONFIG rows get whatever a new Calibration and Source hold.
		switch (measureDecriptor.getChannel())
		{
		case 0:
			calibration.setFirstInterval(measureDecriptor.getStatus().getDaiFirstInterval());
			calibration.setSecondInterval(measureDecriptor.getStatus().getDaiSecondInterval());
			measureSource.setFirstInterval(measureDecriptor.getStatus().getPiFirstInterval());
			measureSource.setSecondInterval(measureDecriptor.getStatus().getPiSecondInterval());
			break;
		case 1:
			calibration.setFirstInterval(measureDecriptor.getDetails().getDaiFirstInterval());
			calibration.setSecondInterval(measureDecriptor.getDetails().getDaiSecondInterval());
			measureSource.setFirstInterval(measureDecriptor.getDetails().getPiFirstInterval());
			measureSource.setSecondInterval(measureDecriptor.getDetails().getPiSecondInterval());
			break;
		case 2:
			break;
		case 3:
			break;
		}

		ContentValues dai_configValue = new ContentValues();
		dai_configValue.put("DESCRIPTION", "DAI_CONFIG");
		dai_configValue.put("COL_A", calibration.getFirstInterval());
		dai_configValue.put("COL_B", calibration.getSecondInterval());

		database.insertWithOnConflict(sessionId, null, dai_configValue,
				SQLiteDatabase.CONFLICT_REPLACE);

		ContentValues pi_configValue = new ContentValues();
		pi_configValue.put("DESCRIPTION", "PI_CONFIG");
		pi_configValue.put("COL_A", measureSource.getFirstInterval());
		pi_configValue.put("COL_B", measureSource.getSecondInterval());

		database.insertWithOnConflict(sessionId, null, pi_configValue,
				SQLiteDatabase.CONFLICT_REPLACE);

		ContentValues daiVlue = new ContentValues();
		daiVlue.put("DESCRIPTION", "DAI");
		// getPrimary and getSecondary are dereferenced directly, so the result must carry both
		// before it is saved.
		daiVlue.put("COL_A", result.getPrimary().getValue());

		database.insertWithOnConflict(sessionId, null, daiVlue,
				SQLiteDatabase.CONFLICT_REPLACE);

		ContentValues piValue = new ContentValues();
		piValue.put("DESCRIPTION", "PI");
		piValue.put("COL_A", result.getSecondary().getLevel());

		database.insertWithOnConflict(sessionId, null, piValue,
				SQLiteDatabase.CONFLICT_REPLACE);

		ContentValues capacitanceValue = new ContentValues();
		capacitanceValue.put("DESCRIPTION", "CAPACITANCE");
		capacitanceValue.put("COL_A", result.getRange());

		database.insertWithOnConflict(sessionId, null, capacitanceValue,
				SQLiteDatabase.CONFLICT_REPLACE);

		// A negative voltage writes no DD row, so loading this test does not set firmwareVersion
		// to 1.
		if (result.getVoltage() >= 0)
		{
			ContentValues ddValue = new ContentValues();
			ddValue.put("DESCRIPTION", "DD");
			ddValue.put("COL_A", result.getVoltage());

			database.insertWithOnConflict(sessionId, null, ddValue,
					SQLiteDatabase.CONFLICT_REPLACE);
		}

		ContentValues svtValue = new ContentValues();
		svtValue.put("DESCRIPTION", "SVT");
		svtValue.put("COL_A", result.getCurrent());

		database.insertWithOnConflict(sessionId, null, svtValue,
				SQLiteDatabase.CONFLICT_REPLACE);

		ContentValues gpsaccuracyValue = new ContentValues();
		gpsaccuracyValue.put("DESCRIPTION", "GPS_ACCURACY");
		// GPS values are stored as text here but as numbers in saveGpsData; loadTestResult reads
		// either with Double.parseDouble.
		gpsaccuracyValue.put("COL_A", result.getStdDev() + "");

		database.insertWithOnConflict(sessionId, null, gpsaccuracyValue,
				SQLiteDatabase.CONFLICT_REPLACE);

		ContentValues gpsAltitudeValue = new ContentValues();
		gpsAltitudeValue.put("DESCRIPTION", "GPS_ALTITUDE");
		gpsAltitudeValue.put("COL_A", result.getMaxValue() + "");

		database.insertWithOnConflict(sessionId, null, gpsAltitudeValue,
				SQLiteDatabase.CONFLICT_REPLACE);

		ContentValues gpsLatitudeValue = new ContentValues();
		gpsLatitudeValue.put("DESCRIPTION", "GPS_LATITUDE");
		gpsLatitudeValue.put("COL_A", result.getMinValue() + "");

		database.insertWithOnConflict(sessionId, null, gpsLatitudeValue,
				SQLiteDatabase.CONFLICT_REPLACE);

		ContentValues gpsLogitudeValue = new ContentValues();
		gpsLogitudeValue.put("DESCRIPTION", "GPS_LONGITUDE");
		gpsLogitudeValue.put("COL_A", result.getAverage() + "");

		database.insertWithOnConflict(sessionId, null, gpsLogitudeValue,
				SQLiteDatabase.CONFLICT_REPLACE);

		// One RESULT row per reading in iteration order, which loadTestResult restores by adding
		// readings in row order.
		Iterable<DualReading> iterable = result.getReadings();

		Iterator<DualReading> read = iterable.iterator();

		while (read.hasNext())
		{
			DualReading reading = read.next();

			ContentValues values = new ContentValues();
			values.put("DESCRIPTION", "RESULT");
			values.put("COL_A", reading.getPrimaryIndex());
			values.put("COL_B", reading.getPrimaryValue());
			values.put("COL_C", reading.getSecondaryIndex());
			values.put("COL_D", reading.getSecondaryValue());

			database.insertWithOnConflict(sessionId, null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
		}

		// Marking the transaction successful before endTransaction commits every row inserted
		// since beginTransaction.
		database.setTransactionSuccessful();
		database.endTransaction();

	}

	public boolean isStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		// Only the fully mounted state counts; storage mounted read-only returns false.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			return true;
		}
		return false;
	}

	public boolean createDirectories(Context context, String prefix)
	{
		if (!this.isStorageMounted())
		{
			return false;
		}
		// mkdir creates one level at a time, so the company directory is made before the prefix
		// directory and that before temp, giving external root, then the company string, then
		// prefix, then temp.
		this.rootDir = new File(this.externalRoot + "/"
				+ context.getResources().getString(R.string.company));
		if (!rootDir.exists())
		{
			rootDir.mkdir();
		}
		this.sessionDir = new File(this.externalRoot + "/"
				+ context.getResources().getString(R.string.company) + "/"
				+ prefix);
		this.tempDir = new File(this.sessionDir + "/temp");
		if (!sessionDir.exists())
		{
			sessionDir.mkdir();
		}
		if (!tempDir.exists())
		{
			tempDir.mkdir();
		}

		// Success depends only on the session directory; a temp directory that could not be made
		// does not change the result.
		return this.sessionDir.exists();

	}

	public File getSessionDirectory()
	{
		// Recreates the root and session directories if they were removed after construction, but
		// not temp; rootDir and sessionDir must have been set by createDirectories.
		if (!rootDir.exists())
		{
			rootDir.mkdir();
		}

		if (!sessionDir.exists())
		{
			sessionDir.mkdir();
		}

		return sessionDir;
	}
	public File getAnnotationFile(String prefix, String sessionId)
	{
		String fileName = prefix + "_" + sessionId + this.annotationSuffix;
		return new File(this.sessionDir, fileName);
	}

	public void saveGpsData(Measurement2 result)
	{
		try
		{
			// Builds the same table name as saveTestResult, so these rows go into the table that
			// call created for this test.
			String sessionId = result.getName() + "_" + result.getLabel() + "_"
					+ result.getType() + "_" + result.getDate().getTime();
			sessionId = quoteIdentifier(sessionId);
			SQLiteDatabase database = this.getWritableDatabase();
			database.beginTransaction();
			ContentValues gpsLatitudeValue = new ContentValues();
			gpsLatitudeValue.put("DESCRIPTION", "GPS_LATITUDE");
			gpsLatitudeValue.put("COL_A", result.getMinValue());
			// No column is unique, so each call appends four more GPS rows instead of replacing
			// the earlier ones; loadTestResult keeps the values from the last rows it reads.
			database.insertWithOnConflict(sessionId, null, gpsLatitudeValue,
					SQLiteDatabase.CONFLICT_REPLACE);
			ContentValues gpsLogitudeValue = new ContentValues();
			gpsLogitudeValue.put("DESCRIPTION", "GPS_LONGITUDE");
			gpsLogitudeValue.put("COL_A", result.getAverage());
			database.insertWithOnConflict(sessionId, null, gpsLogitudeValue,
					SQLiteDatabase.CONFLICT_REPLACE);
			ContentValues gpsAltitudeValue = new ContentValues();
			gpsAltitudeValue.put("DESCRIPTION", "GPS_ALTITUDE");
			gpsAltitudeValue.put("COL_A", result.getMaxValue());
			database.insertWithOnConflict(sessionId, null, gpsAltitudeValue,
					SQLiteDatabase.CONFLICT_REPLACE);
			ContentValues gpsAccuracyValue = new ContentValues();
			gpsAccuracyValue.put("DESCRIPTION", "GPS_ACCURACY");
			gpsAccuracyValue.put("COL_A", result.getStdDev());
			database.insertWithOnConflict(sessionId, null, gpsAccuracyValue,
					SQLiteDatabase.CONFLICT_REPLACE);
			database.setTransactionSuccessful();
			database.endTransaction();
		}
		catch (Exception e)
		{
			Log.e(this.logTag, e.getMessage());
		}
	}

	public void dropTable(String sessionId)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String query = "DROP TABLE IF EXISTS " + quoteIdentifier(sessionId);
		db.execSQL(query);
		
		// The second and fourth parts of the name, serial and time, select the files: dropping
		// "M1_S9_3_5000" deletes files in sessionDir whose names contain "S9_5000". A name with
		// fewer than four parts throws after the table has already been dropped.
		String[] fields = sessionId.split("_");
		deleteFiles(fields[1], fields[3]);
	}

	public File getTempDirectory()
	{
		if (!rootDir.exists())
		{
			rootDir.mkdir();
		}
		
		if (!sessionDir.exists())
		{
			sessionDir.mkdir();
		}
		
		// Unlike getSessionDirectory, this also recreates the temp directory.
		if (!tempDir.exists())
		{
			tempDir.mkdir();
		}

		return tempDir;
	}

	public File getMapSnapshotFile(String prefix, String sessionId)
	{
		String fileName = prefix + "_" + sessionId + this.mapSnapshotSuffix;
		return new File(this.sessionDir, fileName);
	}

	public void deleteFiles(String prefix, String sessionId)
	{
		// Files are searched in sessionDir; a null sessionDir or a failed listing returns without
		// deleting anything.
		File tempDirectory = sessionDir;
		File[] fileList = tempDirectory == null ? null : tempDirectory.listFiles();
		if (fileList == null)
		{
			return;
		}
		for (File file : fileList)
		{
			String fileName = file.getName();
			// Matching is by substring, so every file whose name contains prefix_sessionId
			// anywhere is deleted, including the data, annotation and map snapshot files named for
			// that pair.
			if (fileName.contains(prefix + "_" + sessionId))
			{
				file.delete();
			}
		}
	}

	/**
	 * Wraps the name in double quotes and doubles each quote inside it: a"b becomes "a""b", so no
	 * character in the name can end the identifier early.
	 */
	private static String quoteIdentifier(String name)
	{
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	public static abstract class Constants
	{
		public static String databaseFileName = "MD15KVR_REGISTERS.db";
		public static String tableName = "MD15KVR_REGISTERS";

	}


}
