package com.soldarix.bluelogg;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * The link of the MD10KVx and EM4058 screens: connects over RFCOMM through a ConnectionThread and
 * talks to the instrument one frame at a time. The screen's handler hands its messages to handle().
 */
public class CommandLink {
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

	public interface Screen {
		/** Sent when nothing is queued. */
		DeviceCommand idleCommand();

		/** The connection attempt is done; found is false when it failed. */
		void onConnected(boolean found);

		/** About 20 s without any answer: the link is closed. */
		void onConnectionLost();

		void onReply(int code, String payload);
	}

	private final Handler handler;
	private final Screen screen;
	private final String logTag;
	private ConnectionThread link;
	// Counts connection attempts; a result whose arg1 differs is no longer wanted.
	private int attempt;

	// One command in flight: pending waits for its reply, the pump sends the next one.
	private final Queue<DeviceCommand> queue = new LinkedList<>();
	private DeviceCommand pending;
	private int pendingTicks, silentTicks;
	private String rx = "";

	private final Runnable pump = new Runnable() {
		@Override
		public void run() {
			if (link == null)
				return;
			// No answer within about 2 s: the frame is given up. About 20 s without any answer ends
			// the connection.
			if (pending != null && ++pendingTicks > 6)
				pending = null;
			if (++silentTicks > 66) {
				disconnect();
				screen.onConnectionLost();
				return;
			}
			if (pending == null) {
				if (queue.isEmpty())
					queue.add(screen.idleCommand());
				pending = queue.remove();
				pendingTicks = 0;
				rx = "";
				link.write((DeviceCommand.separator + pending.getHexCommand() + DeviceCommand.lineEnd).getBytes());
			}
			handler.postDelayed(this, 300);
		}
	};

	public CommandLink(Handler handler, Screen screen, String logTag) {
		this.handler = handler;
		this.screen = screen;
		this.logTag = logTag;
	}

	public void connect(final String mac) {
		final int id = ++attempt;
		new Thread(new Runnable() {
			@Override
			public void run() {
				BluetoothSocket socket = null;
				try {
					socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
							.createRfcommSocketToServiceRecord(SPP_UUID);
					socket.connect();
					ConnectionThread thread = new ConnectionThread();
					thread.connect(socket, handler);
					thread.start();
					handler.obtainMessage(3, id, 0, thread).sendToTarget();
				} catch (Exception e) {
					Log.e(logTag, "CONNECT: " + e.getMessage());
					if (socket != null) {
						try {
							socket.close();
						} catch (IOException ignored) {
						}
					}
					handler.obtainMessage(3, id, 0, null).sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * Takes the link's messages: what 1 data from the ConnectionThread, what 3 connection attempt
	 * done (obj the thread or null). Any other message is left to the screen (false).
	 */
	public boolean handle(Message msg) {
		if (msg.what == 1)
			onData((String) msg.obj);
		else if (msg.what == 3) {
			if (msg.arg1 == attempt)
				onConnected((ConnectionThread) msg.obj);
			else if (msg.obj != null)
				((ConnectionThread) msg.obj).close();
		}
		else
			return false;
		return true;
	}

	private void onConnected(ConnectionThread thread) {
		link = thread;
		screen.onConnected(thread != null);
		if (thread != null)
			handler.post(pump);
	}

	public void disconnect() {
		attempt++;
		handler.removeCallbacks(pump);
		if (link != null)
			link.close();
		link = null;
	}

	public void add(DeviceCommand command) {
		queue.add(command);
	}

	/**
	 * Chunks are joined until they make one valid frame, which answers the pending command.
	 */
	private void onData(String chunk) {
		rx += chunk;
		boolean valid;
		try {
			valid = AppUtils.isValidFrame(rx);
		} catch (Exception e) {
			valid = false;
			rx = "";
		}
		if (!valid)
			return;
		String frame = rx.replace(DeviceCommand.separator, "").replace(DeviceCommand.lineEnd, "");
		rx = "";
		// A late answer to a command already given up is dropped.
		if (pending == null || !frame.startsWith(pending.getResponse().replace("\r\n", "")))
			return;
		int code = pending.getCode();
		String payload = AppUtils.extractPayload(frame);
		pending = null;
		silentTicks = 0;
		screen.onReply(code, payload);
	}
}
