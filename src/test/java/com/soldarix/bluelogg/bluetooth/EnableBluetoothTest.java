/*
 * Robolectric tests for the EnableBluetooth launcher activity, run with ShadowLinkedDevice
 * installed. open bonds the given device names through Host.bond before building the activity, so
 * the activity sees those bonds when it starts. rows flattens each adapter row into its texts
 * joined by spaces, and the assertions match on that text. The tests cover which bonded names are
 * listed and how choosing one starts Main with MAC, MODEL, SERIAL and ID extras. They also cover
 * how a device found during discovery is added and opened once bonded, and how unpairing removes a
 * row and its bond.
 */
package com.soldarix.bluelogg.bluetooth;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.host.Host;
import com.soldarix.bluelogg.host.ShadowLinkedDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLinkedDevice.class)
public class EnableBluetoothTest {

    /**
     * Bonds are set first because the activity is created, started and resumed by setup() right
     * after.
     */
    private EnableBluetooth open(String... names) {
        Host.bond(false, names);
        return Robolectric.buildActivity(EnableBluetooth.class).setup().get();
    }

    /**
     * Each row is inflated fresh by passing a null convertView, and Host.texts collects that row's
     * texts into the list.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> texts = new ArrayList<>();
            Host.texts(list.getAdapter().getView(i, null, list), texts);
            rows.add(String.join(" ", texts));
        }
        return rows;
    }

    @Test
    public void listsOnlyBondedDevicesThatMatchAnEntry() {
        // Of four bonded names, only the first and third are expected in the list, in that order;
        // "Headset" and "HP60KV00043" are left out.
        EnableBluetooth launcher = open("HP60KV-00042", "Headset", "MPK257-0007", "HP60KV00043");
        List<String> rows = rows((ListView) launcher.findViewById(R.id.list));
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).contains("HP60KV") && rows.get(0).contains("00042"));
        assertTrue(rows.get(1).contains("MPK257") && rows.get(1).contains("0007"));
    }

    @Test
    public void choosingADeviceOpensMainWithItsExtras() {
        EnableBluetooth launcher = open("MPK257-0007");
        ListView list = launcher.findViewById(R.id.list);
        // Clicking the only row must start Main and finish the launcher.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Main.class.getName(), intent.getComponent().getClassName());
        // The extras split the name "MPK257-0007" into model "MPK257" and serial "0007", and ID
        // 257 is expected for this model.
        assertEquals("00:11:22:33:44:01", intent.getStringExtra("MAC"));
        assertEquals("MPK257", intent.getStringExtra("MODEL"));
        assertEquals("0007", intent.getStringExtra("SERIAL"));
        assertEquals(257, intent.getIntExtra("ID", 0));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void aFoundDeviceIsAddedAndItsBondOpensIt() {
        EnableBluetooth launcher = open("HP60KV-00042");
        ListView list = launcher.findViewById(R.id.list);
        BluetoothDevice found = ShadowBluetoothDevice.newInstance("00:11:22:33:44:99");
        shadowOf(found).setName("TM25R-0100");
        // The discovery broadcasts go out in order: started, found with the new device, finished;
        // then Host.run(100) is called before the rows are counted.
        launcher.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        launcher.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        launcher.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Host.run(100);
        assertEquals(2, list.getAdapter().getCount());

        // Where the found device lands in the list is not fixed, so its row is located by its
        // "TM25R" text.
        int row = rows(list).get(0).contains("TM25R") ? 0 : 1;
        // Checking the row first marks which device the bond-state broadcast should open; once the
        // device reports BOND_BONDED, Main starts with its MAC and ID 25.
        list.setItemChecked(row, true);
        shadowOf(found).setBondState(BluetoothDevice.BOND_BONDED);
        launcher.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        Host.run(100);

        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals("00:11:22:33:44:99", intent.getStringExtra("MAC"));
        assertEquals(25, intent.getIntExtra("ID", 0));
    }

    @Test
    public void unpairRemovesTheRowAndTheBond() {
        EnableBluetooth launcher = open("HP60KV-00042", "MPK257-0007");
        ListView list = launcher.findViewById(R.id.list);
        // Measure and layout give the ListView real child views; without them getChildAt(0) has no
        // row to click.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(0);
        String unpaired = rows(list).get(0);
        // Unpair asks for confirmation in a dialog, and only its yes button removes the row.
        row.findViewById(R.id.bt_unpair).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_yes).performClick();
        assertEquals(1, list.getAdapter().getCount());
        // the next launch lists only the device still bonded
        List<String> next = rows((ListView) Robolectric.buildActivity(EnableBluetooth.class).setup().get().findViewById(R.id.list));
        assertEquals(1, next.size());
        assertTrue(!next.get(0).equals(unpaired));
    }
}
