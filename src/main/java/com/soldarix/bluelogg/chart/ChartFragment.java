/*
 * Plots Metrics samples against time (type 0 uses getRawValue, type 1 uses getPower) or lists them
 * as formatted rows (type 2), depending on setChartMode. onCreateView records local midnight as
 * baseTime, and onStart then calls resetChart, which builds the chart or list inside the
 * R.id.chart layout. addSample appends live samples, loadSamples replaces everything with a stored
 * list, and refreshChart empties it. The plotted modes share unitScale, unitDivides, minValue and
 * maxValue, which the first usable sample fixes.
 */
package com.soldarix.bluelogg.chart;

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

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.a.a_2;
import org.a.b_2;

import com.soldarix.bluelogg.R;
import com.soldarix.measurement.Measurement;
import com.soldarix.measurement.Metrics;
import com.soldarix.measurement.ValueFormat;

public class ChartFragment extends android.support.v4.app.Fragment implements ChartProvider {
	private final String tag = "ChartFragment";
	private LinearLayout container;
	private ListView listView;
	private TableAdapter listAdapter;
	private b_2 chartView;
	private org.a.c.e chart;
	private org.a.b.e series;
	private Context context;

	/**
	 * Stays -1 until setChartMode runs, and any value other than 0, 1 or 2 skips every
	 * type-specific branch.
	 */
	private int chartType = -1;
	/**
	 * addSample keeps a live sample only if its index is a multiple of sampleStep (unless
	 * appendLog is set) and its index times 1000 reaches startDelayMs, so indices 0 to 4 are
	 * dropped.
	 */
	private final int sampleStep = 5;
	private final int startDelayMs = 5000;
	/**
	 * Zero means no prefix is chosen yet; resetChart and refreshChart set it back to zero.
	 */
	private long unitScale = 0;
	private boolean unitDivides = true;
	protected double maxValue;
	protected double minValue;
	protected double initialLow;
	protected double initialHigh;
	protected DecimalFormat valueFormat;
	/**
	 * Every x value is this plus index * 1000.
	 */
	private long baseTime = 0;
	private String label = "";

	/**
	 * The first call after a reset picks a prefix from the value's magnitude and passes the
	 * prefixed unit to chart.c; later calls reuse that factor. Example: a first value of 2500
	 * gives unitScale 1000 with division and plots 2.5, and a later 3000 plots 3; a first value of
	 * 0.004 multiplies instead and plots 4 with prefix m.
	 */
	private double scaleValue(double value, String unit) {
		if (unitScale == 0 && chart != null) {
			unitDivides = value >= 1;
			if (value >= 1e12) {
				value = value / 1e12;
				unitScale = 1000000000000L;
				chart.c("T" + unit);
			} else if (value >= 1e9) {
				value = value / 1e9;
				unitScale = 1000000000;
				chart.c("G" + unit);
			} else if (value >= 1e6) {
				value = value / 1e6;
				unitScale = 1000000;
				chart.c("M" + unit);
			} else if (value > 1000) {
				value = value / 1000;
				unitScale = 1000;
				chart.c("k" + unit);
			} else if (value >= 1) {
				unitScale = 1;
				chart.c(unit);
			} else if (value * 1000 >= 1) {
				unitScale = 1000;
				value = value * 1000;
				chart.c("m" + unit);
			} else if (value * 1e6 >= 1) {
				unitScale = 1000000;
				value = value * 1e6;
				chart.c("\u00B5" + unit);
			} else if (value * 1e9 >= 1) {
				unitScale = 1000000000;
				value = value * 1e9;
				chart.c("n" + unit);
			} else if (value * 1e12 >= 1) {
				unitScale = 1000000000000L;
				value = value * 1e12;
				chart.c("p" + unit);
			} else {
				value = 0;
			}
		} else {
			if (unitDivides) {
				value = value / unitScale;
			} else {
				value = value * unitScale;
			}
		}

		updateRange(value);
		return value;
	}

	private void updateRange(double value) {
		if (value < minValue)
			minValue = value;
		
		if (value > maxValue)
			maxValue = value;

		// delta reduces to minValue / maxValue, so each pad is minValue / 2; for example, min 2
		// and max 4 give delta 0.5, so low is 1 and high is 5.
		double width = maxValue - minValue;
		double delta = (100 - (width * 100 / maxValue)) / 100;
		double dHigh = maxValue * delta / 2;
		double dLow = maxValue * delta / 2;
		double low = minValue - dLow;
		double high = maxValue + dHigh;
		if (low < 0) low = 0;
		chart.b(low);
		chart.c(high);
	}

	/**
	 * minValue starts at Double.MAX_VALUE and maxValue at the smallest positive double, so the
	 * first positive value replaces both.
	 */
	private void resetChart() {
		unitScale = 0;
		minValue = Double.MAX_VALUE;
		maxValue = Double.MIN_VALUE;
		valueFormat = new DecimalFormat("#.##");

		switch (chartType) {
		case 0:
			createChart(label, "V");
			break;
		case 1:
			createChart(label, "A");
			break;
		case 2:
			initListView();
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Calendar time = Calendar.getInstance();
		time.setTime(new Date());
		time.set(Calendar.MILLISECOND, 0);
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MINUTE, 0);
		time.set(Calendar.HOUR_OF_DAY, 0);
		baseTime = time.getTimeInMillis();
		context = inflater.getContext();
		return inflater.inflate(R.layout.md10kvx_fgr_online, container, false);
	}

	/**
	 * Takes effect on the next resetChart and does not rebuild an existing view.
	 */
	public void setChartMode(int type, String label) {
		chartType = type;
		this.label = label;
	}

	/**
	 * isTail marks the last sample of a batch, so the redraw and the list refresh happen once per
	 * batch. Example: index 10 with appendLog false passes both filters and lands at baseTime +
	 * 10000 ms.
	 */
	public void addSample(Metrics metrics, Measurement measurement, boolean isTail,
			boolean appendLog) {
		if (!appendLog && metrics.getIndex() % sampleStep != 0)
			return;

		if (metrics.getIndex() * 1000 < startDelayMs)
			return;

		long time = metrics.getIndex() * 1000;
		int group = metrics.getRawValue();
		double power = metrics.getPower();

		// If the newest x already equals this timestamp, series.a(i) is applied to that entry
		// before the new point is added.
		if (series != null && series.g() > 0) {
			int i = series.g() - 1;
			double xCurrent = series.b(i);
			if (xCurrent == time + baseTime)
				series.a(i);
		}

		if (time >= 5000 && chart != null) {
			chartView.setVisibility(View.VISIBLE);
			chart.c(Color.WHITE);
		}

		switch (chartType) {
		case 2:
			// Seconds are cast to short, so values above 32767 wrap before formatting.
			String durationStr = ValueFormat.formatMinutesSeconds((short) (time / 1000));
			String groupStr = ValueFormat.formatKilovolts(group);
			String powerStr = ValueFormat.formatCurrent(power);
			// A row whose duration text matches the last row replaces it.
			if (listAdapter.getCount() > 0) {
				int last = listAdapter.getCount() - 1;
				if (listAdapter.getEntry(last).getFirst().equals(durationStr))
					listAdapter.removeEntry(last);
			}
			listAdapter.addEntry(durationStr, groupStr, powerStr);
			if (isTail)
				listAdapter.refresh();
			break;
		case 0:
			series.a(time + baseTime, scaleValue(group, "V"));
			break;
		case 1:
			series.a(time + baseTime, scaleValue(power, "A"));
			break;
		}
		
		// Redraw so the newest sample is shown
		if (isTail && chartView != null) {
			chartView.d();
		}
	}

	/**
	 * Returns early without a view or when the container already has a child, so the chart is
	 * built once; series exists only after this runs.
	 */
	public void createChart(String title, String yTitle) {
		if (getView() == null)
			return;

		container = (LinearLayout) getView().findViewById(R.id.chart);
		if (container.getChildCount() > 0)
			return;

		org.a.b.d dataSet = new org.a.b.d();
		chart = new org.a.c.e();
		series = new org.a.b.e("Chart");
		dataSet.a(series);

		org.a.c.f r = new org.a.c.f();
		r.a(Color.RED);
		r.a(true);
		r.a(2.0F);

		initialLow = chart.O();
		initialHigh = chart.P();

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		chart.b(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, context
				.getResources().getDimension(R.dimen.chart_label), metrics));
		chart.a(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, context
				.getResources().getDimension(R.dimen.chart_title), metrics));
		chart.d(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, context
				.getResources().getDimension(R.dimen.chart_title), metrics));
		chart.a(r);
		chart.g(false);
		chart.f(false);
		chart.c(yTitle);
		chart.a(Paint.Align.RIGHT);
		chart.b("h:mm:ss");
		chart.a(title);
		chart.a(true);
		chart.b(Color.TRANSPARENT);
		chart.v(Color.argb(0, 1, 1, 1));
		chart.c(Color.TRANSPARENT);
		chart.e(true);
		chart.x(Color.argb(60, 255, 255, 255));
		chart.u(6);
		chart.s(8);
		chart.a((double) baseTime);
		chart.a(new int[] { 25, 65, 0, 10 });
		chart.a(false, false);
		chart.b(false, false);

		chartView = a_2.a(getActivity().getApplicationContext(), dataSet, chart, "H:mm:ss");
		container.addView(chartView);

	}

	/**
	 * Applies no step or start-delay filter, and table mode formats getIndex without the short
	 * cast; only plotted modes reach the redraw after the switch.
	 */
	public void loadSamples(ArrayList<Metrics> list) {
		double group;

		switch (chartType) {
		case 0:
			series.c();
			for (Metrics metrics : list) {
				group = metrics.getRawValue();
				series.a(metrics.getIndex() * 1000 + baseTime, scaleValue(group, "V"));
			}

			break;
		case 1:
			series.c();
			for (Metrics metrics : list) {
				double power = metrics.getPower();
				series.a(metrics.getIndex() * 1000 + baseTime, scaleValue(power, "A"));
			}

			break;
		case 2:
			listAdapter.clear();
			for (Metrics metrics : list) {
				group = metrics.getPower();
				String durationStr = ValueFormat.formatMinutesSeconds(metrics
						.getIndex());
				String groupStr = ValueFormat.formatKilovolts(metrics.getRawValue());
				String powerStr = ValueFormat.formatCurrent(group);

				listAdapter.addEntry(durationStr, groupStr, powerStr);
			}
			listAdapter.refresh();
			return;
		default:
			return;
		}
		chartView.setVisibility(View.VISIBLE);
		chart.c(Color.WHITE);
		chartView.d();
	}

	public void setListVisible(boolean show) {
		if (listView != null)
			listView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public Bitmap getChartBitmap() {
		// Saves five colour settings and switches to black-based values for the drawing-cache
		// capture. It then writes the saved values back, so the on-screen chart keeps its colours.
		int originalChartBgColor = chart.w(Color.TRANSPARENT);
		int originalChartGridColor = chart.i();
		int originalChartTextColor = chart.A(Color.TRANSPARENT);
		int originalChartLegendBgColor = chart.af();
		int originalChartMarginColor = chart.f();
		
		// Switch to dark colors while the bitmap is captured
		chart.x(Color.argb(60, 0, 0, 0));
		chart.f(Color.BLACK);
		chart.b(Color.TRANSPARENT, Color.BLACK);
		chart.B(Color.BLACK);
		chart.c(Color.BLACK);
		
		chartView.setDrawingCacheEnabled(true);
		Bitmap chartBitmap = chartView.getDrawingCache();
		
		chart.x(originalChartBgColor);
		chart.f(originalChartGridColor);
		chart.b(Color.TRANSPARENT, originalChartTextColor);
		chart.B(originalChartLegendBgColor);
		chart.c(originalChartMarginColor);
		
		return chartBitmap;
	}

	/**
	 * listAdapter stays null until this runs, so the row methods below need chart type 2.
	 */
	public void initListView() {
		if (getView() == null)
			return;

		container = (LinearLayout) getView().findViewById(R.id.chart);
		// The list is added only once, and only while the container has at most one child.
		if (container.getChildCount() > 1 || (listView != null && listView.getParent() == container))
			return;

		listView = new ListView(container.getContext());
		listView.setDividerHeight(0);
		container.addView(listView);
		listAdapter = new TableAdapter(container.getContext());
		listView.setAdapter(listAdapter);
		listView.setVisibility(View.VISIBLE);
	}

	/**
	 * Exceptions are logged under the tag ERROR rather than thrown; + "" keeps the call working on
	 * a null message.
	 */
	public void refreshChart() {
		try {
			if (container == null)
				resetChart();

			if (chartType == 2) {
				listAdapter.clear();
				listAdapter.refresh();
				// The container is rebuilt holding only the list, which stays hidden until
				// showRow.
				container.removeAllViews();
				container.addView(listView);
				setListVisible(false);
			} else {
				series.c();
				
				chartView.d();
				unitScale = 0;
				minValue = Double.MAX_VALUE;
				maxValue = Double.MIN_VALUE;
				
				// Hide the chart until new samples arrive
				chartView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			Log.e("ERROR", e.getMessage() + "");
		}
	}
	
	public void addEvent(String qua) { 
		listAdapter.setMode(qua);
	}

	@Override
	public int getChartType() {
		return chartType;
	}
	
	public void showRow(int number) {
		setListVisible(true);
		listAdapter.setNumber(number);
	}

	public void removeRow(String date) {
		listAdapter.setDate(date);
	}

	public void deleteRow(int position) {
		listAdapter.setResult(position);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start: the build guards prevent duplicate views, but scale and range reset
		// each time.
		resetChart();
	}
}
