/*
 * Builds a PDF test report for one Record by filling an HTML template from the app assets and
 * rendering the result with iText's XMLWorker. The template's brace-delimited placeholders are
 * replaced with labels, test metadata, result text, summary statistics, image paths and a
 * down-sampled measurement table, and the finished XHTML is rendered into an A4 document.
 * Progress, success and failure are posted to the given Handler as messages whose what is 0, 1 or
 * 2. On success the temp directory holding the exported logo is emptied and removed, and the file
 * is passed to shareReport. Any exception is logged, the partial file is removed if its stream was
 * still open, and the failure message is posted.
 */
package com.soldarix.bluelogg.chart;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import com.itextpdf.text.Document;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.tool.xml.XMLWorkerHelper;
import com.soldarix.device.Codec;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.extended.ReportSharer;
import com.soldarix.measurement.Measurement;
import com.soldarix.measurement.Metrics;
import com.soldarix.measurement.Record;
import com.soldarix.measurement.ValueFormat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ReportGenerator extends ReportSharer {

    /**
     * Receives the progress, success and failure messages; every message sent here carries arg1 1
     * and arg2 -1.
     */
    private Handler handler;

    /**
     * Directory the PDF is written into, under a name built from the record's title, subtitle and
     * timestamp in milliseconds.
     */
    private File outputDir;

    /**
     * Scratch directory for the logo PNG; after a successful render every file in it and then the
     * directory itself are deleted.
     */
    private File tempDir;

    /**
     * Log tag used when printing the stack trace of a failed generation.
     */
    private final String reportTag = "Report";

    /**
     * The activity field is inherited from ReportSharer and supplies strings, assets, drawables
     * and the package info for the version line.
     */
    public ReportGenerator(Activity activity, File outputDir, File tempDir, Handler handler) {
        this.activity = activity;
        this.handler = handler;
        this.outputDir = outputDir;
        this.tempDir = tempDir;
    }

    /**
     * Runs the whole generation on the calling thread. picture and pictureMap are inserted only
     * when those files exist, while both chart files are inserted by path unconditionally. The
     * record's history must be non-empty: with no samples the integer average divides by zero and
     * the method ends in the catch block.
     */
    void generateReport(Record selectedRecord, File picture, File pictureMap, File voltageSub, File currentSub) {
        FileOutputStream reportStream = null;
        File reportFile = null;
        try {
            handler.obtainMessage(0, 1, -1, "Creating file").sendToTarget();

            Measurement netMeas = selectedRecord.getMeasurement();
            // For example, title "A", subtitle "B" and a timestamp of 1000 ms give
            // "A_B_1000_report.pdf".
            String reportFilename = selectedRecord.getTitle() + "_" + selectedRecord.getSubtitle()
                    + "_" + selectedRecord.getTimestamp().getTime() + "_report.pdf";
            reportFile = new File(outputDir + "/" + reportFilename);

            // The document related objects.
            Document document = new Document(PageSize.A4, 25f, 25f, 25f, 15f);
            // Once this stream is open, the catch block is responsible for closing it and deleting
            // the partial file.
            reportStream = new FileOutputStream(reportFile);
            PdfWriter writer = PdfWriter.getInstance(document, reportStream);

            // Open the document to port the content.
            document.open();
            // Sets the document metadata title; the visible heading comes from the {TITLE}
            // placeholder instead.
            document.addTitle(activity.getString(R.string.dielectric_withstand_test));

            // Retrieving our report pattern.
            InputStream stream = activity.getAssets().open("HP60KV-template.html");
            // No charset is given, so the template is decoded with the platform default.
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            StringBuilder html = new StringBuilder();
            String strline, results, reason;
            String altitude = "", posAssurance = "", lattitude = "", longitude = "";

            // The four location strings stay empty unless getEfficiency() is positive, in which
            // case their placeholders are replaced by empty text.
            if (selectedRecord.getEfficiency() > 0) {
                altitude = selectedRecord.getAverageCurrent() + " m";
                posAssurance = "\u00B1" + selectedRecord.getEfficiency() + " m";
                lattitude = selectedRecord.getTotalCharge() + "";
                longitude = selectedRecord.getPeakPower() + "";
            }

            // The flag word is expanded through Codec into a bit array whose indices 0 to 3 drive
            // the reason and result texts, the same decoding TableAdapter.setResult uses.
            boolean[] bInfo = Codec.toBits(Codec.toBytes(selectedRecord.getFlagWord(), 4));

            // Bit 0 takes precedence over bit 1; with neither set the reason stays " - - - ".
            reason = " - - - ";
            if (bInfo[0]) reason = activity.getString(R.string.spark_detection).toUpperCase();
            else if (bInfo[1]) reason = activity.getString(R.string.overcurrent).toUpperCase();

            // Bits 2 and 3 both set give pass, only bit 3 gives fail, only bit 2 gives aborted,
            // and neither leaves " - - - ".
            results = " - - - ";
            if (bInfo[2] && bInfo[3]) results = activity.getString(R.string.pass);
            else if (!bInfo[2] && bInfo[3]) results = activity.getString(R.string.fail);
            else if (bInfo[2]) results = activity.getString(R.string.aborted);

            // readLine drops line terminators, so the template lines are joined with no separator
            // between them.
            try {
                while ((strline = reader.readLine()) != null)
                    html.append(strline);
            } finally {
                // Closing the reader also closes the asset stream, even when reading fails.
                reader.close();
            }

            handler.obtainMessage(0, 1, -1, "General info").sendToTarget();

            // Fetched here but used only at the end, to parse the finished HTML.
            XMLWorkerHelper worker = XMLWorkerHelper.getInstance();
            // Each replace swaps every occurrence of its placeholder, and a placeholder absent
            // from the template is left alone. The test mode indexes the hp60kv_op_modes array
            // with the record's page index, so an index outside the array throws and ends in the
            // catch block.
            html = new StringBuilder(
                    html.toString()
                    .replace("{TITLE}", activity.getString(R.string.dielectric_withstand_test).toUpperCase())
                    .replace("{LB_MODEL}", activity.getString(R.string.md_model).toUpperCase(Locale.getDefault()))
                    .replace("{MODEL}", selectedRecord.getTitle())
                    .replace("{LB_SERIAL}", activity.getString(R.string.md_serial).toUpperCase(Locale.getDefault()))
                    .replace("{SERIAL}", selectedRecord.getSubtitle())
                    .replace("{LB_DATE}", activity.getString(R.string.md_test_date).toUpperCase(Locale.getDefault()))
                    .replace("{DATE}", ValueFormat.formatDateCoded(selectedRecord.getTimestamp(), netMeas.getCount(), netMeas.getInterval()))
                    .replace("{LB_TEST_MODE}", activity.getString(R.string.md_mode).toUpperCase(Locale.getDefault()))
                    .replace("{TEST MODE}", activity.getResources().getStringArray(R.array.hp60kv_op_modes)[selectedRecord.getPageIndex()].toUpperCase(Locale.getDefault()))
                    .replace("{LB_TEST_NUM}", activity.getString(R.string.md_test_number).toUpperCase(Locale.getDefault()))
                    .replace("{TEST NUMBER}", selectedRecord.getSequenceNumber() + "")
                    .replace("{LB_LATITUDE}", activity.getString(R.string.md_latitude))
                    .replace("{LATITUDE}", lattitude)
                    .replace("{LB_LONGITUDE}", activity.getString(R.string.md_longitude))
                    .replace("{LONGITUDE}", longitude)
                    .replace("{LB_ALTITUDE}", activity.getString(R.string.md_altitude))
                    .replace("{ALTITUDE}", altitude)
                    .replace("{LB_GPS_ACCURACY}", activity.getString(R.string.md_gps_accuracy))
                    .replace("{GPS_ACCURACY}", posAssurance)
                    .replace("{LB_RESULT}", activity.getString(R.string.result).toUpperCase())
                    .replace("{RESULT}", results)
                    .replace("{LB_REASON}", activity.getString(R.string.reason).toUpperCase())
                    .replace("{REASON}", reason)
                    .replace("{LB_MEASURED_VALUES}", activity.getString(R.string.md_measured_values))
            );

            // max tracks the highest power and maxVoltage the raw value of the sample where that
            // power occurs, not the highest raw value. The strict comparison keeps the first
            // sample on a tie, and if no power exceeds 0 both stay 0.
            double max = 0, sum = 0;
            int maxVoltage = 0, avgVoltage = 0;
            ArrayList<Metrics> history = selectedRecord.getHistory();

            for (int i = 0; i < history.size(); i++) {
                if (max < history.get(i).getPower()) {
                    max = history.get(i).getPower();
                    maxVoltage = history.get(i).getRawValue();
                }
                sum += history.get(i).getPower();
                avgVoltage += history.get(i).getRawValue();
            }
            // avg uses double division, while avgVoltage uses integer division, which truncates: a
            // raw sum of 25 over 2 samples gives 12.
            double avg = sum / history.size();
            avgVoltage = avgVoltage / history.size();

            // The "last" figures come from the final history entry.
            html = new StringBuilder(
                    html.toString()
                    .replace("{LB_VALUE}", activity.getResources().getString(R.string.value))
                    .replace("{LB_TB_VOLTAGE}", activity.getResources().getString(R.string.voltage))
                    .replace("{LB_TB_CURRENT}", activity.getResources().getString(R.string.current))
                    .replace("{LB_LAST}", activity.getResources().getString(R.string.last))
                    .replace("{LB_MAX}", activity.getResources().getString(R.string.maximum))
                    .replace("{LB_AVERAGE}", activity.getResources().getString(R.string.average))
                    .replace("{LAST_VOLTAGE}", ValueFormat.formatKilovolts(history.get(history.size() - 1).getRawValue()))
                    .replace("{LAST_CURRENT}", ValueFormat.formatCurrent(history.get(history.size() - 1).getPower()).replace("<", "&lt;"))
                    .replace("{MAX_VOLTAGE}", ValueFormat.formatKilovolts(maxVoltage))
                    .replace("{MAX_CURRENT}", ValueFormat.formatCurrent(max).replace("<", "&lt;"))
                    .replace("{AVERAGE_VOLTAGE}", ValueFormat.formatKilovolts(avgVoltage))
                    .replace("{AVERAGE_CURRENT}", ValueFormat.formatCurrent(avg).replace("<", "&lt;"))
            );

            handler.obtainMessage(0, 1, -1, "Loading images").sendToTarget();

            // When a picture file is missing, its placeholder remains in the HTML as literal text.
            if (picture.exists()) {
                html = new StringBuilder(html.toString().replace("{PICTURE}", picture.getAbsolutePath()));
            }
            if (pictureMap.exists()) {
                html = new StringBuilder(html.toString().replace("{PICMAP}", pictureMap.getAbsolutePath()));
            }
            html = new StringBuilder(
                    html.toString()
                    .replace("{VOLTAGE CHART}", voltageSub.getAbsolutePath())
                    .replace("{CURRENT CHART}", currentSub.getAbsolutePath())
            );

            handler.obtainMessage(0, 1, -1, "Measurements table").sendToTarget();

            // The table is built on its own and inserted through {TABLE} at the very end; its
            // header cells label time, volts and amps.
            StringBuilder table = new StringBuilder();
            table.append("<table>");
            table.append("<tr><td class=\"style-cell-values-25\">mm:ss");
            table.append("</td><td class=\"style-cell-values-25\">V");
            table.append("</td><td class=\"style-cell-values-25\">A</td></tr>");

            // At most about 85 rows are printed; the last sample is always added.
            int step;
            // For example, 200 samples give step 199 / 85 + 1 = 3, printing indices 0, 3, ..., 198
            // (67 rows), and 86 samples give step 2.
            if (history.size() > 85) {
                step = (history.size() - 1) / 85 + 1;
            } else {
                step = 1;
            }
            int i = 0;
            // Raw values are divided by 1000 and truncated, not rounded, to two decimals: a raw
            // value of 12349 prints as "12.34 kV".
            DecimalFormat formatter = new DecimalFormat("0.00 kV");
            formatter.setRoundingMode(RoundingMode.DOWN);
            while (i < history.size()) {
                double volts = history.get(i).getRawValue() / 1000.;
                double amps = history.get(i).getPower();
                // The sample index is narrowed to short before it is formatted as minutes and
                // seconds.
                String aspect = ValueFormat.formatMinutesSeconds((short) history.get(i).getIndex());
                String sVolts = formatter.format(volts);
                String sAmps = ValueFormat.formatCurrent(amps);
                table.append("<tr><td class=\"style-cell-values-25\">")
                        .append(aspect)
                        .append("</td><td class=\"style-cell-values-25\">")
                        .append(sVolts)
                        .append("</td><td class=\"style-cell-values-25\">")
                        .append(sAmps.replace("<", "&lt;"))
                        .append("</td></tr>");
                i = i + step;
            }
            // The final sample is appended only when the stride skipped it. With 200 samples and
            // step 3, 199 % 3 = 1, so index 199 is added as row 68. When the last index falls on
            // the stride it was already printed, and adding it again would duplicate the row.
            if (step != 1 && (history.size() - 1) % step != 0) {
                double volts = history.get(history.size() - 1).getRawValue() / 1000.;
                double amps = history.get(history.size() - 1).getPower();
                String aspect = ValueFormat.formatMinutesSeconds(
                        (short) history.get(history.size() - 1).getIndex());
                String sVolts = formatter.format(volts);
                String sAmps = ValueFormat.formatCurrent(amps);
                table.append("<tr><td class=\"style-cell-values-25\">")
                        .append(aspect)
                        .append("</td><td class=\"style-cell-values-25\">")
                        .append(sVolts)
                        .append("</td><td class=\"style-cell-values-25\">")
                        .append(sAmps.replace("<", "&lt;"))
                        .append("</td></tr>");
            }
            table.append("</table>");

            handler.obtainMessage(0, 1, -1, "Generating file").sendToTarget();

            // Exporting BlueLogg's logotype as Portable Network Graphics
            // image file.
            Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(),
                    R.drawable.brand_report);
            // The logo drawable is written as a PNG into tempDir so the template can reference it
            // by file path.
            File logo = new File(tempDir, "ic_brand.png");
            FileOutputStream fos = new FileOutputStream(logo);
            // Scales the logo to a height of 25 while keeping its aspect ratio: a 400×100 bitmap
            // gives aspRatio 4 and width 100.
            float aspRatio = (float) bitmap.getHeight() / 25;
            int width = (int) ((float) bitmap.getWidth() / aspRatio);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            // The PNG is fully written and closed before its path goes into the HTML that the
            // parser reads.
            fos.close();
            html = new StringBuilder(
                    html.toString()
                    .replace("{REPORT BRAND}", logo.getAbsolutePath())
                    .replace("{LB_WIDTH}", width + "")
                    .replace("{LB_HEIGHT}", 25 + "")
            );
            // The version line reads versionName from the package manager; if that lookup throws,
            // the method ends in the catch block.
            html = new StringBuilder(
                    html.toString()
                    .replace("{LB_GENERATED}",
                            activity.getString(R.string.md_report_generated) + "<br />" +
                                    activity.getString(R.string.app_name) + "<br />" +
                                    activity.getString(R.string.version) + ": " +
                                    activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName
                    )
                    .replace("{TABLE}", table.toString())
            );

            // This StringReader is pouring the report contents into the
            // document.
            StringReader reporter = new StringReader(html.toString());
            // Renders the complete XHTML into the document, so every replacement must happen
            // before this call.
            worker.parseXHtml(writer, document, reporter);
            document.close();
            // Cleared after closing so that a later failure, in cleanup or sharing, does not make
            // the catch block delete the finished report.
            reportStream = null;

            // Removes the exported logo together with anything else left in the scratch directory.
            if (tempDir.exists()) {
                for (File file : tempDir.listFiles()) file.delete();
                tempDir.delete();
            }

            // The success message is posted before the report is shared.
            handler.obtainMessage(1, 1, -1, "DONE").sendToTarget();
            shareReport(reportFile);
        } catch (Exception e) {
            // The partial file is deleted only when the stream is still set, meaning the failure
            // came between opening the stream and closing the document.
            if (reportStream != null) {
                try {
                    reportStream.close();
                } catch (IOException ignored) {
                }
                reportFile.delete();
            }
            // Only the stack frames are logged, not the exception message itself.
            for (StackTraceElement element : e.getStackTrace())
                Log.e(reportTag, element.toString());
            // A what value of 2 tells the handler that generation failed.
            handler.obtainMessage(2, 1, -1, "DONE").sendToTarget();
        }
    }
}
