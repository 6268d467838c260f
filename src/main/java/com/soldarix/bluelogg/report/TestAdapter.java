/*
 * Adapter that turns a list of ObjectRecord readings into rows of six text fields: number, date,
 * R, Rc, C and L. It keeps the list it is given, or an empty one for null, and reads it on every
 * call, so changes to that list show once the adapter is told to refresh.
 */
package com.soldarix.bluelogg.report;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soldarix.bluelogg.R;
import com.soldarix.device.model.ObjectRecord;

import java.util.ArrayList;

/** Lists the readings of one object in the object details dialog, one table row each. */
public class TestAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<ObjectRecord> tests;

	public TestAdapter(Context context, ArrayList<ObjectRecord> tests) {
		this.context = context;
		this.tests = tests != null ? tests : new ArrayList<ObjectRecord>();
	}

	@Override
	public int getCount() {
		return tests.size();
	}

	@Override
	public Object getItem(int position) {
		return tests.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public ObjectRecord getTest(int position) {
		return tests.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.tm25r_table_header, parent, false);
		// Every field is set for each row, so a recycled view never shows a previous reading.
		ObjectRecord test = tests.get(position);
		((TextView) convertView.findViewById(R.id.tv_number)).setText(test.getNumber());
		((TextView) convertView.findViewById(R.id.tv_date)).setText(test.getDate());
		((TextView) convertView.findViewById(R.id.tv_r)).setText(test.getResistance());
		((TextView) convertView.findViewById(R.id.tv_rc)).setText(test.getCompensatedResistance());
		((TextView) convertView.findViewById(R.id.tv_c)).setText(test.getCapacitance());
		((TextView) convertView.findViewById(R.id.tv_l)).setText(test.getInductance());
		return convertView;
	}
}
