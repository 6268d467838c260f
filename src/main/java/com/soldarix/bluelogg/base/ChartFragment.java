/*
 * Shows measurement readings in a fragment, either as a line chart of one quantity (modes 0 to 2)
 * or as a table (mode 3). setMode picks the mode before onStart, and onStart's resetChart builds
 * the chart or list inside the R.id.chart layout. Readings arrive one at a time through addSample
 * or as a batch through loadSamples, and each is placed at local midnight plus its elapsed
 * seconds. Chart values pass through getChartReading, which fixes a unit prefix from the first
 * value, and updateAxis, which widens the vertical range. clearData and resetChart reset that
 * shared scaling state.
 */
package com.soldarix.bluelogg.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.soldarix.bluelogg.R;
import com.soldarix.measure.DualReading;
import com.soldarix.measure.Measurement;
import com.soldarix.measure.ValueFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.a.a_2;
import org.a.b_2;

public class ChartFragment extends android.support.v4.app.Fragment implements ChartDisplay {
    private final String logTag = "ChartFragment";
    /**
     * Stays -1 until setMode runs, and resetChart, addSample and loadSamples do nothing
     * mode-specific for it.
     */
    protected int mode = -1;
    protected DecimalFormat format;
    protected String unit = "";
    protected double initialMin;
    protected double initialMax;
    protected int teraOhmLimit;
    protected ValueFormatter formatter;
    protected double maxValue;
    protected double minValue;
    private b_2 chartView;
    private org.a.b.e series;
    private org.a.c.e renderer;
    private LinearLayout container;
    private ListView listView;
    private MeasurementTableAdapter listAdapter;
    private Context context;
    /**
     * Without saveToFile, addSample keeps only readings whose seconds are a multiple of this, e.g.
     * 10 and 15 but not 12.
     */
    private final int updateEvery = 5;
    /**
     * Readings earlier than 15 s are dropped in addSample, and the one at exactly 15 000 ms makes
     * the chart visible.
     */
    private final int warmupMs = 15000;
    /**
     * 0 means no prefix is chosen yet, so the next chart value picks one; otherwise it holds the
     * factor that value was scaled by.
     */
    private long unitScale = 0;
    /**
     * True when the first value was at least 1, so later values are divided by unitScale; false
     * means they are multiplied.
     */
    private boolean unitDivides = true;
    /**
     * Local midnight of the day the view was created; adding it to elapsed milliseconds turns
     * every x value into epoch milliseconds on that day.
     */
    private long dayStartMillis = 0;


    public ChartFragment() {
    }

    /**
     * Scales a value for the chart. On the first call with a renderer present, it picks the
     * largest prefix that keeps the value at or above 1 and passes the prefixed unit to
     * renderer.c: 2500 gives 2.5 and "k", and 0.0042 gives 4.2 and "m". Exactly 1000 takes the
     * no-prefix branch because that test is strict. Values below 1e-12, zero included, become 0
     * and leave unitScale at 0, so the next reading chooses again. Later values keep the first
     * prefix even if their size differs, so 5 000 000 shows as 5000 under "k".
     */
    private double getChartReading(double value, String unit) {
        if (unitScale == 0 && renderer != null) {
            unitDivides = value >= 1;
            if (value >= 1000000000000d) {
                value /= 1000000000000d;
                unitScale = 1000000000000L;
                renderer.c("T" + unit);
            } else if (value >= 1000000000) {
                value /= 1000000000d;
                unitScale = 1000000000L;
                renderer.c("G" + unit);
            } else if (value >= 1000000) {
                value /= 1000000d;
                unitScale = 1000000L;
                renderer.c("M" + unit);
            } else if (value > 1000) {
                value /= 1000d;
                unitScale = 1000L;
                renderer.c("k" + unit);
            } else if (value >= 1) {
                unitScale = 1L;
                renderer.c(unit);
            } else if (value * 1000 >= 1) {
                value *= 1000;
                unitScale = 1000L;
                renderer.c("m" + unit);
            } else if (value * 1000000 >= 1) {
                value *= 1000000;
                unitScale = 1000000L;
                renderer.c("µ" + unit);
            } else if (value * 1000000000 >= 1) {
                value *= 1000000000;
                unitScale = 1000000000L;
                renderer.c("n" + unit);
            } else if (value * 1000000000000d >= 1) {
                value *= 1000000000000d;
                unitScale = 1000000000000L;
                renderer.c("p" + unit);
            } else {
                value = 0;
            }
        } else {
            // Later readings are divided or multiplied as the chosen prefix asks. With "k", 2500
            // becomes 2.5.
            if (unitDivides) {
                value /= unitScale;
            } else {
                value *= unitScale;
            }
        }

        // Every returned value, the first included, also updates the axis range.
        updateAxis(value);
        return value;
    }

    /**
     * Keeps running extremes of the scaled values and pads the range by half the minimum on each
     * side, since maxValue * scale works out to minValue. Min 2 and max 4 give 1 to 5, and a
     * single value 3 gives 1.5 to 4.5. A negative lower bound is clamped to 0, and the two bounds
     * go to renderer.b and renderer.c.
     */
    private void updateAxis(double value) {
        if (value < minValue) minValue = value;
        if (value > maxValue) maxValue = value;
        double delta = maxValue - minValue;
        double cDelta = (100 * delta) / maxValue;
        double scale = ((100 - cDelta) / 100);
        double newMin = minValue - (maxValue * scale) / 2;
        double newMax = maxValue + (maxValue * scale / 2);

        if (newMin < 0) newMin = 0;

        renderer.b(newMin);
        renderer.c(newMax);
    }

    private void resetChart() {
        // maxValue starts at the smallest positive double, so the first positive value replaces
        // both extremes.
        unitScale = 0;
        minValue = Double.MAX_VALUE;
        maxValue = Double.MIN_VALUE;
        format = new DecimalFormat("#.##");

        // modes: 0 resistance, 1 voltage, 2 current, 3 list
        switch (mode) {
            case 0:
                // The string given to setMode goes in as the caption, and a fixed unit label per
                // mode goes in as the second argument.
                initChart(unit, "GOhm");
                break;
            case 1:
                initChart(unit, "V");
                break;
            case 2:
                initChart(unit, "A");
                break;
            case 3:
                initListView();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Truncating the current time to midnight gives dayStartMillis, the base for all x values.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        dayStartMillis = cal.getTimeInMillis();
        context = inflater.getContext();
        // Inflated with attachToRoot false, because the fragment manager attaches the returned
        // view itself.
        return inflater.inflate(R.layout.md10kvx_fgr_online, container, false);
    }

    /**
     * Call before onStart() runs, since onStart() calls resetChart, which builds the view for the
     * mode set here.
     */
    public void setMode(int mode, String unit) {
        this.mode = mode;
        this.unit = unit;
        // The formatter is created only here, so mode 3 text formatting in addSample and
        // loadSamples needs setMode first.
        formatter = new ValueFormatter();
    }

    @Override
    public void addSample(DualReading reading, Measurement status, boolean force, boolean saveToFile) {
        // Both filters use the reading's elapsed seconds. With saveToFile false, second 12 is
        // skipped and 15 is kept, and any second below 15 is skipped either way.
        if (!saveToFile && reading.getSeconds() % updateEvery != 0) return;
        if ((reading.getSeconds() * 1000) < warmupMs) return;

        long readingTimeMs = reading.getSeconds() * 1000;
        int voltageValue = reading.getVoltage();
        double currentValue = reading.getCurrent();
        double resistanceValue = reading.getResistance();

        // Resistance at or above teraOhmLimit teraohms, or a negative current, zeroes both values.
        // With a limit of 5 the threshold is 5e12; with the default 0, every non-negative
        // resistance is zeroed.
        if (resistanceValue >= (1000000000000L * teraOhmLimit) || currentValue < 0) {
            resistanceValue = 0;
            currentValue = 0;
        }

        // When the last entry's series.b value equals this reading's timestamp, series.a is called
        // with that index before the new point is added; mode 3 makes the same time test on the
        // table's last row.
        if (series != null && series.g() > 0) {
            int lastIndex = series.g() - 1;
            double oldItem = series.b(lastIndex);

            if (oldItem == dayStartMillis + readingTimeMs) {
                series.a(lastIndex);
            }
        }


        // Only a reading at exactly 15 s shows the chart here; clearData hides it again, and
        // loadSamples shows it for batches.
        if (readingTimeMs == warmupMs && renderer != null) {
            chartView.setVisibility(View.VISIBLE);
            renderer.c(Color.WHITE);
        }

        switch (mode) {
            case 0:
                // Chart points use absolute time, which is elapsed milliseconds plus
                // dayStartMillis.
                series.a(readingTimeMs + dayStartMillis, getChartReading(resistanceValue, "Ω"));
                break;
            case 1:
                series.a(readingTimeMs + dayStartMillis, getChartReading(voltageValue, "V"));
                break;
            case 2:
                series.a(readingTimeMs + dayStartMillis, getChartReading(currentValue, "A"));
                break;
            case 3:
                String strRes = formatter.formatOhms(resistanceValue);
                String strTime = formatter.formatDuration((short) (readingTimeMs / 1000));
                String strVolt = formatter.formatVolts(voltageValue);
                String strCurr = formatter.formatCurrent(currentValue);
                // A row whose time text equals the last row's replaces it, so a repeated second
                // does not add a row.
                if (listAdapter.getCount() > 0 && listAdapter.getEntry(listAdapter.getCount() - 1).getTime().equals(strTime)) {
                    listAdapter.removeEntry(listAdapter.getCount() - 1);
                }
                // Status flag 10 overrides both texts, so a limit of 5 shows ">5TΩ" and "0nA".
                if (status.isFlagSet(10)) {
                    strRes = ">" + teraOhmLimit + "TΩ";
                    strCurr = "0nA";
                }
                listAdapter.addEntry(strTime, strRes, strVolt, strCurr);
                if (force) listAdapter.refresh();
                break;
        }

        // Nothing is refreshed or redrawn unless force is true.
        if (force && chartView != null) chartView.d();
    }

    public void setListVisible(boolean visible) {
        if (listView != null) listView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void initChart(String caption, String unitLabel) {
        // Does nothing before onCreateView has produced a view, and returns early when the
        // container already has a child, so a later onStart does not stack another chart.
        if (getView() != null) {

            container = (LinearLayout) getView().findViewById(R.id.chart);
            if (container.getChildCount() > 0) return;
            org.a.b.d dataset = new org.a.b.d();

            renderer = new org.a.c.e();

            series = new org.a.b.e("Chart");
            dataset.a(series);

            org.a.c.f rendererSeries = new org.a.c.f();
            rendererSeries.a(Color.RED);
            rendererSeries.a(true);
            rendererSeries.a(2.0F);

            initialMin = renderer.O();
            initialMax = renderer.P();


            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            renderer.b(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(R.dimen.chart_label), metrics));
            renderer.a(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(R.dimen.chart_title), metrics));
            renderer.d(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(R.dimen.chart_title), metrics));


            renderer.a(rendererSeries);

            renderer.g(false);
            renderer.f(false);

            renderer.c(unitLabel);
            renderer.a(Paint.Align.RIGHT);
            renderer.b("h:mm:ss");

            renderer.a(caption);


            renderer.a(true);
            renderer.b(0);
            renderer.v(Color.argb(0, 1, 1, 1));
            renderer.c(Color.TRANSPARENT);
            renderer.e(true);
            renderer.x(Color.argb(60, 255, 255, 255));

            renderer.u(6);
            renderer.s(8);
            renderer.a((double) dayStartMillis);

            renderer.a(new int[]{25, 65, 0, 10});

            renderer.a(false, false);
            renderer.b(false, false);

            // The view from a_2.a is kept in chartView and added to the container; addSample and
            // loadSamples later make it visible.
            chartView = a_2.a(getActivity().getApplicationContext(), dataset, renderer, "H:mm:ss");
            container.addView(chartView);
        }
    }

    /**
     * Replaces the shown data with a batch. Unlike addSample, there is no 5 s or warm-up filter,
     * and the limit test is strict. Resistance above the limit, or current below 1e-9, zeroes
     * resistance in mode 0 and current in mode 2, while voltage is never filtered. Scaling
     * continues with any prefix already chosen unless clearData reset it.
     */
    @Override
    public void loadSamples(ArrayList<DualReading> logData) {
        switch (mode) {
            case 0:
                series.c();
                for (DualReading log : logData) {
                    double resistanceValue = log.getResistance();
                    if (resistanceValue > (1000000000000L * teraOhmLimit) || log.getCurrent() < 9.999999999999999e-10) {
                        resistanceValue = 0;
                    }
                    series.a((log.getSeconds() * 1000) + dayStartMillis, getChartReading(resistanceValue, "Ω"));
                }
                break;
            case 1:
                series.c();
                for (DualReading log : logData) {
                    series.a((log.getSeconds() * 1000) + dayStartMillis, getChartReading(log.getVoltage(), "V"));
                }
                break;
            case 2:
                series.c();
                for (DualReading log : logData) {
                    double currentValue = log.getCurrent();
                    if (log.getResistance() > (1000000000000L * teraOhmLimit) || log.getCurrent() < 9.999999999999999e-10) {
                        currentValue = 0;
                    }
                    series.a((log.getSeconds() * 1000) + dayStartMillis, getChartReading(currentValue, "A"));
                }
                break;
            case 3:
                // The table shows raw values without the limit test or flag override. It refreshes
                // once after all rows and returns before the chart code below.
                listAdapter.reset();
                for (DualReading log : logData) {
                    String strRes = formatter.formatOhms(log.getResistance());
                    String strTime = formatter.formatDuration((short) log.getSeconds());
                    String strVolt = formatter.formatVolts(log.getVoltage());
                    String strCurr = formatter.formatCurrent(log.getCurrent());
                    listAdapter.addEntry(strTime, strRes, strVolt, strCurr);
                }
                listAdapter.refresh();
                return;
            default:
                return;
        }
        // Reached only by the chart modes.
        chartView.setVisibility(View.VISIBLE);
        renderer.c(Color.WHITE);
        chartView.d();
    }


    /**
     * Reads five colour settings, sets dark ones, takes the view's drawing cache, then writes the
     * saved values back. The bitmap returned is the view's own drawing cache.
     */
    @Override
    public Bitmap getChartBitmap() {
        int originalBackgroundColor = renderer.w(0);
        int originalAxisColor = renderer.i();
        int originalXLabelColor = renderer.A(0);
        int originalYLabelColor = renderer.af();
        int originalGridColor = renderer.f();

        renderer.x(Color.argb(60, 0, 0, 0));
        renderer.f(Color.BLACK);
        renderer.b(0, Color.BLACK);
        renderer.B(Color.BLACK);
        renderer.c(Color.BLACK);
        chartView.setDrawingCacheEnabled(true);
        Bitmap bitmap = chartView.getDrawingCache();

        renderer.x(originalBackgroundColor);
        renderer.f(originalAxisColor);
        renderer.b(0, originalXLabelColor);
        renderer.B(originalYLabelColor);
        renderer.c(originalGridColor);

        return bitmap;
    }

    /**
     * Builds the mode 3 table with no dividers. Like initChart, it needs a view and skips a
     * container that already has a child.
     */
    public void initListView() {
        if (getView() != null) {
            container = (LinearLayout) getView().findViewById(R.id.chart);

            if (container.getChildCount() > 0) return;
            listView = new ListView(container.getContext());

            listView.setDividerHeight(0);
            container.addView(listView);

            listAdapter = new MeasurementTableAdapter(container.getContext());
            listView.setAdapter(listAdapter);
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void clearData() {
        try {
            // With no container yet, resetChart first builds the view for the current mode.
            if (container == null) resetChart();

            if (mode == 3) {
                listAdapter.reset();
                listAdapter.refresh();
                // Removing all views and re-adding listView leaves it as the container's only
                // child, hidden until showRow.
                container.removeAllViews();
                container.addView(listView);
                setListVisible(false);
            } else {
                series.c();
                chartView.d();
                // The chart stays hidden until the next 15 s sample or batch load. Resetting
                // unitScale and the extremes lets the next reading pick a fresh prefix.
                chartView.setVisibility(View.GONE);
                unitScale = 0;
                minValue = Double.MAX_VALUE;
                maxValue = Double.MIN_VALUE;
            }
        } catch (Exception e) {
            // Any exception is logged with tag "ERROR" and not rethrown; the concatenation turns a
            // null message into the text "null".
            Log.e("ERROR", e.getMessage() + "");
        }
    }

    /**
     * This setter and the ones below pass their value to the table adapter, which exists only
     * after initListView has run in mode 3.
     */
    @Override
    public void addHeader(String value) {
        listAdapter.setDate(value);
    }

    @Override
    public int getMode() {
        return mode;
    }

    /**
     * Limit in teraohms for the zeroing tests in addSample and loadSamples. Set it before readings
     * arrive, since 0 zeroes every non-negative resistance in addSample.
     */
    public void setTeraOhmLimit(int value) {
        teraOhmLimit = value;
    }

    @Override
    public void addFooter(String value) {
        listAdapter.setTitleDai(value);
    }

    @Override
    public void setSelectedRow(int index) {
        listAdapter.setMode(index);
    }

    @Override
    public void addRow(String value) {
        listAdapter.setTitlePi(value);
    }

    @Override
    public void showRow(int index) {
        // Makes the list visible before passing the index to the adapter.
        setListVisible(true);
        listAdapter.setNumber(index);
    }

    @Override
    public void addColumn(String value) {
        listAdapter.setDai(value);
    }

    @Override
    public void setUnit(String value) {
        listAdapter.setPi(value);
    }

    @Override
    public void setNote(String value) {
        listAdapter.setSvt(value);
    }

    @Override
    public void setLabel(String value) {
        listAdapter.setCapacitance(value);
    }

    @Override
    public void setSubtitle(String value) {
        listAdapter.setDd(value);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start; the child checks in initChart and initListView keep a restart from
        // adding a second view.
        resetChart();
    }
}
