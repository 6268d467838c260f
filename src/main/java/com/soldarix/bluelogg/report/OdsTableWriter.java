/*
 * Builds an OpenDocument spreadsheet table as DOM elements inside a supplied Document. Nothing
 * here attaches the table to a parent, so the caller fetches it with getTable and places it in the
 * document. createTable must be called first: it creates the table element and sets the name that
 * prefixes every style reference used by addColumns and the three row methods. Each row method
 * appends one header row, then one row per item. Header cells are styled A1, except the last,
 * which is F1, and data cells are styled A2.
 */
package com.soldarix.bluelogg.report;

import android.app.Activity;

import com.soldarix.bluelogg.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OdsTableWriter {

    private final String reportTableName = "ReportTable";
    private String tableName;
    private Element table;
    private Document document;
    private String notCompensatedLabel = "";
    private String compensatedLabel = "";
    private Activity activity;


    /**
     * The two resistance labels are read from string resources once, here, and reused as header
     * text by addResultRows and addDateRows.
     */
    public OdsTableWriter(Activity activity, Document document) {
        this.activity = activity;
        notCompensatedLabel = activity.getResources().getString(R.string.unity_resistance_not_compensated);
        compensatedLabel = activity.getResources().getString(R.string.unity_resistance_compensated);
        this.document = document;
    }

    /**
     * Null until createTable has run; returns the detached element so the caller can append it
     * where the document needs it.
     */
    public Element getTable() {
        return table;
    }

    /**
     * Column style names take a letter counting up from 'A', so with table name ReportTable, i = 0
     * gives ReportTable.A and i = 2 gives ReportTable.C; called before createTable, the null table
     * fails at appendChild.
     */
    public void addColumns(int columns) {
        for (int i = 0; i < columns; i++) {
            Element column = document.createElement("table:table-column");
            column.setAttribute("table:style-name", this.tableName + "." + ((char) (65 + i)));
            table.appendChild(column);
        }
    }

    /**
     * Calling it again replaces the current table and name; elements appended to the old table
     * stay with it and are no longer reachable through getTable.
     */
    public void createTable(String tableName) {
        this.tableName = tableName;
        table = document.createElement("table:table");
        table.setAttribute("table:name", this.tableName);
        table.setAttribute("table:style-name", this.tableName);
    }

    public void addResultRows(ArrayList<com.soldarix.device.model.ObjectRecord> results) {
        //  <table:table-row>
        Element id_row = document.createElement("table:table-row");
        //    <table:table-cell table:style-name="ReportTable.A1" office:value-type="string">
        //      <text:p text:style-name="P13">#</text:p>
        //    </table:table-cell>
        LinkedHashMap<String, String> headerValues = new LinkedHashMap<String, String>();
        // Header text is the key and the style suffix is the value; LinkedHashMap keeps the put
        // order, so cells appear left to right as written, and the last one, L, takes the F1
        // style. Equal keys merge into one entry, so if both resistance labels were the same
        // string the header row would have five cells above six-cell data rows.
        headerValues.put("#", "A1");
        // The date label comes from a string resource and is upper-cased with the default locale.
        headerValues.put(activity.getString(R.string.date).toUpperCase(), "A1");
        headerValues.put(notCompensatedLabel, "A1");
        headerValues.put(compensatedLabel, "A1");
        headerValues.put("C", "A1");
        headerValues.put("L", "F1");

        Set<Map.Entry<String, String>> entryHeaders = headerValues.entrySet();
        for (Map.Entry<String, String> entryHeader : entryHeaders) {
            Element table_cell = document.createElement("table:table-cell");
            table_cell.setAttribute("table:style-name", this.tableName + "." + entryHeader.getValue());
            table_cell.setAttribute("office:value-type", "string");

            Element cell_paragraph = document.createElement("text:p");
            cell_paragraph.setAttribute("text:style-name", "P13");
            cell_paragraph.setTextContent(entryHeader.getKey());

            table_cell.appendChild(cell_paragraph);

            id_row.appendChild(table_cell);
        }
        // The header row is appended before the records are read, so it is present even when
        // results is empty.
        table.appendChild(id_row);

        //  <table:table-row>
        for (com.soldarix.device.model.ObjectRecord result : results) {
            Element row = document.createElement("table:table-row");
            //    <table:table-cell table:style-name="ReportTable.A2" office:value-type="string">
            //      <text:p text:style-name="P14">value</text:p>
            //    </table:table-cell>
            String[] values = new String[6];
            // The six values follow the header order: number, date, resistance, compensated
            // resistance, capacitance and inductance.
            values[0] = result.getNumber();
            values[1] = result.getDate();
            values[2] = result.getResistance();
            values[3] = result.getCompensatedResistance();
            values[4] = result.getCapacitance();
            values[5] = result.getInductance();
            for (String value : values) {
                Element table_cell = document.createElement("table:table-cell");
                table_cell.setAttribute("table:style-name", this.tableName + "." + "A2");
                table_cell.setAttribute("office:value-type", "string");

                Element cell_paragraph = document.createElement("text:p");
                cell_paragraph.setAttribute("text:style-name", "P14");
                // Under the DOM rules, a null value leaves the paragraph empty instead of adding a
                // text node.
                cell_paragraph.setTextContent(value);

                table_cell.appendChild(cell_paragraph);

                row.appendChild(table_cell);
            }
            //  </table:table-row>
            table.appendChild(row);
        }
    }

    /**
     * Same layout as addResultRows, but with a literal DATE header and an "=" appended to each
     * resistance label. Data cells come from getValues(), so a row holds as many cells as that
     * array has, whether or not this matches the six headers.
     */
    public void addDateRows(ArrayList<ObjectItem> results) {
        //  <table:table-row>
        Element id_row = document.createElement("table:table-row");
        //    <table:table-cell table:style-name="ReportTable.A1" office:value-type="string">
        //      <text:p text:style-name="P13">#</text:p>
        //    </table:table-cell>
        LinkedHashMap<String, String> headerValues = new LinkedHashMap<String, String>();
        headerValues.put("#", "A1");
        headerValues.put("DATE", "A1");
        headerValues.put(notCompensatedLabel + "=", "A1");
        headerValues.put(compensatedLabel + "=", "A1");
        headerValues.put("C", "A1");
        headerValues.put("L", "F1");

        Set<Map.Entry<String, String>> entryHeaders = headerValues.entrySet();
        for (Map.Entry<String, String> entryHeader : entryHeaders) {
            Element table_cell = document.createElement("table:table-cell");
            table_cell.setAttribute("table:style-name", this.tableName + "." + entryHeader.getValue());
            table_cell.setAttribute("office:value-type", "string");

            Element cell_paragraph = document.createElement("text:p");
            cell_paragraph.setAttribute("text:style-name", "P13");
            cell_paragraph.setTextContent(entryHeader.getKey());

            table_cell.appendChild(cell_paragraph);

            id_row.appendChild(table_cell);
        }
        table.appendChild(id_row);

        //  <table:table-row>
        for (ObjectItem result : results) {
            Element row = document.createElement("table:table-row");
            //    <table:table-cell table:style-name="ReportTable.A2" office:value-type="string">
            //      <text:p text:style-name="P14">value</text:p>
            //    </table:table-cell>
            String[] values = result.getValues();
            for (String value : values) {
                Element table_cell = document.createElement("table:table-cell");
                table_cell.setAttribute("table:style-name", this.tableName + "." + "A2");
                table_cell.setAttribute("office:value-type", "string");

                Element cell_paragraph = document.createElement("text:p");
                cell_paragraph.setAttribute("text:style-name", "P14");
                cell_paragraph.setTextContent(value);

                table_cell.appendChild(cell_paragraph);

                row.appendChild(table_cell);
            }
            //  </table:table-row>
            table.appendChild(row);
        }
    }

    /**
     * Writes an eleven-column header, five of whose labels are fixed frequencies. Header text uses
     * paragraph style P21 and data uses P20, unlike the P13/P14 pair of the other two row methods.
     * Each result's getValues() array fills its row in order.
     */
    public void addSpectrumRows(ArrayList<com.soldarix.bluelogg.em4058.model.TestResult> results) {
        //  <table:table-row>
        Element id_row = document.createElement("table:table-row");
        //    <table:table-cell table:style-name="ReportTable.A1" office:value-type="string">
        //      <text:p text:style-name="P21">#</text:p>
        //    </table:table-cell>
        LinkedHashMap<String, String> headerValues = new LinkedHashMap<String, String>();
        headerValues.put("#", "A1");
        headerValues.put("DATE", "A1");
        headerValues.put("TYPE", "A1");
        headerValues.put("DISTANCE", "A1");
        headerValues.put("FREQUENCY", "A1");
        headerValues.put("RESULT", "A1");
        headerValues.put("270 Hz", "A1");
        headerValues.put("570 Hz", "A1");
        headerValues.put("870 Hz", "A1");
        headerValues.put("1170 Hz", "A1");
        headerValues.put("1470 Hz", "F1");

        Set<Map.Entry<String, String>> entryHeaders = headerValues.entrySet();
        for (Map.Entry<String, String> entryHeader : entryHeaders) {
            Element table_cell = document.createElement("table:table-cell");
            table_cell.setAttribute("table:style-name", this.tableName + "." + entryHeader.getValue());
            table_cell.setAttribute("office:value-type", "string");

            Element cell_paragraph = document.createElement("text:p");
            cell_paragraph.setAttribute("text:style-name", "P21");
            cell_paragraph.setTextContent(entryHeader.getKey());

            table_cell.appendChild(cell_paragraph);

            id_row.appendChild(table_cell);
        }
        table.appendChild(id_row);

        //  <table:table-row>
        for (com.soldarix.bluelogg.em4058.model.TestResult result : results) {
            Element row = document.createElement("table:table-row");
            //    <table:table-cell table:style-name="ReportTable.A2" office:value-type="string">
            //      <text:p text:style-name="P20">value</text:p>
            //    </table:table-cell>
            String[] values = result.getValues();
            // A null array from getValues() would throw here, after the header row and any earlier
            // rows are already in the table.
            for (String value : values) {
                Element table_cell = document.createElement("table:table-cell");
                table_cell.setAttribute("table:style-name", this.tableName + "." + "A2");
                table_cell.setAttribute("office:value-type", "string");

                Element cell_paragraph = document.createElement("text:p");
                cell_paragraph.setAttribute("text:style-name", "P20");
                cell_paragraph.setTextContent(value);

                table_cell.appendChild(cell_paragraph);

                row.appendChild(table_cell);
            }
            //  </table:table-row>
            table.appendChild(row);
        }
    }
}
