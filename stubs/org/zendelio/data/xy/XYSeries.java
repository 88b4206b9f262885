/*
 * Stand-in for the chart library's XY series (the library is served by no registry): points kept
 * in the order added, the oldest dropped past the maximum item count.
 */
package org.zendelio.data.xy;

import org.zendelio.chart.event.ChartChangeListener;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
    private final String key;
    private final List<double[]> points = new ArrayList<double[]>();
    private int maximumItemCount = Integer.MAX_VALUE;
    private ChartChangeListener listener;

    /** Points are never sorted here; the flags are kept for the callers' sake only. */
    public XYSeries(String key, boolean autoSort, boolean allowDuplicateXValues) {
        this.key = key;
    }

    public void setMaximumItemCount(int maximum) {
        maximumItemCount = maximum;
        trim();
    }

    public void add(double x, double y) {
        points.add(new double[] {x, y});
        trim();
        fireChanged();
    }

    public void clear() {
        if (!points.isEmpty()) {
            points.clear();
            fireChanged();
        }
    }

    public int getItemCount() {
        return points.size();
    }

    public double getX(int index) {
        return points.get(index)[0];
    }

    public double getY(int index) {
        return points.get(index)[1];
    }

    public double getMinX() {
        return bound(0, true);
    }

    public double getMaxX() {
        return bound(0, false);
    }

    public double getMinY() {
        return bound(1, true);
    }

    public double getMaxY() {
        return bound(1, false);
    }

    void setChangeListener(ChartChangeListener listener) {
        this.listener = listener;
    }

    /** NaN when the series is empty. */
    private double bound(int axis, boolean min) {
        double result = Double.NaN;
        for (double[] p : points) {
            if (Double.isNaN(result) || (min ? p[axis] < result : p[axis] > result)) {
                result = p[axis];
            }
        }
        return result;
    }

    private void trim() {
        while (points.size() > maximumItemCount) {
            points.remove(0);
        }
    }

    private void fireChanged() {
        if (listener != null) {
            listener.chartChanged();
        }
    }
}
