/*
 * Shows one test on a screen: the test's configuration for its mode, the live voltage, current and
 * time readings, and the result flags. onCreateView inflates layoutId and keeps the inflater's
 * context. onStart then loads opModes through that context and looks up every view into the
 * fields. After that, callers drive the screen. showTestStatus sets up the labels for the
 * measurement's mode, showReadings updates the values on each reading, showResults toggles the
 * flag labels from a boolean array, and clearDisplay resets the texts to placeholders.
 */
package com.soldarix.bluelogg.chart;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.soldarix.bluelogg.R;
import com.soldarix.measurement.Measurement;
import com.soldarix.measurement.MeterProtocol;
import com.soldarix.measurement.Metrics;
import com.soldarix.measurement.ValueFormat;

/**
 * Shows one test's setup, live readings and result flags. The view fields are assigned only in
 * onStart(), so they stay null until it has found a view. The two change-checking setters skip null
 * views. showTestStatus, showWait and setTestNumber do not skip them and need onStart() to have run.
 */
public class MainFragment extends Fragment {
    private Context context;
    private final String screenName = "MainScreen";
    /**
     * Read by onCreateView, so a change takes effect only at the next inflation; a layout that
     * lacks one of the ids looked up in onStart leaves that field null.
     */
    public int layoutId = R.layout.hp60kv_fgr_main;

    private TextView passResult;
    private TextView failResult;
    private TextView abortedResult;
    private TextView lockResult;
    private TextView overcurrentResult;
    private TextView protectionResult;
    private TextView emergencyResult;
    private TextView sparkResult;

    private TextView testNumberLabel;
    private TextView modeLabel;
    private TextView definedVoltageLabel;
    private TextView definedMaxVoltageLabel;
    private TextView maxCurrentLabel;
    private TextView timerLabel;
    private TextView rampUpLabel;
    private TextView rampDownLabel;
    private TextView timeElapsedLabel;
    private TextView timeRampLabel;
    private TextView voltageLabel;
    private TextView currentLabel;
    private TableLayout resultsTable;

    private ImageView rampIcon;
    private ImageView rampFixIcon;
    private ImageView rampUpIcon;
    private ImageView rampDownIcon;

    /**
     * Indexed directly by measurement.getSecondary() in showTestStatus, so the resource array
     * needs an entry for every mode value a caller passes.
     */
    private String[] opModes;

    /**
     * Null views are ignored, and setVisibility is called only when the visibility really differs,
     * so per-reading calls with an unchanged state do nothing.
     */
    private void setVisibilityIfChanged(View view, int visibility) {
        if (view == null) return;
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    /**
     * The new string is compared with the current text through equals, and setText runs only on a
     * mismatch, so repeated identical readings leave the view untouched.
     */
    private void setTextIfChanged(TextView view, String text) {
        if (view == null) return;
        if (!view.getText().equals(text)) {
            view.setText(text);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for onStart(), which loads opModes through it.
        this.context = inflater.getContext();

        // With attachToRoot false the container only supplies layout parameters; the fragment
        // manager adds the returned view itself.
        View view = inflater.inflate(layoutId, container, false /* attachToRoot */);

        int backgroundColor = this.context.getResources().getColor(R.color.transparent);
        view.setBackgroundColor(backgroundColor);
        return view;
    }

    /**
     * The mode label is set before the switch, so it updates even when the branch below returns
     * early because its data object is null. A mode value outside opModes throws there before any
     * other view changes.
     */
    public void showTestStatus(Measurement measurement) {
        this.modeLabel.setText(opModes[measurement.getSecondary()]);
        // Modes 0 and 1 break to the shared tail that hides the ramp icons and remaining-time
        // label; mode 2 shows them and returns; any other value changes nothing more.
        switch (measurement.getSecondary()) {
            case 0:
                if (measurement.getLimits() == null) {
                    return;
                }
                // Mode 0 uses the limits object: level as defined voltage, its min as maximum
                // voltage and its max as current, with timer, ramps and results table hidden.
                this.definedMaxVoltageLabel.setVisibility(View.VISIBLE);
                this.definedVoltageLabel.setVisibility(View.VISIBLE);
                this.timerLabel.setVisibility(View.GONE);
                this.rampUpLabel.setVisibility(View.GONE);
                this.rampDownLabel.setVisibility(View.GONE);
                this.resultsTable.setVisibility(View.GONE);

                this.definedVoltageLabel.setText(ValueFormat.formatKilovolts(measurement.getLevel()));
                this.definedMaxVoltageLabel.setText(ValueFormat.formatKilovolts(measurement.getLimits().getMin()));
                // The current is formatted with %s and MeterProtocol.unitLabel appended, not through
                // ValueFormat like the voltage.
                this.maxCurrentLabel.setText(String.format("%s " + MeterProtocol.unitLabel, measurement.getLimits().getMax()));
                break;

            case 1:
                if (measurement.getTiming() == null) {
                    return;
                }
                // Mode 1 uses the timing object: end time in the voltage label, start time in the
                // current label and interval as the timer.
                this.definedMaxVoltageLabel.setVisibility(View.VISIBLE);
                this.definedVoltageLabel.setVisibility(View.GONE);
                this.timerLabel.setVisibility(View.VISIBLE);
                this.rampUpLabel.setVisibility(View.GONE);
                this.rampDownLabel.setVisibility(View.GONE);
                this.resultsTable.setVisibility(View.GONE);

                this.definedMaxVoltageLabel.setText(ValueFormat.formatKilovolts(measurement.getTiming().getEndTime()));
                this.maxCurrentLabel.setText(String.format("%s " + MeterProtocol.unitLabel, measurement.getTiming().getStartTime()));
                this.timerLabel.setText(ValueFormat.formatMinutesSeconds(measurement.getTiming().getInterval()));
                break;

            case 2:
                if (measurement.getThresholds() == null) {
                    return;
                }
                // Mode 2 uses the thresholds object and is the only mode that shows the ramp
                // labels and results table.
                this.definedMaxVoltageLabel.setVisibility(View.VISIBLE);
                this.definedVoltageLabel.setVisibility(View.GONE);
                this.timerLabel.setVisibility(View.VISIBLE);
                this.rampUpLabel.setVisibility(View.VISIBLE);
                this.rampDownLabel.setVisibility(View.VISIBLE);
                this.resultsTable.setVisibility(View.VISIBLE);

                this.definedMaxVoltageLabel.setText(ValueFormat.formatKilovolts(measurement.getThresholds().getVoltageHigh()));
                this.maxCurrentLabel.setText(String.format("%s " + MeterProtocol.unitLabel, measurement.getThresholds().getVoltageLow()));
                // getCurrentHigh() is the total ramp time; showReadings subtracts the elapsed part
                // from this same value.
                this.timerLabel.setText(ValueFormat.formatMinutesSeconds(measurement.getThresholds().getCurrentHigh()));
                this.rampUpLabel.setText(String.format("%s V/s", measurement.getThresholds().getPowerHigh()));
                this.rampDownLabel.setText(String.format("%s V/s", measurement.getThresholds().getPowerLow()));

                this.rampIcon.setVisibility(View.VISIBLE);
                this.rampFixIcon.setVisibility(View.GONE);
                this.rampUpIcon.setVisibility(View.GONE);
                this.rampDownIcon.setVisibility(View.GONE);
                this.timeRampLabel.setVisibility(View.VISIBLE);
                // Returning here skips the tail below, which would hide the ramp icon and
                // remaining-time label just made visible.
                return;

            default:
                return;
        }
        // Reached only through the break of modes 0 and 1.
        this.rampIcon.setVisibility(View.GONE);
        this.rampFixIcon.setVisibility(View.GONE);
        this.rampUpIcon.setVisibility(View.GONE);
        this.rampDownIcon.setVisibility(View.GONE);
        this.timeRampLabel.setVisibility(View.GONE);
    }

    /**
     * Runs once per reading and uses the change-checking setters. In mode 2 it skips the
     * remaining ramp time when the measurement has no thresholds, as showTestStatus does.
     */
    public void showReadings(Metrics data, Measurement measurement) {
        // Each reading sets three values: elapsed time from getIndex(), current from getPower()
        // and voltage from getRawValue().
        setTextIfChanged(this.timeElapsedLabel, ValueFormat.formatMinutesSeconds(data.getIndex()));
        setTextIfChanged(this.currentLabel, ValueFormat.formatCurrent(data.getPower()));
        setTextIfChanged(this.voltageLabel, ValueFormat.formatKilovolts(data.getRawValue()));
        if (measurement.getSecondary() == 2) {
            if (measurement.getThresholds() != null) {
                // Remaining ramp time is getCurrentHigh() minus data.getStatus(); for 120 and 45
                // the label is formatted from 75.
                setTextIfChanged(this.timeRampLabel, ValueFormat.formatMinutesSeconds(measurement.getThresholds().getCurrentHigh() - data.getStatus()));
            }
            // Alarm flags 0 to 2 select one ramp icon. Flag 0 alone selects ramp up, 1 alone ramp
            // fix, 0 and 1 without 2 ramp down, and 2 alone the plain ramp icon, as does no flag
            // at all. Combinations with 2 and another flag return and leave the icons as they
            // were.
            if (measurement.isAlarm(0) || measurement.isAlarm(1) || measurement.isAlarm(2)) {
                if (measurement.isAlarm(0) && !measurement.isAlarm(1) && !measurement.isAlarm(2)) {
                    //RAMP_UP
                    setVisibilityIfChanged(this.rampIcon, View.GONE);
                    setVisibilityIfChanged(this.rampFixIcon, View.GONE);
                    setVisibilityIfChanged(this.rampUpIcon, View.VISIBLE);
                } else if (!measurement.isAlarm(0) && measurement.isAlarm(1) && !measurement.isAlarm(2)) {
                    //RAMP_FIX
                    setVisibilityIfChanged(this.rampIcon, View.GONE);
                    setVisibilityIfChanged(this.rampFixIcon, View.VISIBLE);
                    setVisibilityIfChanged(this.rampUpIcon, View.GONE);
                } else if (measurement.isAlarm(0) && measurement.isAlarm(1) && !measurement.isAlarm(2)) {
                    //RAMP_DOWN
                    setVisibilityIfChanged(this.rampIcon, View.GONE);
                    setVisibilityIfChanged(this.rampFixIcon, View.GONE);
                    setVisibilityIfChanged(this.rampUpIcon, View.GONE);
                    setVisibilityIfChanged(this.rampDownIcon, View.VISIBLE);
                    // Returning keeps rampDownIcon visible; every path that falls through reaches
                    // the final line, which hides it.
                    return;
                } else if (!measurement.isAlarm(0) && !measurement.isAlarm(1) && measurement.isAlarm(2)) {
                    setVisibilityIfChanged(this.rampIcon, View.VISIBLE);
                    setVisibilityIfChanged(this.rampFixIcon, View.GONE);
                    setVisibilityIfChanged(this.rampUpIcon, View.GONE);
                } else {
                    // Other flag combinations leave the icons unchanged
                    return;
                }
            } else {
                setVisibilityIfChanged(this.rampIcon, View.VISIBLE);
                setVisibilityIfChanged(this.rampFixIcon, View.GONE);
                setVisibilityIfChanged(this.rampUpIcon, View.GONE);
            }
        } else {
            // Modes other than 2 hide all ramp icons on each reading.
            setVisibilityIfChanged(this.rampIcon, View.GONE);
            setVisibilityIfChanged(this.rampFixIcon, View.GONE);
            setVisibilityIfChanged(this.rampUpIcon, View.GONE);
        }
        // Runs on every path except ramp down and the unchanged-flags return.
        setVisibilityIfChanged(this.rampDownIcon, View.GONE);
    }

    /**
     * Fixed positions 2, 3, 4, 5 and 9 drive lock, emergency, spark, overcurrent and protection,
     * so the array needs at least ten entries or this throws. Positions 6 and 7 together choose
     * pass, fail or aborted; 0, 1 and 8 are not read.
     */
    public void showResults(boolean[] results) {
        setVisibilityIfChanged(this.lockResult, results[2] ? View.VISIBLE : View.GONE);
        setVisibilityIfChanged(this.emergencyResult, results[3] ? View.VISIBLE : View.GONE);
        setVisibilityIfChanged(this.sparkResult, results[4] ? View.VISIBLE : View.GONE);
        setVisibilityIfChanged(this.overcurrentResult, results[5] ? View.VISIBLE : View.GONE);
        setVisibilityIfChanged(this.protectionResult, results[9] ? View.VISIBLE : View.GONE);

        // Both 6 and 7 true gives pass, 7 alone gives fail, 6 alone gives aborted, and neither
        // hides all three.
        if (results[6] && results[7]) {
            setVisibilityIfChanged(this.passResult, View.VISIBLE);
            setVisibilityIfChanged(this.failResult, View.GONE);
        } else if (!results[6] && results[7]) {
            setVisibilityIfChanged(this.passResult, View.GONE);
            setVisibilityIfChanged(this.failResult, View.VISIBLE);
        } else if (results[6]) {
            setVisibilityIfChanged(this.passResult, View.GONE);
            setVisibilityIfChanged(this.failResult, View.GONE);
            setVisibilityIfChanged(this.abortedResult, View.VISIBLE);
            return;
        } else {
            setVisibilityIfChanged(this.passResult, View.GONE);
            setVisibilityIfChanged(this.failResult, View.GONE);
        }
        // Hides aborted on every outcome except the one that returned above.
        setVisibilityIfChanged(this.abortedResult, View.GONE);
    }

    /**
     * Uses the null-safe setters, so it works before onStart() has found the views. It leaves
     * protectionResult and the ramp icons as they are.
     */
    public void clearDisplay() {
        // Same placeholder that setTestNumber shows for a test number of zero or less.
        setTextIfChanged(this.testNumberLabel, " - - - ");
        setTextIfChanged(this.modeLabel, " - - - ");
        setTextIfChanged(this.definedVoltageLabel, " - - - ");
        setTextIfChanged(this.definedMaxVoltageLabel, " - - - ");
        setTextIfChanged(this.maxCurrentLabel, " - - - ");
        setTextIfChanged(this.timerLabel, " - - - ");
        setTextIfChanged(this.timeElapsedLabel, " - - - ");
        setTextIfChanged(this.timeRampLabel, " - - - ");
        setTextIfChanged(this.voltageLabel, " - - - ");
        setTextIfChanged(this.currentLabel, " - - - ");
        setTextIfChanged(this.rampUpLabel, " - - - ");
        setTextIfChanged(this.rampDownLabel, " - - - ");
        setVisibilityIfChanged(this.passResult, View.GONE);
        setVisibilityIfChanged(this.failResult, View.GONE);
        setVisibilityIfChanged(this.abortedResult, View.GONE);
        setVisibilityIfChanged(this.lockResult, View.GONE);
        setVisibilityIfChanged(this.overcurrentResult, View.GONE);
        setVisibilityIfChanged(this.emergencyResult, View.GONE);
        setVisibilityIfChanged(this.sparkResult, View.GONE);
    }

    /**
     * Calls setText directly, so it throws if onStart has not found the views; the next
     * showReadings sees text that differs and replaces it.
     */
    public void showWait() {
        this.voltageLabel.setText(R.string.wait);
        this.currentLabel.setText(R.string.wait);
    }

    public void setTestNumber(int testNumber) {
        String testNumberString = " - - - ";
        // Any number of zero or less keeps the placeholder; 7 becomes "7".
        if (testNumber > 0) testNumberString = "" + testNumber;
        this.testNumberLabel.setText(testNumberString);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Without a view, opModes and every view field keep their previous values, which are null
        // on a first start.
        if (getView() == null) return;

        // Needs the context stored by onCreateView, so onCreateView must have run first.
        opModes = context.getResources().getStringArray(R.array.hp60kv_op_modes);

        // onStart can run again after each stop, and every run repeats these lookups against the
        // current view.
        passResult = (TextView) getView().findViewById(R.id.result_pass);
        failResult = (TextView) getView().findViewById(R.id.result_fail);
        abortedResult = (TextView) getView().findViewById(R.id.result_aborted);
        lockResult = (TextView) getView().findViewById(R.id.result_lock);
        protectionResult = (TextView) getView().findViewById(R.id.result_protection);
        overcurrentResult = (TextView) getView().findViewById(R.id.result_overcurrent);
        emergencyResult = (TextView) getView().findViewById(R.id.result_emergency);
        sparkResult = (TextView) getView().findViewById(R.id.result_spark);

        testNumberLabel = (TextView) getView().findViewById(R.id.lb_test_number);
        modeLabel = (TextView) getView().findViewById(R.id.lb_mode);
        definedVoltageLabel = (TextView) getView().findViewById(R.id.lb_defined_voltage);
        definedMaxVoltageLabel = (TextView) getView().findViewById(R.id.lb_defined_max_voltage);
        maxCurrentLabel = (TextView) getView().findViewById(R.id.lb_max_current);
        timerLabel = (TextView) getView().findViewById(R.id.lb_timer);
        rampUpLabel = (TextView) getView().findViewById(R.id.lb_ramp_up);
        rampDownLabel = (TextView) getView().findViewById(R.id.lb_ramp_down);
        timeElapsedLabel = (TextView) getView().findViewById(R.id.lb_time_elapsed);
        timeRampLabel = (TextView) getView().findViewById(R.id.lb_time_ramp);

        voltageLabel = (TextView) getView().findViewById(R.id.lb_voltage);
        currentLabel = (TextView) getView().findViewById(R.id.lb_current);
        resultsTable = (TableLayout) getView().findViewById(R.id.col_results);

        rampIcon = (ImageView) getView().findViewById(R.id.ic_ramp);
        rampFixIcon = (ImageView) getView().findViewById(R.id.ic_ramp_fix);
        rampUpIcon = (ImageView) getView().findViewById(R.id.ic_ramp_up);
        rampDownIcon = (ImageView) getView().findViewById(R.id.ic_ramp_down);
    }
}
