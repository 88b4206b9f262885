/* Stand-in for the chart library's value axis (the library is served by no registry). */
package org.zendelio.chart.axis;

public class ValueAxis {
    /** Share of the range added on each side by setRangeWithMargins. */
    private static final double MARGIN = 0.05;
    private double lower = 0;
    private double upper = 1;

    public void setRange(double lower, double upper) {
        this.lower = lower;
        this.upper = upper;
    }

    public void setRangeWithMargins(double lower, double upper) {
        double margin = (upper - lower) * MARGIN;
        setRange(lower - margin, upper + margin);
    }

    public double getLowerBound() {
        return lower;
    }

    public double getUpperBound() {
        return upper;
    }

    /** Axes are never drawn here; the app only hides them. */
    public void setVisible(boolean visible) {
    }

    public void setAxisLineVisible(boolean visible) {
    }
}
