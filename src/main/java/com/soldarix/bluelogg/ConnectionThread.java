/*
 * Wraps a connected Bluetooth socket. connect stores the socket and handler and takes both
 * streams; write sends bytes; run, once the thread is started, reads chunks of up to 1024 bytes
 * and posts each to the handler as a string under what 1, until a read fails or the stream ends.
 * connect must come before start or write, since both use the stored streams.
 */
package com.soldarix.bluelogg;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ConnectionThread extends Thread {
	private BluetoothSocket socket;
	private InputStream input;
	private OutputStream output;
	private Handler handler;
	
	public void	connect(BluetoothSocket s, Handler h){
		socket = s;
		handler = h;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
		    inputStream = socket.getInputStream();
		    outputStream = socket.getOutputStream();
		} catch (IOException e) { }
		input = inputStream;
		output = outputStream;
	}
	
	public void	write(byte[] buffer){
		try{
		output.write(buffer);
		} catch (IOException e) { close(); }
	}
		
	public boolean isConnected(){
		return socket.isConnected();
	}
	
	public void close(){
		try{
		socket.close();
		}catch (IOException e){}
	}

	@Override
	public void run() {
	    byte[] buffer = new byte[1024];
	    int bytes;
	    while (true) {
	        try {
	            bytes = input.read(buffer);
	            // End of stream (-1) ends the link like a closed socket.
	            if (bytes < 0) throw new IOException("end of stream");
	            String readMessage = new String(buffer, 0, bytes);
	            // arg1 carries the byte count. The text is decoded with the platform default
	            // charset.
	            handler.obtainMessage(1, bytes, -1, readMessage).sendToTarget();
	        } catch (IOException e) {
	            break;
	        }
	    }
	}
}
