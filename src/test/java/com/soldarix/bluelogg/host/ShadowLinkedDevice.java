package com.soldarix.bluelogg.host;

import android.bluetooth.BluetoothAdapter;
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
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the Bluetooth device and its RFCOMM link. Each connect (secure or insecure) gets a
 * socket of its own, joined to the instrument stand-in registered for the device's address: the
 * stand-in reads what the app writes and its replies are what the app reads. Removing the bond
 * unpairs the device, so the adapter no longer lists it.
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
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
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

    @Override
    @Implementation
    protected boolean removeBond() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.remove(device);
        shadowOf(adapter).setBondedDevices(bonded);
        setBondState(BluetoothDevice.BOND_NONE);
        return true;
    }
}
