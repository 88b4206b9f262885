/* Stand-in for the chart library's series collection (the library is served by no registry). */
package org.zendelio.data.xy;

import org.zendelio.chart.event.ChartChangeForwarder;

import java.util.ArrayList;
import java.util.List;

public class XYSeriesCollection extends ChartChangeForwarder implements XYDataset {
    private final List<XYSeries> series = new ArrayList<XYSeries>();

    public void addSeries(XYSeries s) {
        series.add(s);
        s.setChangeListener(this);
        chartChanged();
    }

    @Override
    public List<XYSeries> getSeries() {
        return series;
    }
}
