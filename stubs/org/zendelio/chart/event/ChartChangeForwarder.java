/* Stand-in for the chart library's change notification (the library is served by no registry). */
package org.zendelio.chart.event;

/** A part of the chart that hands every change it hears, or makes, on to the part that holds it. */
public abstract class ChartChangeForwarder implements ChartChangeListener {
    private ChartChangeListener listener;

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
