package com.soldarix.bluelogg.controller;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.R;
import com.soldarix.display.ResistanceFormatter;
import com.soldarix.meter.MeterConfig;
import com.soldarix.meter.Reading;
import com.soldarix.meter.UnitFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The results page: the shown object's name and place over a table of its tests, one block per
 * test. The controller calls it before its view exists (reset builds it anew each time), so the
 * header is kept in fields and the table calls wait in pending until the adapter exists.
 */
public class TableFragment extends Fragment implements MeasurementPanel {
    private int chartType = -1;
    private String title = "";

    private ResultsTableAdapter adapter;
    private ListView listView;
    private final List<Runnable> pending = new ArrayList<>();

    private DatabaseHelper.ObjectInfo object;
    private boolean objectEnabled = false;
    private View.OnClickListener closeListener;

    /**
     * Chart type 3 shows the readings as a table, the only type this page has.
     */
    public void init(int chartType, String title) {
        this.chartType = chartType;
        this.title = title;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (adapter == null) {
            adapter = new ResultsTableAdapter(context);
            for (Runnable call : pending)
                call.run();
            pending.clear();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mpk257_fgr_table, container, false);

        listView = (ListView) view.findViewById(R.id.list_results);
        if (chartType == 3) {
            listView.setAdapter(adapter);
        }
        view.findViewById(R.id.bt_close_object).setOnClickListener(closeListener);
        showHeader(view);
        return view;
    }

    private void showHeader(View view) {
        TextView name = (TextView) view.findViewById(R.id.tv_object_name);
        TextView place = (TextView) view.findViewById(R.id.tv_object_location);
        View close = view.findViewById(R.id.bt_close_object);

        if (object == null) {
            name.setText(title);
            place.setText("");
        } else {
            name.setText(object.getName());
            // An object without a GPS fix has empty coordinates and shows no place line.
            place.setText(object.getLatitude().equals("") ? ""
                    : object.getLatitude() + ", " + object.getLongitude());
        }
        close.setEnabled(objectEnabled);
        close.setVisibility(objectEnabled ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Runs a table call now, or once the adapter exists.
     */
    private void onTable(Runnable call) {
        if (adapter == null)
            pending.add(call);
        else
            call.run();
    }

    @Override
    public void showObject(DatabaseHelper.ObjectInfo object) {
        this.object = object;
        if (getView() != null)
            showHeader(getView());
    }

    @Override
    public void addTest(final int testNumber, final String date, final String temperatureSet, final String metal) {
        onTable(new Runnable() {
            @Override
            public void run() {
                adapter.addSection(testNumber);
                adapter.setDate(date);
                adapter.setTemperatureSet(temperatureSet);
                adapter.setMetal(metal);
            }
        });
    }

    /**
     * The cells follow the gauge for the two models (257 formats with UnitFormat and shows Rc and
     * T, 256 with ResistanceFormatter) and the report for a stored result: a channel above 0
     * shows its status text, Rc is blank when not above 0, and a temperature outside 0 to 70
     * blanks T and Rc.
     */
    @Override
    public void addReading(Reading reading, MeterConfig settings, final boolean isNew) {
        String r, rc;
        if (Main.deviceId == 257) {
            r = UnitFormat.formatOhms(reading.getStatus(), reading.getValue());
            rc = UnitFormat.formatOhms(reading.getStatus(), reading.getDeviation());
        } else {
            r = ResistanceFormatter.formatResistance(reading.getStatus(), reading.getValue());
            rc = ResistanceFormatter.formatResistance(reading.getStatus(), reading.getDeviation());
        }
        String temp = UnitFormat.formatTemperature(settings.getMinimumValue(), reading.getScale());

        if (reading.getChannel() > 0) {
            r = UnitFormat.getStatusMessage(reading.getChannel(), Locale.getDefault().getLanguage());
            rc = r;
        }
        if (reading.getDeviation() <= 0)
            rc = "";
        if (reading.getScale() < 0 || reading.getScale() > 70)
            temp = rc = "";

        final String elapsed = UnitFormat.formatDuration(reading.getCode()),
                current = UnitFormat.formatCurrent(reading.getStatus(), reading.getAverage()),
                resistance = r, resistanceComp = rc, temperature = temp;

        onTable(new Runnable() {
            @Override
            public void run() {
                adapter.addRow(elapsed, resistance, resistanceComp, temperature, current);
                if (isNew)
                    showRows();
            }
        });
    }

    @Override
    public void endTest() {
        onTable(new Runnable() {
            @Override
            public void run() {
                showRows();
            }
        });
    }

    /**
     * Redraws the table and brings its last row into view.
     */
    private void showRows() {
        adapter.refresh();
        if (listView != null)
            listView.setSelection(adapter.getCount() - 1);
    }

    @Override
    public void setObjectEnabled(boolean enabled) {
        objectEnabled = enabled;
        if (getView() != null)
            showHeader(getView());
    }

    @Override
    public void setOnCloseListener(View.OnClickListener listener) {
        closeListener = listener;
        if (getView() != null)
            getView().findViewById(R.id.bt_close_object).setOnClickListener(listener);
    }
}
