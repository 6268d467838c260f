/*
 * Turns Bluetooth discovery and bond broadcasts into messages for whichever Handler was last set,
 * so the receiver must get a handler before its broadcasts reach anyone.
 */
package com.soldarix.bluelogg.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * Passes the discovery and bond broadcasts to the device list: what 1 = scan started,
 * 2 = device found (obj = the BluetoothDevice), 3 = scan done, 4 = bond state (obj = Integer).
 */
public class DeviceBroadcastReceiver extends BroadcastReceiver
{
	private Handler handler;

	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		// Broadcasts that arrive before setHandler, or that carry no action, are dropped rather
		// than queued.
		if (handler == null || action == null)
			return;

		// Other actions send nothing, and a bond change without a state extra reports BOND_NONE.
		if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
			handler.obtainMessage(1).sendToTarget();
		else if (BluetoothDevice.ACTION_FOUND.equals(action))
			handler.obtainMessage(2, intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).sendToTarget();
		else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
			handler.obtainMessage(3).sendToTarget();
		else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
			handler.obtainMessage(4, intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)).sendToTarget();
	}
}
