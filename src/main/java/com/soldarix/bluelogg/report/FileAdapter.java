/*
 * Adapter for the saved tests list: each row shows a FileItem's name, and only the row at
 * selectedPosition expands a summary line built from the array given to setFileInfo. The caller
 * sets the selection and the summary and must have the list redrawn itself, since neither setter
 * notifies observers.
 */
package com.soldarix.bluelogg.report;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soldarix.bluelogg.R;

import java.util.ArrayList;

/**
 * Lists the saved tests. The selected row also shows the summary the store gives for it:
 * size, voice notes, pictures, operator, objects and readings.
 */
public class FileAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<FileItem> items;
	private String[] fileInfo;
	/**
	 * -1 means no row is selected, and getSelectedItem then returns null.
	 */
	private int selectedPosition = -1;

	public FileAdapter(Context context, ArrayList<FileItem> items) {
		this.context = context;
		this.items = items != null ? items : new ArrayList<FileItem>();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public FileItem getFileItem(int position) {
		return items.get(position);
	}

	public FileItem getSelectedItem() {
		return selectedPosition < 0 ? null : items.get(selectedPosition);
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	public void setFileInfo(String[] info) {
		fileInfo = info;
	}

	public void setSummary(String[] info) {
		setFileInfo(info);
	}

	public void removeItem(int position) {
		// An out-of-range position is ignored.
		if (position >= 0 && position < items.size()) items.remove(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.tm25r_file_item, parent, false);
		((TextView) convertView.findViewById(R.id.tv_file_name)).setText(items.get(position).getName());
		TextView info = (TextView) convertView.findViewById(R.id.tv_file_info);
		// The summary fills R.string.file_info with the array's elements in the order 3, 4, 5, 2,
		// 1, 0; every other row hides the line, so a recycled row never keeps an old summary.
		if (position == selectedPosition && fileInfo != null) {
			info.setText(context.getString(R.string.file_info, fileInfo[3], fileInfo[4], fileInfo[5],
					fileInfo[2], fileInfo[1], fileInfo[0]));
			info.setVisibility(View.VISIBLE);
		} else
			info.setVisibility(View.GONE);
		// Marks the selected row through the view's activated state.
		convertView.setActivated(position == selectedPosition);
		return convertView;
	}
}
