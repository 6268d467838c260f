/*
 * Backs a four-column list with rows of Reading objects, each holding four strings. addRow only
 * appends to the list, so callers must call refresh before the list redraws; rows are never
 * removed here. getView reuses recycled row views and caches their four TextViews in a ViewHolder
 * stored as the view's tag.
 */
package com.soldarix.bluelogg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TableAdapter extends BaseAdapter {
    private List<Reading> rows = new ArrayList<Reading>();
    private LayoutInflater inflater;
    /**
     * When true, getView hides the third column; it starts false.
     */
    private boolean hideThirdColumn = false;

    public TableAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Get time record data.
     *
     * @param row position of the item in the list
     * @return register in position 'row'
     */

    public Reading getRow(int row) {
        return rows.get(row);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Appending does not notify the list, so refresh must follow before new rows appear.
     */
    public void addRow(String columnA, String columnB, String columnC, String columnD) {
        rows.add(new Reading(columnA, columnB, columnC, columnD));
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return getRow(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A fresh view has its TextViews looked up once and cached in its tag; a recycled view
        // reuses the cached holder instead of searching again.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.table_item, parent, false);
            holder = new ViewHolder();
            holder.columnA = (TextView) convertView.findViewById(R.id.col_a);
            holder.columnB = (TextView) convertView.findViewById(R.id.col_b);
            holder.columnC = (TextView) convertView.findViewById(R.id.col_c);
            holder.columnD = (TextView) convertView.findViewById(R.id.col_d);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.columnA.setText(rows.get(position).getColumnA());
        holder.columnB.setText(rows.get(position).getColumnB());
        // When hidden, column C is collapsed and its text is left untouched.
        if (hideThirdColumn) {
            holder.columnC.setVisibility(View.GONE);
        } else {
            holder.columnC.setText(rows.get(position).getColumnC());
        }
        holder.columnD.setText(rows.get(position).getColumnD());
        return convertView;
    }

    /**
     * Static, so a holder keeps no reference to the adapter; one is created for each inflated row
     * view.
     */
    static class ViewHolder {
        TextView columnA;
        TextView columnB;
        TextView columnC;
        TextView columnD;
    }
}
