/*
 * Checks Main's connection states for an HP60KV. An answering instrument lights the status LED and
 * moves the message past the opening and connecting stages. Disconnecting and reconnecting from
 * the menu brings back the same message. An instrument that never answers is reported as not
 * responding, and an input stream that closes is reported as a lost connection.
 */
package com.soldarix.bluelogg;

import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldarix.bluelogg.host.Host;
import com.soldarix.bluelogg.host.ShadowLinkedDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLinkedDevice.class)
public class MainTest {

    private Main open(boolean answer) {
        Host.bond(answer, "HP60KV-00042");
        Intent intent = new Intent().putExtra("MAC", "00:11:22:33:44:01").putExtra("SERIAL", "00042")
                .putExtra("MODEL", "HP60KV").putExtra("ID", 60000);
        return Robolectric.buildActivity(Main.class, intent).setup().get();
    }

    private static String message(Main main) {
        return ((TextView) main.findViewById(R.id.lb_user_message)).getText().toString();
    }

    @Test
    public void connectsShowsTheFirstStatusAndReconnects() {
        Main main = open(true);
        Host.run(3000);
        LayerDrawable led = (LayerDrawable) ((ImageView) main.findViewById(R.id.status_led)).getDrawable();
        // Once the connection is up, layer 2 of the LED drawable is fully opaque.
        assertEquals(255, led.getDrawable(2).getAlpha());
        String connected = message(main);
        // The message must have left both the port-opening and the connecting texts behind.
        assertNotEquals(main.getString(R.string.open_port), connected);
        assertNotEquals(main.getString(R.string.connecting), connected);

        shadowOf(main).clickMenuItem(R.id.disconnect);
        Host.run(1000);
        assertEquals(main.getString(R.string.disconnected), message(main));
        shadowOf(main).clickMenuItem(R.id.connect);
        Host.run(3000);
        // After reconnecting, the first status gives the same message it gave the first time.
        assertEquals(connected, message(main));
    }

    @Test
    public void aSilentInstrumentIsReportedNotResponding() {
        Main main = open(false);
        // The silent instrument gets 6000 of Host.run, twice the 3000 in which the answering one
        // connects.
        Host.run(6000);
        assertEquals(main.getString(R.string.not_responding, "HP60KV"), message(main));
    }

    @Test
    public void aDroppedLinkIsReportedLost() throws Exception {
        Main main = open(true);
        Host.run(3000);
        // Closing the feeder ends the link's input, and the sleep gives the reading thread time to
        // notice before the looper runs.
        ShadowLinkedDevice.lastLink.getInputStreamFeeder().close();
        Thread.sleep(300);
        Host.run(500);
        assertEquals(main.getString(R.string.connection_lost), message(main));
    }
}
