package com.soldarix.bluelogg.em4058;

import android.content.Context;
import android.os.Environment;

import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.em4058.model.TestResult;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The EM4058 results of each site record, grouped by object (the test type they were measured
 * with), and the files and details the ODT report asks for. The screen records no operator, site
 * or company details, so the report keeps the template's text for those.
 */
public class DataManager {
    private final String equipmentName;
    private final File reportDir;
    private final LinkedHashMap<String, LinkedHashMap<String, ArrayList<TestResult>>> records = new LinkedHashMap<>();

    /**
     * Reports go to <external storage>/<company>/<model>, which is created here.
     */
    public DataManager(Context context, String model, String serial) {
        equipmentName = model + " - " + serial;
        reportDir = new File(Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.company) + "/" + model);
        reportDir.mkdirs();
    }

    public void addResult(String recordKey, String code, TestResult result) {
        if (!records.containsKey(recordKey))
            records.put(recordKey, new LinkedHashMap<String, ArrayList<TestResult>>());
        if (!records.get(recordKey).containsKey(code))
            records.get(recordKey).put(code, new ArrayList<TestResult>());
        records.get(recordKey).get(code).add(result);
    }

    public String[] getObjectNames(String recordKey) {
        if (!records.containsKey(recordKey))
            return new String[0];
        return records.get(recordKey).keySet().toArray(new String[0]);
    }

    public ArrayList<TestResult> getResults(String recordKey, String code) {
        return new ArrayList<>(records.get(recordKey).get(code));
    }

    /**
     * Longitude, latitude, altitude and accuracy; no fix is taken on this screen.
     */
    public String[] getCoordinates(String code, String recordKey) {
        return new String[] {"", "", "", ""};
    }

    public File getPictureFile(String recordKey, String code) {
        return new File(reportDir, recordKey + "_" + code + ".jpg");
    }

    public File getMapFile(String recordKey) {
        return new File(reportDir, recordKey + "_map.jpg");
    }

    public File getReportDirectory() {
        return reportDir;
    }

    public String getEquipmentName() {
        return equipmentName;
    }

    /**
     * Name, extension and e-mail of the operator.
     */
    public String[] getOperatorInfo(String recordKey) {
        return new String[] {"", "", ""};
    }

    public String[] getCompanyInfo() {
        return null;
    }

    public String[] getSiteInfo(String recordKey) {
        return null;
    }

    public String getComments(String recordKey) {
        return "";
    }
}
