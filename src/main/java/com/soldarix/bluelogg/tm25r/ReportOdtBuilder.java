/*
 * Builds an OpenDocument text report for one test record by copying the template.odt asset zip
 * entry by entry, swapping in freshly generated content.xml, styles.xml and META-INF/manifest.xml,
 * and then appending the record's pictures under Pictures/. Record data comes from a
 * TestRecordStore when one was given, otherwise from a DataManager, and every lookup repeats that
 * store-first choice. saveReport is the entry point: buildReportPath sets recordKey and
 * testDateText first, and the three XML builders read those fields while the template is being
 * copied. appendTables and buildContentXml reference pictures by name, and those names must match
 * the zip entries and manifest entries written afterwards. Progress is reported as messages
 * through the Handler given to setHandler.
 */
package com.soldarix.bluelogg.tm25r;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import com.soldarix.bluelogg.AppUtils;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.em4058.DataManager;
import com.soldarix.bluelogg.report.ObjectItem;
import com.soldarix.bluelogg.report.OdsTableWriter;
import com.soldarix.bluelogg.report.TestRecordStore;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Instances keep state between calls: recordKey, reportPath and testDateText are set for each
 * saveReport, while the two picture frame sizes are computed once from the first picture decoded
 * and then reused.
 */
public class ReportOdtBuilder
{
  private final String logTag = "ReportODT";

  /**
   * The activity supplies the assets and string resources; each constructor sets only one of
   * dataManager and store.
   */
  private Activity activity;
  private DataManager dataManager;
  private TestRecordStore store;

  /**
   * Key of the record being reported, set by buildReportPath from the saveReport argument and
   * passed to every store or manager lookup afterwards.
   */
  private String recordKey;
  /**
   * Full path of the .odt file from the last saveReport call; null until then.
   */
  private String reportPath;
  /**
   * Text for the F-TEST-DATE field, formatted as dd/MM/yyyy HH:mm by buildReportPath; stays empty
   * if content is built without a path being built first.
   */
  private String testDateText = "";
  private Handler handler;
  /**
   * Captured at construction for upper-casing resource strings; object names in appendTables use
   * the default locale at call time instead.
   */
  private Locale locale = Locale.getDefault();

  /**
   * Map frame size in cm. An aspect of 0 means not yet measured; once measured it is at least 1
   * and the width becomes height / aspect, so these defaults hold only until the first map is
   * decoded.
   */
  private double generalImageAspect = 0;
  private double generalFrameWidth = 7.25;
  private double generalFrameHeight = 8.999;
  /**
   * Same scheme for the per-object picture frames. The first picture decoded fixes the size for
   * every later table of this instance, e.g. a 4000x3000 photo gives aspect 1.333 and width 9 /
   * 1.333 = 6.75 cm.
   */
  private double tableImageAspect = 0;
  private double tableImageWidth = 6.75;
  private double tableImageHeight = 9;

  /**
   * Uses a DataManager as the data source; store stays null, so every lookup goes to the manager
   * and results use the 11-column spectrum layout.
   */
  public ReportOdtBuilder(Activity activity, DataManager dataManager)
  {
    this.activity = activity;
    this.dataManager = dataManager;
  }

  /**
   * Uses a TestRecordStore as the data source; a non-null store wins in every lookup, and results
   * use the 6-column date layout.
   */
  public ReportOdtBuilder(Activity activity, TestRecordStore store)
  {
    this.activity = activity;
    this.store = store;
  }

  /**
   * Creates an attribute node with the given qualified name and value, owned by the document but
   * not yet attached to any element.
   */
  private Attr makeAttribute(Document document, String name, String localValue)
  {
    Attr attr = document.createAttribute(name);
    attr.setValue(localValue);

    return attr;
  }

  /**
   * Sends an upper-cased resource string to the handler as a message with what 2, arg1 1 and arg2
   * -1; the handler is dereferenced here, so setHandler must be called before saveReport.
   */
  private void showStatus(int resource)
  {
    handler.obtainMessage(2, 1, -1, resourceUpper(resource)).sendToTarget();
  }

  /**
   * Appends one table per object of the current record to the first office:text element, so
   * recordKey must already be set. Each table has four columns, three of style table-results.A and
   * one of table-results.D. Its rows hold the object name, the coordinate labels and values, the
   * results as a nested table, and, only when the object's picture file exists, a picture label
   * and the embedded picture.
   */
  private void appendTables(Document document)
  {
    Node tableNode = document.getElementsByTagName("office:text").item(0);

    // Tables follow the order of the names returned here; an empty array adds no tables.
    String[] codes = (store != null) ? store.getObjectNames(recordKey) : dataManager.getObjectNames(recordKey);
    for (String code : codes)
    {
      // Table
      Element table = document.createElement("table:table");
      table.setAttributeNode(makeAttribute(document, "table:name", "table-results"));
      table.setAttributeNode(makeAttribute(document, "table:style-name", "table-results"));

      // Table columns
      Element columns1 = document.createElement("table:table-column");
      columns1.setAttributeNode(makeAttribute(document, "table:style-name", "table-results.A"));
      columns1.setAttributeNode(makeAttribute(document, "table:number-columns-repeated", "3"));
      table.appendChild(columns1);
      Element columns2 = document.createElement("table:table-column");
      columns2.setAttributeNode(makeAttribute(document, "table:style-name", "table-results.D"));
      table.appendChild(columns2);

      // Name label
      Element row1 = document.createElement("table:table-row");
      row1.setAttributeNode(makeAttribute(document, "table:style-name", "table-results.1"));

      Element cell1_1 = document.createElement("table:table-cell");
      cell1_1.setAttributeNode(makeAttribute(document, "table:style-name", "table-results.A1"));
      // A cell spanning all four columns must be followed by three table:covered-table-cell
      // elements, since ODF expects one covered cell for each further column the span hides; the
      // same one-plus-three pattern repeats on every full-width row below.
      cell1_1.setAttributeNode(makeAttribute(document, "table:number-columns-spanned", "4"));
      cell1_1.setAttributeNode(makeAttribute(document, "office:value-type", "string"));
      Element p1_1 = document.createElement("text:p");
      p1_1.setAttribute("text:style-name", "P5");
      p1_1.setTextContent(resourceUpper(R.string.object_name));

      cell1_1.appendChild(p1_1);
      row1.appendChild(cell1_1);

      row1.appendChild(document.createElement("table:covered-table-cell"));
      row1.appendChild(document.createElement("table:covered-table-cell"));
      row1.appendChild(document.createElement("table:covered-table-cell"));

      table.appendChild(row1);

      // Name value
      Element row2 = document.createElement("table:table-row");

      Element cell2_1 = document.createElement("table:table-cell");
      cell2_1.setAttributeNode(makeAttribute(document, "table:style-name", "table-results.A2"));
      cell2_1.setAttributeNode(makeAttribute(document, "table:number-columns-spanned", "4"));
      cell2_1.setAttributeNode(makeAttribute(document, "office:value-type", "string"));
      Element p2_1 = document.createElement("text:p");
      p2_1.setAttribute("text:style-name", "P11");
      // Upper-cased with the default locale current at this call, not with the captured locale
      // field.
      p2_1.setTextContent(code.toUpperCase(Locale.getDefault()));

      cell2_1.appendChild(p2_1);
      row2.appendChild(cell2_1);

      row2.appendChild(document.createElement("table:covered-table-cell"));
      row2.appendChild(document.createElement("table:covered-table-cell"));
      row2.appendChild(document.createElement("table:covered-table-cell"));

      table.appendChild(row2);

      // Coordinates
      Element row3 = document.createElement("table:table-row");
      row3.setAttributeNode(makeAttribute(document, "table:style-name", "table-results.1"));

      Element cell3_1 = document.createElement("table:table-cell");
      cell3_1.setAttributeNode(makeAttribute(document, "table:style-name", "table-results.A3"));
      cell3_1.setAttributeNode(makeAttribute(document, "office:value-type", "string"));
      Element p3_1 = document.createElement("text:p");
      p3_1.setAttribute("text:style-name", "P5");
      p3_1.setTextContent(resourceUpper(R.string.latitude));

      cell3_1.appendChild(p3_1);
      row3.appendChild(cell3_1);

      Element cell3_2 = document.createElement("table:table-cell");
      cell3_2.setAttributeNode(makeAttribute(document, "table:style-name", "table-results.A3"));
      cell3_2.setAttributeNode(makeAttribute(document, "office:value-type", "string"));
      Element p3_2 = document.createElement("text:p");
      p3_2.setAttribute("text:style-name", "P5");
      p3_2.setTextContent(resourceUpper(R.string.longitude));

      cell3_2.appendChild(p3_2);
      row3.appendChild(cell3_2);

      Element cell3_3 = document.createElement("table:table-cell");
      cell3_3.setAttributeNode(makeAttribute(document, "table:style-name", "table-results.A3"));
      cell3_3.setAttributeNode(makeAttribute(document, "office:value-type", "string"));
      Element p3_3 = document.createElement("text:p");
      p3_3.setAttribute("text:style-name", "P5");
      p3_3.setTextContent(resourceUpper(R.string.altitude));

      cell3_3.appendChild(p3_3);
      row3.appendChild(cell3_3);

      Element cell3_4 = document.createElement("table:table-cell");
      cell3_4.setAttributeNode(makeAttribute(document, "table:style-name", "table-results.A3"));
      cell3_4.setAttributeNode(makeAttribute(document, "office:value-type", "string"));
      Element p3_4 = document.createElement("text:p");
      p3_4.setAttribute("text:style-name", "P5");
      p3_4.setTextContent(resourceUpper(R.string.accuracy));

      cell3_4.appendChild(p3_4);
      row3.appendChild(cell3_4);

      table.appendChild(row3);

      // The coordinate array needs at least four entries, since indexes 0 to 3 are read below.
      String[] values = (store != null) ? store.getCoordinates(code, recordKey) : dataManager.getCoordinates(code, recordKey);
      // Coordinates values
      Element row4 = document.createElement("table:table-row");
      row4.setAttributeNode(makeAttribute(document, "table:style-name", "table-results.4"));

      Element cell4_1 = document.createElement("table:table-cell");
      cell4_1.setAttributeNode(makeAttribute(document, "table:style-name", "table-results.A4"));
      cell4_1.setAttributeNode(makeAttribute(document, "office:value-type", "string"));
      Element p4_1 = document.createElement("text:p");
      p4_1.setAttribute("text:style-name", "P12");
      // Index 1 fills the latitude column and index 0 the longitude column; indexes 2 and 3 fill
      // altitude and accuracy.
      p4_1.setTextContent(values[1]);

      cell4_1.appendChild(p4_1);
      row4.appendChild(cell4_1);

      Element cell4_2 = document.createElement("table:table-cell");
      cell4_2.setAttributeNode(makeAttribute(document, "table:style-name", "table-results.A4"));
      cell4_2.setAttributeNode(makeAttribute(document, "office:value-type", "string"));
      Element p4_2 = document.createElement("text:p");
      p4_2.setAttribute("text:style-name", "P12");
      p4_2.setTextContent(values[0]);

      cell4_2.appendChild(p4_2);
      row4.appendChild(cell4_2);

      Element cell4_3 = document.createElement("table:table-cell");
      cell4_3.setAttributeNode(makeAttribute(document, "table:style-name", "table-results.A4"));
      cell4_3.setAttributeNode(makeAttribute(document, "office:value-type", "string"));
      Element p4_3 = document.createElement("text:p");
      p4_3.setAttribute("text:style-name", "P12");
      p4_3.setTextContent(values[2]);

      cell4_3.appendChild(p4_3);
      row4.appendChild(cell4_3);

      Element cell4_4 = document.createElement("table:table-cell");
      cell4_4.setAttributeNode(makeAttribute(document, "table:style-name", "table-results.A4"));
      cell4_4.setAttributeNode(makeAttribute(document, "office:value-type", "string"));
      Element p4_4 = document.createElement("text:p");
      p4_4.setAttribute("text:style-name", "P12");
      p4_4.setTextContent(values[3]);

      cell4_4.appendChild(p4_4);
      row4.appendChild(cell4_4);

      table.appendChild(row4);

      // Results label
      Element row5 = document.createElement("table:table-row");
      row5.setAttributeNode(makeAttribute(document, "table:style-name", "table-results.1"));

      Element cell5_1 = document.createElement("table:table-cell");
      cell5_1.setAttributeNode(makeAttribute(document, "table:style-name", "table-results.A3"));
      cell5_1.setAttributeNode(makeAttribute(document, "table:number-columns-spanned", "4"));
      cell5_1.setAttributeNode(makeAttribute(document, "office:value-type", "string"));
      Element p5_1 = document.createElement("text:p");
      p5_1.setAttribute("text:style-name", "P5");
      p5_1.setTextContent(resourceUpper(R.string.results));

      cell5_1.appendChild(p5_1);
      row5.appendChild(cell5_1);

      row5.appendChild(document.createElement("table:covered-table-cell"));
      row5.appendChild(document.createElement("table:covered-table-cell"));
      row5.appendChild(document.createElement("table:covered-table-cell"));

      table.appendChild(row5);

      // Results table
      Element row6 = document.createElement("table:table-row");
      row6.setAttributeNode(makeAttribute(document, "table:style-name", "table-results.6"));

      Element cell6_1 = document.createElement("table:table-cell");
      cell6_1.setAttributeNode(makeAttribute(document, "table:style-name", "table-results.A6"));
      cell6_1.setAttributeNode(makeAttribute(document, "table:number-columns-spanned", "4"));
      cell6_1.setAttributeNode(makeAttribute(document, "office:value-type", "string"));

      // The nested results table depends on the source: store records give six columns of date
      // rows built from ObjectItem lists, manager records give eleven columns of spectrum rows
      // built from TestResult lists. Either writer is given this document, and the table it
      // returns is placed inside the spanning cell.
      OdsTableWriter writer;
      if (store != null)
      {
        ArrayList<ObjectItem> list = store.getResults(recordKey, code);
        writer = new OdsTableWriter(activity, document);
        writer.createTable("table-result");
        writer.addColumns(6);
        writer.addDateRows(list);
      }
      else
      {
        ArrayList<com.soldarix.bluelogg.em4058.model.TestResult> list = dataManager.getResults(recordKey, code);
        writer = new OdsTableWriter(activity, document);
        writer.createTable("table-result");
        writer.addColumns(11);
        writer.addSpectrumRows(list);
      }

      cell6_1.appendChild(writer.getTable());
      row6.appendChild(cell6_1);

      row6.appendChild(document.createElement("table:covered-table-cell"));
      row6.appendChild(document.createElement("table:covered-table-cell"));
      row6.appendChild(document.createElement("table:covered-table-cell"));

      table.appendChild(row6);

      // Picture
      File pictureFile = (store != null) ? store.getPictureFile(recordKey, code) : dataManager.getPictureFile(recordKey, code);
      Log.e("ReportODT", "FILE: "+pictureFile.getAbsolutePath());
      // Objects without a picture file get no picture rows, so their table ends at the results
      // row.
      if (pictureFile.exists())
      {
        // Picture label
        Element row7 = document.createElement("table:table-row");
        row7.setAttributeNode(makeAttribute(document, "table:style-name", "table-results.1"));

        Element cell7_1 = document.createElement("table:table-cell");
        cell7_1.setAttributeNode(makeAttribute(document, "table:style-name", "table-results.A3"));
        cell7_1.setAttributeNode(makeAttribute(document, "table:number-columns-spanned", "4"));
        cell7_1.setAttributeNode(makeAttribute(document, "office:value-type", "string"));
        Element p7_1 = document.createElement("text:p");
        p7_1.setAttribute("text:style-name", "P5");
        p7_1.setTextContent(resourceUpper(R.string.picture));

        cell7_1.appendChild(p7_1);
        row7.appendChild(cell7_1);

        row7.appendChild(document.createElement("table:covered-table-cell"));
        row7.appendChild(document.createElement("table:covered-table-cell"));
        row7.appendChild(document.createElement("table:covered-table-cell"));

        table.appendChild(row7);

        // Measured only once per instance: the whole bitmap is decoded to read its size, and the
        // aspect is inverted when below 1 so the frame is always at least as tall as it is wide.
        // Example: 3000x4000 gives 0.75, inverted to 1.333, so the width is 9 / 1.333 = 6.75 cm.
        if (tableImageAspect <= 0)
        {
          BitmapFactory.Options options = new BitmapFactory.Options();
          options.inPreferredConfig = Bitmap.Config.ARGB_8888;

          Bitmap bitmap = BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), options);
          tableImageAspect = (double) bitmap.getWidth() / (double) bitmap.getHeight();

          if (tableImageAspect < 1.0)
          {
            tableImageAspect = 1 / tableImageAspect;
          }

          tableImageWidth = tableImageHeight / tableImageAspect;
        }

        Element row8 = document.createElement("table:table-row");
        row8.setAttributeNode(makeAttribute(document, "table:style-name", "table-results.5"));

        Element cell8_1 = document.createElement("table:table-cell");
        cell8_1.setAttributeNode(makeAttribute(document, "table:style-name", "table-results.A5"));
        cell8_1.setAttributeNode(makeAttribute(document, "table:number-columns-spanned", "4"));
        cell8_1.setAttributeNode(makeAttribute(document, "office:value-type", "string"));

        // Picture (embedded image)
        Element p8_1 = document.createElement("text:p");
        p8_1.setAttribute("text:style-name", "P10");

        Element frame = document.createElement("draw:frame");
        frame.setAttribute("draw:name", "figura1");
        frame.setAttribute("text:anchor-type", "as-char");
        // Sizes are written as Double.toString plus cm, e.g. 6.75cm, so the decimal point does not
        // depend on the locale.
        frame.setAttribute("svg:width", tableImageWidth + "cm");
        frame.setAttribute("svg:height", tableImageHeight + "cm");

        Element image = document.createElement("draw:image");
        // Must name the Pictures/ entry that saveReport writes after the template copy, or the
        // image will not resolve inside the document.
        image.setAttribute("xlink:href", "Pictures/" + pictureFile.getName());
        image.setAttribute("xlink:type", "simple");
        image.setAttribute("xlink:show", "embed");
        image.setAttribute("xlink:actuate", "onLoad");

        frame.appendChild(image);
        p8_1.appendChild(frame);

        cell8_1.appendChild(p8_1);
        row8.appendChild(cell8_1);

        row8.appendChild(document.createElement("table:covered-table-cell"));
        row8.appendChild(document.createElement("table:covered-table-cell"));
        row8.appendChild(document.createElement("table:covered-table-cell"));

        table.appendChild(row8);
      }

      // The table is attached only after all of its rows are built; every table carries the same
      // table:name.
      tableNode.appendChild(table);
    }
  }

  /**
   * Looks up a string resource through the activity and upper-cases it with the locale captured at
   * construction.
   */
  private String resourceUpper(final int resourceId)
  {
    return activity.getResources().getString(resourceId).toUpperCase(locale);
  }

  /**
   * Sets recordKey to the given code, then builds the output path. If the code is empty and a
   * store exists, the store's site name replaces it for naming only, while recordKey stays empty.
   * Returns null when the store is null and dataManager is null too. The code must end in 15
   * characters holding the date and time; after dropping '_' and '-', their first 12 characters
   * are read as year, month, day, hour and minute.
   */
  private String buildReportPath(String code)
  {
    recordKey = code;

    if (code.equals("") && store != null)
    {
      code = store.getSiteName();
    }

    File reportPath;
    if (store != null)
    {
      reportPath = store.getReportDirectory();
    }
    else
    {
      if (dataManager == null)
      {
        return null;
      }

      reportPath = dataManager.getReportDirectory();
    }

    // The last 15 characters hold the test date and time
    int index = code.length() - 15;
    String name = code.substring(0, index);

    String digits = code.substring(index).replace("_", "").replace("-", "");
    String year = digits.substring(0, 4);
    String month = digits.substring(4, 6);
    String day = digits.substring(6, 8);
    String hour = digits.substring(8, 10);
    String min = digits.substring(10, 12);
    String date = year + "-" + month + "-" + day + "_" + hour + min;

    testDateText = day + "/" + month + "/" + year + " " + hour + ":" + min;
    // Only the name part is sanitized; the date part is rebuilt from digits and from separators
    // chosen here.
    name = AppUtils.sanitizeFileName(name);
    String fileName = name + date + ".odt";

    return new File(reportPath, fileName).toString();
  }

  /**
   * Path written by the last saveReport call, or null before any call.
   */
  public String getReportPath()
  {
    return reportPath;
  }

  /**
   * Receives the progress messages sent by showStatus; set it before saveReport.
   */
  public void setHandler(Handler handler)
  {
    this.handler = handler;
  }

  /**
   * Writes the report for the record with the given key and replaces any existing file at the
   * computed path. The argument serves both as the record key and as the source of the file name,
   * so it must follow the 15-character suffix rule of buildReportPath. Any exception is caught and
   * logged, and in that case the final file_send status is not sent.
   */
  public void saveReport(String date)
  {
    try
    {
      Log.e(logTag, "A--------------------------------------------");
      // Must run first, because it sets recordKey and testDateText, which the XML builders called
      // inside the copy loop rely on.
      reportPath = buildReportPath(date);
      File file = new File(reportPath);

      if (file.exists())
      {
        file.delete();
      }

      showStatus(R.string.loading_template);
      InputStream template = activity.getAssets().open("template.odt");
      ZipInputStream zin = new ZipInputStream(template);
      FileOutputStream out = new FileOutputStream(reportPath);
      ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(out));
      ZipEntry entry;

      while ((entry = zin.getNextEntry()) != null)
      {
        if (entry.getName().equals("content.xml"))
        {
          // The template entry supplies the name, and the body comes from buildContentXml instead
          // of the template bytes; if that builder fails it returns null, reading it throws, and
          // the whole save ends in the catch below.
          zout.putNextEntry(entry);
          InputStream content = buildContentXml();

          int b;
          while ((b = content.read()) != -1)
          {
            zout.write(b);
          }
        }
        else if (entry.getName().equals("styles.xml"))
        {
          zout.putNextEntry(entry);
          InputStream content = buildStylesXml();

          int b;
          while ((b = content.read()) != -1)
          {
            zout.write(b);
          }
        }
        else if (entry.getName().equals("META-INF/manifest.xml"))
        {
          zout.putNextEntry(entry);
          InputStream content = buildManifestXml();

          int b;
          while ((b = content.read()) != -1)
          {
            zout.write(b);
          }
        }
        else
        {
          // Any other entry is streamed through byte by byte from the current template entry.
          zout.putNextEntry(entry);
          int b;
          while ((b = zin.read()) != -1)
          {
            zout.write(b);
          }
        }

        zin.closeEntry();
      }

      // Insert pictures
      String[] codes = (store != null) ? store.getObjectNames(recordKey) : dataManager.getObjectNames(recordKey);
      for (String code : codes)
      {
        File pictureFile = (store != null) ? store.getPictureFile(recordKey, code) : dataManager.getPictureFile(recordKey, code);
        if (pictureFile.exists())
        {
          showStatus(R.string.inserting_pictures);

          ZipEntry zipEntry = new ZipEntry("Pictures/" + pictureFile.getName());
          zout.putNextEntry(zipEntry);

          FileInputStream fis = new FileInputStream(pictureFile);
          // The whole file is buffered at once, in a buffer sized from the file length.
          byte[] bytes = new byte[(int) pictureFile.length()];
          fis.read(bytes);

          zout.write(bytes);
          fis.close();
        }
      }

      // Insert general picture
      File snapshotFile = (store != null) ? store.getMapFile(recordKey) : dataManager.getMapFile(recordKey);
      if (snapshotFile.exists())
      {
        showStatus(R.string.inserting_pictures);

        ZipEntry zipEntry = new ZipEntry("Pictures/" + snapshotFile.getName());
        zout.putNextEntry(zipEntry);

        FileInputStream fis = new FileInputStream(snapshotFile);
        byte[] bytes = new byte[(int) snapshotFile.length()];
        fis.read(bytes);

        zout.write(bytes);
        fis.close();
      }

      // Closing the zip output writes the central directory; the file is a complete archive only
      // after this call.
      zout.close();
      zin.close();

      showStatus(R.string.file_send);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      Log.e(logTag, e.getMessage() + "");
    }
  }

  /**
   * Parses the content_em4058.xml asset, appends the object tables, fills the placeholders found
   * by id with upper-cased resource labels and record values, rebuilds the comments, places or
   * removes the map, and serialises the DOM to an in-memory stream. Relies on recordKey and
   * testDateText from buildReportPath. Any exception, including a placeholder id that is not
   * found, makes it return null.
   */
  public InputStream buildContentXml()
  {
    try
    {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      DocumentBuilder db = dbf.newDocumentBuilder();
      Document document = db.parse(activity.getAssets().open("content_em4058.xml"));

      // Operator info needs at least three entries, which are joined with ' / ' into F-OPERATOR.
      String[] siteInfo = (store != null) ? store.getOperatorInfo(recordKey) : dataManager.getOperatorInfo(recordKey);

      // Insert tables (data measurements)
      showStatus(R.string.creating_tables);
      appendTables(document);

      // Configurar información general
      Node node;
      node = document.getElementById("L-GENERAL-INFO");
      node.setTextContent(resourceUpper(R.string.general_information));

      node = document.getElementById("L-TEST-DATE");
      node.setTextContent(resourceUpper(R.string.test_date));
      node = document.getElementById("F-TEST-DATE");
      node.setTextContent(testDateText);

      node = document.getElementById("L-EQUIPMENT");
      node.setTextContent(resourceUpper(R.string.equipment));
      node = document.getElementById("F-EQUIPMENT");
      node.setTextContent((store !=null ? store.getEquipmentName() : dataManager.getEquipmentName()));

      node = document.getElementById("L-OPERATOR");
      node.setTextContent(resourceUpper(R.string.operator));
      node = document.getElementById("F-OPERATOR");
      node.setTextContent(siteInfo[0] + " / " + siteInfo[1] + " / " + siteInfo[2]);

      node = document.getElementById("L-COMMENTS");
      node.setTextContent(resourceUpper(R.string.comments));

      node = document.getElementById("L-COMP");
      node.setTextContent(resourceUpper(R.string.firm));

      node = document.getElementById("L-MAP");
      node.setTextContent(resourceUpper(R.string.map));

      // Company info needs seven entries: 0 fills F-COMP-NAME, 1 fills F-COMP-ADDRESS, 2 to 4 are
      // joined with ' - ', and 5 and 6 follow the phone and fax labels. When it is null, the
      // company placeholders keep their template text.
      String[] settings = (store != null) ? store.getCompanyInfo() : dataManager.getCompanyInfo();
      if (settings != null)
      {
        node = document.getElementById("F-COMP-NAME");
        node.setTextContent(settings[0]);
        node = document.getElementById("F-COMP-ADDRESS");
        node.setTextContent(settings[1]);
        node = document.getElementById("F-COMP-ADDRESS-2");
        node.setTextContent(settings[2] + " - " + settings[3] + " - " + settings[4]);
        node = document.getElementById("F-COMP-PHONE");
        node.setTextContent(resourceUpper(R.string.phone) + " " + settings[5] + " / " +
          resourceUpper(R.string.fax) + " " + settings[6]);
      }

      node = document.getElementById("L-SITE");
      node.setTextContent(resourceUpper(R.string.test_site));

      // Site info needs eight entries: 0 to 2 fill name, contact and address, 3 to 5 are joined
      // with ' - ', and 6 and 7 follow the phone and fax labels; null leaves the site placeholders
      // untouched.
      settings = (store != null) ? store.getSiteInfo(recordKey) : dataManager.getSiteInfo(recordKey);

      if (settings != null)
      {
        node = document.getElementById("F-SITE-NAME");
        node.setTextContent(settings[0]);
        node = document.getElementById("F-SITE-CONTACT");
        node.setTextContent(settings[1]);
        node = document.getElementById("F-SITE-ADDRESS");
        node.setTextContent(settings[2]);
        node = document.getElementById("F-SITE-ADDRESS-2");
        node.setTextContent(settings[3] + " - " + settings[4] + " - " + settings[5]);
        node = document.getElementById("F-SITE-PHONE");
        node.setTextContent(resourceUpper(R.string.phone) + " " + settings[6] + " / " +
          resourceUpper(R.string.fax) + " " + settings[7]);
      }

      // Comments: one paragraph per line
      node = document.getElementById("F-COMMENTS");
      Node parent = node.getParentNode();
      parent.removeChild(document.getElementById("F-COMMENTS"));
      String commentsText = (store != null) ? store.getComments(recordKey) : dataManager.getComments(recordKey);

      // split drops trailing empty lines, and an empty text still yields one empty paragraph; a
      // carriage return before each newline stays in the line text.
      for (String line : commentsText.split("\\n"))
      {
        Element paragraph = document.createElement("text:p");
        paragraph.setAttribute("text:style-name", "P8");
        paragraph.setTextContent(line);
        parent.appendChild(paragraph);
      }

      File pictureFile = (store != null) ? store.getMapFile(recordKey) : dataManager.getMapFile(recordKey);
      // Without a map file the map-1 and map-2 elements are removed; they must be direct children
      // of tablegeneral, or removeChild throws and the whole build returns null.
      if (!pictureFile.exists())
      {
        Element tableGeneral = document.getElementById("tablegeneral");
        Element map1 = document.getElementById("map-1");
        Element map2 = document.getElementById("map-2");

        tableGeneral.removeChild(map1);
        tableGeneral.removeChild(map2);
      }
      else
      {
        // Measured once per instance like the object pictures, e.g. a 4000x3000 map gives aspect
        // 1.333 and width 8.999 / 1.333, about 6.75 cm.
        if (generalImageAspect <= 0)
        {
          BitmapFactory.Options options = new BitmapFactory.Options();
          options.inPreferredConfig = Bitmap.Config.ARGB_8888;

          Bitmap bitmap = BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), options);
          generalImageAspect = (double) bitmap.getWidth() / (double) bitmap.getHeight();

          if (generalImageAspect < 1.0)
          {
            generalImageAspect = 1 / generalImageAspect;
          }

          generalFrameWidth = generalFrameHeight / generalImageAspect;
        }

        Element frame = document.createElement("draw:frame");
        frame.setAttribute("draw:name", "figura1");
        frame.setAttribute("text:anchor-type", "as-char");
        frame.setAttribute("svg:width", generalFrameWidth + "cm");
        frame.setAttribute("svg:height", generalFrameHeight + "cm");

        Element image = document.createElement("draw:image");
        // Must match the Pictures/ entry that saveReport writes for the map file.
        image.setAttribute("xlink:href", "Pictures/" + pictureFile.getName());
        image.setAttribute("xlink:type", "simple");
        image.setAttribute("xlink:show", "embed");
        image.setAttribute("xlink:actuate", "onLoad");

        frame.appendChild(image);

        Node snapshot = document.getElementById("snapshot");
        snapshot.appendChild(frame);
      }

      // The default Transformer copies the DOM unchanged into bytes, which saveReport then streams
      // into the zip entry.
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      DOMSource domSource = new DOMSource(document);
      StreamResult streamResult = new StreamResult(byteArrayOutputStream);

      TransformerFactory tf = TransformerFactory.newInstance();
      Transformer serializer = tf.newTransformer();

      serializer.transform(domSource, streamResult);
      return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Parses the styles.xml asset, sets the L-TITLE element to the upper-cased report title, and
   * returns the serialised bytes; any failure, including an L-TITLE id that is not found, returns
   * null.
   */
  public InputStream buildStylesXml()
  {
    try
    {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      DocumentBuilder db = dbf.newDocumentBuilder();
      Document document = db.parse(activity.getAssets().open("styles.xml"));

      Node node = document.getElementById("L-TITLE");
      node.setTextContent(resourceUpper(R.string.ground_tester_report));

      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      DOMSource domSource = new DOMSource(document);
      StreamResult streamResult = new StreamResult(byteArrayOutputStream);

      TransformerFactory tf = TransformerFactory.newInstance();
      Transformer serializer = tf.newTransformer();
      serializer.transform(domSource, streamResult);
      return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Parses the manifest.xml asset and appends a manifest:file-entry under the first
   * manifest:manifest element for each picture that saveReport adds, object pictures first and
   * then the map. Each entry is declared as image/jpeg whatever the file's actual type. Returns
   * null on any failure.
   */
  public InputStream buildManifestXml()
  {
    try
    {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      DocumentBuilder db = dbf.newDocumentBuilder();
      Document document = db.parse(activity.getAssets().open("manifest.xml"));
      NodeList allTags = document.getElementsByTagName("manifest:manifest");
      Element tag = (Element) allTags.item(0);

      // Agregar nodos pictures
      String[] codes = (store != null) ? store.getObjectNames(recordKey) : dataManager.getObjectNames(recordKey);
      for (String code : codes)
      {
        File pictureFile = (store != null) ? store.getPictureFile(recordKey, code) : dataManager.getPictureFile(recordKey, code);
        if (pictureFile.exists())
        {
          Element element = document.createElement("manifest:file-entry");
          element.setAttribute("manifest:media-type", "image/jpeg");
          element.setAttribute("manifest:full-path", "Pictures/" + pictureFile.getName());
          tag.appendChild(element);
        }
      }

      // Agregar nodo picture general
      File picturefile = (store != null) ? store.getMapFile(recordKey) : dataManager.getMapFile(recordKey);
      if (picturefile.exists())
      {
        Element element = document.createElement("manifest:file-entry");
        element.setAttribute("manifest:media-type", "image/jpeg");
        element.setAttribute("manifest:full-path", "Pictures/" + picturefile.getName());
        tag.appendChild(element);
      }

      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      DOMSource domSource = new DOMSource(document);
      StreamResult streamResult = new StreamResult(byteArrayOutputStream);

      TransformerFactory tf = TransformerFactory.newInstance();
      Transformer serializer = tf.newTransformer();
      serializer.transform(domSource, streamResult);
      return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
    }
    catch (Exception e)
    {
      return null;
    }
  }
}
