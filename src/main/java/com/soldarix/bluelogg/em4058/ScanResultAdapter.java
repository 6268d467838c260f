/*
 * Adapts a list of TestResult records to list rows, one row per record in list order. Callers fill
 * the list through add, setItems or clear, and each of these notifies observers so the list
 * redraws. getView binds the record at a position to a recycled or newly inflated row, caching the
 * row's child views in a ViewHolder kept as the view's tag. Visibility and text are set on every
 * bind because a row is reused for other records.
 */
package com.soldarix.bluelogg.em4058;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.em4058.model.TestResult;

import java.util.ArrayList;

/**
 * Scan Results Adapter
 *
 */
public class ScanResultAdapter extends BaseAdapter {

    /**
     * Built from the constructor's context and used to inflate row layouts in getView.
     */
    private LayoutInflater inflater ;

    /**
     * Backing list read by getCount, getItem and getView, so its order is the display order.
     */
    private ArrayList<TestResult> items = new ArrayList<TestResult>();

    public ScanResultAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * A position outside 0..getCount()-1 throws IndexOutOfBoundsException, as ArrayList.get does.
     */
    public TestResult getMeasurement(int position) {
        return items.get(position);
    }


    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void add(TestResult measurement) {
        items.add(measurement);
        notifyDataSetChanged();
    }

    /**
     * Sets the items of the adapter
     * @param items
     */
    public void setItems(ArrayList<TestResult> items) {
        // Keeps the caller's list itself, not a copy, so later changes the caller makes to it
        // appear after the next refresh(); a null list would make getCount throw
        // NullPointerException.
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Refresh the adapter
     */
    public void refresh() {
        // Needed after records in the list are changed in place, since only add, clear and
        // setItems notify on their own.
        notifyDataSetChanged();
    }



    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getMeasurement(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows are told apart by position only.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        // A null view means there is no row to recycle: one is inflated without attaching it to
        // the parent, since the list attaches it itself, and each child is looked up once and
        // stored in the tag so later binds skip findViewById.
        if (view == null) {
            view = inflater.inflate(R.layout.em4058_table_item, parent, false);
            holder = new ViewHolder();
            holder.audioIcon = (ImageView) view.findViewById(R.id.img_audio);
            holder.mainContainer = (LinearLayout) view.findViewById(R.id.table_main_container);
            holder.scanResultsTable = (TableLayout) view.findViewById(R.id.table_scan_results);
            holder.measureUnit = (TextView) view.findViewById(R.id.em4058_table_item_measure_unity);
            holder.testNumber = (TextView) view.findViewById(R.id.table_lb_test_number);
            holder.testDate = (TextView) view.findViewById(R.id.table_lb_test_date);
            holder.testType = (TextView) view.findViewById(R.id.table_lb_test_type);
            holder.resultLabel = (TextView) view.findViewById(R.id.table_lb_result);
            holder.frequencyLabel = (TextView) view.findViewById(R.id.table_lb_frequency);
            holder.distanceLabel = (TextView) view.findViewById(R.id.table_lb_distance_label);
            holder.distanceValue = (TextView) view.findViewById(R.id.table_lb_distance);
            holder.voltageLabel = (TextView) view.findViewById(R.id.table_lb_voltage);
            holder.freq270Hz = (TextView) view.findViewById(R.id.table_lb_270Hz);
            holder.freq570Hz = (TextView) view.findViewById(R.id.table_lb_570Hz);
            holder.freq870Hz = (TextView) view.findViewById(R.id.table_lb_870Hz);
            holder.freq1170Hz = (TextView) view.findViewById(R.id.table_lb_1170Hz);
            holder.freq1470Hz = (TextView) view.findViewById(R.id.table_lb_1470Hz);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

      
        	// An empty audio file name hides the icon; INVISIBLE rather than GONE keeps its space
        	// so the row layout does not shift.
        	if (!items.get(position).getAudioFile().equals("")) {
        		holder.audioIcon.setVisibility(View.VISIBLE);
        	}
        	else {
        		holder.audioIcon.setVisibility(View.INVISIBLE);
        	}
        	
        	// Only a frequency of exactly "SCAN" shows the per-frequency table; otherwise GONE
        	// removes it and the row collapses.
        	if (items.get(position).getFrequency().equals("SCAN")) {
        		holder.scanResultsTable.setVisibility(View.VISIBLE);
        	}
        	else {
        		holder.scanResultsTable.setVisibility(View.GONE);
        	}
        	
        	// The prefix comes from two substring checks: a test type containing "Soil" with a
        	// distance lacking "Rx" gets ρ=, so type "Soil" with distance "2m" gives ρ=, while the
        	// same type with distance "Rx 2m", or any type without "Soil", gives R=.
        	if (items.get(position).getTestType().contains("Soil") && !items.get(position).getDistance().contains("Rx")) {
        		holder.measureUnit.setText("\u03C1=");
        	} else {
        		holder.measureUnit.setText("R="); 
        	}
      
        holder.testNumber.setText(items.get(position).getTestNumber()+ " ");
        holder.testDate.setText(items.get(position).getTestDate());
        holder.testType.setText(items.get(position).getTestType());
        holder.resultLabel.setText(items.get(position).getResult());
        holder.frequencyLabel.setText(items.get(position).getFrequency());
        // Both branches set visibility explicitly because a recycled row may still carry the other
        // state from its previous record.
        if (!items.get(position).getDistance().equals("")) {
			holder.distanceValue.setVisibility(View.VISIBLE);
			holder.distanceLabel.setVisibility(View.VISIBLE);
			holder.distanceValue.setText(items.get(position).getDistance());
		} else {
			holder.distanceValue.setVisibility(View.INVISIBLE);
			holder.distanceLabel.setVisibility(View.INVISIBLE);
		}
        holder.voltageLabel.setText((items.get(position).getVoltage()));
        // The five frequency cells are filled whether or not the scan table is visible.
        holder.freq270Hz.setText(items.get(position).getValue270Hz());
        holder.freq570Hz.setText(items.get(position).getValue570Hz());
        holder.freq870Hz.setText(items.get(position).getValue870Hz());
        holder.freq1170Hz.setText(items.get(position).getValue1170Hz());
        holder.freq1470Hz.setText(items.get(position).getValue1470Hz());

        return view;
    }

    static class ViewHolder {
        ImageView audioIcon;
        LinearLayout mainContainer;
        TableLayout scanResultsTable;
        TextView measureUnit;
        TextView testNumber;
        TextView testDate;
        TextView testType;
        TextView resultLabel;
        TextView frequencyLabel;
        TextView distanceLabel;
        TextView distanceValue;
        TextView voltageLabel;
        TextView freq270Hz;
        TextView freq570Hz;
        TextView freq870Hz;
        TextView freq1170Hz;
        TextView freq1470Hz;
    }
}
