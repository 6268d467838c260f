/*
 * Checks TestRecordStore and DataStore against Robolectric's simulated external storage. Before
 * each test, setUp marks storage as mounted, builds an Activity, initialises storage and creates
 * the company and test-sites files, in that order. writeTest then opens a site and a test and adds
 * readings under two objects; the tests read that data back through the store's listing and
 * loading methods and delete parts of it. The DataStore test goes a different way, through a
 * SiteObject that is saved twice.
 */
package com.soldarix.bluelogg.report;

import android.app.Activity;
import android.os.Environment;

import com.soldarix.device.model.Measurement;
import com.soldarix.device.model.ObjectRecord;
import com.soldarix.device.model.SiteObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TestRecordStoreTest {
	private Activity activity;
	private TestRecordStore store;

	@Before
	public void setUp() {
		// Storage must read as mounted before the store is built, because initStorage is asserted
		// to succeed two lines on.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		store = new TestRecordStore(activity);
		assertTrue(store.initStorage());
		store.createCompanyFile();
		store.createTestSitesFile();
	}

	/** a site, a test of it and readings of two objects, as the retired screen kept them */
	static String writeTest(TestRecordStore store) {
		// The second argument is the operator; readSiteOfTest later returns it at index 1.
		store.addTestSite("North yard", "Ann", "1 Road", "Town", "ST", "12345", "555-1", "555-2");
		store.openTest("North yard", "");
		// openTest picks the site, and writeNewTestFile creates the test that later objects and
		// readings go into.
		store.writeNewTestFile();
		store.addObject("Tower A");
		// A reading goes to the object added most recently: Tower A ends with readings 1 and 2,
		// and Tower B with reading 3.
		store.addReading("1", "01/02/2026 10:00", "12.50", "11.75", "100", "200");
		store.addReading("2", "01/02/2026 10:05", "12.40", "---", "100", "200");
		store.addObject("Tower B");
		// Over-range and missing values are plain strings, and loadReadings hands them back
		// unchanged.
		store.addReading("3", "01/02/2026 10:10", "> 300", "---", "---", "0");
		// The test directory's name is the key that listObjectIds, loadReadings and readSiteOfTest
		// take.
		return store.getTestDir().getName();
	}

	@Test
	public void storesReadingsOfTwoObjectsAndDeletesOneById() {
		String test = writeTest(store);

		assertEquals(Arrays.asList("North yard"), store.listTestSites());
		assertEquals(test, store.listTests().get(0).getName());
		assertArrayEquals(new String[] {"Tower A", "Tower B"}, store.listObjectIds(test));
		ArrayList<ObjectItem> a = store.loadReadings(test, "Tower A");
		assertEquals(2, a.size());
		// getValues gives back all six fields in the order addReading received them, the "---"
		// included.
		assertArrayEquals(new String[] {"2", "01/02/2026 10:05", "12.40", "---", "100", "200"}, a.get(1).getValues());
		assertEquals("> 300", store.loadReadings(test, "Tower B").get(0).getResistance());
		assertEquals("Ann", store.readSiteOfTest(test)[1]);

		assertTrue(store.hasObject("Tower B"));
		// deleteObject and hasObject act on the test that is open, so no test name is passed.
		assertTrue(store.deleteObject("Tower B"));
		assertFalse(store.hasObject("Tower B"));
		assertArrayEquals(new String[] {"Tower A"}, store.listObjectIds(test));
	}

	@Test
	public void theDefaultOperatorIsFoundByItsName() {
		store.addOperator("Bob", "12", "bob@example.com");
		// Toggling makes this operator the default. listOperators then puts it first, with more
		// text after the name.
		store.toggleDefaultOperator("Bob");
		assertTrue(store.listOperators()[0].startsWith("Bob "));
		assertTrue(store.hasOperator("Bob"));
		// A second operator with a name already on file is refused, even when its other fields
		// differ.
		assertFalse(store.addOperator("Bob", "", ""));
		// A removed default leaves an empty top entry above the other operators
		store.addOperator("Ann", "", "");
		store.removeOperator("Bob");
		// Once the default is removed, listOperatorsByDefault keeps an empty string in the default
		// slot.
		assertArrayEquals(new String[] {"", "Ann"}, store.listOperatorsByDefault());
	}

	@Test
	public void voiceNotesAreFoundInTheTestAskedFor() throws Exception {
		String test = writeTest(store);
		// The note's name carries the object name with its space turned into an underscore, and
		// the reading number: "Tower A" and reading 1 give object_Tower_A_test-1_annotation.3gp.
		File note = new File(store.getTestDir(), "object_Tower_A_test-1_annotation.3gp");
		assertTrue(note.createNewFile());
		// resetTest closes the open test, so the lookup has to go through the test name it is
		// given.
		store.resetTest();
		assertEquals(note.toString(), store.loadReadings(test, "Tower A").get(0).getAudioFile().toString());
	}

	@Test
	public void dataStoreSavesOnlyNewReadingsAndDeletesOne() {
		DataStore data = new DataStore(activity, "TM25R", "00007");
		data.saveSite("North yard", "Ann", "", "", "", "", "", "");
		SiteObject site = new SiteObject();
		site.createObject("obj");
		site.getObject().addRecord(reading("7", "10.00"));
		// what the test setup hands over: the object's name, the operator, the site
		site.setName("Tower A");
		site.setComment("Ann");
		site.setNote("North yard");
		// The second save only adds reading 8, so two records are stored and not three.
		data.save(site);
		site.getObject().addRecord(reading("8", "9.00"));
		data.save(site);

		Measurement stored = data.loadMeasurement(site, "Tower A");
		assertEquals(2, stored.getRecords().size());
		assertEquals("North yard", data.getSiteName(site.getFile()));
		// The test's id, the object and a reading id pick the one record to delete; afterwards 8
		// is the last record left.
		assertTrue(data.deleteTest(site.getTestId(), "Tower A", "7"));
		assertEquals("8", data.loadMeasurement(site, "Tower A").getLastRecord().getId());
	}

	/**
	 * Builds a record with only its id and resistance set, which is all the DataStore test checks.
	 */
	private static ObjectRecord reading(String number, String r) {
		ObjectRecord record = new ObjectRecord();
		record.setId(number);
		record.setResistance(r);
		return record;
	}
}
