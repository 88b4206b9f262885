/* Stand-in for the chart library's value axis (the library is served by no registry). */
package org.zendelio.chart.axis;

public class ValueAxis {
    /** Share of the range added on each side by setRangeWithMargins. */
    private static final double MARGIN = 0.05;
    private double lower = 0;
    private double upper = 1;
    private boolean visible = true;
    private boolean axisLineVisible = true;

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

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setAxisLineVisible(boolean visible) {
        axisLineVisible = visible;
    }

    public boolean isAxisLineVisible() {
        return axisLineVisible;
    }
}
