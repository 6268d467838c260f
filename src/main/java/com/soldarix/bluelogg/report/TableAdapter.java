/*
 * Feeds a list view from an in-memory list of ObjectRecord, showing each record's number, date,
 * resistance, compensated resistance, capacitance and inductance in six TextViews of the row
 * layout inflated from headerLayoutId. Records are added and cleared through the adapter's own
 * methods, which do not refresh the list. The caller must call notifyRecordsChanged afterwards so
 * the view reloads.
 */
package com.soldarix.bluelogg.report;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soldarix.bluelogg.R;
import com.soldarix.device.model.ObjectRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class TableAdapter extends BaseAdapter {

    private final int headerLayoutId = R.layout.tm25r_table_header;
    private Context context;
    private List<ObjectRecord> records;
    private LayoutInflater inflater;
    private SimpleDateFormat dateFormat;
    /**
     * Caches the six TextViews of an inflated row in the view's tag, so recycled rows skip
     * findViewById.
     */
    static class ViewHolder {

        TextView numberText;
        TextView dateText;
        TextView rText;
        TextView rcText;
        TextView cText;
        TextView lText;

    }

    public TableAdapter(Context context) {
        dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        this.context = context;
        records = new ArrayList<ObjectRecord>();
        inflater = LayoutInflater.from(context);

    }


    private TextView findTextView(int id, View view) {
        return (TextView) view.findViewById(id);
    }


    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to getCount() - 1.
     */
    public ObjectRecord getRecord(int position) {
        return records.get(position);
    }

    public void clearRecords() {
        records.clear();

    }

    public void addRecord(ObjectRecord record) {
        records.add(record);
    }

    public void notifyRecordsChanged() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return getRecord(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids don't tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A null convertView means there is no row to recycle: the layout is inflated, its
        // TextViews are looked up once and the holder is tagged on it. Otherwise the holder is
        // read back from the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(headerLayoutId, parent, false);
            viewHolder.numberText = findTextView(R.id.tv_number, convertView);
            viewHolder.dateText = findTextView(R.id.tv_date, convertView);
            viewHolder.rText = findTextView(R.id.tv_r, convertView);
            viewHolder.rcText = findTextView(R.id.tv_rc, convertView);
            viewHolder.cText = findTextView(R.id.tv_c, convertView);
            viewHolder.lText = findTextView(R.id.tv_l, convertView);


            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.numberText.setText(records.get(position).getNumber());
        viewHolder.dateText.setText(records.get(position).getDate());
        viewHolder.rText.setText(records.get(position).getResistance());
        viewHolder.rcText.setText(records.get(position).getCompensatedResistance());
        viewHolder.cText.setText(records.get(position).getCapacitance());
        viewHolder.lText.setText(records.get(position).getInductance());
        return convertView;
    }



}
