/* Stand-in for the chart library's chart factory (the library is served by no registry). */
package org.zendelio.chart;

import org.zendelio.chart.plot.PlotOrientation;
import org.zendelio.chart.plot.XYPlot;
import org.zendelio.data.xy.XYDataset;

public class ChartFactory {
    /** Titles, labels, legend, tooltips and URLs are not drawn by this stand-in. */
    public static AFreeChart createXYLineChart(String title, String xAxisLabel, String yAxisLabel,
            XYDataset dataset, PlotOrientation orientation, boolean legend, boolean tooltips, boolean urls) {
        XYPlot plot = new XYPlot();
        if (dataset != null) {
            plot.setDataset(0, dataset);
        }
        return new AFreeChart(plot);
    }
}
