/* Stand-in for the chart library's XY dataset (the library is served by no registry). */
package org.zendelio.data.xy;

import org.zendelio.chart.event.ChartChangeListener;

import java.util.List;

public interface XYDataset {
    List<XYSeries> getSeries();

    void setChangeListener(ChartChangeListener listener);
}
