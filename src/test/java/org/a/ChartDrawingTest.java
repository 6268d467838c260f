package org.a;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The chart stand-in draws what it is given: lines inside the axis ranges, a dial's needle at its value. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartDrawingTest {

    private static Bitmap render(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 300);
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static boolean redIn(Bitmap b, int left, int top, int right, int bottom) {
        for (int x = left; x < right; x++)
            for (int y = top; y < bottom; y++) {
                int c = b.getPixel(x, y);
                if (Color.red(c) > 200 && Color.green(c) < 80 && Color.blue(c) < 80)
                    return true;
            }
        return false;
    }

    /** A time chart set up as the ChartFragments do (Y 0..10, margins 25/65/0/10, 400 x 300). */
    private static Bitmap timeChart(double... points) {
        org.a.b.d dataset = new org.a.b.d();
        org.a.c.e renderer = new org.a.c.e();
        org.a.b.e series = new org.a.b.e("Chart");
        dataset.a(series);
        org.a.c.f line = new org.a.c.f();
        line.a(Color.RED);
        line.a(2.0F);
        renderer.a(line);
        renderer.g(false);
        renderer.f(false);
        renderer.e(true);
        renderer.b(0d);
        renderer.c(10d);
        renderer.a(0d);
        renderer.a(new int[]{25, 65, 0, 10});
        for (int i = 0; i < points.length; i += 2)
            series.a(points[i], points[i + 1]);
        return render(a_2.a(RuntimeEnvironment.getApplication(), dataset, renderer, "H:mm:ss"));
    }

    @Test
    public void aFedTimeChartDrawsItsLineInsideTheRanges() {
        Bitmap empty = timeChart();
        // (0,0) to (10 s, 10) then far above the Y range; X runs to the last point (20 s). The plot
        // spans x 65 to 390, y 25 to 267, so (5 s, 5) lies at (146, 146).
        Bitmap fed = timeChart(0, 0, 10000, 10, 20000, 100);
        assertFalse(redIn(empty, 0, 0, 400, 300));
        assertTrue(redIn(fed, 141, 141, 152, 152));
        assertFalse(redIn(fed, 0, 0, 400, 24));
        assertFalse(redIn(fed, 0, 0, 64, 300));
    }

    private static Bitmap dial(double value) {
        org.a.b.a data = new org.a.b.a("VOLTAGE");
        data.a("VOLTAGE", 0d);
        org.a.c.c gauge = new org.a.c.c();
        org.a.c.d needle = new org.a.c.d();
        needle.a(Color.RED);
        gauge.a(needle);
        gauge.a(new int[]{0, 0, 0, 0});
        gauge.a(270d);
        gauge.b(72d);
        gauge.c(0d);
        gauge.d(100d);
        data.a(0, "VOLTAGE", value);
        return render(new b_2(RuntimeEnvironment.getApplication(), new org.a.a.b(data, gauge)));
    }

    @Test
    public void theDialNeedleMovesWithTheValue() {
        // Centre (200, 150): the minimum points left (270 degrees), the maximum right and a little down (72)
        Bitmap low = dial(0);
        Bitmap high = dial(100);
        assertTrue(redIn(low, 120, 145, 160, 155));
        assertFalse(redIn(low, 240, 150, 300, 190));
        assertTrue(redIn(high, 240, 155, 280, 185));
        assertFalse(redIn(high, 120, 145, 160, 155));
    }
}
