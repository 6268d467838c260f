/*
 * Feeds an AdapterView table of readings in which row 0 uses a header layout showing summary
 * values (test number, date, mode name, DAI, PI, SVT, capacitance, DD) together with the first
 * reading's four columns, and every later row shows one reading. Summary values sit in string
 * fields that start as the " - - -" placeholder; callers set them through setters and then call
 * refresh, except setCapacitance and setDd, which notify on their own. addEntry, removeEntry and
 * reset change the list without notifying, so refresh must follow them before the view redraws.
 * getView picks the layout by position and reuses rows through a ViewHolder kept in each view's
 * tag.
 */
package com.soldarix.bluelogg.base;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.Reading;

import java.util.ArrayList;
import java.util.List;

public class MeasurementTableAdapter extends BaseAdapter {
    /**
     * Inflated for position 0 only; itemLayout serves every other position.
     */
    private final int headerLayout = R.layout.md15kvr_table_header;
    private final int itemLayout = R.layout.table_item;
    private LayoutInflater inflater;
    private List<Reading> entries;
    /**
     * Index into the op_modes string array and the switch key in getView that decides which
     * summary fields are visible; starts at 0.
     */
    private int mode = 0;
    /**
     * Placeholder shown until a setter supplies a value; reset puts it back.
     */
    private String number = " - - -";
    private String dai = " - - -";
    private String pi = " - - -";
    private String capacitance = " - - -";
    private String dd = " - - -";
    private String modeName = " - - -";
    private String svt = " - - -";
    /**
     * The default titles are three and two characters long, exactly the prefixes getView keeps at
     * full size.
     */
    private String titleDai = "DAI";
    private String titlePi = "PI";
    private String date = " - - -";

    /**
     * Constructor that receives the
     * parent view context as parameter.
     *
     * @param context The context used to inflate the rows
     */
    public MeasurementTableAdapter(Context context) {
        // Starts empty, so getCount is 0 and not even the header row appears until the first
        // addEntry.
        entries = new ArrayList<Reading>();
        inflater = LayoutInflater.from(context);
    }

    private TextView findTextView(int id, View parent) {
        return (TextView) parent.findViewById(id);
    }

    /**
     * Throws for a position outside the list, as List.get does.
     */
    public Reading getEntry(int position) {
        return entries.get(position);
    }

    /**
     * Restores placeholders and default titles and empties the list, but keeps mode and does not
     * notify; call refresh afterwards.
     */
    public void reset() {
        if (number != null) number = " - - -";
        if (dai != null) dai = " - - -";
        if (pi != null) pi = " - - -";
        if (capacitance != null) capacitance = " - - -";
        if (svt != null) svt = " - - -";
        if (modeName != null) modeName = " - - -";
        if (titleDai != null) titleDai = "DAI";
        if (titlePi != null) titlePi = "PI";
        if (date != null) date = " - - -";
        if (dd != null) dd = " - - -";
        entries.clear();
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Values are stored in argument order; getView shows first in column A, second in column C,
     * third in column B and fourth in column D.
     */
    public void addEntry(String first, String second, String third, String fourth) {
        entries.add(new Reading(first, second, third, fourth));
    }

    public void refresh() {
        this.notifyDataSetChanged();
    }

    public void removeEntry(int position) {
        entries.remove(position);
    }

    public void setTitleDai(String titleDai) {
        this.titleDai = titleDai;
    }

    public void setNumber(int number) {
        // Stored as text, for example 7 becomes "7", since the header only ever displays it.
        this.number = "" + number;
    }

    public void setTitlePi(String titlePi) {
        this.titlePi = titlePi;
    }

    /**
     * mode must be a valid index into op_modes or this throws; modeName changes at once, but the
     * header only redraws on the next refresh.
     */
    public void setMode(int mode) {
        this.mode = mode;
        modeName = inflater.getContext().getResources().getStringArray(R.array.op_modes)[mode];
    }

    public void setDai(String dai) {
        this.dai = dai;
    }

    public void setPi(String pi) {
        this.pi = pi;
    }

    public void setSvt(String svt) {
        this.svt = svt;
    }

    /**
     * Unlike most setters, this one and setDd trigger a redraw themselves.
     */
    public void setCapacitance(String capacitance) {
        this.capacitance = capacitance;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int pos) {
        return getEntry(pos);
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Position 0 inflates the header layout, yet the four columns are still filled from
        // entries.get(0) at the end of the method, so the first reading appears inside the header
        // row.
        if (position == 0) {
            if (convertView == null || convertView.getId() != itemLayout) {
                holder = new ViewHolder();
                // Inflated with the parent for layout parameters but not attached, as an adapter
                // row must be.
                convertView = inflater.inflate(headerLayout, parent, false);
                // Header
                holder.number = findTextView(R.id.tv_number, convertView);
                holder.date = findTextView(R.id.tv_date, convertView);
                holder.mode = findTextView(R.id.tv_mode, convertView);
                // Header general values
                holder.titleDai = findTextView(R.id.tvTitleDAI, convertView);
                holder.titleSvt = findTextView(R.id.tvTitleSVT, convertView);
                holder.titlePi = findTextView(R.id.tvTitlePI, convertView);
                holder.titleDd = findTextView(R.id.tvTitleDD, convertView);
                holder.dai = findTextView(R.id.tvDAI, convertView);
                holder.pi = findTextView(R.id.tvPI, convertView);
                holder.svt = findTextView(R.id.tvSVT, convertView);
                holder.capacitance = findTextView(R.id.tvCAP, convertView);
                holder.dd = findTextView(R.id.tvDD, convertView);
                // List header values
                holder.colA = findTextView(R.id.col_a, convertView);
                holder.colC = findTextView(R.id.col_c, convertView);
                holder.colB = findTextView(R.id.col_b, convertView);
                holder.colD = findTextView(R.id.col_d, convertView);
                convertView.setTag(holder);
            } else {
                // A reused view's tag holds the ViewHolder stored when that view was inflated.
                holder = (MeasurementTableAdapter.ViewHolder) convertView.getTag();
            }

            // Reads the shared TestController.firmwareVersion on every bind; below 1 the DD value
            // and its title are hidden.
            if (TestController.firmwareVersion < 1) {
                holder.dd.setVisibility(View.GONE);
                holder.titleDd.setVisibility(View.GONE);
            }

            holder.number.setText("" + number);
            holder.date.setText(date);
            holder.mode.setText(modeName);
            // Modes 0 and 1 show DAI and PI and hide SVT, mode 2 shows only SVT, mode 3 hides all
            // three; any other mode leaves the visibility from the previous bind on this view.
            switch (mode) {
                case 0:
                case 1:
                    holder.titleDai.setVisibility(View.VISIBLE);
                    holder.dai.setVisibility(View.VISIBLE);
                    holder.titlePi.setVisibility(View.VISIBLE);
                    holder.pi.setVisibility(View.VISIBLE);
                    holder.titleSvt.setVisibility(View.GONE);
                    holder.svt.setVisibility(View.GONE);
                    break;
                case 2:
                    holder.titleDai.setVisibility(View.GONE);
                    holder.dai.setVisibility(View.GONE);
                    holder.titlePi.setVisibility(View.GONE);
                    holder.pi.setVisibility(View.GONE);
                    holder.titleSvt.setVisibility(View.VISIBLE);
                    holder.svt.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    holder.titleDai.setVisibility(View.GONE);
                    holder.dai.setVisibility(View.GONE);
                    holder.titlePi.setVisibility(View.GONE);
                    holder.pi.setVisibility(View.GONE);
                    holder.titleSvt.setVisibility(View.GONE);
                    holder.svt.setVisibility(View.GONE);
                    break;
            }
            SpannableString daiTitle = new SpannableString(titleDai);
            // Characters from index 3 onward shrink to 70%, so a title "DAIxy" shrinks only "xy"
            // and the default "DAI" gives an empty span; titleDai needs at least three characters
            // or setSpan throws.
            daiTitle.setSpan(new RelativeSizeSpan(0.7f), 3, titleDai.length(), 0);
            holder.titleDai.setText(daiTitle);
            SpannableString piTitle = new SpannableString(titlePi);
            // Same rule with a two-character prefix: "PI" stays full size, and titlePi needs at
            // least two characters.
            piTitle.setSpan(new RelativeSizeSpan(0.7f), 2, titlePi.length(), 0);
            holder.titlePi.setText(piTitle);

            holder.dai.setText(dai);
            holder.pi.setText(pi);
            holder.svt.setText(svt);
            holder.capacitance.setText(capacitance);
            holder.dd.setText(dd);
        } else {
            if (convertView == null || convertView.getId() != headerLayout) {
                holder = new ViewHolder();
                // Item rows only look up the four column views; the summary fields of this holder
                // stay null.
                convertView = inflater.inflate(itemLayout, parent, false);
                holder.colA = findTextView(R.id.col_a, convertView);
                holder.colC = findTextView(R.id.col_c, convertView);
                holder.colB = findTextView(R.id.col_b, convertView);
                holder.colD = findTextView(R.id.col_d, convertView);
                convertView.setTag(holder);
            } else {
                holder = (MeasurementTableAdapter.ViewHolder) convertView.getTag();
            }
        }
        // Runs for both row types; colB receives getThird and colC receives getSecond, so the
        // middle two columns are crossed relative to Reading order.
        holder.colA.setText(entries.get(position).getFirst());
        holder.colB.setText(entries.get(position).getThird());
        holder.colC.setText(entries.get(position).getSecond());
        holder.colD.setText(entries.get(position).getFourth());
        return convertView;
    }

    public void setDd(String dd) {
        this.dd = dd;
        this.notifyDataSetChanged();
    }

    /**
     * Caches the view lookups of one inflated row; stored with setTag so a reused view skips
     * findViewById.
     */
    static class ViewHolder {
        /*
         *  Main values
         * */
        TextView number;
        TextView date;
        TextView mode;
        TextView titleDai;
        TextView titlePi;
        TextView titleSvt;
        TextView titleDd;
        TextView dd;
        TextView dai;
        TextView pi;
        TextView svt;
        TextView capacitance;
        /*
         *  Columns
         * */
        TextView colA;
        TextView colC;
        TextView colB;
        TextView colD;
    }
}
