/*
 * Backs the device ListView with BluetoothDeviceInfo rows, working on the caller's own list, so
 * changes made here and in the activity are seen by both. New devices are appended, and a device
 * already listed is only marked selected. A scan clears out unbonded rows. One chosen row at a
 * time shows a progress bar in place of its unpair button.
 */
package com.soldarix.bluelogg.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soldarix.bluelogg.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends BaseAdapter
{
	private Context context;
	private List<BluetoothDeviceInfo> devices;
	private LayoutInflater inflater;
	/**
	 * -1 matches no row, because positions start at 0, so no progress bar is shown until a row is
	 * picked.
	 */
	private int selectedPosition = -1;

	public DeviceListAdapter(Context context, List<BluetoothDeviceInfo> devices)
	{
		this.context = context;
		this.devices = devices;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Returns the row index of the device. If an equal device is already listed, that entry is
	 * marked selected and its index is returned. Otherwise the device is appended; for example,
	 * with three rows it lands at index 3.
	 */
	public int addDevice(BluetoothDeviceInfo device)
	{
		int devicePos = 0;

		if (devices.contains(device))
		{
			for (int i = 0; i < devices.size(); i++)
			{
				if (devices.get(i).equals(device))
				{
					devices.get(i).setSelected(true);
					devicePos = i;
					break;
				}
			}
		}
		else
		{
			devices.add(device);
			devicePos = devices.size() - 1;
		}

		notifyDataSetChanged();

		return devicePos;
	}

	public BluetoothDeviceInfo getDevice(int position)
	{
		return devices.get(position);
	}

	/**
	 * Collects rows first and removes them afterwards, because removing inside the for-each loop
	 * would break the iteration. Every row, bonded or not, loses its selected flag. A null or
	 * empty list is left alone and no refresh is sent.
	 */
	public void clearUnbonded()
	{

		ArrayList<BluetoothDeviceInfo> unbonded = new ArrayList<>();

		if (devices != null && devices.size() > 0)
		{
			for (BluetoothDeviceInfo b : devices)
			{
				b.setSelected(false);

				if (b.getDevice().getBondState() != BluetoothDevice.BOND_BONDED)
				{
					unbonded.add(b);
				}
			}
			devices.removeAll(unbonded);
			notifyDataSetChanged();
		}
	}

	public void removeDevice(int position)
	{
		devices.remove(position);
		notifyDataSetChanged();
	}

	/**
	 * getItem returns this text, not the BluetoothDeviceInfo object, so callers that need the
	 * object use getDevice instead.
	 */
	public String describeDevice(int position)
	{
		return devices.get(position).getModel() + "\n" + devices.get(position).getAddress2();
	}

	public void setSelectedPosition(int position)
	{
		selectedPosition = position;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return devices.size();
	}

	@Override
	public Object getItem(int position)
	{
		return describeDevice(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is just the position, so a row's id changes after any earlier row is removed.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		ViewHolder holder;

		// Recycled views keep their ViewHolder in the tag, so findViewById runs only when a row is
		// first inflated.
		if (view == null)
		{
			view = inflater.inflate(R.layout.bluetooth_list_dev, parent, false);
			holder = new ViewHolder();
			holder.modelLabel = (TextView) view.findViewById(R.id.lbl_model);
			holder.macLabel = (TextView) view.findViewById(R.id.lbl_mac);
			holder.icon = (ImageView) view.findViewById(R.id.ico_dev);
			holder.unpairButton = (ImageButton) view.findViewById(R.id.bt_unpair);
			holder.progressBar = (ProgressBar) view.findViewById(R.id.pb_connecting);
			view.setTag(holder);
		}
		else
		{
    		holder = (ViewHolder) view.getTag();
    	}

		BluetoothDeviceInfo dev = devices.get(position);
    	String mod = devices.get(position).getModel() + " " + devices.get(position).getSerial();

    	holder.modelLabel.setText(mod);
    	holder.macLabel.setText(dev.getAddress2());

    	// Bonded and selected rows get the found icon, bonded but unselected rows get the disabled
    	// icon, and unbonded rows get the plain icon with a hidden unpair button.
    	if (dev.getDevice().getBondState() == BluetoothDevice.BOND_BONDED)
		{
    		holder.unpairButton.setVisibility(View.VISIBLE);

			if (dev.isSelected())
			{
				holder.icon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_device_found, null));
			}
			else
			{
				holder.icon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_device_disabled, null));
			}
		}
    	else
		{
    		holder.icon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_device, null));
    		holder.unpairButton.setVisibility(View.INVISIBLE);
		}

    	// The in-progress row overrides the bonded rule above. Other rows set visibility again
    	// because a recycled view may still carry GONE and a visible progress bar from an earlier
    	// in-progress row.
    	if (position == selectedPosition)
		{
			holder.unpairButton.setVisibility(View.GONE);
			holder.progressBar.setVisibility(View.VISIBLE);
		}
    	else
		{
    		holder.unpairButton.setVisibility(dev.getDevice().getBondState() == BluetoothDevice.BOND_BONDED ? View.VISIBLE : View.INVISIBLE);
			holder.progressBar.setVisibility(View.GONE);
		}

    	return view;
	}

	static class ViewHolder
	{
		TextView modelLabel;
		TextView macLabel;
		ImageView icon;
		ImageButton unpairButton;
		ProgressBar progressBar;
	}

}
