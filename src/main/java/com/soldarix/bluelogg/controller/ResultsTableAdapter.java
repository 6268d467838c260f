/*
 * Backs a results list built from a flat list of rows and a list of sections, where each section
 * records the row index where one measurement begins. Callers call addSection before that
 * measurement's first addRow, because the section captures rows.size() at that moment, and then
 * fill its date, Tref and metal. getView draws the first row of each section with the header
 * layout, which also shows that row's values, and draws every other row with the item layout.
 * Device 257 gets two extra columns.
 */
package com.soldarix.bluelogg.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.R;

import java.util.ArrayList;
import java.util.List;

public class ResultsTableAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private int itemLayout = R.layout.mpk257_table_item;
    private int headerLayout = R.layout.mpk257_table_header;
    private List<ResultsRow> rows;
    private List<ResultsSection> sections;

    static class ViewHolder{
        TextView elapsed;
        TextView resistance;
        TextView current;
        TextView resistanceComp;
        TextView temperature;
    }

    public ResultsTableAdapter(Context context){
        rows = new ArrayList<>();
        sections = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    private TextView findTextView(int id, View layout){
        return (TextView)layout.findViewById(id);
    }

    /**
     * Linear scan per call; returns null for rows that do not start a section.
     */
    private ResultsSection findSection(int rowIndex){
        for(ResultsSection section: sections){
            if(section.rowIndex == rowIndex)
                return section;
        }
        return null;
    }

    public void refresh(){
        notifyDataSetChanged();
    }

    /**
     * Repeated calls with the same number as the last section are ignored. For example,
     * addSection(3) with 10 rows creates a section at rowIndex 10, a second addSection(3) does
     * nothing, and addSection(4) after 5 more rows starts at 15.
     */
    public void addSection(int sectionNumber){

        if(sections.size() == 0 || sections.get(sections.size() - 1).number != sectionNumber) {
            ResultsSection section = new ResultsSection(rows.size(), sectionNumber);
            sections.add(section);
        }
    }

    /**
     * Applies to the newest section and throws if no section has been added yet; the same holds
     * for setTemperatureSet and setMetal.
     */
    public void setDate(String date) {
        sections.get(sections.size() - 1).date = date;
    }

    public void addRow(String elapsed, String resistance, String resistanceComp, String temperature, String current){
        rows.add(new ResultsRow(elapsed, resistance, resistanceComp, temperature, current));
    }

    public ResultsRow getRow(int index){
        return rows.get(index);
    }

    /**
     * Only the first non-empty value sticks; later calls for the same section are ignored once one
     * is set.
     */
    public void setTemperatureSet(String tempSet) {
        if(sections.get(sections.size() - 1).temperatureSet.equals(""))
            sections.get(sections.size() - 1).temperatureSet = tempSet;
    }

    public void setMetal(String metal) {
        if(sections.get(sections.size() - 1).metal.equals(""))
            sections.get(sections.size() - 1).metal = metal;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int i) {
        return getRow(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View v = view;
        ResultsSection section = findSection(i);

        // Header rows are always inflated fresh rather than recycled, and they carry no ViewHolder
        // tag.
        if (section != null) {
            v = inflater.inflate(headerLayout, viewGroup, false);
            findTextView(R.id.tv_number, v).setText(section.number + "");
            findTextView(R.id.tv_date, v).setText(section.date);
            findTextView(R.id.tv_elapsed, v).setText(rows.get(i).elapsed);
            findTextView(R.id.tv_resistance, v).setText(rows.get(i).resistance);
            findTextView(R.id.tv_current, v).setText(rows.get(i).current);

            if (Main.deviceId == 257) {
                findTextView(R.id.tv_temperature_set, v).setText(section.temperatureSet);
                findTextView(R.id.tv_metal, v).setText(section.metal);
                findTextView(R.id.tv_resistance_comp, v).setText(rows.get(i).resistanceComp);
                findTextView(R.id.tv_temperature, v).setText(rows.get(i).temperature);
            } else {
                findTextView(R.id.tv_temperature_set, v).setVisibility(View.GONE);
                findTextView(R.id.tv_metal, v).setVisibility(View.GONE);
                findTextView(R.id.tv_resistance_comp, v).setVisibility(View.GONE);
                findTextView(R.id.tv_temperature, v).setVisibility(View.GONE);
                findTextView(R.id.lb_metal, v).setVisibility(View.GONE);
                findTextView(R.id.lb_temp, v).setVisibility(View.GONE);
                findTextView(R.id.lb_rc, v).setVisibility(View.GONE);
                findTextView(R.id.lb_temp_meas, v).setVisibility(View.GONE);
            }
        }else{
            // A new item view with its holder is inflated unless the recycled view's id equals
            // itemLayout; only views built here carry a ViewHolder tag for the cast below.
            if(v == null || v.getId() != itemLayout){
                ViewHolder h = new ViewHolder();
                v = inflater.inflate(itemLayout, viewGroup, false);
                h.elapsed = findTextView(R.id.tv_elapsed, v);
                h.resistance = findTextView(R.id.tv_resistance, v);
                h.current = findTextView(R.id.tv_current, v);
                h.resistanceComp = findTextView(R.id.tv_resistance_comp, v); //mpk257
                h.temperature = findTextView(R.id.tv_temperature, v); //mpk257
                v.setTag(h);
            }
            final ViewHolder holder = (ViewHolder )v.getTag();
            holder.elapsed.setText(rows.get(i).elapsed);
            holder.resistance.setText(rows.get(i).resistance);
            holder.current.setText(rows.get(i).current);

            // The extra columns are hidden with GONE on other devices.
            if(Main.deviceId == 257) {
                holder.resistanceComp.setText(rows.get(i).resistanceComp); //mpk257
                holder.temperature.setText(rows.get(i).temperature); //mpk257
            }else {
                holder.resistanceComp.setVisibility(View.GONE);
                holder.temperature.setVisibility(View.GONE);
            }
        }

        return v;
    }
}
