// Stands in for the chart library (AChartEngine) the app calls under the short names org.a.*:
// XYMultipleSeriesDataset, the lines of one XY chart.
package org.a.b;

import java.util.ArrayList;
import java.util.List;

/** XYMultipleSeriesDataset. */
public class d {
    private final List<e> series = new ArrayList<>();

    /** addSeries. */
    public synchronized void a(e s) {
        series.add(s);
    }

    public synchronized int getSeriesCount() {
        return series.size();
    }

    public synchronized e getSeriesAt(int index) {
        return series.get(index);
    }
}
