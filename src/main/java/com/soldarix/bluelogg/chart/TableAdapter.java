/*
 * Backs a list view of one test's rows, each a TableEntry of three strings. Row 0 uses a header
 * layout that shows the test number, date, mode, result and reason alongside the first entry's
 * columns. Every later row uses a plain item layout with its fourth column hidden. The entries and
 * header texts are mutable adapter state. Apart from setResult, the mutators do not notify the
 * view, so callers follow them with refresh().
 */
package com.soldarix.bluelogg.chart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soldarix.device.Codec;
import com.soldarix.bluelogg.R;

import java.util.ArrayList;
import java.util.List;

/* *********************************************************************
 *   The Table Adapter
 * ********************************************************************/

/**
 * This {@link android.widget.Adapter} lists the entries of a test; its first
 * row also carries the test number, date, mode, result and the reason of the
 * result (spark detection or overcurrent).
 */
public class TableAdapter extends BaseAdapter {

    /**
     * Created from the construction context, whose context also supplies the strings that
     * setResult looks up.
     */
    private LayoutInflater inflater;

    /**
     * Each header text starts as the " - - -" placeholder until its setter is called.
     */
    private String numberText = " - - -";

    private String reasonText = " - - -";

    private String modeText = " - - -";

    private String resultText = " - - -";

    private String dateText = " - - -";

    /**
     * Holds the row data; list index equals row position, and the entry at position 0 shares its
     * row with the header.
     */
    private List<TableEntry> entries;

    private TextView findTextView(int id, View view) {
        return (TextView) view.findViewById(id);
    }

    public TableAdapter(Context context) {
        entries = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    /**
     * Throws for a position outside the list.
     */
    public TableEntry getEntry(int position) {
        return entries.get(position);
    }

    /**
     * Returns each header text that isn't null to " - - -" and empties the rows; the caller still
     * has to call refresh().
     */
    public void clear() {
        if (this.numberText != null) this.numberText = " - - -";
        if (this.reasonText != null) this.reasonText = " - - -";
        if (this.modeText != null) this.modeText = " - - -";
        if (this.resultText != null) this.resultText = " - - -";
        if (this.dateText != null) this.dateText = " - - -";
        entries.clear();
    }

    public void setMode(String modeText) {
        this.modeText = modeText;
    }

    /**
     * Appends at the end; the new row is not shown until refresh() is called.
     */
    public void addEntry(String first, String second, String third) {
        entries.add(new TableEntry(first, second, third));
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Later entries shift up, so removing position 0 makes the next entry render in the header
     * row.
     */
    public void removeEntry(int position) {
        entries.remove(position);
    }

    public void setDate(String dateText) {
        this.dateText = dateText;
    }

    public void setNumber(int number) {
        this.numberText = number + "";
    }

    /**
     * Uses the same bit decoding as ReportGenerator: bit 0 wins over bit 1 for the reason, and
     * bits 2 and 3 select the result. When neither bit 0 nor bit 1 is set, the previous reasonText
     * is kept, whereas the result always receives a value.
     */
    public void setResult(int flagWord) {
        boolean[] bInfo = Codec.toBits(Codec.toBytes(flagWord, 4));
        if (bInfo[0]) reasonText = inflater.getContext()
                .getString(R.string.spark_detection).toUpperCase();
        else if (bInfo[1]) reasonText = inflater.getContext()
                .getString(R.string.overcurrent).toUpperCase();

        if (bInfo[2] && bInfo[3]) resultText = inflater.getContext()
                .getString(R.string.pass);
        else if (!bInfo[2] && bInfo[3]) resultText = inflater.getContext()
                .getString(R.string.fail);
        else if (bInfo[2]) resultText = inflater.getContext()
                .getString(R.string.aborted);
        else resultText = " - - - ";

        // Unlike the other setters, this one notifies the view itself.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    /**
     * Returns 0 for every row, so ids cannot tell rows apart.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Position 0 is only requested when at least one entry exists, because getCount returns the
     * entry count. When the layout-id check passes, the view is rebound from convertView's tagged
     * holder; otherwise a fresh view is inflated and its holder is tagged.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (position == 0) {
            if (convertView == null || convertView.getId() != R.layout.table_item) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.hp60kv_table_header, parent, false);
                holder.numberView = findTextView(R.id.tv_number, convertView);
                holder.dateView = findTextView(R.id.tv_date, convertView);
                holder.modeView = findTextView(R.id.tv_mode, convertView);
                holder.reasonView = findTextView(R.id.tv_reason, convertView);
                holder.resultView = findTextView(R.id.tv_test_result, convertView);
                holder.colAView = findTextView(R.id.col_a, convertView);
                holder.colBView = findTextView(R.id.col_b, convertView);
                holder.colCView = findTextView(R.id.col_c, convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.numberView.setText(numberText + "");
            holder.dateView.setText(dateText);
            holder.modeView.setText(modeText);
            holder.reasonView.setText(reasonText);
            holder.resultView.setText(resultText);
            // The header row also shows the first entry's three columns.
            holder.colAView.setText(entries.get(position).getFirst());
            holder.colBView.setText(entries.get(position).getSecond());
            holder.colCView.setText(entries.get(position).getThird());
        } else {
            if (convertView == null || convertView.getId() != R.layout.hp60kv_table_header) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.table_item, parent, false);
                holder.colAView = findTextView(R.id.col_a, convertView);
                holder.colBView = findTextView(R.id.col_b, convertView);
                holder.colCView = findTextView(R.id.col_c, convertView);
                holder.colDView = findTextView(R.id.col_d, convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.colAView.setText(entries.get(position).getFirst());
            holder.colBView.setText(entries.get(position).getSecond());
            holder.colCView.setText(entries.get(position).getThird());
            // Item rows hide column D each time they are bound.
            holder.colDView.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Caches the TextViews found in an inflated row so rebinding skips findViewById. Header
     * holders fill the first eight fields and leave colDView null, while item holders fill only
     * the four columns.
     */
    static class ViewHolder {
        TextView numberView;

        TextView dateView;

        TextView modeView;

        TextView reasonView;

        TextView resultView;

        TextView colAView;

        TextView colBView;

        TextView colCView;

        TextView colDView;

    }

}
