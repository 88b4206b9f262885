/*
 * Stand-in for the chart library's change notification (the library is served by no registry).
 * A series tells its collection, the collection its plot, the plot its chart, the chart its view.
 */
package org.zendelio.chart.event;

public interface ChartChangeListener {
    void chartChanged();
}
