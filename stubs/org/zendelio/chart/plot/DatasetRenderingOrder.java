/* Stand-in for the chart library's rendering order (the library is served by no registry). */
package org.zendelio.chart.plot;

/** REVERSE draws the last series first, so the first series ends up on top. */
public enum DatasetRenderingOrder {
    FORWARD, REVERSE
}
