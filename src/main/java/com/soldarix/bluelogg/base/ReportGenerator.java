/*
 * Produces a PDF insulation test report from a Measurement2 and hands it to sharing. An HTML
 * template from the assets gets its brace placeholders filled with localized labels, measurement
 * values, image paths and a generated readings table, and iText's XMLWorker then renders it into
 * an A4 document in outputDir. Progress reaches the Handler as messages with what 0 and a status
 * string, then what 1 on success or what 2 after any exception. A brand PNG is written into
 * tempDir, and tempDir with its files is deleted once rendering is done, so nothing placed there
 * survives a successful run.
 */
package com.soldarix.bluelogg.base;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import com.itextpdf.text.Document;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.tool.xml.XMLWorkerHelper;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.extended.ReportSharer;
import com.soldarix.measure.DualReading;
import com.soldarix.measure.Measurement;
import com.soldarix.measure.Measurement2;
import com.soldarix.measure.ValueFormatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ReportGenerator extends ReportSharer {
    private final String tag = "Report";
    private File outputDir;
    private File tempDir;
    private Handler handler;
    protected ValueFormatter formatter = new ValueFormatter();

    public ReportGenerator(Activity activity, File output, File temp, Handler handler) {
        this.activity = activity;
        this.handler = handler;
        this.outputDir = output;
        this.tempDir = temp;
    }

    /**
     * img and picMap are substituted only when they exist, while the three chart paths are
     * inserted whether or not those files exist.
     */
    public void generate(Measurement2 measurement, File img, File picMap, File rChart, File vChart, File cChart) {
        Document document = null;
        FileOutputStream pdfOut = null;
        try {
            // Every progress message carries what 0, arg1 1, arg2 -1 and a status text as obj.
            handler.obtainMessage(0, 1, -1, "Creating file").sendToTarget();
            Measurement settings = measurement.getSettings();
            // For example label "A1" with a date of epoch millisecond 1000 gives
            // "A1_1000_report.pdf"; a second report for the same measurement overwrites that file.
            String filename = measurement.getLabel() + "_" + measurement.getDate().getTime() + "_report.pdf";
            File file = new File(outputDir + "/" + filename);
            // A4 page with 25-point left, right and top margins and a 15-point bottom margin.
            document = new Document(PageSize.A4, 25, 25, 25, 15);
            pdfOut = new FileOutputStream(file);
            // The writer is bound before document.open so that everything added later is written
            // to pdfOut.
            PdfWriter write = PdfWriter.getInstance(document, pdfOut);
            document.open();
            document.addTitle(activity.getString(R.string.md_insulation_test_report));

            AssetManager assetManager = activity.getAssets();
            InputStream is = assetManager.open("MD15KVR-template.html");
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();

            String line;
            String alti = "";
            String acc = "";
            String min = "";
            String max = "";

            // All four stay empty unless getStdDev is positive, which blanks the latitude,
            // longitude, altitude and accuracy cells; with a standard deviation of 3.5 the
            // accuracy reads "±3.5 m".
            if (measurement.getStdDev() > 0) {
                alti = measurement.getMaxValue() + " m";
                acc = "±" + measurement.getStdDev() + " m";
                min = measurement.getMinValue() + "";
                max = measurement.getAverage() + "";
            }

            try {
                // Lines are appended without their terminators, so the template becomes one
                // string; the close in finally runs even if reading fails.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
            } finally {
                br.close();
            }

            // General info
            handler.obtainMessage(0, 1, -1, "General info").sendToTarget();

            XMLWorkerHelper helper = XMLWorkerHelper.getInstance();
            // Each replace swaps every occurrence; a placeholder absent from the template is
            // skipped, and any placeholder not handled stays as literal text in the PDF.
            String html = sb.toString()
                    .replace("{TITLE}", activity.getString(R.string.md_insulation_test_report))
                    .replace("{LB_MODEL}", activity.getString(R.string.md_model).toUpperCase(Locale.getDefault()))
                    .replace("{MODEL}", measurement.getName())
                    .replace("{LB_SERIAL}", activity.getString(R.string.md_serial).toUpperCase(Locale.getDefault()))
                    .replace("{SERIAL}", measurement.getLabel())
                    .replace("{LB_DATE}", activity.getString(R.string.md_test_date).toUpperCase(Locale.getDefault()))
                    .replace("{DATE}", formatter.formatDate(measurement.getDate(), settings.getRange(), settings.getPrecision()))
                    .replace("{LB_TEST_MODE}", activity.getString(R.string.md_mode).toUpperCase(Locale.getDefault()))
                    .replace("{TEST MODE}", activity.getResources().getStringArray(R.array.op_modes)[measurement.getSamples()].toUpperCase(Locale.getDefault()))
                    .replace("{LB_TEST_NUM}", activity.getString(R.string.md_test_number).toUpperCase(Locale.getDefault()))
                    .replace("{TEST NUMBER}", "" + measurement.getType())
                    .replace("{LB_LATITUDE}", activity.getString(R.string.md_latitude))
                    .replace("{LATITUDE}", min)
                    .replace("{LB_LONGITUDE}", activity.getString(R.string.md_longitude))
                    .replace("{LONGITUDE}", max)
                    .replace("{LB_ALTITUDE}", activity.getString(R.string.md_altitude))
                    .replace("{ALTITUDE}", alti)
                    .replace("{LB_GPS_ACCURACY}", activity.getString(R.string.md_gps_accuracy))
                    .replace("{GPS_ACCURACY}", acc)
                    .replace("{DAI}", formatter.formatPlain(measurement.getPrimary().getPrimaryIndex()))
                    .replace("{PI}", formatter.formatPlain(measurement.getSecondary().getPrimaryIndex()))
                    .replace("{SVT}", formatter.formatPlain(measurement.getCurrent()))
                    .replace("{LB_CAP}", activity.getString(R.string.md_capacitance).toUpperCase(Locale.getDefault()))
                    .replace("{CAP}", formatter.formatCapacitance(measurement.getRange()))
                    .replace("{LB_MEASURED_VALUES}", activity.getString(R.string.md_measured_values));
            // Below firmware 1 the DD label, separator and value all become empty; otherwise the
            // line reads "DD: " followed by the formatted getVoltage value.
            if (TestController.firmwareVersion < 1) {
                html = html.replace("{LB_DD}", "");
                html = html.replace("{LB_DOT}", "");
                html = html.replace("{DD}", "");
            } else {
                html = html.replace("{LB_DD}", "DD");
                html = html.replace("{LB_DOT}", ": ");
                html = html.replace("{DD}", formatter.formatPlain(measurement.getVoltage()));
            }

            // Replace images
            handler.obtainMessage(0, 1, -1, "Loading images").sendToTarget();
            if (img.exists()) {
                // When the file is missing, the literal {PICTURE} placeholder stays in the HTML.
                html = html.replace("{PICTURE}", img.getAbsolutePath());
            }
            if (picMap.exists()) {
                html = html.replace("{PICMAP}", picMap.getAbsolutePath());
            }
            html = html.replace("{RESISTANCE CHART}", rChart.getAbsolutePath());
            html = html.replace("{VOLTAGE CHART}", vChart.getAbsolutePath());
            html = html.replace("{CURRENT CHART}", cChart.getAbsolutePath());

            // Measurement table
            handler.obtainMessage(0, 1, -1, "Measurements table").sendToTarget();
            ArrayList<DualReading> readings = measurement.getReadings();
            int step = 1;
            String table = "<table>" +
                    "<tr><td class=\"style-cell-values-25\">mm:ss</td>" +
                    "<td class=\"style-cell-values-25\">R</td>" +
                    "<td class=\"style-cell-values-25\">V</td>" +
                    "<td class=\"style-cell-values-25\">A</td></tr>";

            // Caps the loop at 85 rows: step is floor((n - 1) / 85) + 1, so 200 readings give step
            // 3 and rows for indices 0, 3, …, 198, which is 67 rows plus one appended for index
            // 199; up to 85 readings keep step 1 and every reading is listed.
            if (readings.size() > 85) {
                step = (readings.size() - 1) / 85 + 1;
            }

            DecimalFormat voltage = new DecimalFormat("0.00 kV");
            // DOWN truncates instead of rounding: 5238 V becomes 5.238 and prints as "5.23 kV".
            voltage.setRoundingMode(RoundingMode.DOWN);

            // With no readings the loop runs zero times, and since -1 % 1 is 0 in Java the
            // last-value block is skipped too, leaving a header-only table.
            for (int i = 0; i < readings.size(); i += step) {
                // Each DualReading supplies t from its primary index, r from its primary value and
                // v from its secondary index; current is v / r, so 1000 over 1e9 gives 1e-6.
                int t = readings.get(i).getPrimaryIndex();
                double r = readings.get(i).getPrimaryValue();
                double v = readings.get(i).getSecondaryIndex();
                String time = formatter.formatDuration((short) t);
                String resistance = formatter.formatOhms(r);
                double d = v / 1000;
                String volts = voltage.format(d);
                String current = formatter.formatCurrent(v / r);
                // The Ω sign becomes a W inside a style-symbol span, so the template's style for
                // that class decides how it is drawn.
                table += "<tr><td class=\"style-cell-values-25\">" + time + "</td>" +
                        "<td class=\"style-cell-values-25\">" + resistance.replace("Ω", "<span class=\"style-symbol\">W</span>") + "</td>" +
                        "<td class=\"style-cell-values-25\">" + volts + "</td>" +
                        "<td class=\"style-cell-values-25\">" + current + "</td></tr>";
            }

            // Add last values
            if ((readings.size() - 1) % step != 0) {
                // Subsampling can skip the final reading, so it is appended here. When (n - 1) is
                // a multiple of step, the loop already emitted it; for example, 169 readings give
                // step 2 and end on the last one.
                int t = readings.get(readings.size() - 1).getPrimaryIndex();
                double r = readings.get(readings.size() - 1).getPrimaryValue();
                double v = readings.get(readings.size() - 1).getSecondaryIndex();
                String time = formatter.formatDuration((short) t);
                String resistance = formatter.formatOhms(r);
                double d = v / 1000;
                String volts = voltage.format(d);
                String current = formatter.formatCurrent(v / r);
                table += "<tr><td class=\"style-cell-values-25\">" + time + "</td>" +
                        "<td class=\"style-cell-values-25\">" + resistance.replace("Ω", "<span class=\"style-symbol\">W</span>") + "</td>" +
                        "<td class=\"style-cell-values-25\">" + volts + "</td>" +
                        "<td class=\"style-cell-values-25\">" + current + "</td></tr>";
            }
            table += "</table>";

            handler.obtainMessage(0, 1, -1, "Generating file").sendToTarget();
            Bitmap brand = BitmapFactory.decodeResource(activity.getResources(), R.drawable.brand_report);
            File image = new File(tempDir, "ic_brand.png");
            FileOutputStream fos = new FileOutputStream(image);
            // The factor is computed in floating point. For example, a height of 60 gives factor
            // 2.4, so a width of 300 gives 125. Only the template size values use width and height;
            // the PNG is written at full size.
            float factor = brand.getHeight() / 25f;
            // height and width stay consistent with the bitmap's aspect ratio because both are
            // scaled by the same factor.
            int width = (int) (brand.getWidth() / factor);
            int height = 25;
            // The quality argument has no effect on PNG output, which is lossless.
            brand.compress(Bitmap.CompressFormat.PNG, 100, fos);

            // The stream is closed before parseXHtml reads this PNG back by its path.
            fos.flush();
            fos.close();

            html = html.replace("{REPORT BRAND}", image.getAbsolutePath())
                    .replace("{LB_WIDTH}", width + "")
                    .replace("{LB_HEIGHT}", height + "")
                    .replace("{LB_GENERATED}", activity.getString(R.string.md_report_generated)
                            + "<br />" + activity.getString(R.string.app_name)
                            + "<br />" + activity.getString(R.string.version) + ": " + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName)
                    .replace("{TABLE}", table);
            // Every placeholder must already be replaced, since the text is parsed once into the
            // open document.
            helper.parseXHtml(write, document, new StringReader(html));
            document.close();
            // Cleanup has to follow parseXHtml because the brand PNG here is read by path during
            // rendering; only direct children are deleted, and deleting a directory that still has
            // contents fails.
            if (tempDir.exists()) {
                File files[] = tempDir.listFiles();
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
                tempDir.delete();
            }
            // Success is reported before shareReport runs, so a failure while sharing still sends
            // a second message with what 2.
            handler.obtainMessage(1, 1, -1, "DONE").sendToTarget();
            shareReport(file);

        } catch (Exception e) {
            // Any failure, such as a missing asset or a failed image write, ends here: open
            // resources are closed with secondary errors swallowed, no share happens, and a partly
            // written PDF may remain in outputDir.
            Log.e(tag, "ERRO: " + e.getMessage());
            if (document != null && document.isOpen()) {
                try {
                    document.close();
                } catch (Exception ignored) {
                }
            }
            if (pdfOut != null) {
                try {
                    pdfOut.close();
                } catch (Exception ignored) {
                }
            }
            handler.obtainMessage(2, 1, -1, "DONE").sendToTarget();
        }
    }
}
