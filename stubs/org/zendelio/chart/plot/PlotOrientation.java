/* Stand-in for the chart library's plot orientation (the library is served by no registry). */
package org.zendelio.chart.plot;

public enum PlotOrientation {
    VERTICAL
}
