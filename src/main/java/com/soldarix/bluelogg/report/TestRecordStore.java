package com.soldarix.bluelogg.report;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.soldarix.bluelogg.AppUtils;
import com.soldarix.bluelogg.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TestRecordStore {
	private Context appContext;
	private Activity parentActivity;
	private DocumentBuilder parser;
	private String logTag = "TM25mTest";
	private File companyDir, libDir, dataDir, testDir;
	private String 	companyFileName = "company.xml",
					siteFileName = "testsites.xml",
					testFileName = "",
					siteName = "",
					operatorName = "",
					equipmentModel = "",
					equipmentSerial = "",
					objectId = "",
					lastReading = "";
	
	public TestRecordStore(Activity context) {
		// private field data initialization
		appContext = context.getApplicationContext();
		parentActivity = context;
		// initiate document builder
		DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
		try {
			parser = dbfactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * initialize test folder
	 */
	private void initTestFolder() {
		if (siteName.equals("")) siteName = "testsite";
		testFileName = AppUtils.sanitizeFileName(siteName) +
				"_" + new SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.getDefault()).format(new Date());
		// create test folder
		testDir = new File(dataDir+"/"+testFileName);
		if (!testDir.exists()) testDir.mkdir();
		testFileName += ".xml";
	}
	
	/*
	 * format bytes size into KB, MB or GB
	 */
	private String formatSize(float size) {
		DecimalFormat format = new DecimalFormat("#.##");
		if (size >= (float) 1024*1024*1024) {
			return format.format(size / (1024*1024*1024)) + " GB";
		} else if (size >= (float) 1024*1024) {
			return format.format(size / (1024*1024)) + " MB";
		} else if (size >= (float) 1024) { 
			return format.format(size / 1024) + " KB";
		} else {
			return format.format(size) + " bytes";
		}
	}
	
	/*
	 * writes new Element into Document
	 */
	private Element createTextElement(String tagName, String content, Document onDoc) {
		Element newElement = onDoc.createElement(tagName);
		newElement.appendChild(onDoc.createTextNode(content));
		return newElement;
	}
	
	/*
	 * finds the current object in Document and returns its readings Node
	 */
	private Node findObjectNode(Document onDoc) {
		// seek to append read
		NodeList objlist = onDoc.getElementsByTagName("objects");
		NodeList objectDetails = objlist.item(0).getChildNodes();
		// search for current object
		for (int idx = 0; idx < objectDetails.getLength(); idx++) {
			Node thisObject = objectDetails.item(idx);
			Node objectName = thisObject.getFirstChild();
			if (objectId.equals(objectName.getTextContent())) {
				// add new read
				return thisObject.getLastChild();
			}
		}
		return null;
	}
	
	/*
	 * clears current test state
	 */
	public void resetTest() {
		testDir = null;
		testFileName = "";
		siteName = "";
		operatorName = "";
		objectId = "";
		lastReading = "";
	}
	
	/*
	 * sets test site and operator and initializes test folder
	 */
	public void openTest(String testSite, String operator) {
		siteName = testSite;
		operatorName = operator;
		initTestFolder();
	}

	/*
	 * write new test xml details
	 */
	public void writeNewTestFile() {
		// write test detail file
		try {
			File testXML = new File(testDir, testFileName);
			// init a new document
			Document xml = parser.newDocument();
			// generate root test node
			Element testRoot = xml.createElement("test");
			xml.appendChild(testRoot);
			// add operator node with details into test root
			if (!operatorName.equals("")) {
				String[] op = getOperatorDetails(operatorName);
				Element operatorNode = xml.createElement("operator");
				testRoot.appendChild(operatorNode);
				operatorNode.appendChild(createTextElement("opname", operatorName, xml));
				operatorNode.appendChild(createTextElement("extension", op[0], xml));
				operatorNode.appendChild(createTextElement("email", op[1], xml));
			} else {
				Element newElement = xml.createElement("operator");
				testRoot.appendChild(newElement);
				newElement.appendChild(createTextElement("opname", "", xml));
				newElement.appendChild(createTextElement("extension", "", xml));
				newElement.appendChild(createTextElement("email", "", xml));
			}
			// add equipment node into test root
			if (!equipmentModel.equals("") || !equipmentSerial.equals("")) {
				Element equipment = xml.createElement("equipment");
				testRoot.appendChild(equipment);
				equipment.appendChild(createTextElement("model", equipmentModel, xml));
				equipment.appendChild(createTextElement("serial", equipmentSerial, xml));
			}
			// add testsite node with details into test root
			if (!siteName.equals("")) {
				String[] ts = getTestSiteDetails(siteName);
				if (ts == null) ts = new String[] {"", "", "", "", "", "", ""};
				Element sitenode = xml.createElement("testsite");
				testRoot.appendChild(sitenode);
				sitenode.appendChild(createTextElement("sitename", siteName, xml));
				sitenode.appendChild(createTextElement("contact", ts[0], xml));
				sitenode.appendChild(createTextElement("address", ts[1], xml));
				sitenode.appendChild(createTextElement("city", ts[2], xml));
				sitenode.appendChild(createTextElement("state", ts[3], xml));
				sitenode.appendChild(createTextElement("zipcode", ts[4], xml));
				sitenode.appendChild(createTextElement("phone", ts[5], xml));
				sitenode.appendChild(createTextElement("fax", ts[6], xml));
			}
			// add objects node which contains all testing records for each object created
			Element objectNode = xml.createElement("objects");
			testRoot.appendChild(objectNode);
			// add comments node which contains notes for whole document
			Element comments = xml.createElement("comments");
			testRoot.appendChild(comments);
			// init XML file transformer to write the file
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			DOMSource source = new DOMSource(xml);
			FileOutputStream out = new FileOutputStream(testXML);
			try {
				StreamResult result = new StreamResult(out);
				transformer.transform(source, result);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * load an existing test xml file
	 */
	public void loadTestFile(String dirName) {
		testDir = new File(dataDir+"/"+dirName);
		testFileName = dirName + ".xml";
		File testFile = new File(testDir, testFileName);
		try {
			// get document
			Document xml = parser.parse(testFile);
			Node siteNameNode = xml.getElementsByTagName("sitename").item(0);
			Node operatorNode = xml.getElementsByTagName("opname").item(0);
			if (siteNameNode != null) {
				siteName = siteNameNode.getTextContent();
			}
			if (operatorNode != null) {
				operatorName = operatorNode.getTextContent();
			}
		} catch (Exception e) {
			Log.e(logTag, e.getMessage());
		}
	}
	
	/*
	 * wites equipment details into record
	 */
	public void setEquipment(String eqpModel, String eqpSerial) {
		equipmentModel = eqpModel;
		equipmentSerial = eqpSerial;
	}
	
	/*
	 * returns equipment label as ***model*** - ***serial***
	 */
	public String getEquipmentLabel() {
		return equipmentModel + " - " + equipmentSerial;
	}
	
	/*
	 * returns TRUE if external storage is available
	 */
	public boolean isMediaMounted() {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return false;
		}
		return true;
	}
	
	/*
	 * initiate storage for TM25m app
	 */
	public boolean initStorage() {
		if (!isMediaMounted()) {
			Log.e(logTag, "MEDIA IS UNAVAILABLE");
			return false;
		} else {
			Log.e(logTag, "MEDIA IS AVAILABLE");
		}
		// intiate related folder
		String sdPath = Environment.getExternalStorageDirectory().toString();
		companyDir = new File(sdPath + "/" + appContext.getResources().getString(R.string.company));
		libDir = new File(companyDir + "/lib");
		dataDir = new File(companyDir + "/data");

		// check to create
		if (!companyDir.exists()) companyDir.mkdir();
		if (!libDir.exists()) libDir.mkdir();
		if (!dataDir.exists()) dataDir.mkdir();
		
		return companyDir.exists();
	}
	
	/*
	 * retrieves operator list from company xml, marking the default one
	 */
	public String[] listOperators() {
		try {
			Document xml = parser.parse(new File(libDir, companyFileName));
			NodeList operators =  xml.getElementsByTagName("operators").item(0).getChildNodes();
			String[] opName = new String[operators.getLength()];
			for (int i = 0; i < operators.getLength(); i++) {
				Node opDetails = operators.item(i).getFirstChild();
				if (opDetails.getFirstChild().getNodeValue().equals(getDefaultOperator())) {
					opName[i] = opDetails.getFirstChild().getNodeValue() + " " +
							parentActivity.getResources().getString(R.string.defaults);
				} else {
					opName[i] = opDetails.getFirstChild().getNodeValue();
				}
			}
			return opName;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/*
	 * creates operator list where default is arranged to the top of list
	 */
	public String[] listOperatorsByDefault() {
		try {
			Document xml = parser.parse(new File(libDir, companyFileName));
			NodeList operators =  xml.getElementsByTagName("operators").item(0).getChildNodes();
			String[] opName = null;
			// checks if there's a default operator
			if (!getDefaultOperator().equals("") && hasOperator(getDefaultOperator())) {
				opName = new String[operators.getLength()];
				opName[0] = getDefaultOperator();
			} else {
				opName = new String[operators.getLength()+1];
				opName[0] = "";
			}
			// next free slot after the top entry
			int pos = 1;
			for (int i = 0; i < operators.getLength(); i++) {
				Node opDetails = operators.item(i).getFirstChild();
				if (!opDetails.getFirstChild().getNodeValue().equals(getDefaultOperator())) {
					opName[pos++] = opDetails.getFirstChild().getNodeValue();
				}
			}
			return opName;
		} catch (Exception e) {
			Log.e("getOperatorsOrderByDef", e.toString());
			Log.e("getOperatorsOrderByDef", e.getMessage());
		}
		return new String[] {""};
	}
	
	/*
	 * list operator who has set default
	 */
	public String getDefaultOperator() {
		SharedPreferences prefs = parentActivity.getPreferences(Context.MODE_PRIVATE);
		return prefs.getString("default_op", "");
	}
	
	/*
	 * sets given operator as default, or clears default if it already is
	 */
	public void toggleDefaultOperator(String opName) {
		String newDefault = opName.equals(getDefaultOperator()) ? "" : opName;
		SharedPreferences.Editor editor = parentActivity.getPreferences(Context.MODE_PRIVATE).edit();
		editor.putString("default_op", newDefault);
		editor.commit();
	}
	
	/*
	 * retrieves test site list from test sites xml
	 */
	public List<String> listTestSites() {
		try {
			Document xml = parser.parse(new File(libDir, siteFileName));
			NodeList testsites =  xml.getElementsByTagName("testsites").item(0).getChildNodes();
			List<String> tsName = new ArrayList<String>();
			for (int i = 0; i < testsites.getLength(); i++) {
				Node tsDetail = testsites.item(i);
				NodeList siteDetails = tsDetail.getFirstChild().getChildNodes();
				tsName.add(siteDetails.item(0).getNodeValue());
			}
			return tsName;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/*
	 * retrieves test site list from test sites xml and add a blank to top
	 */
	public String[] listTestSitesWithBlank() {
		try {
			Document xml = parser.parse(new File(libDir, siteFileName));
			NodeList testsites =  xml.getElementsByTagName("testsites").item(0).getChildNodes();
			String[] testsiteName = new String[testsites.getLength()+1];
			testsiteName[0] = "";
			for (int i = 0; i < testsites.getLength(); i++) {
				Node tsDetail = testsites.item(i);
				NodeList siteDetails = tsDetail.getFirstChild().getChildNodes();
				testsiteName[1+i] = siteDetails.item(0).getNodeValue();
			}
			return testsiteName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new String[] {};
	}
	
	/*
	 * returns TRUE if test site exists in list
	 */
	public boolean hasTestSite(String tsName) {
		String[] siteList = listTestSitesWithBlank();
		for (int i = 0; i < siteList.length; i++) {
			if (siteList[i].equals(tsName)) return true;
		}
		return false;
	}
	
	/*
	 * Sets comments for the testing
	 */
	public void setComments(String txt) {
		try {
			File testXML = new File(testDir, testFileName);
			Document xml = parser.parse(testXML);
			// write details into xml
			xml.getElementsByTagName("comments").item(0).setTextContent(txt);
			// init XML file transformer to write the file
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			DOMSource source = new DOMSource(xml);
			FileOutputStream out = new FileOutputStream(testXML);
			try {
				StreamResult result = new StreamResult(out);
				transformer.transform(source, result);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * reads comments for the testing
	 */
	public String getComments() {
		try {
			Document xml = parser.parse(new File(testDir, testFileName));
			return xml.getElementsByTagName("comments").item(0).getTextContent();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/*
	 * reads comments from specified test
	 */
	public String getCommentsIn(String testName) {
		try {
			File readDir = new File(dataDir + "/" + testName);
			String fileName = testName + ".xml";
			File readXML = new File(readDir, fileName);
			Document xml = parser.parse(readXML);
			return xml.getElementsByTagName("comments").item(0).getTextContent();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/*
	 * return TRUE if object exists
	 */
	public boolean hasObject(String objName) {
		try {
			File testXML = new File(testDir, testFileName);
			Document xml = parser.parse(testXML);
			Node foundObj = xml.getElementById(objName);
			if (foundObj != null) return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/*
	 * write updates to test site and operator details of current test
	 */
	public boolean updateTestDetails(
			String testSite, String siteAddr, String siteCity, String siteState, String siteZip, String sitePhone, String siteFax,
			String operator, String operatorExt, String operatorEmail
		)
	{
		try {
			Document xml = parser.parse(new File(testDir, testFileName));
			// testsite details
			xml.getElementsByTagName("contact").item(0).setTextContent(testSite);
			xml.getElementsByTagName("address").item(0).setTextContent(siteAddr);
			xml.getElementsByTagName("city").item(0).setTextContent(siteCity);
			xml.getElementsByTagName("state").item(0).setTextContent(siteState);
			xml.getElementsByTagName("zipcode").item(0).setTextContent(siteZip);
			xml.getElementsByTagName("phone").item(0).setTextContent(sitePhone);
			xml.getElementsByTagName("fax").item(0).setTextContent(siteFax);
			// operator details
			xml.getElementsByTagName("opname").item(0).setTextContent(operator);
			xml.getElementsByTagName("extension").item(0).setTextContent(operatorExt);
			xml.getElementsByTagName("email").item(0).setTextContent(operatorEmail);
			// init XML file transformer to write the file
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			DOMSource source = new DOMSource(xml);
			File testXML = new File(testDir, testFileName);
			StreamResult result = new StreamResult(new FileOutputStream(testXML));
			transformer.transform(source, result);
			return true;
		} catch (Exception e) {
			Log.e("Error", e.toString());
			e.printStackTrace();
		}
		return false;
	}

	/*
	 * add new operator record to XML
	 */
	public boolean addOperator(String opName, String opExt, String opEmail) {
		try {
			File operatorXML = new File(libDir, companyFileName);
			Document xml = parser.parse(operatorXML);
			NodeList operators =  xml.getElementsByTagName("operators").item(0).getChildNodes();
			// checks if operator name was already exists
			for (int i = 0; i < operators.getLength(); i++) {
				Node opDetails = operators.item(i).getFirstChild();
				if (opName.equals(opDetails.getFirstChild().getNodeValue())) {
					return false;
				}
			}
			// root node for operators
			Node docRoot = xml.getElementsByTagName("operators").item(0);
			// formulates extension into XML <operator>
			Element operator = xml.createElement("operator");
			docRoot.appendChild(operator);
			operator.appendChild(createTextElement("name", opName, xml));
			operator.appendChild(createTextElement("extension", opExt, xml));
			operator.appendChild(createTextElement("email", opEmail, xml));
			// write into XML file
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			DOMSource source = new DOMSource(xml);
			File opListXML = new File(libDir, companyFileName);
			StreamResult result = new StreamResult(new FileOutputStream(opListXML));
			transformer.transform(source, result);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/*
	 * replace given name with the rest of information.
	 */
	public boolean replaceOperator(String opName, String opExt, String opEmail) {
		if (removeOperator(opName)) {
			return addOperator(opName, opExt, opEmail);
		}
		return false;
	}
	
	/*
	 * returns TRUE if operator exists in list
	 */
	public boolean hasOperator(String opName) {
		String[] operatorList = listOperators();
		String suffix = " " + parentActivity.getResources().getString(R.string.defaults);
		for (int i = 0; i < operatorList.length; i++) {
			if (operatorList[i].replace(suffix, "").equals(opName)) return true;
		}
		return false;
	}
	
	/*
	 * remove an operator given by name
	 */
	public boolean removeOperator(String opName) {
		try {
			// find the target <operator> node
			File operatorXML = new File(libDir, companyFileName);
			Document xml = parser.parse(operatorXML);
			Node parent = xml.getElementsByTagName("operators").item(0);
			
			NodeList operators = parent.getChildNodes();
			for (int i = 0; i < operators.getLength(); i++) {
				Node opNode = operators.item(i);
				Node opDetails = opNode.getFirstChild();
				if (opName.equals(opDetails.getFirstChild().getNodeValue())) {
					// removes node if exists
					parent.removeChild(opNode);
				}
			}
			// write into XML file
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			DOMSource source = new DOMSource(xml);
			File opListXML = new File(libDir, companyFileName);
			StreamResult result = new StreamResult(new FileOutputStream(opListXML));
			transformer.transform(source, result);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/*
	 * add new test site record to XML
	 */
	public boolean addTestSite(String siteName, String contact, String address, String city, String state,
							   String zipcode, String phone, String fax) {
		try {
			File siteXML = new File(libDir, siteFileName);
			if (!siteXML.exists()) return false;
			Document xml = parser.parse(siteXML);
			// retrieve current list
			NodeList testsites =  xml.getElementsByTagName("testsites").item(0).getChildNodes();
			// checks if target site name already exists
			for (int i = 0; i < testsites.getLength(); i++) {
				Node tsDetail = testsites.item(i);
				NodeList siteDetails = tsDetail.getFirstChild().getChildNodes();
				if (siteName.equals(siteDetails.item(0).getNodeValue())) {
					return false;
				}
			}
			// root node for testsites
			Node docRoot = xml.getElementsByTagName("testsites").item(0);
			// formulates extension into XML <site>
			Element site = xml.createElement("site");
			docRoot.appendChild(site);
			site.appendChild(createTextElement("sitename", siteName, xml));
			site.appendChild(createTextElement("contact", contact, xml));
			site.appendChild(createTextElement("address", address, xml));
			site.appendChild(createTextElement("city", city, xml));
			site.appendChild(createTextElement("state", state, xml));
			site.appendChild(createTextElement("zipcode", zipcode, xml));
			site.appendChild(createTextElement("phone", phone, xml));
			site.appendChild(createTextElement("fax", fax, xml));
			// init XML file transformer to write the file
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			DOMSource source = new DOMSource(xml);
			StreamResult result = new StreamResult(new FileOutputStream(siteXML));
			transformer.transform(source, result);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/*
	 * return details by review record
	 */
	public String[] getTestSummary(String dirName) {
		try {
			File testDir = new File(dataDir, dirName);
			File testXML = new File(testDir, dirName + ".xml");

			// prepare file details category
			String operatorName = "";
			String recordcount = "";
			String objectcount = "";
			int documentcount = 0;
			int audiocount = 0;
			String fsize = "";
			String[] details = new String[6];

			Document xml = parser.parse(testXML);
			
			// retrieve XML node
			Node operatorNode = xml.getElementsByTagName("opname").item(0);
			if (operatorNode != null) operatorName = operatorNode.getTextContent();
			NodeList objects = xml.getElementsByTagName("object");
			if (objects != null) objectcount = "" + objects.getLength();
			NodeList reads = xml.getElementsByTagName("read");
			if (reads != null) recordcount = "" + reads.getLength();
			
			// checks the directory
			if (testDir.isDirectory()) {
				long length = 0;
				// filter files by file patterns and use it to count them
				for (File file : testDir.listFiles()) {
					// checks the file type
					if (file.getName().contains(".3gp")) audiocount++;
					if (file.getName().contains(".jpg") && !file.getName().contains("snapshot")) documentcount++;
					// calc the file size
					length += file.length();
				}
				fsize = formatSize(length);
				details[0] = fsize;
				details[1] = String.valueOf(audiocount);
				details[2] = String.valueOf(documentcount);
				details[3] = operatorName;
				details[4] = objectcount;
				details[5] = recordcount;
			}
			return details;
		} catch (Exception e) {
			Log.e("getDataFileDetails", e.getMessage());
		}
		return null;
	}
	
	/*
	 * returns test site details into string array
	 */
	public String[] getTestSiteDetails(String tsName) {
		try {
			if (tsName.equals("testsite")) {
				return new String[] {"", "", "", "", "", "", ""};
			}
			Document xml = parser.parse(new File(libDir, siteFileName));
			NodeList testsites =  xml.getElementsByTagName("testsites").item(0).getChildNodes();
			String[] testsiteDetails = new String[7];
			for (int i = 0; i < testsites.getLength(); i++) {
				Node tsNode = testsites.item(i).getFirstChild();
				if (tsName.equals(tsNode.getFirstChild().getNodeValue())) {
					NodeList details = xml.getElementsByTagName("site").item(i).getChildNodes();
					testsiteDetails[0] = details.item(1).getTextContent();
					testsiteDetails[1] = details.item(2).getTextContent();
					testsiteDetails[2] = details.item(3).getTextContent();
					testsiteDetails[3] = details.item(4).getTextContent();
					testsiteDetails[4] = details.item(5).getTextContent();
					testsiteDetails[5] = details.item(6).getTextContent();
					testsiteDetails[6] = details.item(7).getTextContent();
					return testsiteDetails;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/*
	 * returns testsite details saved in test xml
	 */
	public String[] readSiteDetails() {
		try {
			File testXML = new File(testDir, testFileName);
			Document xml = parser.parse(testXML);
			// testsite details
			NodeList details = xml.getElementsByTagName("testsite").item(0).getChildNodes();
			return new String[] {
					details.item(1).getTextContent(),
					details.item(2).getTextContent(),
					details.item(3).getTextContent(),
					details.item(4).getTextContent(),
					details.item(5).getTextContent(),
					details.item(6).getTextContent(),
					details.item(7).getTextContent()
			};
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/*
	 * remove a test site given by name
	 */
	public boolean removeTestSite(String tsName) {
		try {
			File testsiteXML = new File(libDir, siteFileName);
			Document xml = parser.parse(testsiteXML);
			Node parent = xml.getElementsByTagName("testsites").item(0);

			// list available test sites and checks each one of them
			NodeList sites = parent.getChildNodes();
			for (int i = 0; i < sites.getLength(); i++) {
				Node siteNode = sites.item(i);
				Node siteDetails = siteNode.getFirstChild();
				if (tsName.equals(siteDetails.getFirstChild().getNodeValue())) {
					// removes node if exists
					parent.removeChild(siteNode);
				}
			}
			// write into XML file
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			DOMSource source = new DOMSource(xml);
			StreamResult result = new StreamResult(new FileOutputStream(testsiteXML));
			transformer.transform(source, result);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	// test site detail values
	// 0 = site name
	// 1 = contact name
	// 2 = address
	// 3 = city
	// 4 = state
	// 5 = zip code
	// 6 = phone
	// 7 = fax
	/*
	 * finds and retrieves test site records from previous test file
	 */
	public String[] readSiteOfTest(String testName) {
		File readDir = new File(dataDir+"/"+testName);
		String fileName = testName + ".xml";
		File readXML = new File(readDir, fileName);
		try {
			// runs loading on xml
			Document xml = parser.parse(readXML);
			// bundle test sites data
			NodeList details = xml.getElementsByTagName("testsite").item(0).getChildNodes();
			String[] siteDetails = new String[details.getLength()];
			for(int i=0 ; i < details.getLength() ; i++){
				siteDetails[i] = details.item(i).getTextContent();
	        }
			return siteDetails;
		} catch (Exception e) {
			Log.e(logTag, e.getMessage());
		}
		return null;
	}

	/*
	 * find and retrieves operator records from previous test file
	 */
	public String[] readTestOperator(String testName) {
		File tdir = new File(dataDir+"/"+testName);
		String tfname = testName + ".xml";
		File txml = new File(tdir, tfname);
		String[] opDetails = new String[3];
		try {
			// runs loading on xml
			Document xml = parser.parse(txml);
			// bundle operation details
			Node opNodeName = xml.getElementsByTagName("opname").item(0);
			Node opNodeExt = xml.getElementsByTagName("extension").item(0);
			Node opNodeEm = xml.getElementsByTagName("email").item(0);
			// set name, extension and email into bundle
			opDetails[0] = (opNodeName != null)? opNodeName.getTextContent() : "";
			opDetails[1] = (opNodeExt != null)? opNodeExt.getTextContent() : "";
			opDetails[2] = (opNodeEm != null)? opNodeEm.getTextContent() : "";
			return opDetails;
		} catch (Exception e) {
			Log.e(logTag, e.getMessage());
		}
		return null;
	}
	
	/*
	 * retrieves operator records from current test file
	 */
	public String[] readCurrentOperator() {
		File testXML = new File(testDir, testFileName);
		String[] opDetails = new String[3];
		try {
			Document xml = parser.parse(testXML);
			Node opNodeName = xml.getElementsByTagName("opname").item(0);
			Node opNodeExt = xml.getElementsByTagName("extension").item(0);
			Node opNodeEm = xml.getElementsByTagName("email").item(0);
			// set name, extension and email into bundle
			opDetails[0] = (opNodeName != null)? opNodeName.getTextContent() : "";
			opDetails[1] = (opNodeExt != null)? opNodeExt.getTextContent() : "";
			opDetails[2] = (opNodeEm != null)? opNodeEm.getTextContent() : "";
			return opDetails;
		} catch (Exception e) {
			Log.e(logTag, e.getMessage());
		}
		return new String[] {"", "", ""};
	}
	
	/*
	 * add new reading to current object
	 */
	public void addReading(String distance, String date, String r, String rc, String c, String l) {
		try {
			if (objectId.equals("")) {
				// selects the object then updates
				if (hasObject("object")) objectId = "object";
				// not exists, then add new object
				else addObject("object");
			}
			File testXML = new File(testDir, testFileName);
			Document xml = parser.parse(testXML);
			// seek to append read
			Node objectload = findObjectNode(xml);
			// add new read
			Element newRead = xml.createElement("read");
			objectload.appendChild(newRead);
			// add reading values into new node
			newRead.appendChild(createTextElement("number", distance, xml));
			newRead.appendChild(createTextElement("date", date, xml));
			newRead.appendChild(createTextElement("r", r, xml));
			newRead.appendChild(createTextElement("rc", rc, xml));
			newRead.appendChild(createTextElement("c", c, xml));
			newRead.appendChild(createTextElement("l", l, xml));
			
			// init XML file transformer to write the file
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			DOMSource source = new DOMSource(xml);
			FileOutputStream out = new FileOutputStream(testXML);
			try {
				StreamResult result = new StreamResult(out);
				transformer.transform(source, result);
			} finally {
				out.close();
			}
			lastReading = distance;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * write location updates to specified object
	 */
	public void updateReading(String[] args) {
		try {
			File testXML = new File(testDir, testFileName);
			Document xml = parser.parse(testXML);
			// seek to find object among list
			NodeList details = xml.getElementById(args[0]).getChildNodes();
			DecimalFormatSymbols newSymbol = new DecimalFormatSymbols(Locale.getDefault());
			newSymbol.setDecimalSeparator('.');
			DecimalFormat format = new DecimalFormat("#.000000", newSymbol);
			format.setRoundingMode(RoundingMode.DOWN);
			// longititude
			Double tPar = Double.parseDouble(args[1]);
			details.item(1).setTextContent(format.format(tPar));
			// latitude
			tPar = Double.parseDouble(args[2]);
			details.item(2).setTextContent(format.format(tPar));
			// altitude
			if (args[3].contains("m")) details.item(3).setTextContent(args[3]);
			else {
				tPar = Double.parseDouble(args[3]);
				details.item(3).setTextContent(tPar.intValue() + " m");
			}
			// accuracy
			if (args[4].contains("m")) details.item(4).setTextContent(args[4]);
			else details.item(4).setTextContent("\u00b1" + args[4] + " m");
			
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			DOMSource source = new DOMSource(xml);
			StreamResult result = new StreamResult(new FileOutputStream(testXML));
			transformer.transform(source, result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * hold last reading value before the updates
	 */
	public String getLastReading() {
		return lastReading;
	}

	/*
	 * add new object record to XML
	 */
	public void addObject(String objName) {
		try {
			// add object name to be updated
			objectId = objName;
			// open test file 
			File testXML = new File(testDir, testFileName);
			Document xml = parser.parse(testXML);
			// find the objects node
			Node objectNode = xml.getElementsByTagName("objects").item(0);
			// formulates object into XML <object>
			Element object = xml.createElement("object");
			objectNode.appendChild(object);
			object.setAttribute("id", objectId);
			object.appendChild(createTextElement("name", objectId, xml));
			object.appendChild(createTextElement("longititude", "", xml));
			object.appendChild(createTextElement("latitude", "", xml));
			object.appendChild(createTextElement("altitude", "", xml));
			object.appendChild(createTextElement("accuracy", "", xml));
			// add records node
			object.appendChild(createTextElement("readings", "", xml));
			// init XML file transformer to write the file
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			DOMSource source = new DOMSource(xml);
			FileOutputStream out = new FileOutputStream(testXML);
			try {
				StreamResult result = new StreamResult(out);
				transformer.transform(source, result);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * check and retrieve object ids for specified test
	 */
	public List<String> getObjectIdList() {
		List<String> objectnames = new ArrayList<String>();
		try {
			File testXML = new File(testDir, testFileName);
			Document xml = parser.parse(testXML);
			// list object record
			Node objectNode = xml.getElementsByTagName("objects").item(0);
			NodeList objects = objectNode.getChildNodes();
			for (int i = 0; i < objects.getLength(); i++) {
				// retrieves object and append id into string list
				objectnames.add(objects.item(i).getFirstChild().getTextContent());
			}
			return objectnames;
		} catch (Exception e) {
			e.printStackTrace();
		}
		objectnames.add("");
		return objectnames;
	}
	
	/*
	 * check and retrieve object ids for specified test
	 */
	public String[] getObjectIds() {
		try {
			File testXML = new File(testDir, testFileName);
			Document xml = parser.parse(testXML);
			// list object record
			Node objectNode = xml.getElementsByTagName("objects").item(0);
			NodeList objects = objectNode.getChildNodes();
			String[] objectnames = new String[objects.getLength()];
			for (int i = 0; i < objects.getLength(); i++) {
				// retrieves object and append id into string list
				objectnames[i] = objects.item(i).getFirstChild().getTextContent();
			}
			return objectnames;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/*
	 * returns Long, Lat, Alt and Accuracy into a string array
	 */
	public String[] readObjectDetails(String oname) {
		try {
			File testXML = new File(testDir, testFileName);
			Document xml = parser.parse(testXML);
			// seek to object with given id
			NodeList details = xml.getElementById(oname).getChildNodes();
			String[] coordinate = new String[4];
			if (details.getLength() > 2) {
				coordinate[0] = details.item(1).getTextContent();
				coordinate[1] = details.item(2).getTextContent();
				coordinate[2] = details.item(3).getTextContent();
				coordinate[3] = details.item(4).getTextContent();
			} else {
				coordinate[0] = "";
				coordinate[1] = "";
				coordinate[2] = "";
				coordinate[3] = "";
			}
			return coordinate;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/*
	 * returns Long, Lat, Alt and Accuracy into a string array
	 */
	public String[] readObjectDetailsIn(String oname, String testName) {
		try {
			String tfname = testName + ".xml";
			File testdir = new File(dataDir + "/" + testName);
			File testXML = new File(testdir, tfname);
			Document xml = parser.parse(testXML);
			// seek to object with given id
			NodeList details = xml.getElementById(oname).getChildNodes();
			String[] coordinate = new String[4];
			if (details.getLength() > 2) {
				coordinate[0] = details.item(1).getTextContent();
				coordinate[1] = details.item(2).getTextContent();
				coordinate[2] = details.item(3).getTextContent();
				coordinate[3] = details.item(4).getTextContent();
			} else {
				coordinate[0] = "";
				coordinate[1] = "";
				coordinate[2] = "";
				coordinate[3] = "";
			}
			return coordinate;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/*
	 * returns an array of object ids from specified test
	 */
	public String[] listObjectIds(String testName) {
		// open test xml file and fetch object list
		try {
			String fileName = testName + ".xml";
			File testdir = new File(dataDir + "/" + testName);
			File testXML = new File(testdir, fileName);
			Document xml = parser.parse(testXML);
			NodeList objects = xml.getElementsByTagName("objects").item(0).getChildNodes();
			String[] objectnames = new String[objects.getLength()];
			for (int i = 0; i < objects.getLength(); i++) {
				// retrieves object and append id into string list
				objectnames[i] = objects.item(i).getFirstChild().getTextContent();
			}
			return objectnames;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	/*
	 * get list of tests from data folder
	 */
	public ArrayList<FileItem> listTests() {
		try {
			String[] testNames = dataDir.list();
			Arrays.sort(testNames);
			ArrayList<FileItem> testDirs = new ArrayList<FileItem>();
			for (int idx = 0; idx < testNames.length; idx++) {
				FileItem fileItem = new FileItem(testNames[idx]);
				testDirs.add(fileItem);
			}
			return testDirs;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/*
	 * delete targeted test
	 */
	public void deleteTest(String dirName) {
		File deleteDir = new File(dataDir+"/"+dirName);
		try {
			if (deleteDir.isDirectory()) {
				for (File file : deleteDir.listFiles()) {
					file.delete();
				}
			}
			deleteDir.delete();
		} catch (Exception e) {
			Log.e("deletDataFile", e.getMessage());
		}
	}
	
	/*
	 * delete an object in <objects></objects> with its files
	 */
	public boolean deleteObject(String objName) {
		try {
			File testXML = new File(testDir, testFileName);
			Document xml = parser.parse(testXML);
			// remove object node
			Node objectNode = xml.getElementsByTagName("objects").item(0);
			objectNode.removeChild(xml.getElementById(objName));
			// update record XML
			// init XML file transformer to write the file
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			DOMSource source = new DOMSource(xml);
			StreamResult result = new StreamResult(new FileOutputStream(testXML));
			transformer.transform(source, result);
			
			// deletes associated image
			File targetImg = getObjectImage(objName);
			if (targetImg.exists()) targetImg.delete();
			
			// deletes associated audio annotation
			String annoName = AppUtils.sanitizeFileName(objName);
			File targetDir = testDir;
			if (targetDir.isDirectory()) {
				for (String fileName : targetDir.list()) {
					if (fileName.contains("object_"+annoName)) {
						File annoFile = new File(targetDir, fileName);
						if (annoFile.exists()) {
							annoFile.delete();
						}
					}
				}
			}
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/*
	 * returns object image file from given object id
	 */
	public File getObjectImage(String oid) {
		String filename = AppUtils.sanitizeFileName(oid) + ".jpg";
		return new File(testDir, filename);
	}
	
	/*
	 * returns object image file from given object id
	 */
	public File getObjectImageFileIn(String test, String oid) {
		File targetDir = new File(dataDir + "/" + test);
		String filename = AppUtils.sanitizeFileName(oid) + ".jpg";
		return new File(targetDir, filename);
	}
	
	/*
	 * list readings stored on targeted objectId
	 */
	public ArrayList<ObjectItem> listReadingsForObject(String target) {
		try {
			File testXML = new File(testDir, testFileName);
			Document xml = parser.parse(testXML);
			// initialize array list of item bundles
			ArrayList<ObjectItem> readingData = new ArrayList<ObjectItem>();
			// list object record
			Node objectNode = xml.getElementsByTagName("objects").item(0);
			NodeList objects = objectNode.getChildNodes();
			// walk through objects list
			for (int i = 0; i < objects.getLength(); i++) {
				Node thisObject = objects.item(i);
				String thisName = thisObject.getFirstChild().getTextContent();
				if (target.equals(thisName)) { // found match
					NodeList details = thisObject.getLastChild().getChildNodes();
					// walk through records
					for (int j = 0; j < details.getLength(); j++) {
						Node nodeGrp = details.item(j);
						Node newItem = nodeGrp.getFirstChild();
						Node newItemR = newItem.getNextSibling();
						Node newItemRC = newItemR.getNextSibling();
						Node newItemC = newItemRC.getNextSibling();
						Node newItemL = newItemC.getNextSibling();
						Node newItemD = newItemL.getNextSibling();
						
						// check if annotation exists
						String filepathAnnotation = "object_" +
								AppUtils.sanitizeFileName(thisName) +
								"_test-" + newItem.getTextContent() +
								"_annotation.3gp";
						File annotationFile = new File(testDir, filepathAnnotation);
						String annotationName = "";
						if (annotationFile.exists()) {
							annotationName = annotationFile.toString();
						}
						
						// do listing for this node in nodelist
						ObjectItem thisItem = new ObjectItem(
								target,
								newItem.getTextContent(), newItemR.getTextContent(), newItemRC.getTextContent(),
								newItemC.getTextContent(), newItemL.getTextContent(), newItemD.getTextContent(),
								annotationName
							);
						readingData.add(thisItem);
					}
				}
			}
			return readingData;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}	
	

	/*
	 * list readings stored on targeted object from targeted test
	 */
	public ArrayList<ObjectItem> loadReadings(String targetTest, String target) {
		try {
			File readTestDir = new File(dataDir + "/" + targetTest);
			String fileName = targetTest + ".xml";
			File testXML = new File(readTestDir, fileName);
			Document xml = parser.parse(testXML);
			// initialize array list of item bundles
			ArrayList<ObjectItem> readingData = new ArrayList<ObjectItem>();
			// list object record
			Node objectNode = xml.getElementsByTagName("objects").item(0);
			NodeList objects = objectNode.getChildNodes();
			// walk through objects list
			for (int i = 0; i < objects.getLength(); i++) {
				Node thisObject = objects.item(i);
				String thisName = thisObject.getFirstChild().getTextContent();
				if (target.equals(thisName)) { // found match
					NodeList details = thisObject.getLastChild().getChildNodes();
					// walk through records
					for (int j = 0; j < details.getLength(); j++) {
						Node nodeGrp = details.item(j);
						Node newItem = nodeGrp.getFirstChild();
						Node newItemR = newItem.getNextSibling();
						Node newItemRC = newItemR.getNextSibling();
						Node newItemC = newItemRC.getNextSibling();
						Node newItemL = newItemC.getNextSibling();
						Node newItemD = newItemL.getNextSibling();
						
						// check if annotation exists
						String filepathAnnotation = "object_" +
								AppUtils.sanitizeFileName(thisName) +
								"_test-" + newItem.getTextContent() +
								"_annotation.3gp";
						File annotationFile = new File(readTestDir, filepathAnnotation);
						String annotationName = "";
						if (annotationFile.exists()) {
							annotationName = annotationFile.toString();
						}
						
						// do listing for this node in nodelist
						ObjectItem thisItem = new ObjectItem(
								target,
								newItem.getTextContent(), newItemR.getTextContent(), newItemRC.getTextContent(),
								newItemC.getTextContent(), newItemL.getTextContent(), newItemD.getTextContent(),
								annotationName
							);
						readingData.add(thisItem);
					}
				}
			}
			return readingData;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/*
	 * returns image file of current object
	 */
	public File getCurrentObjectImage() {
		String filename = AppUtils.sanitizeFileName(objectId) + ".jpg";
		return new File(testDir, filename);
	}
	
	/*
	 * returns object id
	 */
	public String getObjectId() {
		return objectId;
	}

	/*
	 * sets object id
	 */
	public void setObjectId(String oid) {
		objectId = oid;
	}

	/*
	 * returns object identifier in filename method 
	 */
	public String getObjectKey(){
		return AppUtils.sanitizeFileName(objectId);
	}
	
	/*
	 * returns test folder
	 */
	public File getTestDir() {
		return testDir;
	}
	
	/*
	 * returns site name
	 */
	public String getSiteName() {
		return siteName;
	}
	
	/*
	 * returns company folder
	 */
	public File getCompanyDir() {
		return companyDir;
	}
	
	/*
	 * createCompanyFile
	 * generates an empty company xml file if it doesn't exist yet.
	 */
	public boolean createCompanyFile() {
		// check if file exists, then don't overwrite
		try {
			File companyXML = new File(libDir, companyFileName);
			if (companyXML.exists()) return true;
			// init a new document
			Document xml = parser.newDocument();
			// root node for companydata
			Element docRoot = xml.createElement("companydata");
			xml.appendChild(docRoot);
			// formulates details into XML <companydetails>
			Element details = xml.createElement("companydetails");
			docRoot.appendChild(details);
			details.appendChild(createTextElement("company", "", xml));
			details.appendChild(createTextElement("address", "", xml));
			details.appendChild(createTextElement("city", "", xml));
			details.appendChild(createTextElement("state", "", xml));
			details.appendChild(createTextElement("zipcode", "", xml));
			details.appendChild(createTextElement("phone", "", xml));
			details.appendChild(createTextElement("fax", "", xml));
			// create empty <operators/> 
			docRoot.appendChild(xml.createElement("operators"));
			// init XML file transformer
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			DOMSource source = new DOMSource(xml.getDocumentElement());
			// convert result transformation into string
			ByteArrayOutputStream xmlString = new ByteArrayOutputStream();
			StreamResult result = new StreamResult(xmlString);
			transformer.transform(source, result);
			String xmlOutput = xmlString.toString();
			// init an output stream
			FileOutputStream fileout = new FileOutputStream(companyXML);
			fileout.write(xmlOutput.getBytes());
			fileout.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/*
	 * get operator details into string array
	 * details[0] = extension
	 * details[1] = email
	 */
	public String[] getOperatorDetails(String opName) {
		try {
			if (opName.equals("operator")) return new String[] {"", ""};
			Document xml = parser.parse(new File(libDir, companyFileName));
			// list operator nodes
			Node operatorNodes = xml.getElementsByTagName("operators").item(0);
			NodeList operatorList = operatorNodes.getChildNodes();
			String[] opDetails = new String[2];
			for (int i = 0; i < operatorList.getLength(); i++) {
				Node opNode = operatorList.item(i);
				Node details = opNode.getFirstChild();
				if (opName.equals(details.getFirstChild().getNodeValue())) {
					// read extension and email of matching operator
					Node targetOp = xml.getElementsByTagName("operator").item(i);
					NodeList opData = targetOp.getChildNodes();
					opDetails[0] = opData.item(1).getTextContent();
					opDetails[1] = opData.item(2).getTextContent();
					return opDetails;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new String[] {"", "", ""};
	}

	/*
	 * readCompanyDetails
	 * seek xml file and get company details returned
	 */
	public String[] readCompanyDetails() {
		try {
			String[] companyDetails = new String[7];
			File companyXML = new File(libDir, companyFileName);
			Document xml = parser.parse(companyXML);
			companyDetails[0] = xml.getElementsByTagName("company").item(0).getTextContent();
			companyDetails[1] = xml.getElementsByTagName("address").item(0).getTextContent();
			companyDetails[2] = xml.getElementsByTagName("city").item(0).getTextContent();
			companyDetails[3] = xml.getElementsByTagName("state").item(0).getTextContent();
			companyDetails[4] = xml.getElementsByTagName("zipcode").item(0).getTextContent();
			companyDetails[5] = xml.getElementsByTagName("phone").item(0).getTextContent();
			companyDetails[6] = xml.getElementsByTagName("fax").item(0).getTextContent();
			return companyDetails;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/*
	 * updateCompanyDetails
	 * writes given company details into company xml file
	 */
	public boolean updateCompanyDetails(String company, String address, String city, String state,
										String zipcode, String phone, String fax) {
		try {
			Document xml = parser.parse(new File(libDir, companyFileName));
			xml.getElementsByTagName("company").item(0).setTextContent(company);
			xml.getElementsByTagName("address").item(0).setTextContent(address);
			xml.getElementsByTagName("city").item(0).setTextContent(city);
			xml.getElementsByTagName("state").item(0).setTextContent(state);
			xml.getElementsByTagName("zipcode").item(0).setTextContent(zipcode);
			xml.getElementsByTagName("phone").item(0).setTextContent(phone);
			xml.getElementsByTagName("fax").item(0).setTextContent(fax);
			// write into XML file
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			DOMSource source = new DOMSource(xml);
			File companyXML = new File(libDir, companyFileName);
			StreamResult result = new StreamResult(new FileOutputStream(companyXML));
			transformer.transform(source, result);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/*
	 * createTestSitesFile
	 * create empty test sites list xml file.
	 */
	public boolean createTestSitesFile() {
		// checks if test sites list already exists
		try {
			File testsiteXML = new File(libDir, siteFileName);
			if (testsiteXML.exists()) return true;
			
			// init a new document
			Document xml = parser.newDocument();
			// create empty <testsites/> 
			xml.appendChild(xml.createElement("testsites"));
			// init XML file transformer
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			DOMSource source = new DOMSource(xml);
			StreamResult result = new StreamResult(new FileOutputStream(testsiteXML));
			transformer.transform(source, result);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/*
	 * returns snapshot image file of current test
	 */
	public File getSnapshotFile() {
		String filename = AppUtils.sanitizeFileName("snapshot") + ".jpg";
		return new File(testDir, filename);
	}
	
	/*
	 * returns snapshot image file of targeted test
	 */
	public File getSnapshotFileIn(String targetTest) {
		String filename = AppUtils.sanitizeFileName("snapshot") + ".jpg";
		return new File(dataDir + "/" + targetTest, filename);
	}
	
	/*
	 * delete snapshot immage if already existing
	 */
	public void deleteSnapshot() {
		String filename = AppUtils.sanitizeFileName("snapshot") + ".jpg";
		File targetImg = new File(testDir, filename);
		if (targetImg.exists()) targetImg.delete();
	}

	/*
	 * returns model and serial of the equipment saved in targeted test
	 */
	public String[] readTestEquipment(String testName) {
		try {
			Document xml = parser.parse(new File(dataDir + "/" + testName, testName + ".xml"));
			Node model = xml.getElementsByTagName("model").item(0);
			Node serial = xml.getElementsByTagName("serial").item(0);
			return new String[] {
					(model != null)? model.getTextContent() : "",
					(serial != null)? serial.getTextContent() : ""
			};
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new String[] {"", ""};
	}

	/*
	 * delete one reading, by its number, of an object in current test with its annotation
	 */
	public boolean deleteReading(String objName, String number) {
		try {
			File testXML = new File(testDir, testFileName);
			Document xml = parser.parse(testXML);
			Node readings = xml.getElementById(objName).getLastChild();
			NodeList reads = readings.getChildNodes();
			for (int i = 0; i < reads.getLength(); i++) {
				Node read = reads.item(i);
				if (number.equals(read.getFirstChild().getTextContent())) {
					readings.removeChild(read);
					Transformer transformer = TransformerFactory.newInstance().newTransformer();
					DOMSource source = new DOMSource(xml);
					StreamResult result = new StreamResult(new FileOutputStream(testXML));
					transformer.transform(source, result);
					File annoFile = getAnnotationFile(testDir, objName, number);
					if (annoFile.exists()) annoFile.delete();
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/*
	 * the voice note of a reading of an object in a test folder
	 */
	File getAnnotationFile(File dir, String objName, String number) {
		return new File(dir, "object_" + AppUtils.sanitizeFileName(objName) + "_test-" + number + "_annotation.3gp");
	}

	// the names the report builder reads a test by
	public String[] getObjectNames(String test) { return listObjectIds(test); }
	public String[] getCoordinates(String oname, String test) { return readObjectDetailsIn(oname, test); }
	public ArrayList<ObjectItem> getResults(String test, String oname) { return loadReadings(test, oname); }
	public File getPictureFile(String test, String oid) { return getObjectImageFileIn(test, oid); }
	public File getMapFile(String test) { return getSnapshotFileIn(test); }
	public String[] getOperatorInfo(String test) { return readTestOperator(test); }
	public String getEquipmentName() { return getEquipmentLabel(); }
	public String[] getCompanyInfo() { return readCompanyDetails(); }
	public String[] getSiteInfo(String test) { return readSiteOfTest(test); }
	public String getComments(String test) { return getCommentsIn(test); }
	public File getReportDirectory() { return getCompanyDir(); }
}
