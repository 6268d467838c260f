/*
 * Lets the user pick a Bluetooth device whose name matches an entry from the equipment_list
 * resource. onCreate parses that list, checks location permission, registers a broadcast receiver
 * if permission is granted, and then either asks to turn Bluetooth on or loads the bonded devices.
 * EnableBluetoothHandler receives message codes 1 (scan started), 2 (device found), 3 (scan done)
 * and 4 (bond state changed), and updates the list and buttons for each. Clicking a bonded row
 * marks it chosen and closes the activity, while clicking an unbonded row starts bonding. A later
 * bonded message then marks the checked row chosen and closes.
 */
package com.soldarix.bluelogg.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldarix.bluelogg.DialogFactory;
import com.soldarix.bluelogg.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class EnableBluetooth extends AppCompatActivity
{
	private final String logTag = "EnableBluetooth";

	private ArrayList<EquipmentInfo> equipmentList = new ArrayList<>();
	private BluetoothAdapter adapter;
	private DeviceListAdapter deviceAdapter;
	// 3 = scan done
	private int scanState = 3;
	private DeviceBroadcastReceiver receiver;
	private ListView deviceList;
	/**
	 * Static, so it is shared by all instances and kept for the life of the process. Only the
	 * permission checks in this class change it.
	 */
	static public boolean permissionGranted = false;

	static public String[] requiredPermissions = new String[]{
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION};

	/**
	 * Holds the activity through a WeakReference, so queued messages do not keep a finished
	 * activity in memory.
	 */
	private static class EnableBluetoothHandler extends Handler
	{
		private final WeakReference<EnableBluetooth> activity;

		public EnableBluetoothHandler(EnableBluetooth activity)
		{
			this.activity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			EnableBluetooth parent = activity.get();

			// Every message code is stored, not just 1 and 3. After a device-found message
			// scanState is 2, which blocks unpair until a scan-done message or a failed bond puts
			// it back to 3.
			parent.scanState = msg.what;

			switch (msg.what)
			{
				case 1: // scan started
					parent.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
					parent.findViewById(R.id.bt_scan).setEnabled(false);
					parent.findViewById(R.id.bt_stop).setVisibility(View.VISIBLE);
					((TextView) parent.findViewById(R.id.tv_message)).setText(R.string.scanning);
					parent.deviceList.setEnabled(false);
					parent.deviceList.setAlpha(0.5f);

					break;

				case 3: // scan done
					parent.findViewById(R.id.progressBar).setVisibility(View.GONE);
					((TextView) parent.findViewById(R.id.tv_message)).setText(R.string.devices);
					parent.findViewById(R.id.bt_scan).setEnabled(true);
					parent.findViewById(R.id.bt_stop).setVisibility(View.GONE);
					parent.deviceList.setEnabled(true);
					parent.deviceList.setAlpha(1);

					break;

				case 2: // device found
					BluetoothDevice dev = (BluetoothDevice) msg.obj;

					// A device matches when its name contains an equipment name followed by "-".
					// For example, "X" matches "X-12" but not "X12". The first matching entry
					// wins.
					for (EquipmentInfo inf : parent.equipmentList)
					{
						if (dev.getName() != null && dev.getName().contains(inf.getName() + "-"))
						{
							int dp = parent.deviceAdapter
									.addDevice(new BluetoothDeviceInfo(parent, dev, inf.getAddress(), inf.getCode()));
							parent.deviceList.smoothScrollToPosition(dp);
							break;
						}
					}
					break;

				// BONDING locks the list and BONDED finishes with the checked row. Any other state
				// restores the list, clears the check and returns scanState to 3. The BONDED
				// branch relies on single-choice mode having checked the row that was clicked.
				case 4: // bond state changed
					int state = (Integer) msg.obj;

					if (state == BluetoothDevice.BOND_BONDING)
					{
						parent.findViewById(R.id.bt_scan).setEnabled(false);
						((TextView) parent.findViewById(R.id.tv_message)).setText(R.string.pairing);
						parent.deviceList.setEnabled(false);
						parent.deviceList.setAlpha(0.5f);
					}
					else if (state == BluetoothDevice.BOND_BONDED)
					{
						int pos = parent.deviceList.getCheckedItemPosition();
						parent.deviceAdapter.getDevice(pos).setChosen(true);
						parent.stopAndClose();
					}
					else
					{
						parent.findViewById(R.id.progressBar).setVisibility(View.GONE);
						((TextView) parent.findViewById(R.id.tv_message)).setText(R.string.devices);
						parent.findViewById(R.id.bt_scan).setEnabled(true);
						parent.deviceList.setEnabled(true);
						parent.deviceList.setAlpha(1);
						parent.deviceList.setItemChecked(-1, true);
						parent.scanState = 3;
					}
					break;
			}
		}
	}

	/**
	 * Without permission nothing is registered here. onRequestPermissionsResult registers the
	 * receiver once permission is granted.
	 */
	private void registerDeviceReceiver()
	{
		try
		{
			if (permissionGranted)
			{
				receiver = new DeviceBroadcastReceiver();
				receiver.setHandler(new EnableBluetoothHandler(EnableBluetooth.this));
				IntentFilter filter = new IntentFilter();

				filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
				filter.addAction(BluetoothDevice.ACTION_FOUND);
				filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
				filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

				registerReceiver(receiver, filter);
			}
		}
		catch(Exception e) {
			Log.e(logTag, e.getMessage());
		}
	}

	/**
	 * Without permission it only asks for it with request code 202, and the result callback then
	 * registers the receiver and calls this method again. deviceAdapter and deviceList stay null
	 * until loadBondedDevices runs, which is why they are checked.
	 */
	private void startScan()
	{
		if(EnableBluetooth.permissionGranted)
		{
			if (adapter.isDiscovering())
				adapter.cancelDiscovery();

			if (deviceAdapter != null)
				deviceAdapter.clearUnbonded();

			if (deviceList != null)
				deviceList.setItemChecked(-1, true);

			adapter.startDiscovery();
		}
		else
		{
			ActivityCompat.requestPermissions(this, requiredPermissions, 202);
		}
	}

	/**
	 * Only coarse location is checked, and the flag is only ever set to true here, never cleared.
	 */
	private void checkLocationPermission()
	{
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			permissionGranted = true;
		}
	}

	/**
	 * Request code 1 is answered in onActivityResult. getDefaultAdapter returns null when the
	 * hardware has no Bluetooth, and the exception that follows shows the error dialog.
	 */
	private void checkBluetoothEnabled()
	{
		try
		{
			adapter = BluetoothAdapter.getDefaultAdapter();
			if (!adapter.isEnabled())
			{
				Intent btOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

				startActivityForResult(btOn, 1);
			}
			else
			{
				loadBondedDevices();
			}
		}
		catch(Exception e) {
			DialogFactory.showBluetoothErrorDialog(this).show();
		}
	}

	/**
	 * Keeps only bonded devices that match an equipment entry, sorts them by BluetoothDeviceInfo's
	 * natural ordering, and only then creates the adapter and list listeners that the rest of the
	 * class depends on.
	 */
	private void loadBondedDevices()
	{
		Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();

		List<BluetoothDeviceInfo> devs = new ArrayList<>();

		for (BluetoothDevice dev : pairedDevices)
		{
			for (EquipmentInfo inf : equipmentList)
			{
				if (dev.getName() != null && dev.getName().contains(inf.getName() + "-"))
				{
					devs.add(new BluetoothDeviceInfo(EnableBluetooth.this, dev, inf.getAddress(), inf.getCode()));
					break;
				}
			}
		}

		Collections.sort(devs);

		deviceAdapter = new DeviceListAdapter(this, devs);

		deviceList = ((ListView) findViewById(R.id.list));
		deviceList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		deviceList.setAdapter(deviceAdapter);
		deviceList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try
				{
					// Shows the progress bar on the clicked row before any bond action starts.
					deviceAdapter.setSelectedPosition(position);

					// Cancel discovery because it's costly and we're about to connect
					if (adapter.isDiscovering())
					{
						adapter.cancelDiscovery();
					}

					BluetoothDeviceInfo d = deviceAdapter.getDevice(position);

					// Bonded?
					if (d.getDevice().getBondState() == BluetoothDevice.BOND_BONDED)
					{
						deviceAdapter.getDevice(position).setChosen(true);
						stopAndClose();
					}
					else if (d.getDevice().getBondState() == BluetoothDevice.BOND_NONE)
					{
						// Attempt to create a bond
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
						{
							d.getDevice().createBond();
						}
						else
						{
							Method m = d.getDevice().getClass().getMethod("createBond", (Class[]) null);

							m.invoke(d.getDevice(), (Object[]) null);
						}
					}
				}
				catch(Exception e) {
					Log.e(logTag, String.valueOf(e.getMessage()));
				}
			}

		});

		findViewById(R.id.bt_cancel).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				stopAndClose();
			}
		});
	}

	/**
	 * receiver is set to null after unregistering so that onDestroy does not unregister it a
	 * second time. Errors from unregisterReceiver are ignored so that finish still runs.
	 */
	public void stopAndClose()
	{
		if (adapter != null && adapter.isDiscovering())
		{
			adapter.cancelDiscovery();
		}

		try
		{
			if (receiver != null)
			{
				// Unregister broadcast listeners
				unregisterReceiver(receiver);
				receiver = null;
			}
		}
		catch (Exception e) { }
		finish();
	}

	/**
	 * Code 1 answers the enable request from checkBluetoothEnabled. Any other result code leaves
	 * the screen open without a device list.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == 1)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				loadBondedDevices();
			}
			else if (resultCode == Activity.RESULT_CANCELED)
			{
				finish();
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluetooth_devices);

		findViewById(R.id.progressBar).setVisibility(View.GONE);

		findViewById(R.id.bt_scan).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				startScan();
			}
		});

		// Hide the stop button
		findViewById(R.id.bt_stop).setVisibility(View.GONE);

		// Spaces are removed first, then the entry is split on ':' into name, address and code. "A
		// : B : 7" gives A, B and 7. "A : B" has no third field, so the exception is caught and
		// the code stays 0.
		for (String s : getResources().getStringArray(R.array.equipment_list))
		{
			String[] inf = s.replaceAll(" ","").split(":");
			int code = 0;

			try
			{
				code = Integer.parseInt(inf[2]);
			}
			catch (Exception e) { }

			equipmentList.add(new EquipmentInfo(inf[0], inf[1], code));
		}

		// Verify location permission
		checkLocationPermission();

		// Setup broadcast receiver registration (will wait for results)
		registerDeviceReceiver();

		// Request Bluetooth or load bonded devices
		checkBluetoothEnabled();
	}

	/**
	 * Unregisters only if stopAndClose has not already done so.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		try
		{
			if (receiver != null)
			{
				unregisterReceiver(receiver);
				receiver = null;
			}
		}
		catch(Exception e) {
		}
	}

	/**
	 * With two results, both must be granted; with one, that one must be granted. An empty result,
	 * as when the request is interrupted, leaves permission false.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 202)
		{
			if (grantResults.length >= 2)
				permissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED;
			else
				permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

			if(permissionGranted)
			{
				registerDeviceReceiver();
				startScan();
			}
    	}
    }

	/**
	 * Only cancels discovery. The buttons and list are restored by the handler's scan-done case,
	 * not here.
	 */
	public void stopScan(View v)
	{
		try
		{
			if (adapter != null && adapter.isDiscovering())
			{
				adapter.cancelDiscovery();
			}
		}
		catch (Exception e)
		{
			Log.e(logTag, e.getMessage());
		}
	}

	/**
	 * v's parent is the list row, which gives the position. Unpairing is allowed only in the
	 * scan-done state. removeBond is not public API, so it is called through reflection. The row
	 * is removed only if that call succeeds, and the dialog is dismissed either way.
	 */
	public void unpair(View v)
	{
		try
		{
			View parentView = (View) v.getParent();

			if (deviceList != null && scanState == 3)
			{
				final int position = deviceList.getPositionForView(parentView);
				final BluetoothDeviceInfo device = deviceAdapter.getDevice(position);
				final Dialog dialog = new Dialog(this);

				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_yes_no);
				dialog.setCanceledOnTouchOutside(false);
				dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.WRAP_CONTENT;
				dialog.getWindow().getAttributes().height = WindowManager.LayoutParams.WRAP_CONTENT;
				String msg = getString(R.string.unpair_confirm) + "\r\n\n";

				msg += device.getModel() + " " + device.getSerial();

				((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.unpair);
				((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_device);
				((TextView) dialog.findViewById(R.id.message)).setText(msg);
				((Button) dialog.findViewById(R.id.btn_yes)).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View w)
					{
						try
						{
							device.getDevice().getClass().getMethod("removeBond", (Class[]) null).invoke(device.getDevice(), (Object[]) null);
							deviceAdapter.removeDevice(position);
						}
						catch (Exception x) { }
						finally
						{
							dialog.dismiss();
						}
					}

				});
				((Button) dialog.findViewById(R.id.btn_no)).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View w)
					{
						dialog.dismiss();
					}

				});
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface x)
					{
						x.dismiss();
					}
				});
				dialog.show();
			}
		}
		catch (Exception e)
		{
			Log.e(logTag, e.getMessage());
		}
	}
}
