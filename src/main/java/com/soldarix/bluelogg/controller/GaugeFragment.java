/*
 * Shows a meter's live values as a gauge view inside the R.id.gauge layout plus text fields and
 * status icons of the inflated layout. onCreateView stores the context, and onStart then runs
 * setupGauge, showGauge and setVoltage in that order, since showGauge and setVoltage use the
 * layout, gauge and data objects that setupGauge creates. updateReading writes formatted values
 * into the text fields only when data hold is set, always sends the current to the gauge, and ends
 * with updateSettings to refresh the indicators. The find helpers return views only while
 * getView() is non-null.
 */
package com.soldarix.bluelogg.controller;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.R;
import com.soldarix.display.ResistanceFormatter;
import com.soldarix.meter.MeterConfig;
import com.soldarix.meter.Reading;
import com.soldarix.meter.UnitFormat;

import org.a.b_2;

public class GaugeFragment extends Fragment {

	

	
	/**
	 * Set in onCreateView and used by setupGauge and updateSettings for resources, so both need
	 * the view created first.
	 */
	private Context context;

	org.a.c.c  gauge;
	private final String fragmentTag = "MainFragment";
	/**
	 * Read in onCreateView, so a change takes effect only if made before the view is inflated.
	 */
	public	int  layoutId;
	private 	LinearLayout gaugeLayout;
	private	 b_2 gaugeView;
	private org.a.b.a     gaugeData;
	private final String gaugeLabel = "VOLTAGE";
	/**
	 * Stays 0 until showGauge first runs, then 1; isGaugeShown returns it.
	 */
	public 	int gaugeShown = 0;
	public GaugeFragment()
	{
		layoutId = R.layout.mpk257_fgr_main;

	}

	/**
	 * Used by onStart and updateReading; needs gaugeData from setupGauge or showGauge and
	 * gaugeView from showGauge.
	 */
	private void setVoltage(final double v)
	{
		this.gaugeData.a(0, this.gaugeLabel, v);         
		this.gaugeView.d();
	}

	private void setupGauge()
	{

		// Nothing is set up while getView() is null, and showGauge and setVoltage then have no layout or
		// gauge to use.
		if(this.getView() != null)
		{
			this.gaugeLayout = (LinearLayout)this.getView().findViewById(R.id.gauge);

			// Clearing first keeps a repeated onStart from leaving an older gauge view next to the
			// new one.
			if(this.gaugeLayout.getChildCount() > 0)
				this.gaugeLayout.removeAllViews();

			this.gaugeData = new org.a.b.a("VOLTAGE");

			this.gaugeData.a(this.gaugeLabel, 0d);         
			this.gauge = new org.a.c.c();


			// Sizes are given in dp and converted to pixels, e.g. 15 dp is 30 px at a display
			// density of 2.0.
			final DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
			final float labelTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, metrics);
			this.gauge.a(labelTextSize);	


			final float valueTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics);
			this.gauge.b(valueTextSize);
			this.gauge.a(new int[]{0,0,0,0});
			this.gauge.j(true);
			final org.a.c.d graduationStyle = new org.a.c.d();
			graduationStyle.a(Color.RED);
			this.gauge.a(graduationStyle);	
			this.gauge.f(Color.WHITE);	
			this.gauge.a(270d);
			this.gauge.b(72d); 
			this.gauge.b(true);
			this.gauge.g(0);
			this.gauge.f(false);
			final org.a.c.c.a[] styles = new org.a.c.c.a[1];
			styles[0] = org.a.c.c.a.NEEDLE;		
			this.gauge.a(styles);
			this.gauge.c(0d);
			this.gauge.i(false);
			this.gauge.h(false);        




		}

	}

	/**
	 * These casts assume the id names a view of that type in the layout; getView() is null before
	 * onCreateView and after the view is destroyed.
	 */
	private TextView findTextView(final int resourceId) {
		return (TextView)this.getView().findViewById(resourceId);     
	}

	private ImageView findImageView(final int resourceId) {
		return (ImageView)this.getView().findViewById(resourceId);        
	}     
	private LinearLayout findLinearLayout(final int resourceId) {
		return (LinearLayout)this.getView().findViewById(resourceId);
	}

	// creates the fragment's view
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {


		this.context = inflater.getContext();

		final View view = inflater.inflate(this.layoutId, container, false); 



		view.setBackgroundColor(this.context.getResources().getColor(R.color.transparent));

		return view;
	}

	/**
	 * The GaugeChart is initialised with the context before it is wrapped in the returned view.
	 */
	public final b_2 createGaugeView(final Context context, final org.a.b.a gaugeData, final org.a.c.c gauge, final int orientation) {

		final GaugeChart gaugeViewData = new GaugeChart(gaugeData, gauge, orientation);
		gaugeViewData.init(context);
		return new b_2(context, gaugeViewData);
	}

	/**
	 * Removes any previous gauge view, replaces gaugeData with a new one holding 0 under
	 * gaugeLabel, passes the step, unit and maximum to gauge, and adds the new view. The digits
	 * argument goes to createGaugeView as its orientation. Requires setupGauge to have run with a
	 * view, since gaugeLayout and gauge come from there.
	 */
	public void showGauge(final double maxValue, final double stepValue, final int digits, final String unity) {

		if(this.gaugeLayout.getChildCount() > 0)
			this.gaugeLayout.removeAllViews();


		this.gaugeData.a();
		this.gaugeData = new org.a.b.a("VOLTAGE");

		this.gaugeData.a(this.gaugeLabel, 0d);         
		this.gauge.e(stepValue);
		this.gauge.a(unity);
		this.gauge.d(maxValue);

		this.gaugeView = this.createGaugeView(this.getActivity().getApplicationContext(), this.gaugeData, this.gauge, digits);
		this.gaugeLayout.addView(this.gaugeView, new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		this.gaugeShown = 1;    
	}

	/**
	 * Icons use INVISIBLE so they keep their space, while ln_resistance_comp uses GONE so the
	 * layout closes the gap.
	 */
	public void updateSettings(final MeterConfig settings) {


		this.findTextView(R.id.lb_set_current).setText("" + settings.getDigits());

		if(settings.isBeep())
		{
			this.findLinearLayout(R.id.icon_temp_ref).setVisibility(View.VISIBLE);
			this.findTextView(R.id.icon_metal).setVisibility(View.VISIBLE);
			this.findLinearLayout(R.id.ln_resistance_comp).setVisibility(View.VISIBLE);
		}
		else
		{
			this.findLinearLayout(R.id.icon_temp_ref).setVisibility(View.INVISIBLE);
			this.findTextView(R.id.icon_metal).setVisibility(View.INVISIBLE);
			this.findLinearLayout(R.id.ln_resistance_comp).setVisibility(View.GONE);

		}




		// Only maximum values 0 and 1 produce text, and minimum 0 picks Celsius; e.g. maximum 1
		// with minimum 1 gives "(77 ℉)". Any other maximum leaves the label empty.
		String tempRef = "";
		if(settings.isBeep())
		{
			switch(settings.getMaximumValue())//reference temperature
			{
			case 0:
			{
				tempRef = settings.getMinimumValue() == 0 ? "(20 \u2103)" : "(68 \u2109)";
				break;
			}
			case 1:
			{
				tempRef = settings.getMinimumValue() == 0 ? "(25 \u2103)" : "(77 \u2109)";
				break;
			}
			}     
		}

		this.findTextView(R.id.icon_temp_text).setText(tempRef);


		if(settings.isActive())
			this.findImageView(R.id.icon_autosave).setVisibility(View.VISIBLE);
		else
			this.findImageView(R.id.icon_autosave).setVisibility(View.INVISIBLE);


		// getAverage() indexes metals_short directly, so it must lie within that array's range.
		final String[] mtShort = context.getResources().getStringArray(R.array.metals_short);
		this.findTextView(R.id.icon_metal).setText(mtShort[settings.getAverage()]);

		if(settings.isMinMax())
			this.findImageView(R.id.icon_filter).setVisibility(View.VISIBLE);
		else
			this.findImageView(R.id.icon_filter).setVisibility(View.INVISIBLE);




	}

	/**
	 * Text fields change only under data hold; the gauge and indicators update on every call.
	 */
	public void updateReading(final MeterConfig settings, final Reading reading, final float voltage) {




		if(settings.isDataHold())
		{

			String r;	
			String rcomp; 

			// Device id 257 formats ohms with UnitFormat, and any other id with
			// ResistanceFormatter.
			if(Main.deviceId == 257)
			{
				r = UnitFormat.formatOhms(reading.getStatus(),reading.getValue());
				rcomp = UnitFormat.formatOhms(reading.getStatus(), reading.getDeviation());

			}  
			else
			{
				r = ResistanceFormatter.formatResistance(reading.getStatus(),reading.getValue());
				rcomp = ResistanceFormatter.formatResistance(reading.getStatus(),reading.getDeviation());

			}



			final String elapsed = UnitFormat.formatDuration(reading.getCode());
			final String i = UnitFormat.formatCurrent(reading.getStatus(), reading.getAverage());

			String temp = UnitFormat.formatTemperature(settings.getMinimumValue(),reading.getScale());  
			// A scale below 0 or above 70 blanks the compensated resistance and the temperature,
			// e.g. 75 gives empty strings for both.
			if(reading.getScale() < 0  || reading .getScale() > 70)
			{
				rcomp = "";
				temp = "";
			}

			// When the firmware is above the protocol level, a channel above 0 marks the
			// resistance as invalid; otherwise a current below the range limit does. These "- - -"
			// values are set after the temperature check, so they also replace an rcomp blanked
			// there.
			if(DeviceController.firmwareVersion > DeviceController.protocolLevel)
			{

				if(reading.getChannel()>0)
				{
					r = "- - -";
					rcomp = "- - -";                

				} 
			}
			else
			{


				if(reading.getAverage() < settings.getRangeLimit())
				{
					r = "- - -";
					rcomp = "- - -";                

				} 
			}


			final String volt = UnitFormat.formatVoltage(voltage);

			this.findTextView(R.id.tv_voltage).setText(volt);
			this.findTextView(R.id.lb_elapsed).setText(elapsed);
			this.findTextView(R.id.lb_current).setText(i); 
			this.findTextView(R.id.lb_resistance).setText(r);
			this.findTextView(R.id.lb_resistance_comp).setText(rcomp);
			this.findTextView(R.id.lb_temperature).setText(temp);


		}

		final String unity =	this.gauge.a();

		// a gauge in mA shows the current scaled by 1000
		this.setVoltage(unity.contains("mA") ? reading.getAverage() * 1000 : reading.getAverage());


		// Indicators are refreshed from the same settings on every reading.
		this.updateSettings(settings);

	}

	public int isGaugeShown() {

		return this.gaugeShown;
	}

	/**
	 * Leaves tv_voltage, the gauge and the icons unchanged.
	 */
	public void clear() {

		this.findTextView(R.id.lb_test_number).setText("");
		this.findTextView(R.id.lb_elapsed).setText("");
		this.findTextView(R.id.lb_current).setText("");
		this.findTextView(R.id.lb_resistance).setText("");
		this.findTextView(R.id.lb_resistance_comp).setText("");
		this.findTextView(R.id.lb_temperature).setText("");
	}

	public void showTestNumber(final int number) {
		this.findTextView(R.id.lb_test_number).setText("" + number);	
	}

	// rebuilds the gauge and hides the status indicators
	@Override
	public void onStart() {
		super.onStart();

		this.setupGauge();
		// Passes maximum 11, step 0.110, digits 11 and unit "A".
		this.showGauge(11, 0.110, 11, "A");
		this.setVoltage(0);                  		                
		this.findLinearLayout(R.id.icon_temp_ref).setVisibility(View.INVISIBLE);
		this.findTextView(R.id.icon_metal).setVisibility(View.INVISIBLE);
		this.findImageView(R.id.icon_filter).setVisibility(View.INVISIBLE);
		this.findImageView(R.id.icon_autosave).setVisibility(View.INVISIBLE);                
		this.findLinearLayout(R.id.ln_resistance_comp).setVisibility(View.GONE);
		// Nothing in this class makes icon_range or ll_voltage visible again after this.
		this.findTextView(R.id.icon_range).setVisibility(View.GONE);
		this.findLinearLayout(R.id.ll_voltage).setVisibility(View.GONE);		
	}        
	
}
