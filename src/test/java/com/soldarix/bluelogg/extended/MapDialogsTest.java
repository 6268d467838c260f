/*
 * Opens the map dialog on a point, takes a snapshot and checks that the map closes and that a
 * preview titled with the snapshot string appears. It also checks that the saved JPEG shows a red
 * pin just above its centre and that the new-picture button deletes the file. Native graphics mode
 * gives decoded Bitmaps real pixels, so the image can be inspected.
 */
package com.soldarix.bluelogg.extended;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.TextView;

import com.soldarix.bluelogg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapDialogsTest {

    /**
     * Looks for a strongly red pixel (red above 180, green and blue below 100) in a strip 17
     * pixels wide and 40 high that ends just above (cx, cy). For cx = cy = 200 that covers x
     * 192..208 and y 160..199.
     */
    private static boolean redNear(Bitmap b, int cx, int cy) {
        for (int x = cx - 8; x <= cx + 8; x++)
            for (int y = cy - 40; y < cy; y++) {
                int c = b.getPixel(x, y);
                if (Color.red(c) > 180 && Color.green(c) < 100 && Color.blue(c) < 100)
                    return true;
            }
        return false;
    }

    @Test
    public void aSnapshotOfThePointIsSavedAndThenShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File snapshot = new File(activity.getFilesDir(), "map.jpg");
        new MapDialogs(activity).openMap(snapshot, new GpsLocation("T1", -46.63, -23.55, "812", "4.0"));
        Dialog map = ShadowDialog.getLatestDialog();
        // The looper is idled after opening and again after the click, so queued work finishes
        // before each step.
        shadowOf(activity.getMainLooper()).idle();

        map.findViewById(R.id.btn_snapshot).performClick();
        shadowOf(activity.getMainLooper()).idle();

        assertFalse(map.isShowing());
        // The map fragment is removed along with its dialog.
        assertNull(activity.getFragmentManager().findFragmentById(R.id.map));
        Dialog preview = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.snapshot), ((TextView) preview.findViewById(R.id.dlg_title)).getText().toString());
        // The camera is on the point: the default pin stands just above the centre
        Bitmap image = BitmapFactory.decodeFile(snapshot.getPath());
        assertTrue(redNear(image, image.getWidth() / 2, image.getHeight() / 2));

        preview.findViewById(R.id.btn_new_picture).performClick();
        // Asking for a new picture deletes the saved snapshot.
        assertFalse(snapshot.exists());
    }
}
