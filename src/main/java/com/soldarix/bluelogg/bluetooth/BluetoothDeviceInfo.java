/*
 * Wraps a Bluetooth device whose name holds a model and a serial separated by the last hyphen. It
 * opens an activity for that device with its address, serial, model and id as extras. Instances
 * sort by model, ignoring case, while equality and hashing use address, model and serial together,
 * so two devices of one model compare as equal in ordering yet stay distinct.
 */
package com.soldarix.bluelogg.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

public class BluetoothDeviceInfo implements Comparable {
    private final String logTag = "MBluetoothDevice";
    private Activity activity;
    private BluetoothDevice device;
    private String model = "";
    private String serial = "";
    private String activityClass = "";
    private boolean selected = false;
    private int id;

    public BluetoothDeviceInfo(Activity activity, BluetoothDevice device, String activityClass, int id) {
        this.activity = activity;

        this.device = device;
        // Splitting at the last hyphen, "AB-10-42" gives model "AB-10" and serial "42"; a name
        // with no hyphen makes substring throw.
        int firstIndex = device.getName().lastIndexOf("-");
        model = device.getName().substring(0, firstIndex);
        serial = device.getName().substring(firstIndex + 1);

        this.activityClass = activityClass;

        this.id = id;
    }

    public int compareModel(BluetoothDeviceInfo other) {
        return this.model.compareToIgnoreCase(other.model);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Only true has an effect, and it opens the activity without finishing the current one.
     */
    public void setChosen(boolean chosen) {
        if (chosen) openActivity(false);
    }

    public String getModel() {
        return model;
    }

    public void openActivity(boolean shouldFinish) {
        try {
            // activityClass is relative to com.soldarix.bluelogg. Any failure here is printed and
            // swallowed, and the current activity is then not finished.
            Class clazz = Class.forName("com.soldarix.bluelogg." + activityClass);
            Intent intent = new Intent(activity, clazz);
            intent.putExtra("MAC", device.getAddress());
            intent.putExtra("SERIAL", serial);
            intent.putExtra("MODEL", model);
            intent.putExtra("ID", id);

            activity.startActivity(intent);
            if (shouldFinish) activity.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getSerial() {
        return serial;
    }

    @Override
    public int compareTo(Object b) {
        // Because of the cast, comparing with any other type throws ClassCastException.
        return compareModel((BluetoothDeviceInfo) b);
    }

    public String getAddress2() {
        return device.getAddress();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Any exception, such as a device with no address, makes the result false.
        try {
            if (!(obj instanceof BluetoothDeviceInfo)) {
                return false;
            }
            final BluetoothDeviceInfo another = (BluetoothDeviceInfo) obj;
            return (this.getDevice().getAddress().equals(another.getDevice().getAddress()) && this.model.equals(another.model) && this.serial.equals(another.serial));
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Starts from 527 and folds in each field with factor 31, using the same three fields as
        // equals so that equal objects hash alike.
        int hash = 527;
        hash += model.hashCode();
        hash *= 31;
        hash += serial.hashCode();
        hash *= 31;
        hash += device.getAddress().hashCode();
        return hash;
    }

    @Override
    public String toString() {
        return "| NAME: " + this.model + " | SN: " + this.serial + " | MAC: " + device.getAddress() + " | EQUIPMENT: ";
    }
}
