/*
 * Runs the whole app from the manifest's launcher activity to one instrument's screen, then dumps
 * what that screen shows. The launcher's list is searched for the row that names both the wanted
 * model and the wanted serial, and that row is checked and clicked. The activity it starts is
 * built from the recorded intent, and Host.run lets it poll before the texts are printed and the
 * decor view is drawn into a bitmap.
 */
package com.soldarix.bluelogg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.soldarix.bluelogg.host.Host;
import com.soldarix.bluelogg.host.ShadowLinkedDevice;
import com.soldarix.bluelogg.host.ShadowPictureCamera;
import com.soldarix.bluelogg.host.ShadowSilentRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app as a person would, against the instrument stand-ins. Bonds one stand-in
 * of each instrument, opens the launcher activity named in the manifest, picks the device given as
 * -Ddevice=NAME-SERIAL, lets the screen connect and poll for -Dseconds, then prints the texts on
 * screen and saves a PNG of it in target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLinkedDevice.class, ShadowPictureCamera.class, ShadowSilentRecorder.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    // Every name is MODEL-SERIAL; the serial is what follows the last "-", so a model that itself
    // contains "-" still splits correctly.
    static final String[] DEVICES = {"MD15KVR-00042", "MPK256-00042", "MPK257-00042", "MD10KVR-00042",
            "HP60KV-00042", "TM25R-00042", "HP80KV-00042", "MD10KVx-00042", "EM4058-00042"};

    @Test
    public void start() throws Exception {
        // With no system properties given, the run uses HP60KV-00042 for 10 seconds.
        String name = System.getProperty("device", "HP60KV-00042");
        long seconds = Long.parseLong(System.getProperty("seconds", "10"));
        Host.bond(true, DEVICES);

        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity launcher = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
        ListView list = launcher.findViewById(R.id.list);
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> row = new ArrayList<>();
            Host.texts(list.getAdapter().getView(i, null, list), row);
            // A row matches only if its joined texts hold both parts. All serials here are 00042,
            // so the model part tells the rows apart: HP60KV-00042 needs "00042" and "HP60KV". If
            // several rows match, the last one wins.
            if (String.join(" ", row).contains(name.substring(name.lastIndexOf('-') + 1))
                    && String.join(" ", row).contains(name.substring(0, name.lastIndexOf('-'))))
                position = i;
        }
        if (position < 0)
            throw new IllegalArgumentException(name + " is not in the launcher's list");
        list.setItemChecked(position, true);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);

        // The click only records the intent it starts; the next screen is built from that intent
        // here.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
        Host.run(seconds * 1000);

        View root = screen.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        Host.texts(root, texts);
        System.out.println("== " + name + " on " + screen.getClass().getSimpleName());
        for (String text : texts)
            System.out.println(text);

        // Width and height are kept at 1 or more because Bitmap.createBitmap rejects zero sizes,
        // which a view that was never laid out would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/start/" + name + ".png");
        // Creates target/start the first time it is needed.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== screen saved to " + out.getPath());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // Looks the class up from the intent's component, so the intent must name that component
        // explicitly.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }
}
