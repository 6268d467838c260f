/*
 * Renders a set of meter measurements as an A4 PDF report and reports its progress through a
 * Handler. generatePdf reads an HTML template from the app assets and fills its {PLACEHOLDER}
 * tokens with panel location, device model and serial, image paths and an HTML results table built
 * from buildHeaderRow and buildRow. It then hands the finished markup to iText's XMLWorker to lay
 * out. A brand image is written into tempDir before parsing so the template can point at it by
 * path, and tempDir is emptied and removed after the document closes. Handler messages use what 0
 * for progress text, 1 carrying the PDF file on success, and 2 on any failure.
 */
package com.soldarix.bluelogg.controller;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.itextpdf.text.Document;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.tool.xml.XMLWorkerHelper;
import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.extended.ReportSharer;
import com.soldarix.meter.MeterConfig;
import com.soldarix.meter.Measurement;
import com.soldarix.meter.Reading;
import com.soldarix.meter.UnitFormat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PdfReportGenerator extends ReportSharer {
    private final String reportName = "MPK257_Report";
    private Handler handler;
    private File reportFile;
    private File tempDir;
    /**
     * Total table width in the HTML; every cell takes a fifth of it (90), and the date cell takes
     * two fifths (180).
     */
    private int tableWidth = 450;

    public PdfReportGenerator(Activity act, Handler handler, File reportFile, File tempDir) {
        this.activity = act;
        this.handler = handler;
        this.reportFile = reportFile;
        this.tempDir = tempDir;
    }

    /**
     * Builds the first row of one measurement's table: the test number, a date cell spanning two
     * columns, and on device 257 the metal and Tref cells. That gives five columns on 257
     * (90+180+90+90 = 450) and three otherwise, the same counts buildRow produces. Cell classes
     * are classRow with a -left or -right suffix.
     */
    private String buildHeaderRow(String number,
                             String date,
                             String temperatureSet,
                             String metal,
                             String classRow) {
        String headerRow = "";
        String processedRow = "";

        headerRow += "<tr>";
        headerRow += "<td class=\"" + classRow + "-left\" width=\"" + (tableWidth / 5) + "\">"
                + activity.getString(R.string.test_number) + ": " + number + "</td>";

        if(Main.deviceId == 257) {
            headerRow += "<td class=\"" + classRow + "-left\" width=\"" + (tableWidth / 5 * 2) + "\" colspan=\"2\">"
                    + activity.getString(R.string.date_time) + ": " + date + "</td>";

            headerRow += "<td class=\"" + classRow + "-left\" width=\"" + (tableWidth / 5) + "\" >"
                    + "Metal: " + metal + "</td>";
            headerRow += "<td class=\"" + classRow + "-right\" width=\"" + (tableWidth / 5) + "\" >"
                    + "Tref: " + temperatureSet + "</td>";
        } else{
            headerRow += "<td class=\"" + classRow + "-right\" width=\"" + (tableWidth / 5 * 2) + "\" colspan=\"2\">"
                    + activity.getString(R.string.date_time) + ": " + date + "</td>";
        }

        headerRow += "</tr>";

        return processedRow + headerRow;
    }

    /**
     * On device 257 the cells come out as elapsed, resistance, current, resistanceComp,
     * temperature, which differs from the parameter order; other devices get elapsed, resistance,
     * current. The column title row passes "Rc" and "I" in parameter order, so each title still
     * lands above its own values.
     */
    private String buildRow(String elapsed,
                              String resistance,
                              String resistanceComp,
                              String current,
                              String temperature,
                              String classRow) {
        String bodyRow = "";
        String processedRow = "";

        bodyRow += "<tr>";

        bodyRow += "<td class=\"" + classRow + "-left\" width=\"" + (tableWidth / 5) + "\">"
                + elapsed + "</td>";
        bodyRow += "<td class=\"" + classRow + "-left\" width=\"" + (tableWidth / 5) + "\">"
                + resistance + "</td>";
        if(Main.deviceId == 257) {
            bodyRow += "<td class=\"" + classRow + "-left\" width=\"" + (tableWidth / 5) + "\">"
                    + current + "</td>";
            bodyRow += "<td class=\"" + classRow + "-left\" width=\"" + (tableWidth / 5) + "\">"
                    + resistanceComp + "</td>";
            bodyRow += "<td class=\"" + classRow + "-right\" width=\"" + (tableWidth / 5) + "\">"
                    + temperature + "</td>";
        } else{
            bodyRow += "<td class=\"" + classRow + "-right\" width=\"" + (tableWidth / 5) + "\">"
                    + current + "</td>";
        }

        bodyRow += "</tr>";

        return processedRow + bodyRow;
    }

    /**
     * Any exception, including an empty measurements list reaching get(0), a missing asset or a
     * failed write, ends in a single what-2 message and no success message; a partly written
     * pdfFile is left in place.
     */
    public void generatePdf(DatabaseHelper.ObjectInfo panel, ArrayList<Measurement> measurements, MeterConfig config, File chartIcon, File mapIcon, File pdfFile){
        FileOutputStream pdfStream = null;
        BufferedReader reader = null;
        try {
            handler.obtainMessage(0, 1, -1, "Creating file").sendToTarget();

            //Definir tamanhos gerais o documento
            Document document = new Document(PageSize.A4, 25, 25, 25, 15);
            //Iniciar bloco de escrita do pdf
            pdfStream = new FileOutputStream(pdfFile);
            PdfWriter writer = PdfWriter.getInstance(document, pdfStream);
            // The writer is bound to pdfStream before open(), so everything the document later
            // receives is written to that file.
            document.open();

            document.addTitle(activity.getString(R.string.test_report));

            AssetManager assetManager = activity.getAssets();
            InputStream htmlInputStream = assetManager.open("MPK257-template.html");
            reader = new BufferedReader(new InputStreamReader(htmlInputStream));

            StringBuilder out = new StringBuilder();
            String line;
            // Lines are appended with no separator, so two words on either side of a template line
            // break end up joined.
            while ((line = reader.readLine()) != null) {
                out.append(line);
            }

            XMLWorkerHelper xmlWorkerHelper = XMLWorkerHelper.getInstance();
            String sampleHtml = out.toString();
            String dateTime = UnitFormat.formatDate(new Date(), config.getPrimaryRange(), config.getSecondaryRange());

            //Definir os campos, que serão substituídos no html
            String altitude = "";
            // The metre suffix and the ± prefix are added only to non-empty values, so a missing
            // altitude or accuracy leaves its placeholder blank rather than showing a bare unit.
            if(!panel.getAltitude().equals(""))
                altitude = panel.getAltitude() + " m";
            String accuracy = "";
            if(!panel.getAccuracy().equals(""))
                accuracy = "±" + panel.getAccuracy() + " m";
            sampleHtml = sampleHtml.replace("{TITLE}", activity.getString(R.string.test_report));
            sampleHtml = sampleHtml.replace("{LB_DATE}", activity.getString(R.string.date_time));
            sampleHtml = sampleHtml.replace("{DATE}", dateTime);
            sampleHtml = sampleHtml.replace("{LB_MODEL}", activity.getString(R.string.md_model));
            // Model and serial come only from the first measurement in the list.
            sampleHtml = sampleHtml.replace("{MODEL}", measurements.get(0).getModel());
            sampleHtml = sampleHtml.replace("{LB_SERIAL}", activity.getString(R.string.md_serial));
            sampleHtml = sampleHtml.replace("{SERIAL}", measurements.get(0).getSerial());
            sampleHtml = sampleHtml.replace("{LB_LATITUDE}", activity.getString(R.string.md_latitude));
            sampleHtml = sampleHtml.replace("{LATITUDE}", panel.getLatitude());
            sampleHtml = sampleHtml.replace("{LB_LONGITUDE}", activity.getString(R.string.md_longitude));
            sampleHtml = sampleHtml.replace("{LONGITUDE}", panel.getLongitude());
            sampleHtml = sampleHtml.replace("{LB_ALTITUDE}", activity.getString(R.string.md_altitude));
            sampleHtml = sampleHtml.replace("{ALTITUDE}", altitude);
            sampleHtml = sampleHtml.replace("{LB_GPS_ACCURACY}", activity.getString(R.string.md_gps_accuracy));
            sampleHtml = sampleHtml.replace("{GPS_ACCURACY}", accuracy);
            // Both image paths are inserted whether or not the files exist; their existence only
            // matters to the pagination below.
            sampleHtml = sampleHtml.replace("{PICTURE}", chartIcon.getAbsolutePath());
            sampleHtml = sampleHtml.replace("{MAP}", mapIcon.getAbsolutePath());
            sampleHtml = sampleHtml.replace("{OBJ-NAME}", panel.getName());

            //criar tabela de valores medidos
            String tableResults = "";
            // When either image exists, the row budget per page drops from 67 to 59 for every
            // table.
            boolean condition = chartIcon.exists() || mapIcon.exists();
            int rowCount = 0;
            String tableHeader = "";

            for(Measurement measurement: measurements){
                handler.obtainMessage(0, 1, -1, "Writting test data: " + (int) measurement.getNumber()).sendToTarget();
                int pageItens = 67;
                // Each table uses its readings plus two rows, one for the header and one for the
                // column titles.
                int pageRowAmount = measurement.getReadings().size() + 2;
                if(condition)
                    pageItens = 59;
                // Pagination example with a limit of 59: a first measurement with 30 readings
                // costs 32 rows, so rowCount becomes 32. A second one of the same size gives 32 +
                // 32 = 64 ≥ 59, so its table gets a page break and rowCount restarts at 32.
                if(rowCount + pageRowAmount >= pageItens){
                    tableHeader = "page-break-before: always;";
                    tableHeader += "margin-top:20px;";
                    rowCount = 0;
                }else {
                    tableHeader = "";
                }

                rowCount += pageRowAmount;

                MeterConfig configMaterial = measurement.getConfig();
                tableResults += "<table class=\"table-results\" style=\"" + tableHeader + "\" width=\"" + tableWidth + "\" align=\"center\">";
                // Tref and metal come from each measurement's own config, while the date format
                // ranges and the minimum value come from the shared config argument.
                tableResults += buildHeaderRow((int) measurement.getNumber() + "", UnitFormat.formatDate(measurement.getDate(), config.getPrimaryRange(), config.getSecondaryRange()), UnitFormat.lookupEntry(config.getMinimumValue(), configMaterial.getMaximumValue()), UnitFormat.getMaterialName(configMaterial.getAverage()), "row-header");
                tableResults += buildRow("MM:SS", "R","Rc", "I", "T", "row-top");

                for(Reading reading: measurement.getReadings()) {
                    String rc = UnitFormat.formatOhms(reading.getStatus(), reading.getDeviation());
                    String temp = UnitFormat.formatTemperature(config.getMinimumValue(), reading.getScale());
                    String r = UnitFormat.formatOhms(reading.getStatus(), reading.getValue());

                    // A positive channel replaces both resistance texts with a status message in
                    // the device's language.
                    if(reading.getChannel() > 0){
                        r = UnitFormat.getStatusMessage(reading.getChannel(), Locale.getDefault().getLanguage());
                        rc = UnitFormat.getStatusMessage(reading.getChannel(), Locale.getDefault().getLanguage());
                    }

                    // These blanks are applied after the status override, so they win. For
                    // example, a reading with scale 75 shows no temperature and no Rc even if its
                    // channel set a status message.
                    if(reading.getDeviation() <= 0)
                        rc = "";
                    if (reading.getScale() < 0 || reading.getScale() > 70)
                        temp = rc = "";
                    tableResults += buildRow(UnitFormat.formatDuration(reading.getCode()), r , rc , UnitFormat.formatCurrent(reading.getStatus(), reading.getAverage()), temp, "row-bottom");
                }

                tableResults += "</table>";
            }
            sampleHtml = sampleHtml.replace("{TABLE}", tableResults);


            // mkdir creates only the last directory level, so the parent of tempDir must already
            // exist for the brand file to be written.
            if(!tempDir.exists()){
                tempDir.mkdir();
            }

            Bitmap bm = BitmapFactory.decodeResource(activity.getResources(), R.drawable.brand_report);
            File brand = new File(tempDir, "ic_brand.png");
            FileOutputStream fos2 = new FileOutputStream(brand);
            // Scales the brand to a height of 25 while keeping its aspect ratio; for a 200×50
            // bitmap, scale is 2 and newWidth is 100. The PNG itself is saved at full size, and
            // only the template's width and height values shrink it.
            float scale = bm.getHeight() / 25f;
            int newWidth = (int) (bm.getWidth() / scale);
            bm.compress(Bitmap.CompressFormat.PNG, 100, fos2);
            fos2.flush();
            fos2.close();

            sampleHtml = sampleHtml.replace("{REPORT BRAND}", brand.getAbsolutePath());
            sampleHtml = sampleHtml.replace("{LB_WIDTH}", newWidth + "");
            sampleHtml = sampleHtml.replace("{LB_HEIGHT}", "" + 25);
            sampleHtml = sampleHtml.replace("{LB_GENERATED}", activity.getString(R.string.md_report_generated) + "<br />"
                    + activity.getString(R.string.app_name) + "<br />"
                    + activity.getString(R.string.version) + ": "
                    + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);

            // Ω and µ become the letters W and m inside a style-symbol span, and ℉/℃ become a
            // degree sign followed by a letter. None of these four characters has a special
            // meaning in a regex, so replaceAll matches them literally.
            sampleHtml = sampleHtml.replaceAll("\u03a9", "<span class=\"style-symbol\">W</span>");
            sampleHtml = sampleHtml.replaceAll("\u00b5", "<span class=\"style-symbol\">m</span>");
            sampleHtml = sampleHtml.replaceAll("℉", "°F");
            sampleHtml = sampleHtml.replaceAll("℃", "°C");

            handler.obtainMessage(0, 1, -1, activity.getString(R.string.please_wait)).sendToTarget();
            // XMLWorker loads the brand, chart and map images from their paths during this call,
            // so the cleanup below must come after it.
            xmlWorkerHelper.parseXHtml(writer, document, new StringReader(sampleHtml));
            document.close();
            htmlInputStream.close();
            reader.close();

            handler.obtainMessage(0, 1,-1, "Cleaning").sendToTarget();

            // Deletes each file directly inside tempDir, including the brand image, and then the
            // directory itself; delete() on the directory succeeds only once it is empty.
            if(tempDir.exists()) {
                for (File file : tempDir.listFiles())
                    file.delete();

                tempDir.delete();
            }

            handler.obtainMessage(1, 1, -1, pdfFile).sendToTarget();
        } catch(Exception ex){
            handler.obtainMessage(2, 1, -1, "ERROR").sendToTarget();
        } finally {
            // Closes the reader and the file stream again on both the success and the failure
            // path, ignoring errors, so an exception partway through does not leave the output
            // file open.
            try {
                if (reader != null)
                    reader.close();
            } catch (Exception ignored) {
            }
            try {
                if (pdfStream != null)
                    pdfStream.close();
            } catch (Exception ignored) {
            }
        }
    }
}
