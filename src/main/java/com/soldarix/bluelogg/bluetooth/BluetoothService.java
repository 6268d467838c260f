package com.soldarix.bluelogg.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.soldarix.device.Codec;
import com.soldarix.bluelogg.DeviceCommand;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * State codes: 0 stopped, 1 connecting, 2 connected, 3 connect failed, 4 response timeout, 5
 * connection lost. Handler messages: what 1 = state change, 2 = response, 3 = command written.
 * Only one command is in flight at a time.
 */
public class BluetoothService
{
	/*
	sppUUID (Bluetooth Serial Port Profile UUID) for all Bluetooth connections.
	 */
	private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
	private ConnectThread connectThread;
	private ConnectedThread connectedThread;

	/*
	Keeps track of the logical state of the requested connection.
	 */
	private int state, previousState;

	/*
	The Handler object that receives status information from background threads.
	 */
	private final Handler handler;

	/*
	The device we are attempting to connect to.
	 */
	private BluetoothDevice device;

	/*
	The command queued when a timeout occurs and the queue is empty.
	 */
	protected DeviceCommand defaultCommand;

	/*
    Gets a value indicating whether the connector has been stopped to indicate that no operations will be performed.
     */
	private boolean stopped = false;

	/**
	 * The constructor sets state 0 without posting a message.
	 */
	public BluetoothService(BluetoothDevice dev, Handler handler, DeviceCommand defaultCommand)
	{
		device = dev;
		this.defaultCommand = defaultCommand;
		state = 0;
		this.handler = handler;
		stopped = false;
	}

	/*
	A private helper function to update the connection state and include a human-readable error message.
	 */
	private synchronized void setStateWithInfo(int newState, String appendage)
	{
		previousState = state;
		state = newState;

		// Message to Activity (1 = state change)
		handler.obtainMessage(1, newState, -1, appendage).sendToTarget();
	}

	/*
	Indicates that the connection attempt failed.
	 */
	private void connectionFailed(String section)
	{
		setStateWithInfo(3, section);
	}

	/*
	Set the current state of the connection.
	 */
	private synchronized void updateState(int newState)
	{
		previousState = state;
		state = newState;

		// Message to Activity (1 = state change)
		handler.obtainMessage(1, newState, -1).sendToTarget();
	}

	/*
	Indicates that the connection was lost and notifies the UI Activity.
	 */
	private void connectionLost(String section)
	{
		setStateWithInfo(5, section);
	}

	private void markDisconnected()
	{
		updateState(4);
	}

	/*
	Return the current connection state.
	 */
	public synchronized int getState()
	{
		return state;
	}

	/**
	 * Sets the polling timeout in ms.
	 * @param timeoutMs Maximum time, in ms, between responses
	 */
	public void setTimeout(int timeoutMs)
	{
		ConnectedThread conn;

		synchronized (this)
		{
			conn = connectedThread;
		}
		if (conn != null)
			conn.setTimeout(timeoutMs);
	}

	/**
	 * Called by ConnectThread once the socket connects. Any older threads are cancelled, so only
	 * one ConnectedThread owns the handler's poll task.
	 */
	public synchronized void connected(BluetoothSocket socket)
	{
		// Cancel any thread attempting to make a connection
		if (connectThread != null)
		{
			connectThread.cancel();
			connectThread = null;
		}

		// Cancel any thread currently running a connection
		if (connectedThread != null)
		{
			connectedThread.cancel();
			connectedThread = null;
		}

		// Start the thread to manage the connection and perform transmissions
		connectedThread = new ConnectedThread(socket);
		connectedThread.start();

		// Consider us connected (though not yet started)
		updateState(2);
	}

	/**
	 * Adds a command to the polling queue.
	 * @param command The DeviceCommand to queue
	 */
	public void addCommand(DeviceCommand command)
	{
		ConnectedThread conn;

		synchronized (this)
		{
			// Only in states 2 and 4
			if (!(state == 2 || state == 4))
				return;

			conn = connectedThread;
		}

		conn.addCommand(command);
	}

	public synchronized void connect(boolean secure)
	{
		// Cancel any thread currently attempting to make a connection
		if (state == 1)
		{
			if (connectThread != null)
			{
				connectThread.cancel();
				connectThread = null;
			}
		}

		// Cancel any thread currently running a connection
		if (connectedThread != null)
		{
			connectedThread.cancel();
			connectedThread = null;
		}

		// Start the thread to connect with the given device
		connectThread = new ConnectThread(device, secure);
		connectThread.start();
		updateState(1);
	}

	public synchronized int getReadState()
	{
		return previousState;
	}

	/**
	 * Cancels any queued requests and sends a command.
	 * @param command The DeviceCommand to send immediately
	 */
	public void removeCommand(DeviceCommand command)
	{
		ConnectedThread conn;

		synchronized (this)
		{
			// Only in states 2 and 4
			if (!(state == 2 || state == 4))
				return;

			conn = connectedThread;
		}

		conn.replaceCommand(command);
	}

	/**
	 * Stop all threads.
	 */
	public synchronized void stop()
	{
		// stopped must be set before the sockets close. This ends ConnectedThread's read loop and
		// stops the resulting IOException from being reported as state 5.
		stopped = true;

		if (connectThread != null)
		{
			connectThread.cancel();
			connectThread = null;
		}

		if (connectedThread != null)
		{
			connectedThread.cancel();
			connectedThread = null;
		}
		updateState(0);
	}

	/**
	 This thread runs while attempting to make an outgoing connection with a device.
	 It runs straight through; the connection either succeeds or fails.
	 */
	private class ConnectThread extends Thread
	{
		private BluetoothSocket socket;
		private final BluetoothDevice device;
		private boolean secure;

		/**
		 * Prepares a new connect thread.
		 * @param device - The BluetoothDevice to connect
		 * @param secure - Use a secure RFCOMM socket
		 */
		public ConnectThread(BluetoothDevice device, boolean secure)
		{
			this.device = device;
			this.secure = secure;
		}

		public void cancel()
		{
			try
			{
				if (socket != null) socket.close();
				socket = null;
			}
			catch (IOException e) { }
		}

		/**
		 * Run the connection attempt in the background.
		 */
		public void run()
		{
			try
			{
				if (secure)
				{
					socket = device.createRfcommSocketToServiceRecord(sppUuid);
				}
				else
				{
					socket = device.createInsecureRfcommSocketToServiceRecord(sppUuid);
				}
			}
			catch (Exception e)
			{
				synchronized (BluetoothService.this)
				{
					if (connectThread == this) connectionFailed("ConnectThread-1");
				}
				return;
			}

			try
			{
				// This is a blocking call and will only return on a successful connection or an exception.
				socket.connect();
			}
			catch (Exception e)
			{
				try
				{
					if(socket != null) socket.close();
				}
				catch (IOException e2) { }
				synchronized (BluetoothService.this)
				{
					if (connectThread == this) connectionFailed("ConnectThread-2");
				}
				return;
			}

			// Reset the ConnectThread because we're done
			synchronized (BluetoothService.this)
			{
				if (connectThread != this)
				{
					try
					{
						if (socket != null) socket.close();
					}
					catch (IOException e) { }
					return;
				}

				// Cleared under the lock before connected(). Otherwise connected() would cancel
				// this thread and close the socket it just connected.
				connectThread = null;

				// Start the connected thread
				connected(socket);
			}
		}
	}

	/**
	 This thread runs during a connection with a remote device.
	 It handles all incoming and outgoing transmissions.
	 */
	private class ConnectedThread extends Thread
	{
		private BluetoothSocket socket = null;
		private InputStream inputStream = null;
		private OutputStream outputStream = null;
		/**
		 * poll runs every 50 ms on the handler's thread, and idleTime advances by 50 per run.
		 */
		private final int pollInterval = 50;
		/**
		 * The timeout checks use ==, so timeout must be a multiple of pollInterval. With 600:
		 * resend at 600 ms, resend at 1200 ms, state 4 at 2400 ms.
		 */
		private int idleTime = 0, timeout = 600;
		private boolean idle = true;
		private String buffer = "";
		private Queue<DeviceCommand> commandQueue;
		private Runnable pollTask;

		/**
		 * Prepare a new connected thread.
		 * @param socket  The BluetoothSocket to use
		 */
		public ConnectedThread(BluetoothSocket socket)
		{
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			// Get the BluetoothSocket input and output streams
			this.socket = socket;

			try
			{
				tmpIn = this.socket.getInputStream();
				tmpOut = this.socket.getOutputStream();
			}
			catch (IOException e) { }

			inputStream = tmpIn;
			outputStream = tmpOut;
			commandQueue = new LinkedList<>();
			pollTask =  new Runnable()
			{
				@Override
				public void run()
				{
					poll();
					handler.postDelayed(this, pollInterval);
				}
			};

			// Ensure only one poll task is running:
			handler.removeCallbacks(pollTask);
			handler.postDelayed(pollTask, pollInterval);
		}

		/**
		 * Complete ":0190" frames skip Codec validation. Every other frame needs a leading ":", a
		 * trailing CRLF and Codec.isValid.
		 */
		private boolean isResponseComplete(String response)
		{
			// A complete ":0190" frame is accepted as is.
			if (response.startsWith(":0190") && response.endsWith("\r\n")) return true;

			// Otherwise the frame must be complete and valid.
			if (!response.startsWith(":") || !response.endsWith("\r\n") || !Codec.isValid(response))
				return false;

			return true;
		}

		private synchronized void poll()
		{
			if (idle)
			{
				if (!commandQueue.isEmpty())
				{
					// Ready to process the next command
					idle = false;
					buffer = "";
					idleTime = 0;
					// The command is peeked, not removed. It stays at the head until a matching
					// response arrives, so a timeout resends the same command.
					write(commandQueue.peek().getFrame().getBytes());
				}
			}
			else
			{
				boolean match = true;
				String expected, received;

				// Waiting for response
				if (isResponseComplete(buffer) || isValidFrame(buffer))
				{
					// Strip colons from the frames
					buffer = buffer.replace(":", "");
					buffer = buffer.replace(":", "");
					expected = commandQueue.peek().getFrame().replace(":", "");
					expected = expected.replace(":", "");
					// After the colons are removed, characters 2-3 hold the code that both frames
					// must share.
					received = buffer.substring(2, 4);

					if (!received.equals(expected.substring(2, 4)))
					{
						match = false;
					}
					else
					{
						// Once the codes match, compare the remaining fields
						if (received.equals("03"))
						{
							// For code "03": an expected frame "0103000A..." gives 0x000A = 10,
							// and a response "0103" + "14..." gives 0x14 / 2 = 10, so they match.
							int offset = Codec.parseHex(expected.substring(8, 12));
							int check = Codec.parseHex(buffer.substring(4, 6)) / 2;

							if (offset != check) match = false;
						}
						else
						{
							// For other codes, characters 4-7 must be identical in both frames.
							if (!buffer.substring(4, 8).equals(expected.substring(4, 8)))
							{
								match = false;
							}
						}
					}

					// The response matches the pending command and is ready to be processed.
					if (match)
					{
						// 2 = response read
						handler
								.obtainMessage(2, 0, commandQueue.peek().getId(), buffer)
								.sendToTarget();

						commandQueue.remove();
						idleTime = 0;
						idle = true;
						buffer = "";
					}
				}
			}

			// Every received chunk resets idleTime in run(), so these branches count silence only.
			// An empty queue gets defaultCommand, so the link keeps being polled.
			if (idleTime == timeout)
			{
				// Timeout - re-send command
				if (commandQueue.isEmpty()) commandQueue.add(defaultCommand);

				buffer = "";
				idle = false;
				write(commandQueue.peek().getFrame().getBytes());
			}
			else if (idleTime == (timeout * 2))
			{
				if (commandQueue.isEmpty()) commandQueue.add(defaultCommand);

				buffer = "";
				idle = false;
				write(commandQueue.peek().getFrame().getBytes());
			}
			else if (idleTime == (timeout * 4))
			{
				// After reporting state 4, polling continues and idleTime restarts the cycle.
				markDisconnected();
				idle = true;
				buffer = "";
				idleTime = 0;
			}

			// The increment comes after the checks, so the first check after a reset sees 0.
			idleTime += pollInterval;
		}

		private boolean isValidFrame(String frame)
		{
			return Codec.isValid(frame);
		}

		public void cancel()
		{
			try
			{
				// The poll task is removed first, so no write is attempted on streams being
				// closed.
				handler.removeCallbacks(pollTask);

				if (inputStream != null)
				{
					inputStream.close();
					inputStream = null;
				}

				if (outputStream != null)
				{
					outputStream.close();
					outputStream = null;
				}

				socket.close();
			}
			catch (Exception e) { }
		}

		/**
		 * Set the maximum time we wait between poll requests before another request is sent.
		 * @param timeoutMs - The maximum time between updates in ms
		 */
		public void setTimeout(int timeoutMs)
		{
			timeout = timeoutMs;
		}

		/**
		 * Add a command to the queue.
		 * @param req - The DeviceCommand to add
		 */
		public void addCommand(DeviceCommand req)
		{
			commandQueue.add(req);
		}

		/**
		 * Write to the connected OutStream
		 * @param buffer  The bytes to write
		 */
		public void write(byte[] buffer)
		{
			try
			{
				if (outputStream != null)
				{
					// A failed write is ignored. The timeout resend retries it. Message 3 carries
					// the head command's id and the frame without colons and CRLF.
					outputStream.write(buffer);
					// 3 = command written
					handler
							.obtainMessage(3, -1, commandQueue.peek().getId(), new String(buffer).replace(":", "").replace("\r\n", ""))
							.sendToTarget();
				}
			}
			catch (IOException e) { }
		}

		/**
		 * Clear the queue and queue the given command.
		 * @param command The command to send.
		 */
		public void replaceCommand(DeviceCommand command)
		{
			// idle = true makes the next poll send the new command immediately. The buffer is
			// cleared at that send.
			idle = true;
			idleTime = 0;
			commandQueue.clear();
			commandQueue.add(command);
		}

		public void run()
		{
			// Incoming bytes are decoded in chunks of up to 1024 and appended to the buffer that
			// poll() parses.
			byte[] buffer = new byte[1024];
			int numBytes;

			// Keep listening to the InputStream while connected
			while (!stopped)
			{
				try
				{
					// Read from the InputStream
					numBytes = inputStream.read(buffer);
					if (numBytes < 0) throw new IOException("end of stream");
					String received = new String(buffer, 0 , numBytes);

					synchronized (this)
					{
						this.buffer += received;
						idleTime = 0;
					}
				}
				catch (IOException e)
				{
					handler.removeCallbacks(pollTask);

					// Report the loss unless stop() was called or this thread was replaced
					synchronized (BluetoothService.this)
					{
						if (!stopped && connectedThread == this)
						{
							connectionLost("ConnectedThread");
						}
					}
					break;
				}
			}
		}
	}
}
