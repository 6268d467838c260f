/*
 * Shows one test on screen: showMode fills the configuration labels for the Measurement's channel,
 * showReading writes each live DualReading and decides pass or fail against that channel's limit,
 * and the setResult methods fill single result values through the shared ValueFormatter.
 * onCreateView inflates layoutId and creates the formatter, and onStart looks up every label,
 * hides the pass and fail layouts and hides the DD result label, so every other method relies on
 * both having run. showMode shows the DD result label only when TestController.firmwareVersion is
 * at least 1. placeholderText carries the number from setTestNumber into every later showReading
 * call.
 */
package com.soldarix.bluelogg.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldarix.bluelogg.R;
import com.soldarix.measure.DualReading;
import com.soldarix.measure.Measurement;
import com.soldarix.measure.ValueFormatter;

// fragment class com main result screen
public class MainResultFragment extends android.support.v4.app.Fragment
{

	// references to gui elements
	// operation mode label
	private TextView modeLabel;
	// defined voltage label
	private TextView definedVoltageLabel;
	// defined maximum label
	private TextView definedMaxVoltageLabel;
	// upper limit label
	private TextView limitLabel;
	// timer label
	private TextView timerLabel;
	// SVT setting label
	private TextView svtLabel;
	// resistance reading label
	private TextView resistanceLabel;
	// time elapsed label
	private TextView timeElapsedLabel;
	// voltage reading label
	private TextView voltageLabel;
	// current reading label
	private TextView currentLabel;
	// pass layout element (contains pass image)
	private LinearLayout passLayout;
	// fail layout element (contains fail image)
	private LinearLayout failLayout;
	// DAI result label
	private TextView resultDaiLabel;
	// PI result label
	private TextView resultPiLabel;

	private TextView testNumberLabel;

    private TextView resultCapacitanceLabel;
	
	// SVT result label
	private TextView resultSvtLabel;
	// DD result label
	private TextView resultDdLabel;

	// test number text, or a placeholder when no number is set
	private String placeholderText = " - - - ";
	// helper to change label values according to expected measurement precision
	protected ValueFormatter formatter;

	// context to work inside the fragment
	protected Context context;
	// background (root) view
	protected View rootView;
	// screen name
	private final String screenName = "MainScreen";
	// layout associated with this screen
	public int layoutId = R.layout.md15kvr_fgr_main;

    private Measurement currentMeasurement;


    // update screen with configured limit
	private void updateLimit(double limit)
	{
		// A limit of zero or below leaves nothing to compare against, so the limit label is
		// removed and neither result is shown; pass becomes INVISIBLE and keeps its space, while
		// fail collapses with GONE.
		if (limit <= 0)
		{
			this.limitLabel.setVisibility(View.GONE);
			passLayout.setVisibility(View.INVISIBLE);
			failLayout.setVisibility(View.GONE);
		}
		else
		{
			// The double is narrowed to float before formatting, so digits beyond float precision
			// (about seven significant digits) are lost.
			this.limitLabel.setText(formatter.formatOhmsFloat((float)limit));
			this.limitLabel.setVisibility(View.VISIBLE);
		}
	}

	// inflates the user interface
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// take the layout inflater reference to set the context of the fragment
		this.context = inflater.getContext();
		// create a view (interface) with the proper layout
		this.rootView = inflater.inflate(layoutId, container, false);
		// set background color
		this.rootView.setBackgroundColor(this.context.getResources().getColor(R.color.transparent));
		// create the formatter to apply at the values prior to display

		formatter = new ValueFormatter();

		// Labels are looked up later in onStart(), so they are still null here.
		return this.rootView;
	}

	/**
	 * Needs onStart to have looked up resultDaiLabel and onCreateView to have created the
	 * formatter; setResultPi, setResultSvt, setResultDd and setResultCapacitance have the same
	 * precondition.
	 */
	public void setResultDai(double value)
	{
		String result = formatter.formatPlain(value);
		this.resultDaiLabel.setText(result);
	}

	public void showMode(Measurement decriptor)
	{

		// Follows the static firmwareVersion, which TestDatabase.loadTestResult sets to 1 when a
		// stored test holds a DD row; onStart hides the label until this runs.
		if (TestController.firmwareVersion < 1)
		{
			this.resultDdLabel.setVisibility(View.GONE);
		}
		else
		{
			this.resultDdLabel.setVisibility(View.VISIBLE);
		}

		// A negative channel leaves the configuration labels and limit untouched; the DD
		// visibility above still applies and currentMeasurement is not replaced.
		if (decriptor.getChannel() < 0)
		{
			return;
		}
        this.currentMeasurement = decriptor;

		// The channel indexes the op_modes string array directly, so each channel used needs an
		// entry there; a channel past the end of the array throws.
		String modes[] = context.getResources().getStringArray(R.array.op_modes);
		modeLabel.setText(modes[decriptor.getChannel()]);
		double limit = 0;
		// Each channel takes its setpoint and limit from a different part of the Measurement: 0
		// from getStatus, 1 from getDetails, 2 from getSummary and 3 from getReading. Only 0 and 1
		// show getSamples as the defined voltage, only 1 and 3 show a timer, and only 2 shows the
		// step label. Any other channel keeps limit at 0, so updateLimit hides the limit and both
		// results.
		switch (decriptor.getChannel())
		{
		case 0:
			definedVoltageLabel.setVisibility(View.VISIBLE);
			definedVoltageLabel.setText(formatter.formatVolts(decriptor
					.getSamples()));
			definedMaxVoltageLabel.setText(formatter.formatVolts(decriptor.getStatus().getSetpoint()));
			limit = decriptor.getStatus().getLimit();
			this.timerLabel.setVisibility(View.GONE);
			svtLabel.setVisibility(View.GONE);
			break;
		case 1:
			definedVoltageLabel.setVisibility(View.VISIBLE);
			definedVoltageLabel.setText(formatter.formatVolts(decriptor
					.getSamples()));
			definedMaxVoltageLabel.setText(formatter.formatVolts(decriptor.getDetails().getSetpoint()));
			limit = decriptor.getDetails().getLimit();
			this.timerLabel.setVisibility(View.VISIBLE);
			// The cast to short keeps only the low 16 bits, so a timer of 40000 would reach
			// formatDuration as -25536.
			timerLabel.setText(formatter.formatDuration((short) decriptor
					.getDetails().getTimer()));
			svtLabel.setVisibility(View.GONE);
			break;
		case 2:
			definedVoltageLabel.setVisibility(View.GONE);
			definedMaxVoltageLabel.setText(formatter
					.formatVolts(decriptor.getSummary().getSetpoint()));
			limit = decriptor.getSummary().getLimit();
			timerLabel.setVisibility(View.GONE);

			svtLabel.setVisibility(View.VISIBLE);
                // The step value is formatted in volts, followed by " @ ", the raw step time and "
                // s".
                svtLabel.setText(
                        formatter.formatVolts(decriptor.getSummary().getStepValue())
                                + " @ "
                                + decriptor.getSummary().getStepTime() + " s");

			break;
		case 3:
			definedVoltageLabel.setVisibility(View.GONE);
			definedMaxVoltageLabel.setText(formatter.formatVolts(decriptor
					.getReading().getSetpoint()));
			limit = decriptor.getReading().getLimit();
			this.timerLabel.setVisibility(View.VISIBLE);
			timerLabel.setText(formatter.formatDuration((short) decriptor
					.getReading().getTimer()));
			svtLabel.setVisibility(View.GONE);
			break;
		}
		updateLimit(limit);
	}

	public void showReading(DualReading mainReading, Measurement descriptor)
	{
		// When getView() is null, nothing is updated.
		if (this.getView() == null)
		{
			return;
		}
		this.currentMeasurement = descriptor;

        this.testNumberLabel.setText("" + placeholderText);
		// With a valid channel, flag 9 shows the wait string for resistance and dashes for
		// current, and flag 10 shows "OVER" for resistance but still shows the current; elapsed
		// time comes from the primary index and voltage from the secondary index in every branch.
		if (descriptor.getChannel() >= 0)
		{
			if (descriptor.isFlagSet(9))
			{
				resistanceLabel.setText(this.getView().getResources().getString(
						R.string.wait));
				timeElapsedLabel.setText(formatter
						.formatDuration((short) mainReading.getPrimaryIndex()));
				voltageLabel.setText(formatter.formatVolts(mainReading
						.getSecondaryIndex()));
				currentLabel.setText(" - - - ");
			}
			else if (descriptor.isFlagSet(10))
			{
                resistanceLabel.setText("OVER");

                timeElapsedLabel.setText(formatter
                        .formatDuration((short) mainReading.getPrimaryIndex()));
                voltageLabel.setText(formatter.formatVolts(mainReading
                        .getSecondaryIndex()));
                currentLabel.setText(formatter.formatCurrent(mainReading
                        .getSecondaryValue()));
            }
			else
			{
				resistanceLabel.setText(formatter.formatOhms(mainReading
						.getPrimaryValue()));
				timeElapsedLabel.setText(formatter
						.formatDuration((short) mainReading.getPrimaryIndex()));
				voltageLabel.setText(formatter.formatVolts(mainReading
						.getSecondaryIndex()));
				currentLabel.setText(formatter.formatCurrent(mainReading
						.getSecondaryValue()));
			}
		}
		else
		{
			// A negative channel skips the flag checks and shows the raw reading; the pass/fail
			// block below is skipped too, so both result layouts keep their previous state.
			resistanceLabel.setText(formatter.formatOhms(mainReading
					.getPrimaryValue()));
			timeElapsedLabel.setText(formatter
					.formatDuration((short) mainReading.getPrimaryIndex()));
			voltageLabel.setText(formatter.formatVolts(mainReading
					.getSecondaryIndex()));
			currentLabel.setText(formatter.formatCurrent(mainReading
					.getSecondaryValue()));
		}

		if (descriptor.getChannel() >= 0)
		{
			double limit = 0;
			// The limit is chosen per channel as in showMode; any other channel leaves it at 0,
			// which counts as no limit.
			switch (descriptor.getChannel())
			{
			case 0:
				limit = descriptor.getStatus().getLimit();
				break;
			case 1:
				limit = descriptor.getDetails().getLimit();
				break;
			case 2:
				limit = descriptor.getSummary().getLimit();
				break;
			case 3:
				limit = descriptor.getReading().getLimit();
				break;
			}
			// Pass or fail is decided only for a positive limit with neither flag 9 nor flag 10
			// set; otherwise pass is made INVISIBLE and fail is hidden below.
			if (limit > 0 && !descriptor.isFlagSet(9)
					&& !descriptor.isFlagSet(10))
			{
				// A primary value below the limit fails: with limit 100 and value 50 the fail
				// layout is shown and the early return skips the failLayout GONE line below, while
				// a value of 100 or 200 shows pass.
				if (limit > mainReading.getPrimaryValue())
				{
                    passLayout.setVisibility(View.GONE);
                    failLayout.setVisibility(View.VISIBLE);
                    return;
                } else
                    passLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				passLayout.setVisibility(View.INVISIBLE);

			}
            failLayout.setVisibility(View.GONE);
        }
	}

	/**
	 * Puts dashes in every label and hides both results, but leaves placeholderText as it was, so
	 * the next showReading writes the old test number back.
	 */
	public void resetDisplay()
	{

		// Run before onStart has looked up the labels, the first null label throws, the labels
		// after it stay unchanged, and the exception is discarded.
		try
		{

			testNumberLabel.setText(" - - - ");
			modeLabel.setText(" - - - ");
			definedVoltageLabel.setText(" - - - ");
			definedMaxVoltageLabel.setText(" - - - ");
			limitLabel.setText(" - - - ");
			timerLabel.setText(" - - - ");
			svtLabel.setText(" - - - ");
			resistanceLabel.setText(" - - - ");
			timeElapsedLabel.setText(" - - - ");
			voltageLabel.setText(" - - - ");
			currentLabel.setText(" - - - ");
			resultDaiLabel.setText(" - - - ");
			resultPiLabel.setText(" - - - ");
			resultCapacitanceLabel.setText(" - - - ");
			resultSvtLabel.setText(" - - - ");
			resultDdLabel.setText(" - - - ");

			passLayout.setVisibility(View.INVISIBLE);

			failLayout.setVisibility(View.GONE);

		}
		catch (Exception e)
		{
		}
	}
	
	public void setResultPi(double value)
	{
		String result = formatter.formatPlain(value);
		resultPiLabel.setText(result);
	}

	/**
	 * Clears only the configuration labels that showMode fills; readings, results and the test
	 * number keep their text, and a NullPointerException from labels not yet looked up is
	 * discarded.
	 */
	public void clearMeasurementLabels(){
		try{
			modeLabel.setText(" - - - ");
			definedVoltageLabel.setText(" - - - ");
			definedMaxVoltageLabel.setText(" - - - ");
			limitLabel.setText(" - - - ");
			timerLabel.setText(" - - - ");
			svtLabel.setText(" - - - ");
		}
		catch(NullPointerException e){
			
		}
	}

	public void setResultSvt(double result)
	{
		String string = formatter.formatPlain(result);
		this.resultSvtLabel.setText(string);
	}

    public void setTestNumber(int number)
    {
        // Zero and negative numbers fall back to the dash placeholder; 42 becomes "42".
        if (number <= 0)
            this.placeholderText = " - - - ";
        else
            this.placeholderText = number + "";

        this.testNumberLabel.setText(placeholderText);
    }

	public void setResultDd(double result)
	{
		String string = formatter.formatPlain(result);
		this.resultDdLabel.setText(string);
	}

    public void setResultCapacitance(int result) {
        String string = formatter.formatCapacitance(result);
        this.resultCapacitanceLabel.setText(string);
    }

    // take the view references from the activity and set the initial visibility
	@Override
	public void onStart()
	{
		// The parent's onStart() runs first. If getView() is null, the label fields remain null and the
		// setters above cannot be used.
		super.onStart();

		if (this.getView() == null)
		{
			return;
		}

        // take the result layout elements references
        this.passLayout = (LinearLayout) this.getView().findViewById(R.id.result_pass);
        this.failLayout = (LinearLayout) this.getView().findViewById(R.id.result_fail);
        this.testNumberLabel = (TextView) this.getView().findViewById(R.id.lb_test_number);
        this.modeLabel = (TextView) this.getView().findViewById(R.id.lb_mode);
        this.definedVoltageLabel = (TextView) this.getView().findViewById(R.id.lb_defined_voltage);
        this.definedMaxVoltageLabel = (TextView) this.getView().findViewById(R.id.lb_defined_max_voltage);
        this.limitLabel = (TextView) this.getView().findViewById(R.id.lb_lim);
        this.timerLabel = (TextView) this.getView().findViewById(R.id.lb_timer);
        this.svtLabel = (TextView) this.getView().findViewById(R.id.lb_svt);
        this.resistanceLabel = (TextView) this.getView().findViewById(R.id.lb_resistance);
        this.timeElapsedLabel  = (TextView) this.getView().findViewById(R.id.lb_time_elapsed);
        this.voltageLabel  = (TextView) this.getView().findViewById(R.id.lb_voltage);
        this.currentLabel  = (TextView) this.getView().findViewById(R.id.lb_current);
        this.resultDaiLabel  = (TextView) this.getView().findViewById(R.id.lb_result_dai);
        this.resultPiLabel  = (TextView) this.getView().findViewById(R.id.lb_result_pi);
        this.resultCapacitanceLabel  = (TextView) this.getView().findViewById(R.id.lb_result_capacitance);

        this.resultDdLabel  = (TextView) this.getView().findViewById(R.id.lb_result_dd);
        this.resultSvtLabel  = (TextView) this.getView().findViewById(R.id.lb_result_svt);

        // hide the results by default
        this.passLayout.setVisibility(View.INVISIBLE);
        this.failLayout.setVisibility(View.GONE);

		// DD stays hidden until showMode finds firmwareVersion at least 1.
		this.resultDdLabel.setVisibility(View.GONE);
	}

}
