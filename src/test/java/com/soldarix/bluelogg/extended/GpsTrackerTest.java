/*
 * Drives GpsTracker under Robolectric with location permissions granted and the GPS provider
 * enabled. Each test calls startUpdates, then feeds a location, lets time pass or turns location
 * off. It then checks the result codes the tracker hands its callback, the last data it handed
 * over and the dialogs it shows.
 */
package com.soldarix.bluelogg.extended;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import com.soldarix.bluelogg.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GpsTrackerTest {
    private Activity activity;
    /**
     * Every result code the callback receives is kept in order, while fix keeps only the data from
     * the latest call.
     */
    private final List<Integer> results = new ArrayList<>();
    private String[] fix;
    private GpsTracker tracker;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Location is switched on both in the secure settings and in the shadow LocationManager,
        // and the third test clears only the setting to make startUpdates fail.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "network,gps");
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        tracker = new GpsTracker((result, data) -> { results.add(result); fix = data; }, activity);
    }

    /**
     * Reads the text of a view in a dialog; the id must name a TextView there.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aFixIsTruncatedToSixDecimalsAndShown() {
        assertTrue(tracker.startUpdates());
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(-46.6333339);
        location.setLatitude(-23.5505199);
        location.setAltitude(812.9);
        location.setAccuracy(4f);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling the main looper runs whatever the simulated location queued before the results
        // are checked.
        shadowOf(activity.getMainLooper()).idle();

        // 0 comes first in both tests that start updates, followed here by 1 for the fix and in
        // the next test by 2 when the user gives up.
        assertEquals(List.of(0, 1), results);
        // Digits past the sixth decimal are cut, not rounded: -46.6333339 becomes -46.633333 and
        // -23.5505199 becomes -23.550519, where rounding would give ...334 and ...520. Altitude
        // 812.9 is cut to 812, and accuracy 4f prints as 4.0.
        assertArrayEquals(new String[]{"-46.633333", "-23.550519", "812", "4.0"}, fix);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("812 m", text(shown, R.id.altitude));
        assertEquals("\u00B14.0 m", text(shown, R.id.accuracy));
    }

    @Test
    public void withoutAFixTheUserChoosesToWaitOrGiveUp() {
        tracker.startUpdates();
        // With no location fed, 30 seconds of looper time bring up the timeout dialog.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Dialog timeout = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.gps_timeout), text(timeout, R.id.dlg_title));

        // Choosing yes keeps waiting, and another 30 seconds bring up a new timeout dialog instead
        // of the first one again.
        timeout.findViewById(R.id.btn_yes).performClick();
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != timeout && again.isShowing());

        // Choosing no ends the wait: the callback gets 2 with null data, and the dialog closes.
        again.findViewById(R.id.btn_no).performClick();
        assertEquals(List.of(0, 2), results);
        assertNull(fix);
        assertFalse(again.isShowing());
    }

    @Test
    public void withGpsOffTheLocationSettingsOpen() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, null);
        // With location off, startUpdates returns false and opens the location source settings
        // screen, and the callback is never called.
        assertFalse(tracker.startUpdates());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(results.isEmpty());
    }
}
