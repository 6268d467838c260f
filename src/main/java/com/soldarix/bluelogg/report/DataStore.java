package com.soldarix.bluelogg.report;

import android.app.Activity;

import com.soldarix.bluelogg.AppUtils;
import com.soldarix.device.model.Measurement;
import com.soldarix.device.model.ObjectRecord;
import com.soldarix.device.model.SiteObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The record store as the TM25R screen, its dialogs and its report use it: tests are addressed by
 * folder name (a SiteObject's test id) rather than by the store's current test.
 */
public class DataStore extends TestRecordStore {

	public DataStore(Activity activity, String model, String serial) {
		super(activity);
		setEquipment(model, serial);
		reload();
	}

	/** prepares the folders and the company and sites files */
	public void reload() {
		initStorage();
		createCompanyFile();
		createTestSitesFile();
	}

	// operators, firm and sites
	public String[] getOperatorData(String operator) { return getOperatorDetails(operator); }
	public void setDefaultOperator(String operator) {
		if (!operator.equals(getDefaultOperator())) toggleDefaultOperator(operator);
	}
	public boolean deleteOperator(String operator) { return removeOperator(operator); }
	public boolean saveOperator(String name, String extension, String email) { return addOperator(name, extension, email); }
	public boolean operatorExists(String name) { return hasOperator(name); }
	public String[] getOperators() { return listOperators(); }
	public String[] getOperatorOptions() { return listOperatorsByDefault(); }
	public String[] getFirmData() { return readCompanyDetails(); }
	public boolean saveFirmData(String company, String address, String city, String state, String zip,
			String phone, String fax) {
		return updateCompanyDetails(company, address, city, state, zip, phone, fax);
	}
	public String[] getSiteData(String site) { return getTestSiteDetails(site); }
	public boolean deleteSite(String site) { return removeTestSite(site); }
	public boolean saveSite(String site, String contact, String address, String city, String state, String zip,
			String phone, String fax) {
		return addTestSite(site, contact, address, city, state, zip, phone, fax);
	}
	public boolean siteExists(String site) { return hasTestSite(site); }
	public List<String> getSites() { return listTestSites(); }

	// saved tests
	public ArrayList<FileItem> getSavedFiles() { return listTests(); }
	public String[] getFileInfo(String testId) { return getTestSummary(testId); }
	public void deleteFile(String testId) { deleteTest(testId); }

	public void saveComments(String testId, String text) {
		loadTestFile(testId);
		setComments(text);
	}

	public List<String> getObjects(String testId) {
		String[] names = listObjectIds(testId);
		return new ArrayList<String>(names == null ? new ArrayList<String>() : Arrays.asList(names));
	}

	public boolean deleteObject(String testId, String objectName) {
		loadTestFile(testId);
		return deleteObject(objectName);
	}

	public boolean objectExists(String testId, String objectName) {
		loadTestFile(testId);
		return hasObject(objectName);
	}

	public void addObject(SiteObject o) {
		loadTestFile(o.getTestId());
		addObject(o.getObjectName());
	}

	public boolean deleteTest(String testId, String objectName, String testName) {
		loadTestFile(testId);
		return deleteReading(objectName, testName);
	}

	public void saveTestDetails(SiteObject o) {
		loadTestFile(o.getTestId());
		updateTestDetails(o.getContact(), o.getAddress(), o.getCity(), o.getState(), o.getZip(), o.getPhone(),
				o.getFax(), o.getOperator(), o.getMobile(), o.getEmail());
	}

	/** an object with its fix and its readings, read from the test of the site object */
	public Measurement loadMeasurement(SiteObject o, String objectName) {
		Measurement m = new Measurement(objectName);
		String[] fix = readObjectDetailsIn(objectName, o.getTestId());
		if (fix != null) {
			m.setLongitude(fix[0]);
			m.setLatitude(fix[1]);
			m.setAltitude(fix[2]);
			m.setAccuracy(fix[3]);
		}
		ArrayList<ObjectItem> readings = loadReadings(o.getTestId(), objectName);
		if (readings != null)
			for (ObjectItem item : readings) {
				item.setPicture(getAnnotationFile(o.getFile(), objectName, item.getId()));
				m.addRecord(item);
			}
		return m;
	}

	public Measurement getRecord(SiteObject o, String objectName) { return loadMeasurement(o, objectName); }

	public File getPhotoFile(File testDir, String objectName) {
		return new File(testDir, AppUtils.sanitizeFileName(objectName) + ".jpg");
	}
	public File getPictureFile(File testDir, String objectName) { return getPhotoFile(testDir, objectName); }
	public File getSessionPictureFile(File testDir) { return getSnapshotFileIn(testDir.getName()); }

	public String[] getRecordNames(String path) { return listObjectIds(new File(path).getName()); }
	public String[] getLocation(String testId, String objectName) { return readObjectDetailsIn(objectName, testId); }

	/** the stored fix of an object as longitude, latitude, altitude, accuracy */
	public String[] getGpsData(String path, String objectName) {
		return readObjectDetailsIn(objectName, new File(path).getName());
	}

	public void saveLocation(String path, Measurement object) {
		loadTestFile(new File(path).getName());
		updateReading(new String[] {object.getName(), object.getLongitude(), object.getLatitude(),
				object.getAltitude(), object.getAccuracy()});
	}

	public String getSiteName(File testDir) {
		String[] site = readSiteOfTest(testDir.getName());
		return site == null ? "" : site[0];
	}

	private File getAnnotationFile(File testDir, String objectName, String number) {
		return new File(testDir, "object_" + AppUtils.sanitizeFileName(objectName) + "_test-" + number + "_annotation.3gp");
	}

	/** the voice note path of a reading of the current test */
	public String getPicturePath(String objectName, String number) {
		return getAnnotationFile(getTestDir(), objectName, number).toString();
	}

	/**
	 * Writes the site object's test: a new test folder for the site and operator when it has none
	 * yet, then its object and whichever of its readings the file does not hold yet, and its fix.
	 */
	public void save(SiteObject o) {
		if (o.getFile() == null) {
			resetTest();
			openTest(o.getSiteName(), o.getOperator());
			writeNewTestFile();
			o.setFile(getTestDir());
			fillTest(o);
		} else
			loadTestFile(o.getTestId());
		Measurement object = o.getObject();
		if (object == null) return;
		if (hasObject(object.getName())) setObjectId(object.getName());
		else addObject(object.getName());
		List<String> stored = new ArrayList<String>();
		ArrayList<ObjectItem> readings = loadReadings(o.getTestId(), object.getName());
		if (readings != null)
			for (ObjectItem item : readings) stored.add(item.getId());
		for (ObjectRecord record : object.getRecords()) {
			record.setPicture(getAnnotationFile(o.getFile(), object.getName(), record.getId()));
			if (!stored.contains(record.getId()))
				addReading(record.getId(), record.getDate(), record.getResistance(),
						record.getCompensatedResistance(), record.getCapacitance(), record.getInductance());
		}
		if (!object.getAccuracy().equals("")) saveLocation(o.getPath(), object);
	}

	/** opens a saved test into the site object, with an unnamed object to measure into */
	public void rename(String testId, SiteObject o) {
		o.reset();
		loadTestFile(testId);
		o.setFile(getTestDir());
		fillTest(o);
	}

	/** opens a saved test into the site object and returns all of its objects with their readings */
	public ArrayList<Measurement> loadReport(String testId, SiteObject o) {
		rename(testId, o);
		ArrayList<Measurement> objects = new ArrayList<Measurement>();
		for (String name : getObjects(testId))
			objects.add(loadMeasurement(o, name));
		return objects;
	}

	private void fillTest(SiteObject o) {
		String[] site = readSiteOfTest(o.getTestId());
		String[] operator = readTestOperator(o.getTestId());
		if (site != null && site.length >= 8) {
			o.setContact(site[1]);
			o.setAddress(site[2]);
			o.setCity(site[3]);
			o.setState(site[4]);
			o.setZip(site[5]);
			o.setPhone(site[6]);
			o.setFax(site[7]);
		}
		if (operator != null) {
			o.setOperator(operator[0]);
			o.setMobile(operator[1]);
			o.setEmail(operator[2]);
		}
		String[] equipment = readTestEquipment(o.getTestId());
		o.setEquipment(equipment[0], equipment[1]);
		o.setNote(getSiteName());
	}
}
