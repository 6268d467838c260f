/*
 * Reads a connected Bluetooth socket on its own thread, passing each received chunk as text to a
 * Handler, and writes bytes back on request. init must run before start(), write() or close(),
 * which use the socket, streams and handler it stores. Reading stops, closing the socket, at the
 * first read error or end of stream.
 */
package com.soldarix.bluelogg.report;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothReaderThread extends Thread{

	private BluetoothSocket socket;
	private InputStream inputStream;
	private OutputStream outputStream;
	private Handler handler;
	private long timestamp = 0;

	public BluetoothReaderThread() {

	}
	/**
	 * Close the connection
	 */
	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
	/**
	 * If fetching either stream throws, the error is swallowed and that stream field stays null.
	 */
	public void init(BluetoothSocket socket, Handler handler) {
		this.socket = socket;
		this.handler = handler;
		InputStream tmpIn = null;
		OutputStream tmpOut = null;

		// Get the BluetoothSocket input and output streams
		try {
			tmpIn = socket.getInputStream();
			tmpOut = socket.getOutputStream();
		} catch (IOException e) {
		}

		inputStream = tmpIn;
		outputStream = tmpOut;

	}

	/*
	 * Sends data to the remote device
	 */
	public void write(byte[] bytes) {
		// Write failures are logged.
		try {
			outputStream.write(bytes);
		} catch (IOException e) {
			Log.e("WRITE", "Failed to send data to the remote device", e);
		}
	}

	@Override
	public void run() {
		// Keep listening to the InputStream while connected
		while (true) {
			byte[] buffer = new byte[1024];
			try {
				int bytes = this.inputStream.read(buffer);
				// End of stream (-1) is a lost connection too.
				if (bytes < 0) throw new IOException("end of stream");
				String readed = new String(buffer, 0, bytes);

				// arg1 carries the byte count and obj the decoded text; a 12-byte read sends what
				// 1, arg1 12, arg2 -1.
				handler.obtainMessage(1, bytes, -1, readed)
						.sendToTarget();

			} catch (IOException e) {
				Log.e("READ", "CONNECTION LOST ###############################################################");
				try{
					if(socket.isConnected()){
						this.socket.close();
					}
				}catch (IOException e1){
					e1.printStackTrace();
				}

				break;
			}
		}

	}

}
