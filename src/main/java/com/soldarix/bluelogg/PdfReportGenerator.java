/*
 * Builds a PDF test report from an HTML template in the app assets, fills its placeholders from a
 * ResultStore, three chart image files and a brand image, and renders the result to an A4 document
 * with iText's XML worker. prepareDirectories must run first: it creates the company, report and
 * temp folders on external storage and sets the directory fields that generatePdf and getTempDir
 * use. generatePdf reports the outcome to the handler, and on success it removes the temp folder
 * and passes the file to shareReport. The activity must be an MD10KVx, because the table rows are
 * formatted through its methods.
 */
package com.soldarix.bluelogg;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.itextpdf.text.Document;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.tool.xml.XMLWorkerHelper;
import com.soldarix.bluelogg.extended.ReportSharer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;

public class PdfReportGenerator extends ReportSharer {
    private final String tag = "Report";
    /**
     * Handler that receives message 4 when generatePdf ends.
     */
    private MD10KVx.MessageHandler callback;
    private File reportDir;
    private File tempDir;
    private File companyDir;
    /**
     * Name of the subfolder under the company folder where reports and the temp folder live.
     */
    private String folderName;

    /**
     * Constructor.
     *
     * @param activity Activity that called this method
     */
    public PdfReportGenerator(Activity activity, MD10KVx.MessageHandler callback, String folderName) {
        // activity is a field inherited from ReportSharer; it supplies strings, assets, resources
        // and package info.
        this.activity = activity;
        this.callback = callback;
        this.folderName = folderName;
    }

    /**
     * Any exception is logged and ends generation, and the callback receives message 4 with arg1 0
     * and "ERROR"; a successful run sends arg1 1 and "DONE", then calls shareReport.
     */
    public void generatePdf(ResultStore result, File resistanceChart, File voltageChart, File currentChart) {
        File image = null;
        FileOutputStream pdfOut = null;
        FileOutputStream fos = null;
        try {
            Log.e(tag, "TEST NUMBER: " + result.getTestNumber());
            // The file name uses the raw date string from the result, while the {DATE} field is
            // reformatted below.
            String fileName = "Report_" + result.getModel() + "_" + result.getSerial() + "_" + result.getTestNumber() + "_" + result.getDate() + ".pdf";
            File pdfReport = new File(reportDir + "/" + fileName);
            // A4 page with margins of 25 points on the left, right and top and 15 at the bottom.
            Document pdf = new Document(PageSize.A4, 25, 25, 25, 15);
            pdfOut = new FileOutputStream(pdfReport);
            PdfWriter writer = PdfWriter.getInstance(pdf, pdfOut);
            pdf.open();
            pdf.addTitle(activity.getString(R.string.md_insulation_test_report));
            InputStream is = activity.getAssets().open("template.html");
            // readLine drops the line breaks, so the template is joined into one line of markup
            // before parsing.
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            try {
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
            } finally {
                br.close();
            }
            XMLWorkerHelper helper = XMLWorkerHelper.getInstance();
            String html = sb.toString();
            // Each replace substitutes every occurrence of its placeholder; a placeholder the
            // template lacks changes nothing.
            html = html.replace("{TITLE}", activity.getString(R.string.md_insulation_test_report));
            html = html.replace("{LB_MODEL}", activity.getString(R.string.md_model).toUpperCase(Locale.getDefault()));
            html = html.replace("{MODEL}", result.getModel());
            html = html.replace("{LB_SERIAL}", activity.getString(R.string.md_serial).toUpperCase(Locale.getDefault()));
            html = html.replace("{SERIAL}", result.getSerial());
            html = html.replace("{LB_DATE}", activity.getString(R.string.md_test_date).toUpperCase(Locale.getDefault()));
            // The first three underscore-separated tokens are written in reverse order with
            // slashes, and the fourth becomes hours:minutes. A four-character token such as 0930
            // gives 09:30; any other length takes one hour digit, so 930 gives 9:30. A fourth
            // token shorter than three characters throws and ends in the ERROR message; with fewer
            // than four tokens the raw string is used.
            String[] tokens = result.getDate().split("_");
            if (tokens.length >= 4) {
                String date = tokens[2] + "/" + tokens[1] + "/" + tokens[0];
                String time = "";
                if (tokens[3].length() == 4) {
                    time = tokens[3].substring(0, 2) + ":" + tokens[3].substring(2, 4);
                } else {
                    time = tokens[3].substring(0, 1) + ":" + tokens[3].substring(1, 3);
                }
                html = html.replace("{DATE}", date + " " + time);
            } else {
                html = html.replace("{DATE}", result.getDate());
            }
            html = html.replace("{LB_TEST_NUM}", activity.getString(R.string.md_test_number).toUpperCase(Locale.getDefault()));
            html = html.replace("{TEST NUMBER}", result.getTestNumber());
            html = html.replace("{LB_LATITUDE}", activity.getString(R.string.md_latitude));
            html = html.replace("{LATITUDE}", result.getGpsLatitude());
            html = html.replace("{LB_LONGITUDE}", activity.getString(R.string.md_longitude));
            html = html.replace("{LONGITUDE}", result.getGpsLongitude());
            html = html.replace("{LB_ALTITUDE}", activity.getString(R.string.md_altitude));
            String altitude = result.getGpsAltitude();
            // Units are added only to non-empty values, so a missing altitude or accuracy leaves
            // the field blank rather than showing a bare unit. Accuracy also gets a plus-minus
            // prefix.
            altitude = altitude.equals("") ? altitude : altitude + " m";
            html = html.replace("{ALTITUDE}", altitude);
            html = html.replace("{LB_GPS_ACCURACY}", activity.getString(R.string.md_gps_accuracy));
            String accuracy = result.getGpsAccuracy();
            accuracy = accuracy.equals("") ? accuracy : "\u00b1" + accuracy + " m";
            html = html.replace("{GPS_ACCURACY}", accuracy);
            html = html.replace("{DAI}", result.getDai());
            html = html.replace("{PI}", result.getPi());
            html = html.replace("{SVT}", result.getSvt());
            html = html.replace("{LB_CAP}", activity.getString(R.string.md_capacitance).toUpperCase(Locale.getDefault()));
            html = html.replace("{CAP}", result.getCapacitance());

            html = html.replace("{LB_MEASURED_VALUES}", activity.getString(R.string.md_measured_values));
            // Image placeholders receive absolute file paths, so the template refers to the images
            // on disk.
            html = html.replace("{PICTURE}", result.getJpgFile().getAbsolutePath());
            html = html.replace("{RESISTANCE CHART}", resistanceChart.getAbsolutePath());
            html = html.replace("{VOLTAGE CHART}", voltageChart.getAbsolutePath());
            html = html.replace("{CURRENT CHART}", currentChart.getAbsolutePath());

            Log.e(tag, "DEBUG E");
            String substring;
            ArrayList<ResultStore.Result> resultStore = result.getResults();
            String table = "<table>";
            // Header row of the measurement table, with columns for time, resistance, voltage and
            // current.
            substring = "<tr><td class=\"style-cell-values-25\">mm:ss</td>" +
                            "<td class=\"style-cell-values-25\">R</td>" +
                            "<td class=\"style-cell-values-25\">V</td>" +
                            "<td class=\"style-cell-values-25\">A</td></tr>";
            table += substring;
            // The cast throws if the activity is not an MD10KVx, and the catch block turns that
            // into the ERROR message.
            MD10KVx act = (MD10KVx) activity;
            // Sampling step so that the table holds at most about 85 rows
            int ite = 1;
            // For 200 samples the step is 199 / 85 + 1 = 3, so the loop lists indices 0, 3, ...,
            // 198, which is 67 rows. With 85 samples or fewer the step stays 1 and every sample is
            // listed.
            if (resultStore.size() > 85) {
                ite = (resultStore.size() - 1) / 85 + 1;
            }
            Log.e(tag, "COUNT: " + resultStore.size());
            Log.e(tag, "MAX: " + ite);
            Log.e(tag, "ITE: " + resultStore.size() / ite);
            for (int i = 0; i < resultStore.size(); i += ite) {
                // Time is in milliseconds, so 125000 gives 02:05. All three values are parsed from
                // strings, and a non-numeric entry throws and ends in the ERROR message.
                int timer = Integer.parseInt(resultStore.get(i).getTime());
                float resistance = Float.valueOf(resultStore.get(i).getResistance());
                float voltage = Float.valueOf(resultStore.get(i).getVoltage());
                String time = String.format(Locale.getDefault(), "%02d", timer / 1000 / 60) + ":" + String.format(Locale.getDefault(), "%02d", (timer / 1000) % 60);
                String res = act.formatResistance(resistance);
                // Voltage is divided by 1000 and labelled kV, so the stored value is in volts.
                String vol = act.formatTwoDecimals(Float.valueOf(voltage / 1000)) + " kV";
                // Current is the float quotient of act.roundCurrent(voltage) over resistance. A
                // zero resistance gives infinity or NaN rather than an exception.
                String cur = act.formatCurrent(act.roundCurrent(voltage) / resistance);
                substring = "<tr><td class=\"style-cell-values-25\">" + time + "</td>" +
                                "<td class=\"style-cell-values-25\">" + res.replace("\u03A9", "<span class=\"style-symbol\">W</span>") + "</td>" +
                                "<td class=\"style-cell-values-25\">" + vol + "</td>" +
                                "<td class=\"style-cell-values-25\">" + cur + "</td></tr>";
                table += substring;
            }
            // When rows were skipped, the last sample is appended so the table ends at the final
            // reading, unless it already fell on the step.
            if (ite != 1 && (resultStore.size() - 1) % ite != 0) {
                // With 200 samples and a step of 3 the loop stops at index 198. Since 199 % 3 is
                // 1, this block adds index 199 as the 68th row.
                int timer = Integer.parseInt(resultStore.get(resultStore.size() - 1).getTime());
                float resistance = Float.valueOf(resultStore.get(resultStore.size() - 1).getResistance());
                float voltage = Float.valueOf(resultStore.get(resultStore.size() - 1).getVoltage());
                String time = String.format(Locale.US, "%02d", timer / 1000 / 60) + ":" + String.format(Locale.US, "%02d", (timer / 1000) % 60);
                String res = act.formatResistance(resistance);
                String vol = act.formatTwoDecimals(Float.valueOf(voltage / 1000)) + " kV";
                String cur = act.formatCurrent(act.roundCurrent(voltage) / resistance);
                substring = "<tr><td class=\"style-cell-values-25\">" + time + "</td>" +
                                "<td class=\"style-cell-values-25\">" + res.replace("\u03A9", "<span class=\"style-symbol\">W</span>") + "</td>" +
                                "<td class=\"style-cell-values-25\">" + vol + "</td>" +
                                "<td class=\"style-cell-values-25\">" + cur + "</td></tr>";
                table += substring;
            }
            table += "</table>";

            // The brand image is written to tempDir as a PNG because the template refers to images
            // by file path.
            Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.brand_report);
            image = new File(tempDir, "ic_brand.png");
            fos = new FileOutputStream(image);
            int sizeMax = 25;
            Log.e(tag, "IMAGE HEIGHT: " + bitmap.getHeight() + " " + bitmap.getWidth());
            // The scale is computed in floating point: a bitmap 60 high and 300 wide
            // gives scale 2.4 and width 125. Only the width and height placeholders are scaled; the
            // PNG is written at full size.
            float scale = bitmap.getHeight() / (float) sizeMax;
            int width = (int) (bitmap.getWidth() / scale);
            int height = sizeMax;
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            html = html.replace("{REPORT BRAND}", "" + image.getAbsolutePath());
            html = html.replace("{LB_WIDTH}", width + "");
            html = html.replace("{LB_HEIGHT}", height + "");
            String generated = activity.getString(R.string.md_report_generated);
            String bluelogg = activity.getString(R.string.app_name);
            String version = activity.getString(R.string.version);
            // getPackageInfo declares NameNotFoundException, which the general catch block
            // handles.
            PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            html = html.replace("{LB_GENERATED}", generated + "<br />" + bluelogg + "<br />" + version + ": " + pinfo.versionName);
            html = html.replace("{TABLE}", table);
            // Parsing writes the filled HTML into the open document through the writer, and
            // closing the document finishes the file.
            helper.parseXHtml(writer, pdf, new StringReader(html));
            pdf.close();
            // The temp folder, including the brand PNG, is removed only on success; getTempDir
            // recreates it on demand.
            if (tempDir.exists()) {
                File[] files = tempDir.listFiles();
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
                tempDir.delete();
            }

            // Message 4 with arg1 1 signals success; shareReport runs after this message is
            // queued.
            callback.obtainMessage(4, 1, -1, "DONE").sendToTarget();
            shareReport(pdfReport);
        } catch (Exception e) {
            Log.e(tag, "ERRO: " + e.getMessage());
            // On failure both streams are closed without hiding the original error, and the temp
            // folder and any partial PDF stay in place.
            closeQuietly(pdfOut);
            closeQuietly(fos);
            callback.obtainMessage(4, 0, -1, "ERROR").sendToTarget();
        }
    }

    /**
     * Close errors are swallowed so that cleanup inside the catch block cannot raise a second
     * exception.
     */
    private void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Check if external storage (sd card) is mounted.
     *
     * @return true if it is mounted
     */
    public boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false when external storage is not mounted or the report folder does not exist
     * afterwards. mkdir creates only one level, so the company folder is made before the report
     * folder, and the report folder before temp.
     */
    public boolean prepareDirectories() {
        if (!isExternalStorageMounted()) {
            return false;
        } else {
            File sdCard = Environment.getExternalStorageDirectory();
            String path = sdCard.toString();
            companyDir = new File(path + "/" + activity.getResources().getString(R.string.company));
            if (!companyDir.exists()) {
                companyDir.mkdir();
            }
            reportDir = new File(path + "/" + activity.getResources().getString(R.string.company) + "/" + folderName);
            tempDir = new File(reportDir + "/temp");
            if (!reportDir.exists()) {
                reportDir.mkdir();
            }
            if (!tempDir.exists()) {
                tempDir.mkdir();
            }
            if (reportDir.exists()) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Recreates any of the three folders that have been deleted, such as tempDir after a
     * successful generatePdf. The three fields are null until prepareDirectories has run, so that
     * call must come first.
     */
    public File getTempDir() {
        if (!companyDir.exists()) {
            companyDir.mkdir();
        }
        if (!reportDir.exists()) {
            reportDir.mkdir();
        }
        if (!tempDir.exists()) {
            tempDir.mkdir();
        }
        return tempDir;
    }
}
