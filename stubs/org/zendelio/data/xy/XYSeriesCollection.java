/* Stand-in for the chart library's series collection (the library is served by no registry). */
package org.zendelio.data.xy;

import org.zendelio.chart.event.ChartChangeListener;

import java.util.ArrayList;
import java.util.List;

public class XYSeriesCollection implements XYDataset, ChartChangeListener {
    private final List<XYSeries> series = new ArrayList<XYSeries>();
    private ChartChangeListener listener;

    public void addSeries(XYSeries s) {
        series.add(s);
        s.setChangeListener(this);
        chartChanged();
    }

    @Override
    public List<XYSeries> getSeries() {
        return series;
    }

    @Override
    public void setChangeListener(ChartChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void chartChanged() {
        if (listener != null) {
            listener.chartChanged();
        }
    }
}
