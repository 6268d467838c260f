package com.soldarix.bluelogg.host;

import android.Manifest;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldarix.bluelogg.R;
import com.soldarix.standin.Instrument;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/** The phone around the app under Robolectric: storage, permissions, bonded stand-in instruments. */
public class Host {
    public static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    /** Bonds a device per name ("HP60KV-00042"); with answer set, a stand-in of its model answers it. */
    public static Set<BluetoothDevice> bond(boolean answer, String... names) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Every sound plays (the camera's shutter.mp3, recorded voice notes for their length)
        ShadowMediaPlayer.setMediaInfoProvider(new RecordedLength());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        ShadowLinkedDevice.instruments.clear();
        Set<BluetoothDevice> bonded = new HashSet<>();
        for (int i = 0; i < names.length; i++) {
            String mac = String.format("00:11:22:33:44:%02X", i + 1);
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
            shadowOf(device).setName(names[i]);
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
            bonded.add(device);
            if (answer)
                ShadowLinkedDevice.instruments.put(mac, new Instrument(names[i].substring(0, names[i].lastIndexOf('-'))));
        }
        shadowOf(adapter).setBondedDevices(bonded);
        return bonded;
    }

    /** Lets the main looper and the link's threads run for the given time. */
    public static void run(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Collects the texts a person sees on screen. */
    public static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** Sets a time through the general setup's time button and its picker, as a person would. */
    public static void pickTime(View setup, int hour, int minute) {
        setup.findViewById(R.id.button_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.onClick(time, DialogInterface.BUTTON_POSITIVE);
    }

    /** Sets a date (month from 0) through the general setup's date button and its picker. */
    public static void pickDate(View setup, int year, int month, int day) {
        setup.findViewById(R.id.button_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month, day);
        date.onClick(date, DialogInterface.BUTTON_POSITIVE);
    }
}
