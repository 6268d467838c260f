// Stands in for the chart library (AChartEngine) the app calls under the short names org.a.*:
// XYSeries, the points of one line.
package org.a.b;

import java.util.ArrayList;
import java.util.List;

/** XYSeries. */
public class e {
    private final String title;
    private final List<double[]> points = new ArrayList<>();

    public e(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /** add(x, y). */
    public synchronized void a(double x, double y) {
        points.add(new double[]{x, y});
    }

    /** getItemCount. */
    public synchronized int g() {
        return points.size();
    }

    /** getX(index). */
    public synchronized double b(int index) {
        return points.get(index)[0];
    }

    public synchronized double getY(int index) {
        return points.get(index)[1];
    }

    /** remove(index). */
    public synchronized void a(int index) {
        points.remove(index);
    }

    /** clear. */
    public synchronized void c() {
        points.clear();
    }
}
