package com.soldarix.bluelogg.report;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.soldarix.bluelogg.R;
import com.soldarix.device.model.ObjectRecord;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Shows the Measurement records as a list, but only when the chart type is 3.
 */
public class TableFragment extends Fragment {

    private final String tag = "TableFragment";
    private int chartType = -1;
    private String title = "";
    protected DecimalFormat decimalFormat;

    private Context context;
    private TableAdapter adapter;
    private ListView listView;
    private LinearLayout chartLayout;


    public TableFragment() {
    }

    /**
     * Set the chart type first with setChartType; otherwise no list or adapter is created here.
     */
    private void initFormat() {
        decimalFormat = new DecimalFormat("#.##");
        // chart type 3 shows the records as a table
        if(chartType == 3){
            setupListView();
        }

    }

    /**
     * Inflates the fragment layout.
     *
     * @param inflater layout inflater
     * @param container parent view group
     * @param savedInstanceState saved instance state
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        context = inflater.getContext();
        return inflater.inflate(R.layout.md10kvx_fgr_online, container, false);
    }

    public void setChartType(int chartType, String title) {
        this.chartType = chartType;
        this.title = title;
    }

    /**
     * The adapter exists only after setupListView has run with chart type 3; before that, this
     * call throws.
     */
    public void addRecord(ObjectRecord record) {
        adapter.addRecord(record);
        adapter.notifyRecordsChanged();
    }

    public void setRecords(ArrayList<ObjectRecord> records) {
        adapter.clearRecords();
        for(ObjectRecord record : records){
            adapter.addRecord(record);
        }
        adapter.notifyRecordsChanged();
    }

    /**
     * A null chartLayout means setup has not run yet. Any exception, including one from a missing
     * adapter, is logged and swallowed.
     */
    public void refresh() {
        try{
            if(chartLayout == null){
                initFormat();
            }
            if(chartType == 3){
                adapter.clearRecords();
                adapter.notifyRecordsChanged();
                // Clearing the layout before re-adding the list keeps the list as its only child.
                chartLayout.removeAllViews();
                chartLayout.addView(listView);
            }

        }catch(Exception e){
            Log.e("ERROR", ""+e.getMessage());
        }


    }

    /**
     * Sets up list view.
     *
     */
    public void setupListView() {
        // If getView() is null, nothing is built, and adapter and listView keep their earlier values,
        // which may be null.
        if (getView() != null) {
            chartLayout = (LinearLayout) getView().findViewById(R.id.chart);
            // With more than one child already present, or when the list is already in this layout,
            // the early return skips building a new list and adapter.
            if (chartLayout.getChildCount() > 1
                    || (listView != null && listView.getParent() == chartLayout)) {
                return;
            }

            listView = new ListView(chartLayout.getContext());
            listView.setDividerHeight(0);
            chartLayout.addView(listView);

            adapter = new TableAdapter(chartLayout.getContext());
            listView.setAdapter(adapter);
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        initFormat();

    }

}
