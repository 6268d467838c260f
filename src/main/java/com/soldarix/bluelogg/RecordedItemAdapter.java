/*
 * Lists saved test records, each row showing model and serial, test number, and date with time,
 * and tracks a checkbox per row for picking records in a selection mode. checkedStates is sized
 * once from the list in the constructor and indexed by position, so the list must not change
 * length while this adapter is in use. setSelectionMode switches every row between an arrow and a
 * checkbox and clears all checks when leaving the mode. hasCheckedItems and isChecked let callers
 * read the selection.
 */
package com.soldarix.bluelogg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class RecordedItemAdapter extends BaseAdapter {
    private Context context;
    private List<TestRecord> items;
    private int selectedIndex = -1;
    private LayoutInflater inflater;
    /**
     * Holds only the checkbox of the most recently built row; each row's own listener writes to
     * checkedStates.
     */
    private CheckBox selectionBox;
    /**
     * One flag per record, by list position; all are false at the start.
     */
    private boolean[] checkedStates;
    private boolean selectionMode = false;

    public RecordedItemAdapter(Context c, List<TestRecord> items) {
        checkedStates = new boolean[items.size()];
        this.context = c;
        this.items = items;
        inflater = LayoutInflater.from(c);
    }

    /**
     * Get time record data.
     *
     * @param index position of the item in the list
     * @return register in position 'index'
     */

    public TestRecord getRecordedItem(int index) {
        return items.get(index);
    }

    public void setSelectionMode(boolean mode) {
        this.selectionMode = mode;
        // Leaving selection mode clears every check, so entering the mode again starts with
        // nothing selected. notifyDataSetChanged rebuilds the rows so the checkboxes appear or
        // hide.
        if (!mode) {
            for (int i = 0, l = checkedStates.length; i < l; i++) {
                checkedStates[i] = false;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns at the first checked flag, and returns false for an empty list.
     */
    public boolean hasCheckedItems() {
        for (int i = 0, l = checkedStates.length; i < l; i++) {
            if (checkedStates[i]) {
                return true;
            }
        }
        return false;
    }

    public boolean isChecked(int index) {
        return checkedStates[index];
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getRecordedItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call and convertView is ignored, which the SuppressLint
        // covers. As a result, each checkbox listener belongs to its own row alone.
        View rowView = inflater.inflate(R.layout.recorded_item, parent, false);

        selectionBox = (CheckBox) rowView.findViewById(R.id.selection_erase);
        // The saved state is applied before the listener is attached, so restoring it does not
        // write back into checkedStates.
        selectionBox.setChecked(checkedStates[position]);
        selectionBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                checkedStates[position] = isChecked;
            }
        });

        TextView header = (TextView) rowView.findViewById(R.id.header);
        header.setText(items.get(position).model + " " + items.get(position).serial);
        TextView subtitle = (TextView) rowView.findViewById(R.id.recorded_index);
        subtitle.setText("# " + items.get(position).testNumber);
        TextView firstLine = (TextView) rowView.findViewById(R.id.recorded_description);
        String description = items.get(position).date + " " + items.get(position).time;
        firstLine.setText(description);
        if (selectionMode) {
            ((ImageView) rowView.findViewById(R.id.imageArrow)).setVisibility(View.GONE);
            ((CheckBox) rowView.findViewById(R.id.selection_erase)).setVisibility(View.VISIBLE);
            ((CheckBox) rowView.findViewById(R.id.selection_erase)).setFocusable(true);
        }
        else {
            ((ImageView) rowView.findViewById(R.id.imageArrow)).setVisibility(View.VISIBLE);
            ((CheckBox) rowView.findViewById(R.id.selection_erase)).setVisibility(View.GONE);
            ((CheckBox) rowView.findViewById(R.id.selection_erase)).setFocusable(false);
        }
        return rowView;
    }
}
