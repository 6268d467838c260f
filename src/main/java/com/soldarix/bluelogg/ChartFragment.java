/*
 * Shows live meter readings as a line chart of resistance, voltage or current, or as a table of
 * formatted rows, chosen by the mode that setMode stores. onCreateView records local midnight and
 * the context, and onStart then calls configureUnit, which builds the chart or the table inside
 * the R.id.chart container. After that, onMeasurement receives each reading and adds it to
 * whichever view was built. The chart path scales each value with one SI prefix, chosen on the
 * first usable value. It also widens the Y axis through updateRange as new values arrive. setMode
 * therefore has to be called before onStart, and refresh, getIcon and onMeasurement all need the
 * views that configureUnit created.
 */
package com.soldarix.bluelogg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChartFragment extends android.support.v4.app.Fragment implements MeasurementListener {

    private final String TAG = "MD10KVxFragmentChart";
    private int mode = -1;

    /**
     * Divisors for values of at least 1 (tera down to kilo); scaleValue divides by these.
     */
    private final long scaleT = 1000000000000L;
    private final long scaleG = 1000000000L;
    private final long scaleM = 1000000L;
    private final long scaleK = 1000L;

    /**
     * Multipliers for values below 1; scaleValue multiplies by these, so nano and pico use the
     * same magnitudes as giga and tera.
     */
    private final long scaleN = 1000000000L;
    private final long scaleP = 1000000000000L;
    private final long scaleU = 1000000L;
    private final long scaleM2 = 1000L;

    /**
     * Zero means no prefix has been chosen yet; scaleValue picks one on the next call.
     */
    private long currentScale = 0;
    /**
     * Tells scaleValue whether to divide by currentScale (false) or multiply by it (true) on later
     * values.
     */
    private boolean scaleIsSubUnit = false;

    private Calendar calendar;
    private List<Reading> entries = new ArrayList<>();
    private Context context;

    /**
     * Local midnight of the day the view was created; chart X values are this plus the elapsed
     * milliseconds of a reading.
     */
    private long dayStartMillis = 0;
    private LinearLayout chartContainer;
    private org.a.b_2 chartView;
    private org.a.c.e chartSettings;
    private org.a.b.e chartDataSet;

    private ListView listView;
    private TableAdapter tableAdapter;

    protected double minValue;
    protected double maxValue;
    protected long minTime;
    protected double leftPadding;
    protected double rightPadding;
    protected DecimalFormat decimalFormat;
    private String unit = "";

    // The SI prefix is chosen from the first value and then reused for all later values.
    private double scaleValue(double y, String sUnit) {
        double newY;
        // Example: a first value of 2500 picks scaleK, returns 2.5 and passes "k" plus the unit to
        // chartSettings.c; a later value of 3000000 then returns 3000 under the same prefix.
        if (currentScale == 0) {
            if (y >= 1000000000000.0) {
                currentScale = scaleT;
                newY = y / currentScale;
                chartSettings.c("T" + sUnit);
            } else if (y >= 1000000000.0) {
                currentScale = scaleG;
                newY = y / currentScale;
                chartSettings.c("G" + sUnit);
            } else if (y >= 1000000.0) {
                currentScale = scaleM;
                newY = y / currentScale;
                chartSettings.c("M" + sUnit);
            } else if (y > 1000.0) {
                currentScale = scaleK;
                newY = y / currentScale;
                chartSettings.c("k" + sUnit);
            } else if (y >= 1) {
                currentScale = 1;
                newY = y / currentScale;
                chartSettings.c("" + sUnit);
            } else if (y * 1000.0 >= 1) {
                currentScale = scaleM2;
                newY = y * currentScale;
                chartSettings.c("m" + sUnit);
            } else if (y * 1000000.0 >= 1) {
                currentScale = scaleU;
                newY = y * currentScale;
                chartSettings.c("\u00b5" + sUnit);
            } else if (y * 1000000000.0 >= 1) {
                currentScale = scaleN;
                newY = y * currentScale;
                chartSettings.c("n" + sUnit);
            } else if (y * 1000000000000.0 >= 1) {
                currentScale = scaleP;
                newY = y * currentScale;
                chartSettings.c("p" + sUnit);
            } else {
                // Values below one pico, including zero and negatives, return 0 and leave
                // currentScale at 0, so the next value chooses the prefix again.
                newY = 0.0;
            }
            scaleIsSubUnit = y < 1;
        } else if (!scaleIsSubUnit) {
            newY = y / currentScale;
        } else {
            newY = y * currentScale;
        }
        // Every returned value, including ones under an already chosen prefix, moves the axis
        // bounds.
        updateRange(newY);
        return newY;
    }

    // Widens the Y axis around the seen values, never below zero.
    private void updateRange(double newY) {
        if (newY < minValue) minValue = newY;
        if (newY > maxValue) maxValue = newY;
        // Padding on each side is half of maxValue times (1 − range/max), so it grows as the
        // values bunch together. Example: min 2 and max 10 give a ratio of 0.2 and bounds of 1 to
        // 11; if min equals max at 4, the bounds are 2 to 6.
        double graphRange = maxValue - minValue;
        double graphRatio = 100 * graphRange / maxValue;
        graphRatio = (100 - graphRatio) / 100;
        double recalculatedMinValue = minValue - (graphRatio * maxValue / 2);
        double recalculatedMaxValue = maxValue + (graphRatio * maxValue / 2);
        // The lower bound is clamped to zero, while the upper bound is passed on unclamped.
        if (recalculatedMinValue < 0) recalculatedMinValue = 0;
        chartSettings.b(recalculatedMinValue);
        chartSettings.c(recalculatedMaxValue);
    }

    private void configureUnit() {
        // Resets the tracked extremes so the first scaled value sets both minValue and maxValue.
        this.minTime = Long.MAX_VALUE;
        this.minValue = Double.MAX_VALUE;
        this.maxValue = Double.MIN_VALUE;
        this.decimalFormat = new DecimalFormat("#.##");
        // Modes 0 to 2 build a chart whose title is the fixed unit label and whose other text is
        // the stored unit; mode 3 builds the table, and other modes build nothing.
        switch (this.mode) {
            case 0:
                setupChart(unit, "GOhm");
                break;
            case 1:
                setupChart(unit, "V");
                break;
            case 2:
                setupChart(unit, "A");
                break;
            case 3:
                setupTable();
                break;
        }
    }

    public ChartFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears the time fields to get midnight of the current day, which becomes the offset
        // added to elapsed reading times and the value passed to the chart in setupChart.
        this.calendar = Calendar.getInstance();
        this.calendar.setTime(new Date());
        this.calendar.set(Calendar.MILLISECOND, 0);
        this.calendar.set(Calendar.SECOND, 0);
        this.calendar.set(Calendar.MINUTE, 0);
        this.calendar.set(Calendar.HOUR_OF_DAY, 0);
        this.dayStartMillis = this.calendar.getTimeInMillis();
        this.context = inflater.getContext();
        return inflater.inflate(R.layout.md10kvx_fgr_online, container, false);
    }

    /**
     * The new mode takes effect when configureUnit runs from onStart(). A mode outside 0 to 3 builds
     * nothing.
     */
    public void setMode(int mode, String unit) {
        this.mode = mode;
        this.unit = unit;
    }

    @Override
    public void onMeasurement(MD10KVx meter, long now, float resistance, float voltage, float current, boolean isRecording) {
        // The current is derived from the voltage and the resistance, and the raw current argument
        // is used only to detect a short.
        float calculatedCurrent = meter.roundCurrent(voltage) / resistance;

        boolean open = false;
        boolean shortcircuit = false;

        // Resistance at or above 1E13 (10 TΩ) counts as open, matching the ">10TΩ" text shown in
        // the table.
        if (resistance >= 1E13F) open = true;
        if (current < 0) shortcircuit = true;

        // An open or shorted reading is plotted and listed as zero, so no derived current from a
        // huge or invalid resistance reaches the chart.
        if (open || shortcircuit) {
            resistance = (float) 0;
            calculatedCurrent = (float) 0;
        }
        double y;
        switch (this.mode) {
            case 0:
                if (now == 5000L)
                    chartSettings.c(Color.WHITE);
                y = (open || shortcircuit) ? 0.0 : resistance;
                // Adds the reading to chartDataSet at midnight plus elapsed time, so the "H:mm:ss"
                // axis counts from 0:00.
                chartDataSet.a(now + this.dayStartMillis, scaleValue(y, "\u03a9"));
                // When not recording, the return skips the chartView.d() call at the end of the
                // method; the point is still added.
                if (!isRecording)
                    return;
                break;
            case 1:
                if (now == 5000L)
                    chartSettings.c(Color.WHITE);
                chartDataSet.a(now + this.dayStartMillis, scaleValue(voltage, "V"));
                if (!isRecording)
                    return;
                break;
            case 2:
                if (now == 5000L)
                    chartSettings.c(Color.WHITE);
                y = (open || shortcircuit) ? 0.0 : calculatedCurrent;
                chartDataSet.a(now + this.dayStartMillis, scaleValue(y, "A"));
                if (!isRecording)
                    return;
                break;
            case 3:
                String sResistance = meter.formatResistance(resistance);
                // Elapsed milliseconds become MM:SS. Example: 125000 gives 125 s, shown as
                // "02:05"; minutes are not wrapped, so 60 or more minutes show three or more
                // digits.
                String sTime = String.format(Locale.US, "%02d", now / 1000 / 60)
                        + ":" + String.format(Locale.US, "%02d", now / 1000 % 60);
                // The voltage is divided by 1000 and labelled kV.
                String sVoltage = meter.formatTwoDecimals(voltage / 1000) + " " + "kV";
                String sCurrent = meter.formatCurrent(calculatedCurrent);

                if (open || shortcircuit) {
                    sCurrent = "0nA";
                    sResistance = ">" + "10" + "T" + "\u03a9";
                }

                this.tableAdapter.addRow(sTime, sResistance, sVoltage, sCurrent);

                // A row is added for every reading, but the list is refreshed only while
                // recording.
                if (isRecording)
                    this.tableAdapter.refresh();
                return;
            default:
                return;
        }
        // Reached only for chart modes while recording.
        this.chartView.d();
    }

    public void setupChart(String startY, String title) {
        // Needs the fragment's view and the context from onCreateView; if there is no view yet,
        // nothing is built and chartSettings stays null.
        if (getView() != null) {
            this.chartContainer = (LinearLayout) getView().findViewById(R.id.chart);

            // Any existing child means a chart was already built, so a repeated onStart does not
            // add a second one.
            if (this.chartContainer.getChildCount() > 0)
                return;

            final org.a.b.d dataSet = new org.a.b.d();
            this.chartSettings = new org.a.c.e();

            this.chartDataSet = new org.a.b.e("Chart");
            dataSet.a(this.chartDataSet);

            org.a.c.f r = new org.a.c.f();
            r.a(Color.RED);
            r.a(true);
            r.a(2f);

            this.leftPadding = chartSettings.O();
            this.rightPadding = chartSettings.P();

            DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
            // Sizes are given in dip and converted to pixels for the current screen density.
            this.chartSettings.b(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, metrics));
            this.chartSettings.a(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics));
            this.chartSettings.d(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, metrics));

            this.chartSettings.a(r);
            this.chartSettings.g(false);
            this.chartSettings.f(false);
            this.chartSettings.a(Paint.Align.RIGHT);

            this.chartSettings.b("h:mm:ss");
            this.chartSettings.a(startY);
            this.chartSettings.c(title);
            this.chartSettings.a(true);

            this.chartSettings.b(0);
            this.chartSettings.v(Color.argb(0, 1, 1, 1));
            this.chartSettings.c(0);
            this.chartSettings.e(true);
            this.chartSettings.x(Color.argb(0x3C, 0xFF, 0xFF, 0xFF));
            this.chartSettings.u(6);
            this.chartSettings.s(8);
            // Passes the midnight time held in calendar, converted to double.
            this.chartSettings.a((double) this.calendar.getTimeInMillis());
            this.chartSettings.a(new int[] { 25, 40, 0, 10 });
            this.chartSettings.a(false, false);
            this.chartSettings.b(false, false);
            // The chart view is created with the application context, and the data set and
            // settings built above are shared with it, so later additions to chartDataSet reach
            // this view.
            this.chartView = org.a.a_2.a(getActivity().getApplicationContext(), dataSet, this.chartSettings, "H:mm:ss");
            this.chartContainer.addView(this.chartView);
        }
    }

    @Override
    public void setRecording(boolean isRecording) {
        // Only the table mode creates listView, so this does nothing in chart modes; hiding it
        // leaves the header row visible.
        if (this.listView == null) return;
        this.listView.setVisibility(isRecording ? View.VISIBLE : View.GONE);
    }

    public void setupTable() {
        if (getView() != null) {
            this.chartContainer = (LinearLayout) getView().findViewById(R.id.chart);
            // The table adds two children (the header and the list), so more than one child means
            // it was already built.
            if (this.chartContainer.getChildCount() > 1)
                return;

            LinearLayout header = new LinearLayout(this.chartContainer.getContext());
            TableRow.LayoutParams trParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
            header.setLayoutParams(trParams);
            TextView label_time = new TextView(this.chartContainer.getContext());
            label_time.setText("MM:SS");
            label_time.setTextColor(Color.WHITE);
            label_time.setBackground(getResources().getDrawable(R.drawable.box_white));
            label_time.setPadding(9, 0, 0 ,0);
            // Each header cell gets weight 1, so the four columns share the row width equally.
            LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
            header.addView(label_time, tvParams);
            TextView label_res = new TextView(this.chartContainer.getContext());
            label_res.setText("R");
            label_res.setTextColor(Color.WHITE);
            label_res.setBackground(getResources().getDrawable(R.drawable.box_white));
            label_res.setPadding(9, 0, 0 ,0);
            tvParams = new LinearLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
            header.addView(label_res, tvParams);
            TextView label_vol = new TextView(this.chartContainer.getContext());
            label_vol.setText("V");
            label_vol.setTextColor(Color.WHITE);
            label_vol.setBackground(getResources().getDrawable(R.drawable.box_white));
            label_vol.setPadding(9, 0, 0 ,0);
            tvParams = new LinearLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
            header.addView(label_vol, tvParams);
            TextView label_cur = new TextView(this.chartContainer.getContext());
            label_cur.setText("A");
            label_cur.setTextColor(Color.WHITE);
            label_cur.setBackground(getResources().getDrawable(R.drawable.box_white));
            label_cur.setPadding(9, 0, 0 ,0);
            tvParams = new LinearLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
            header.addView(label_cur, tvParams);

            this.chartContainer.addView(header);

            listView = new ListView(this.chartContainer.getContext());
            listView.setDividerHeight(0);
            this.chartContainer.addView(listView);

            // Rows added through onMeasurement go into this adapter, which backs the list.
            this.tableAdapter = new TableAdapter(this.chartContainer.getContext());

            listView.setAdapter(this.tableAdapter);
        }
    }

    @Override
    public int getSelectedIndex() {
        // Reports the number of table rows, or 0 when no table exists.
        if (this.tableAdapter != null)
            return this.tableAdapter.getCount();
        return 0;
    }

    @Override
    public Bitmap getIcon() {
        // Uses chartSettings and chartView, which only setupChart creates, so this needs a chart
        // mode. The five current colors are saved so they can be put back after the capture.
        int backgroundColor = chartSettings.w(0);
        int labelColor = chartSettings.i();
        int gridColor = chartSettings.A(0);
        int axesColor = chartSettings.af();
        int legendColor = chartSettings.f();

        // Temporarily switch to dark colors so the captured bitmap is readable on a light background.
        chartSettings.x(Color.argb(60, 0, 0, 0));
        chartSettings.f(Color.BLACK);
        chartSettings.b(0, Color.BLACK);
        chartSettings.B(Color.BLACK);
        chartSettings.c(Color.BLACK);

        // The bitmap is taken while the dark colors are set, and the saved colors are restored
        // afterwards.
        chartView.setDrawingCacheEnabled(true);
        Bitmap bm = chartView.getDrawingCache();

        chartSettings.x(backgroundColor);
        chartSettings.f(labelColor);
        chartSettings.b(0, gridColor);
        chartSettings.B(axesColor);
        chartSettings.c(legendColor);

        return bm;
    }

    @Override
    public int getDisplayMode() {
        return this.mode;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The mode and unit from setMode are applied here each time the fragment starts; the
        // child-count guards in setupChart and setupTable stop duplicate views.
        configureUnit();
    }

    @Override
    public void refresh() {
        // Redraws whichever view the mode built; other modes do nothing.
        switch (this.mode) {
            case 0:
            case 1:
            case 2:
                this.chartView.d();
                break;
            case 3:
                this.tableAdapter.refresh();
                break;
        }
    }
}
