/*
 * Builds an OpenDocument text report for one session by copying a template archive from the app
 * assets and swapping three of its XML parts for generated ones. saveReport drives the work: it
 * streams each template entry into a new zip in the session directory, calling buildContentXml,
 * buildStylesXml and buildManifestXml in place of content.xml, styles.xml and
 * META-INF/manifest.xml, and then appends the picture files. buildContentXml fills placeholder
 * elements found by id and calls appendTables to add one results table per stored object. Picture
 * names must agree in three places: the draw:image links, the manifest entries and the zip entry
 * names, each built as Pictures/ plus the file's name. Progress, success and failure are sent as
 * messages to the handler given at construction.
 */
package com.soldarix.bluelogg.report;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import com.soldarix.device.model.Measurement;
import com.soldarix.device.model.SiteObject;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.extended.ReportSharer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Inherits the activity field assigned in the constructor; the finished file is handed back
 * through the handler rather than returned.
 */
public class OdtReportWriter extends ReportSharer {
    private final String REPORT_NAME = "Report";
    /**
     * Receives progress messages with what=0 and the text in obj, what=1 with the finished File in
     * obj, and what=2 on failure.
     */
    private Handler handler;
    private SiteObject session;
    /**
     * Only saveReport reads this list, to decide which picture files to copy into the archive.
     */
    private ArrayList<Measurement> records;
    /**
     * Captured once when the writer is created and used by getResourceUpper for every label.
     */
    private Locale locale= Locale.getDefault();
    /**
     * Zero means not yet measured; buildContentXml sets it from the session picture on first use,
     * and it then stays fixed for the life of this writer.
     */
    private double generalImageAspect = 0;
    /**
     * Frame size for the session picture; the height stays fixed and the width is recomputed from
     * the aspect ratio once it is measured.
     */
    private double generalFrameWidth = 7.250; //cm
    private double generalFrameHeight = 8.999; //cm
    /**
     * Same caching rule as generalImageAspect, but measured from the first object picture
     * appendTables finds; every later object picture is drawn with that first size.
     */
    private double tableImageAspect = 0;
    private double tableImageWidth = 6.750; //cm
    private double tableImageHeight = 9.000; //cm
    /**
     * Supplies object names, locations, records, comments, company info and picture file locations
     * for all three builders.
     */
    private DataStore storage;

    /**
     * Only stores the references; nothing is read or written until saveReport runs.
     */
    public OdtReportWriter(Activity activity, Handler handler, DataStore storage, SiteObject session, ArrayList<Measurement> records) {

        this.activity = activity;
        this.handler = handler;
        this.session = session;
        this.records = records;
        this.storage = storage;
    }

    /**
     * Upper-cases with the stored locale, so labels follow the locale at construction time rather
     * than the current one.
     */
    private String getResourceUpper(int id) {
        return activity.getResources().getString(id).toUpperCase(locale);
    }

    /**
     * The report lands inside the session directory and takes that directory's name, e.g. folder
     * "S1" gives "S1/S1.odt" after AppUtils.sanitizeFileName cleans the name.
     */
    private String getOdtName(File folder, String name) {
        name = com.soldarix.bluelogg.AppUtils.sanitizeFileName(name);
        return new File(folder, name + ".odt").toString();
    }

    /**
     * Builds a standalone attribute node with its value already set, ready for setAttributeNode on
     * an element of the same document.
     */
    private Attr makeAttribute(Document doc, String name, String value) {
        Attr a = doc.createAttribute(name);
        a.setValue(value);
        return a;
    }

    /**
     * Appends one table per object name from storage at the end of the first office:text element,
     * after the body the template already holds. Each table has four columns, and every full-width
     * row is one cell spanning four columns followed by three covered cells, so each row still
     * holds four cells. An empty name list adds no tables.
     */
    private void appendTables(Document document)
    {
        Element tableContent;
        Element tableRow;
        Element tableColumn;
        Element tableCell;
        Element tableCellContent;
        Element covered;

        // Only the first office:text element is used; if the template has none, node is null and
        // the appendChild at the end of the loop throws, which fails the whole content build.
        Node node = document.getElementsByTagName("office:text").item(0);

        // Each name here also keys the location, record and picture lookups further down the loop.
        String[] selectedFiles = storage.getObjectNames(session.getDatabase());
        for (String name : selectedFiles)
        {
            // The style names set on tables, rows, cells and paragraphs refer to styles defined
            // outside this code; none are created here.
            tableContent = document.createElement("table:table");
            tableContent.setAttributeNode(makeAttribute(document, "table:name", "table-results"));
            tableContent.setAttributeNode(makeAttribute(document, "table:style-name", "table-results"));

            tableColumn = document.createElement("table:table-column");
            tableColumn.setAttributeNode(makeAttribute(
                    document, "table:style-name", "table-results.A"));
            // One column element repeated three times stands for the first three columns, so
            // together with the next element the table has four.
            tableColumn.setAttributeNode(makeAttribute(
                    document, "table:number-columns-repeated", "3"));
            tableContent.appendChild(tableColumn);

            tableColumn = document.createElement("table:table-column");
            tableColumn.setAttributeNode(makeAttribute(
                    document, "table:style-name", "table-results.D"));
            tableContent.appendChild(tableColumn);

            // Object name ------------------------------------------------------------------------
            tableRow = document.createElement("table:table-row");
            tableRow.setAttributeNode(
                    makeAttribute(document, "table:style-name", "table-results.1"));

            // A cell spanning four columns needs the three covered-table-cell elements appended
            // below; without them the row would hold fewer cells than the table's four columns.
            tableCell = document.createElement("table:table-cell");
            tableCell.setAttributeNode(
                    makeAttribute(document, "table:style-name", "table-results.A1"));
            tableCell.setAttributeNode(
                    makeAttribute(document, "table:number-columns-spanned", "4"));
            tableCell.setAttributeNode(makeAttribute(document, "office:value-type", "string"));

            tableCellContent = document.createElement("text:p");
            tableCellContent.setAttribute("text:style-name", "P5");
            tableCellContent.setTextContent(getResourceUpper(R.string.object_name));
            tableCell.appendChild(tableCellContent);

            tableRow.appendChild(tableCell);

            covered = document.createElement("table:covered-table-cell");
            tableRow.appendChild(covered);

            covered = document.createElement("table:covered-table-cell");
            tableRow.appendChild(covered);

            covered = document.createElement("table:covered-table-cell");
            tableRow.appendChild(covered);

            tableContent.appendChild(tableRow);

            //-------------------------------------------------------------------------------------
            tableRow = document.createElement("table:table-row");

            tableCell = document.createElement("table:table-cell");
            tableCell.setAttributeNode(
                    makeAttribute(document, "table:style-name", "table-results.A2"));
            tableCell.setAttributeNode(
                    makeAttribute(document, "table:number-columns-spanned", "4"));
            tableCell.setAttributeNode(makeAttribute(document, "office:value-type", "string"));

            tableCellContent = document.createElement("text:p");
            tableCellContent.setAttribute("text:style-name", "P11");
            // Upper-cased with the locale current at this call, unlike the labels, which use the
            // locale stored at construction.
            tableCellContent.setTextContent(name.toUpperCase(Locale.getDefault()));
            tableCell.appendChild(tableCellContent);

            tableRow.appendChild(tableCell);

            covered = document.createElement("table:covered-table-cell");
            tableRow.appendChild(covered);

            covered = document.createElement("table:covered-table-cell");
            tableRow.appendChild(covered);

            covered = document.createElement("table:covered-table-cell");
            tableRow.appendChild(covered);

            tableContent.appendChild(tableRow);

            // Information row --------------------------------------------------------------------
            tableRow = document.createElement("table:table-row");
            // Four header cells, one per column, in the order latitude, longitude, altitude,
            // accuracy; the value row below is laid out against this order.
            tableRow.setAttributeNode(
                    makeAttribute(document, "table:style-name", "table-results.1"));

            tableCell = document.createElement("table:table-cell");
            tableCell.setAttributeNode(
                    makeAttribute(document, "table:style-name", "table-results.A3"));
            tableCell.setAttributeNode(makeAttribute(document, "office:value-type", "string"));

            tableCellContent = document.createElement("text:p");
            tableCellContent.setAttribute("text:style-name", "P5");
            tableCellContent.setTextContent(getResourceUpper(R.string.latitude));
            tableCell.appendChild(tableCellContent);

            tableRow.appendChild(tableCell);

            tableCell = document.createElement("table:table-cell");
            tableCell.setAttributeNode(
                    makeAttribute(document, "table:style-name", "table-results.A3"));
            tableCell.setAttributeNode(makeAttribute(document, "office:value-type", "string"));

            tableCellContent = document.createElement("text:p");
            tableCellContent.setAttribute("text:style-name", "P5");
            tableCellContent.setTextContent(getResourceUpper(R.string.longitude));
            tableCell.appendChild(tableCellContent);

            tableRow.appendChild(tableCell);

            tableCell = document.createElement("table:table-cell");
            tableCell.setAttributeNode(
                    makeAttribute(document, "table:style-name", "table-results.A3"));
            tableCell.setAttributeNode(makeAttribute(document, "office:value-type", "string"));

            tableCellContent = document.createElement("text:p");
            tableCellContent.setAttribute("text:style-name", "P5");
            tableCellContent.setTextContent(getResourceUpper(R.string.altitude));
            tableCell.appendChild(tableCellContent);

            tableRow.appendChild(tableCell);

            tableCell = document.createElement("table:table-cell");
            tableCell.setAttributeNode(
                    makeAttribute(document, "table:style-name", "table-results.A3"));
            tableCell.setAttributeNode(makeAttribute(document, "office:value-type", "string"));

            tableCellContent = document.createElement("text:p");
            tableCellContent.setAttribute("text:style-name", "P5");
            tableCellContent.setTextContent(getResourceUpper(R.string.accuracy));
            tableCell.appendChild(tableCellContent);

            tableRow.appendChild(tableCell);

            tableContent.appendChild(tableRow);

            // Information contents ---------------------------------------------------------------
            String[] info = storage.getLocation(session.getDatabase(), name);

            // The location array read just above must hold at least four entries; the cells below
            // place info[1], info[0], info[2] and info[3] under the four headers in that order, so
            // index 1 sits under latitude and index 0 under longitude.
            tableRow = document.createElement("table:table-row");
            tableRow.setAttributeNode(
                    makeAttribute(document, "table:style-name", "table-results.4"));

            tableCell = document.createElement("table:table-cell");
            tableCell.setAttributeNode(
                    makeAttribute(document, "table:style-name", "table-results.A4"));
            tableCell.setAttributeNode(makeAttribute(document, "office:value-type", "string"));

            tableCellContent = document.createElement("text:p");
            tableCellContent.setAttribute("text:style-name", "P12");
            tableCellContent.setTextContent(info[1]);
            tableCell.appendChild(tableCellContent);

            tableRow.appendChild(tableCell);

            tableCell = document.createElement("table:table-cell");
            tableCell.setAttributeNode(
                    makeAttribute(document, "table:style-name", "table-results.A4"));
            tableCell.setAttributeNode(makeAttribute(document, "office:value-type", "string"));

            tableCellContent = document.createElement("text:p");
            tableCellContent.setAttribute("text:style-name", "P12");
            tableCellContent.setTextContent(info[0]);
            tableCell.appendChild(tableCellContent);

            tableRow.appendChild(tableCell);

            tableCell = document.createElement("table:table-cell");
            tableCell.setAttributeNode(
                    makeAttribute(document, "table:style-name", "table-results.A4"));
            tableCell.setAttributeNode(makeAttribute(document, "office:value-type", "string"));

            tableCellContent = document.createElement("text:p");
            tableCellContent.setAttribute("text:style-name", "P12");
            tableCellContent.setTextContent(info[2]);
            tableCell.appendChild(tableCellContent);

            tableRow.appendChild(tableCell);

            tableCell = document.createElement("table:table-cell");
            tableCell.setAttributeNode(
                    makeAttribute(document, "table:style-name", "table-results.A4"));
            tableCell.setAttributeNode(makeAttribute(document, "office:value-type", "string"));

            tableCellContent = document.createElement("text:p");
            tableCellContent.setAttribute("text:style-name", "P12");
            tableCellContent.setTextContent(info[3]);
            tableCell.appendChild(tableCellContent);

            tableRow.appendChild(tableCell);

            tableContent.appendChild(tableRow);

            //-------------------------------------------------------------------------------------
            tableRow = document.createElement("table:table-row");
            tableRow.setAttributeNode(makeAttribute(document, "table:style-name", "table-results.1"));

            tableCell = document.createElement("table:table-cell");
            tableCell.setAttributeNode(makeAttribute(document, "table:style-name", "table-results.A3"));
            tableCell.setAttributeNode(makeAttribute(document, "table:number-columns-spanned", "4"));
            tableCell.setAttributeNode(makeAttribute(document, "office:value-type", "string"));

            tableCellContent = document.createElement("text:p");
            tableCellContent.setAttribute("text:style-name", "P5");
            tableCellContent.setTextContent(getResourceUpper(R.string.results));
            tableCell.appendChild(tableCellContent);

            tableRow.appendChild(tableCell);

            covered = document.createElement("table:covered-table-cell");
            tableRow.appendChild(covered);

            covered = document.createElement("table:covered-table-cell");
            tableRow.appendChild(covered);

            covered = document.createElement("table:covered-table-cell");
            tableRow.appendChild(covered);

            tableContent.appendChild(tableRow);

            // Measurement tables
            tableRow = document.createElement("table:table-row");
            tableRow.setAttributeNode(
                    makeAttribute(document, "table:style-name", "table-results.6"));

            // The results table is nested inside this single cell, which spans all four outer
            // columns.
            tableCell = document.createElement("table:table-cell");
            tableCell.setAttributeNode(
                    makeAttribute(document, "table:style-name", "table-results.A6"));
            tableCell.setAttributeNode(
                    makeAttribute(document, "table:number-columns-spanned", "4"));
            tableCell.setAttributeNode(makeAttribute(document, "office:value-type", "string"));

            // Tabela da lista de ensaios
            Measurement rec = storage.getRecord(session, name);
            // OdsTableWriter builds its table in this same document, so the returned element can
            // be appended here directly; it gets six columns and rows from the record's results.
            OdsTableWriter odsTableWriter = new OdsTableWriter(activity, document);
            odsTableWriter.createTable("table-result");
            odsTableWriter.addColumns(6);
            odsTableWriter.addResultRows(rec.getResults());

            tableCell.appendChild(odsTableWriter.getTable());

            tableRow.appendChild(tableCell);

            covered = document.createElement("table:covered-table-cell");
            tableRow.appendChild(covered);

            covered = document.createElement("table:covered-table-cell");
            tableRow.appendChild(covered);

            covered = document.createElement("table:covered-table-cell");
            tableRow.appendChild(covered);

            tableContent.appendChild(tableRow);

            // IF there is an image of the located point
            File pictureFile = storage.getPictureFile(session.getDirectory(), name);
            // The picture heading and frame rows are added only when a picture file exists for
            // this object; otherwise the table ends after the results row.
            if (pictureFile.exists())
            {
                tableRow = document.createElement("table:table-row");
                tableRow.setAttributeNode(
                        makeAttribute(document, "table:style-name", "table-results.1"));

                tableCell = document.createElement("table:table-cell");
                tableCell.setAttributeNode(
                        makeAttribute(document, "table:style-name", "table-results.A3"));
                tableCell.setAttributeNode(
                        makeAttribute(document, "table:number-columns-spanned", "4"));
                tableCell.setAttributeNode(makeAttribute(document, "office:value-type", "string"));

                tableCellContent = document.createElement("text:p");
                tableCellContent.setAttribute("text:style-name", "P5");
                tableCellContent.setTextContent(getResourceUpper(R.string.picture));

                tableCell.appendChild(tableCellContent);

                tableRow.appendChild(tableCell);

                covered = document.createElement("table:covered-table-cell");
                tableRow.appendChild(covered);

                covered = document.createElement("table:covered-table-cell");
                tableRow.appendChild(covered);

                covered = document.createElement("table:covered-table-cell");
                tableRow.appendChild(covered);

                tableContent.appendChild(tableRow);

                // Measured only once per writer: the first existing picture is decoded, the ratio
                // is flipped so it is at least 1, and the width is derived from the fixed 9 cm
                // height. For 4000x3000 or 3000x4000 pixels the ratio is 1.333 and the width
                // becomes 9.0 / 1.333 = 6.75 cm, so landscape and portrait pictures get the same
                // 6.75 by 9 cm frame.
                if (tableImageAspect <= 0)
                {
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    // The whole bitmap is decoded only to read its pixel width and height.
                    Bitmap bmp = BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), o);

                    tableImageAspect = (double) bmp.getWidth() / (double) bmp.getHeight();
                    if (tableImageAspect < 1)
                        tableImageAspect = 1 / tableImageAspect;
                    tableImageWidth = tableImageHeight / tableImageAspect;
                }

                // The picture frame
                tableRow = document.createElement("table:table-row");
                tableRow.setAttributeNode(makeAttribute(document, "table:style-name",
                        "table-results.5"));

                tableCell = document.createElement("table:table-cell");
                tableCell.setAttributeNode(
                        makeAttribute(document, "table:style-name", "table-results.A5"));
                tableCell.setAttributeNode(
                        makeAttribute(document, "table:number-columns-spanned", "4"));
                tableCell.setAttributeNode(makeAttribute(document, "office:value-type", "string"));

                tableCellContent = document.createElement("text:p");
                tableCellContent.setAttribute("text:style-name", "P10");

                Element frame = document.createElement("draw:frame");
                frame.setAttribute("draw:name", "figura1");
                frame.setAttribute("text:anchor-type", "as-char");
                // Sizes are written as the double's string form followed by cm, for example
                // 6.75cm.
                frame.setAttribute("svg:width", tableImageWidth + "cm");
                frame.setAttribute("svg:height", tableImageHeight + "cm");

                Element image = document.createElement("draw:image");
                // This link must match the zip entry name saveReport writes and the manifest path
                // buildManifestXml declares, all built as Pictures/ plus the file's name.
                image.setAttribute("xlink:href", "Pictures/" + pictureFile.getName());
                image.setAttribute("xlink:type", "simple");
                image.setAttribute("xlink:show", "embed");
                image.setAttribute("xlink:actuate", "onLoad");
                frame.appendChild(image);

                tableCellContent.appendChild(frame);

                tableCell.appendChild(tableCellContent);

                tableRow.appendChild(tableCell);

                covered = document.createElement("table:covered-table-cell");
                tableRow.appendChild(covered);

                covered = document.createElement("table:covered-table-cell");
                tableRow.appendChild(covered);

                covered = document.createElement("table:covered-table-cell");
                tableRow.appendChild(covered);

                tableContent.appendChild(tableRow);
            }

            // The table is attached only after all its rows are built, as the last child of the
            // text body, so tables appear in the order storage returns the names.
            node.appendChild(tableContent);
        }
    }

    /**
     * Writes the report synchronously on the calling thread and reports through the handler. Any
     * exception is logged and answered with what=2 instead of what=1.
     */
    public void saveReport()
    {
        ZipInputStream zin = null;
        ZipOutputStream out = null;
        try
        {
            // The report path is the session directory plus its own sanitized name with .odt, as
            // built by getOdtName.
            String name = getOdtName(session.getDirectory(), session.getDirectory().getName());
            File odtFile = new File(name);
            // An earlier report at the same path is deleted before the new archive is written.
            if (odtFile.exists())
                odtFile.delete();
            // Progress messages use what=0 with arg1=1 and the text in obj; each later progress
            // step sends the same shape.
            handler.obtainMessage(0, 1, -1, getResourceUpper(R.string.saving)).sendToTarget();
            // The template archive is opened from the app assets on every call; its entries supply
            // everything except the three generated parts and the pictures.
            InputStream isZip = activity.getAssets().open("template.odt");
            zin = new ZipInputStream(isZip);
            // Template entries are read one at a time and written to the new file in the same
            // order.
            out = new ZipOutputStream(new BufferedOutputStream(
                    new FileOutputStream(name)));
            ZipEntry ze;

            while ((ze = zin.getNextEntry()) != null)
            {
                if (ze.getName().equals("content.xml"))
                {
                    // The generated parts get new entries carrying only the name, so no size or
                    // checksum from the template entry is applied to the generated bytes; the
                    // returned stream is copied byte by byte.
                    out.putNextEntry(new ZipEntry(ze.getName()));
                    // If buildContentXml failed it returned null, so is.read throws into the catch
                    // below and no success message is sent; the same holds for the two builders
                    // that follow.
                    InputStream is = buildContentXml();
                    int read;
                    while ((read = is.read()) != -1)
                        out.write(read);
                }
                else if (ze.getName().equals("styles.xml"))
                {
                    out.putNextEntry(new ZipEntry(ze.getName()));
                    InputStream is = buildStylesXml();
                    int read;
                    while ((read = is.read()) != -1)
                        out.write(read);
                }
                else if (ze.getName().equals("META-INF/manifest.xml"))
                {
                    out.putNextEntry(new ZipEntry(ze.getName()));
                    InputStream is = buildManifestXml();
                    int read;
                    while ((read = is.read()) != -1)
                        out.write(read);
                }
                else
                {
                    // Every other template entry is copied unchanged, reusing the template's entry
                    // object and the metadata it carries.
                    out.putNextEntry(ze);
                    int read;
                    while ((read = zin.read()) != -1)
                        out.write(read);
                }
                zin.closeEntry();
            }
            // Insert the pictures

            File pictureFile;

            // Pictures are added after all template entries, one per record whose picture file
            // exists, each under Pictures/ plus its file name; a progress message is sent for each
            // picture found.
            for (Measurement ir : records)
            {
                pictureFile = storage.getPictureFile(session.getDirectory(), ir.getName());

                if (pictureFile.exists())
                {
                    handler.obtainMessage(0, 1, -1, getResourceUpper(R.string.inserting_pictures))
                            .sendToTarget();

                    ze = new ZipEntry("Pictures/" + pictureFile.getName());
                    out.putNextEntry(ze);

                    InputStream is = new FileInputStream(pictureFile);
                    // The buffer is sized from the file length and filled by a single read call
                    // before the bytes are written to the entry.
                    byte[] array = new byte[(int) pictureFile.length()];
                    is.read(array);
                    out.write(array);
                    is.close();
                }
            }

            // The session picture is added the same way, after all object pictures.
            pictureFile = storage.getSessionPictureFile(session.getDirectory());

            if (pictureFile.exists())
            {
                handler.obtainMessage(0, 1, -1, getResourceUpper(R.string.inserting_pictures)).sendToTarget();

                ze = new ZipEntry("Pictures/" + pictureFile.getName());
                out.putNextEntry(ze);

                InputStream is = new FileInputStream(pictureFile);
                byte[] array = new byte[(int) pictureFile.length()];
                is.read(array);
                out.write(array);
                is.close();
            }

            // Closing the zip output writes the archive's central directory, so the success
            // message with the File in obj is sent only after the archive is complete.
            out.close();
            zin.close();
            handler.obtainMessage(1, 1, -1, odtFile).sendToTarget();
        }
        catch(Exception e)
        {
            // The empty-string prefix lets a null exception message still be logged as text.
            Log.e("Report", "" + e.getMessage());
            for (StackTraceElement e1 : e.getStackTrace())
                Log.e("Report", e1.toString());
            // what=2 closes the progress dialog without sharing.
            handler.obtainMessage(2).sendToTarget();
        }
        finally
        {
            // These closes run on both success and failure; on failure they close streams left
            // open by the exception, and any exception they raise is dropped so it cannot escape
            // after what=2 has been sent.
            try { if (out != null) out.close(); } catch (Exception ignored) { }
            try { if (zin != null) zin.close(); } catch (Exception ignored) { }
        }
    }

    /**
     * Parses the content.xml asset, adds the object tables, fills each placeholder element found
     * by id with a label or session value, and serializes the result into an in-memory stream.
     * Every id used below must be present in the asset, because a missing one makes getElementById
     * return null and the next call throws; any exception is logged and the method returns null.
     */
    public InputStream buildContentXml()
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            Document document = factory.newDocumentBuilder().parse(
                    activity.getAssets().open("content.xml"));

            // Progress text is sent before table building, which runs a storage lookup for every
            // object.
            handler.obtainMessage(0, 1, -1, getResourceUpper(R.string.creating_tables)).sendToTarget();

            appendTables(document);

            // General info
            document.getElementById("L-GENERAL-INFO").setTextContent(
                    getResourceUpper(R.string.general_information));

            // Date and time
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

            document.getElementById("L-TEST-DATE").setTextContent(
                    getResourceUpper(R.string.date).toUpperCase());

            // The date shown is the time of this call, formatted with the yyyy-MM-dd HH:mm pattern
            // in the US locale so digits do not depend on the device language.
            document.getElementById("F-TEST-DATE").setTextContent(format.format(new Date()));

            document.getElementById("L-EQUIPMENT").setTextContent(
                    getResourceUpper(R.string.equipment));

            // Model and serial are joined with a spaced dash; a null value is printed as the word
            // null by string concatenation.
            document.getElementById("F-EQUIPMENT").setTextContent(session.getEquipmentModel() + " - " + session.getEquipmentSerial());

            // Operator
            document.getElementById("L-OPERATOR").setTextContent(
                    getResourceUpper(R.string.operator));

            // Name, role and id are joined with spaced slashes, with the same null-to-text
            // behaviour as above.
            document.getElementById("F-OPERATOR").setTextContent(session.getOperatorName() + " / " +
                    session.getOperatorRole() + " / " + session.getOperatorId());

            // Comments
            document.getElementById("L-COMMENTS").setTextContent(
                    getResourceUpper(R.string.comments));

            // Map, test site and company
            document.getElementById("L-COMP").setTextContent(getResourceUpper(R.string.firm));

            document.getElementById("L-MAP").setTextContent(getResourceUpper(R.string.map));

            // Pede pro storage as informações sobre a empresa e coloca no template
            String[] info = storage.getCompanyInfo();
            // Company fields are filled only when storage returns an array, which must then hold
            // at least seven entries, indices 0 to 6; otherwise the template's own text stays in
            // place.
            if (info != null)
            {
                document.getElementById("F-COMP-NAME").setTextContent(info[0]);
                document.getElementById("F-COMP-ADDRESS").setTextContent(info[1]);
                // Indices 2, 3 and 4 are joined on one line with spaced dashes.
                document.getElementById("F-COMP-ADDRESS-2").setTextContent(
                        info[2] + " - " + info[3] + " - " + info[4]);
                document.getElementById("F-COMP-PHONE").setTextContent(getResourceUpper(R.string.phone) + " " +
                        info[5] + " / " + getResourceUpper(R.string.fax) + " " + info[6]);
            }

            // Pede para a session botar as informações sobre o local do teste
            document.getElementById("L-SITE").setTextContent(getResourceUpper(R.string.test_site));

            document.getElementById("F-SITE-NAME").setTextContent(session.getSiteName());

            document.getElementById("F-SITE-CONTACT").setTextContent(session.getSiteContact());

            document.getElementById("F-SITE-ADDRESS").setTextContent(session.getSiteAddress());

            // City, state and zip code are joined on one line with spaced dashes, mirroring the
            // company address layout.
            document.getElementById("F-SITE-ADDRESS-2").setTextContent(
                    session.getSiteCity() + " - " + session.getSiteState() + " - " + session.getSiteZipCode());

            document.getElementById("F-SITE-PHONE").setTextContent(getResourceUpper(R.string.phone) + " " +
                    session.getSitePhone() + " / " + getResourceUpper(R.string.fax) + " " + session.getSiteFax());

            // The F-COMMENTS placeholder is removed, and each comment line is appended to its
            // former parent as a new P8 paragraph, so the lines land after any other children of
            // that parent.
            Node commentNode = document.getElementById("F-COMMENTS").getParentNode();
            commentNode.removeChild(document.getElementById("F-COMMENTS"));

            // Get the comments and put it formated in the document
            String[] lines = storage.getComments(session.getDatabase()).split("\\n");

            Element comment;
            // split keeps inner blank lines but drops trailing ones, so text ending in a newline
            // gets no empty last paragraph, while an empty comment string still yields one empty
            // paragraph.
            for (String s : lines)
            {
                comment = document.createElement("text:p");
                comment.setAttribute("text:style-name","P8");
                comment.setTextContent(s);
                commentNode.appendChild(comment);
            }

            File pictureFilePath = storage.getSessionPictureFile(session.getDirectory());

            // With a session picture, a frame is placed in the snapshot element; without one, the
            // map-1 and map-2 elements are taken out of tablegeneral, and removeChild throws if
            // either is not a direct child of it.
            if (pictureFilePath.exists())
            {
                // Same once-only measurement as in appendTables, but against the fixed 8.999 cm
                // height: a 4000x3000 picture gives ratio 1.333 and a width of 8.999 / 1.333,
                // about 6.749 cm.
                if (generalImageAspect <= 0) {
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap bmp = BitmapFactory.decodeFile(pictureFilePath.getAbsolutePath(), o);

                    generalImageAspect = (double) bmp.getWidth() / (double) bmp.getHeight();
                    if (generalImageAspect < 1)
                        generalImageAspect = 1 / generalImageAspect;
                    generalFrameWidth = generalFrameHeight / generalImageAspect;
                }

                Element frame = document.createElement("draw:frame");
                frame.setAttribute("draw:name", "figura1");
                frame.setAttribute("text:anchor-type", "as-char");
                frame.setAttribute("svg:width", generalFrameWidth + "cm");
                frame.setAttribute("svg:height", generalFrameHeight + "cm");

                Element image = document.createElement("draw:image");
                image.setAttribute("xlink:href", "Pictures/" + pictureFilePath.getName());
                image.setAttribute("xlink:type", "simple");
                image.setAttribute("xlink:show", "embed");
                image.setAttribute("xlink:actuate", "onLoad");
                frame.appendChild(image);

                // The frame links to the same Pictures/ name that saveReport zips and
                // buildManifestXml declares for the session picture.
                document.getElementById("snapshot").appendChild(frame);
            }
            else
            {
                Element tableGeneral = document.getElementById("tablegeneral");
                Element map1 = document.getElementById("map-1");
                Element map2 = document.getElementById("map-2");
                tableGeneral.removeChild(map1);
                tableGeneral.removeChild(map2);
            }

            ByteArrayOutputStream outStream;
            DOMSource domSource = new DOMSource(document);
            outStream = new ByteArrayOutputStream();
            StreamResult xmlResult = new StreamResult(outStream);
            // A default Transformer copies the DOM as is into the byte buffer; the returned stream
            // reads those bytes from memory, so no file or asset stream stays tied to it.
            TransformerFactory.newInstance().newTransformer().transform(domSource, xmlResult);
            return new ByteArrayInputStream(outStream.toByteArray());
        }
        catch (Exception e)
        {
            Log.e("Report", e.getMessage());
            for (StackTraceElement el : e.getStackTrace())
                Log.e("Report", el.toString());
        }
        // Reached only after an exception; saveReport then fails when it reads from the null
        // stream.
        return null;
    }

    /**
     * Parses the styles.xml asset and sets the report title, which lives in the styles part rather
     * than in the content. Any failure is logged and null is returned.
     */
    public InputStream buildStylesXml()
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            Document document = factory.newDocumentBuilder().parse(
                    activity.getAssets().open("styles.xml"));
            // L-TITLE must exist in the styles asset; a missing id throws here and the method ends
            // with a null return.
            document.getElementById("L-TITLE").setTextContent(
                    getResourceUpper(R.string.ground_tester_report));

            ByteArrayOutputStream outStream;
            DOMSource domSource = new DOMSource(document);
            outStream = new ByteArrayOutputStream();
            StreamResult xmlResult = new StreamResult(outStream);
            TransformerFactory.newInstance().newTransformer().transform(domSource, xmlResult);
            return new ByteArrayInputStream(outStream.toByteArray());
        }
        catch (Exception e)
        {
            Log.e("Report", "" + e.getMessage());
            for (StackTraceElement el : e.getStackTrace())
                Log.e("Report", el.toString());
        }
        return null;
    }

    /**
     * Parses the manifest.xml asset and declares each picture that will be zipped under
     * "Pictures/". Any failure is logged and null is returned.
     */
    public InputStream buildManifestXml()
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            Document document = factory.newDocumentBuilder().parse(
                    activity.getAssets().open("manifest.xml"));
            // Entries are appended to the first manifest:manifest element, after those the asset
            // already lists.
            Element manifestNode = (Element) document.getElementsByTagName("manifest:manifest").item(0);

            // Selected database Files
            String[] selectedFiles = storage.getObjectNames(session.getDatabase());

            Element fileEntryElement;
            File pictureFile;

            // The loop walks the same storage name list as appendTables and uses the same
            // existence check, so each picture linked from a table gets a manifest entry.
            for (String name : selectedFiles)
            {
                pictureFile = storage.getPictureFile(session.getDirectory(), name);
                if (pictureFile.exists())
                {
                    fileEntryElement = document.createElement("manifest:file-entry");
                    // Every picture is declared as image/jpeg, whatever its file extension.
                    fileEntryElement.setAttribute("manifest:media-type", "image/jpeg");
                    fileEntryElement.setAttribute("manifest:full-path", "Pictures/" + pictureFile.getName());
                    manifestNode.appendChild(fileEntryElement);
                }
            }

            pictureFile = storage.getSessionPictureFile(session.getDirectory());

            // The session picture gets an entry too, matching the frame buildContentXml adds for
            // it when the file exists.
            if (pictureFile.exists())
            {
                fileEntryElement = document.createElement("manifest:file-entry");
                fileEntryElement.setAttribute("manifest:media-type", "image/jpeg");
                fileEntryElement.setAttribute("manifest:full-path", "Pictures/" + pictureFile.getName());
                manifestNode.appendChild(fileEntryElement);
            }


            ByteArrayOutputStream outStream;
            DOMSource domSource = new DOMSource(document);
            outStream = new ByteArrayOutputStream();
            StreamResult xmlResult = new StreamResult(outStream);
            TransformerFactory.newInstance().newTransformer().transform(domSource, xmlResult);
            return new ByteArrayInputStream(outStream.toByteArray());
        }
        catch (Exception e)
        {
            Log.e("Report", "" + e.getMessage());
            for (StackTraceElement el : e.getStackTrace())
                Log.e("Report", el.toString());
        }
        return null;
    }
}
