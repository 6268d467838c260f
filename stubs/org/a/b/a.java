// Stands in for the chart library (AChartEngine) the app calls under the short names org.a.*:
// CategorySeries, the values a dial shows.
package org.a.b;

import java.util.ArrayList;
import java.util.List;

/** CategorySeries. */
public class a {
    private final String title;
    private final List<String> categories = new ArrayList<>();
    private final List<Double> values = new ArrayList<>();

    public a(String title) {
        this.title = title;
    }

    /** add(category, value). */
    public synchronized void a(String category, double value) {
        categories.add(category);
        values.add(value);
    }

    /** set(index, category, value). */
    public synchronized void a(int index, String category, double value) {
        categories.set(index, category);
        values.set(index, value);
    }

    /** clear. */
    public synchronized void a() {
        categories.clear();
        values.clear();
    }

    public synchronized int getItemCount() {
        return values.size();
    }

    public synchronized double getValue(int index) {
        return values.get(index);
    }
}
