/*
 * Hosts ChartFragment and MainFragment in a bare FragmentActivity and feeds them Metrics samples.
 * Each sample is built by ReportGeneratorTest.sample with a group value added for the phase bits.
 * show commits the fragment synchronously, so its view exists before the test reads it. The tests
 * check which samples become table rows and how the ramp icons and remaining time follow the group
 * and status values. They also check which verdict views a results flag array shows.
 */
package com.soldarix.bluelogg.chart;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.soldarix.bluelogg.R;
import com.soldarix.measurement.Measurement;
import com.soldarix.measurement.Metrics;
import com.soldarix.measurement.Thresholds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The live pages: the test table and the main page. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    private static <T extends Fragment> T show(T fragment) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow rather than commit, so getView() is non-null as soon as show returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private static Metrics sample(int seconds, int phaseBits, int volts, double amps) {
        Metrics m = ReportGeneratorTest.sample(seconds, volts, amps);
        // The phase bits travel in the sample's group field.
        m.setGroup(phaseBits);
        return m;
    }

    @Test
    public void theTableShowsTheMeasuredVoltageOneRowPerSecond() {
        ChartFragment table = new ChartFragment();
        table.setChartMode(2, "");
        show(table);
        // The chart is refreshed before the first sample, once the fragment has its view.
        table.refreshChart();
        Measurement measurement = new Measurement();

        // Of four samples, two rows are expected: none for the 3 s sample, one for 5 s, and one
        // for the two 10 s samples holding the later 20500 V and 0.0013 A, which show as "20.5 kV"
        // and "1.30 mA".
        table.addSample(sample(3, 1, 9000, 0.0001), measurement, true, false);
        table.addSample(sample(5, 1, 10000, 0.0002), measurement, true, false);
        table.addSample(sample(10, 3, 20000, 0.0012), measurement, true, false);
        table.addSample(sample(10, 3, 20500, 0.0013), measurement, true, true);

        TableAdapter rows = (TableAdapter) firstList(table.getView()).getAdapter();
        assertEquals(2, rows.getCount());
        assertEquals("00:05", rows.getEntry(0).getFirst());
        assertEquals("10.0 kV", rows.getEntry(0).getSecond());
        assertEquals("20.5 kV", rows.getEntry(1).getSecond());
        assertEquals("1.30 mA", rows.getEntry(1).getThird());
    }

    private static ListView firstList(View root) {
        // The table list is taken as the first child of the chart container.
        return (ListView) ((android.view.ViewGroup) root.findViewById(R.id.chart)).getChildAt(0);
    }

    @Test
    public void theRampPageFollowsThePhaseBits() {
        MainFragment page = show(new MainFragment());
        Measurement measurement = new Measurement();
        measurement.setSecondary(2);
        Thresholds ramp = new Thresholds();
        ramp.setCurrentHigh(60);
        measurement.setThresholds(ramp);
        View view = page.getView();

        // With group 1 and only the first alarm set, the ramp-up icon shows and the voltage reads
        // 15000 V as "15.0 kV".
        measurement.setAlarms(new boolean[]{true, false, false});
        page.showReadings(sample(20, 1, 15000, 0.0005), measurement);
        assertEquals(View.VISIBLE, view.findViewById(R.id.ic_ramp_up).getVisibility());
        assertEquals("15.0 kV", ((TextView) view.findViewById(R.id.lb_voltage)).getText().toString());

        measurement.setAlarms(new boolean[]{true, true, false});
        Metrics down = sample(50, 3, 5000, 0.0001);
        // Status 45 against a current high of 60 gives the expected "00:15".
        down.setStatus(45);
        page.showReadings(down, measurement);
        assertEquals(View.VISIBLE, view.findViewById(R.id.ic_ramp_down).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.ic_ramp_up).getVisibility());
        // remaining ramp time: duration minus the stage time
        assertEquals("00:15", ((TextView) view.findViewById(R.id.lb_time_ramp)).getText().toString());
    }

    @Test
    public void theResultFlagsPickTheVerdict() {
        MainFragment page = show(new MainFragment());
        View view = page.getView();
        boolean[] flags = new boolean[16];
        flags[6] = true;
        // Flag 6 alone gives the aborted verdict; adding flags 7 and 4 switches to pass, hides
        // aborted and also shows the spark view.
        page.showResults(flags);
        assertEquals(View.VISIBLE, view.findViewById(R.id.result_aborted).getVisibility());
        flags[7] = true;
        flags[4] = true;
        page.showResults(flags);
        assertEquals(View.VISIBLE, view.findViewById(R.id.result_pass).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.result_aborted).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.result_spark).getVisibility());
    }
}
