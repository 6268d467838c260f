package com.soldarix.bluelogg.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.soldarix.standin.Instrument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Joins the RFCOMM socket the app opens (secure or insecure) to the instrument stand-in registered
 * for the device's address: the stand-in reads what the app writes and its replies are what the
 * app reads.
 */
@Implements(BluetoothDevice.class)
public class ShadowLinkedDevice extends ShadowBluetoothDevice {
    public static final Map<String, Instrument> instruments = new ConcurrentHashMap<>();
    /** The socket shadow of the last link opened, for a test that drops it. */
    public static volatile ShadowBluetoothSocket lastLink;

    @RealObject
    private BluetoothDevice device;

    @Override
    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
        lastLink = Shadow.extract(socket);
        final Instrument instrument = instruments.get(device.getAddress());
        if (instrument != null) {
            final ShadowBluetoothSocket link = Shadow.extract(socket);
            Thread thread = new Thread(() -> instrument.serve(link.getOutputStreamSink(), link.getInputStreamFeeder()));
            thread.setDaemon(true);
            thread.start();
        }
        return socket;
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return createRfcommSocketToServiceRecord(uuid);
    }
}
