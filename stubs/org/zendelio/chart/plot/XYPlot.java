/*
 * Stand-in for the chart library's XY plot (the library is served by no registry): datasets by
 * index, annotations, axes and renderer, drawn as polylines onto an Android Canvas.
 */
package org.zendelio.chart.plot;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import org.zendelio.chart.annotations.XYTextAnnotation;
import org.zendelio.chart.axis.ValueAxis;
import org.zendelio.chart.event.ChartChangeForwarder;
import org.zendelio.chart.renderer.xy.XYItemRenderer;
import org.zendelio.data.xy.XYDataset;
import org.zendelio.data.xy.XYSeries;
import org.zendelio.graphics.PaintType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XYPlot extends ChartChangeForwarder {
    private final Map<Integer, XYDataset> datasets = new TreeMap<Integer, XYDataset>();
    private final List<XYTextAnnotation> annotations = new ArrayList<XYTextAnnotation>();
    private final ValueAxis domainAxis = new ValueAxis();
    private final ValueAxis rangeAxis = new ValueAxis();
    private final XYItemRenderer renderer = new XYItemRenderer();
    private PaintType backgroundPaint;
    private boolean domainZeroBaselineVisible;
    private boolean rangeZeroBaselineVisible;
    private DatasetRenderingOrder order = DatasetRenderingOrder.FORWARD;

    public void setDataset(int index, XYDataset dataset) {
        datasets.put(index, dataset);
        // This stub throws a NullPointerException on a null dataset, because it registers itself
        // as that dataset's listener without a check, whereas the library's plot accepts null for
        // an index.
        dataset.setChangeListener(this);
        chartChanged();
    }

    public XYDataset getDataset(int index) {
        return datasets.get(index);
    }

    public void addAnnotation(XYTextAnnotation annotation) {
        annotations.add(annotation);
        chartChanged();
    }

    public void removeAnnotation(XYTextAnnotation annotation) {
        if (annotations.remove(annotation)) {
            chartChanged();
        }
    }

    public ValueAxis getDomainAxis() {
        return domainAxis;
    }

    public ValueAxis getRangeAxis() {
        return rangeAxis;
    }

    public XYItemRenderer getRenderer() {
        return renderer;
    }

    public void setBackgroundPaintType(PaintType paint) {
        backgroundPaint = paint;
    }

    public void setDomainZeroBaselineVisible(boolean visible) {
        domainZeroBaselineVisible = visible;
    }

    public void setRangeZeroBaselineVisible(boolean visible) {
        rangeZeroBaselineVisible = visible;
    }

    /** Gridlines and crosshair are never drawn here; the app only turns them off. */
    public void setDomainGridlinesVisible(boolean visible) {
    }

    public void setRangeGridlinesVisible(boolean visible) {
    }

    public void setRangeCrosshairVisible(boolean visible) {
    }

    public void setDatasetRenderingOrder(DatasetRenderingOrder order) {
        this.order = order;
    }

    public void draw(Canvas canvas, RectF area) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (backgroundPaint != null) {
            paint.setColor(backgroundPaint.getColor());
            canvas.drawRect(area, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(Color.GRAY);
        if (domainZeroBaselineVisible) {
            float x = mapX(0, area);
            canvas.drawLine(x, area.top, x, area.bottom, paint);
        }
        if (rangeZeroBaselineVisible) {
            float y = mapY(0, area);
            canvas.drawLine(area.left, y, area.right, y, paint);
        }
        for (XYDataset dataset : datasets.values()) {
            List<XYSeries> series = dataset.getSeries();
            for (int n = 0; n < series.size(); n++) {
                // This stub applies the rendering order to the series within each dataset, and
                // always draws the datasets in ascending index order; the library's plot applies
                // this order to the datasets themselves.
                int index = order == DatasetRenderingOrder.REVERSE ? series.size() - 1 - n : n;
                drawSeries(canvas, area, series.get(index), index, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        for (XYTextAnnotation annotation : annotations) {
            canvas.drawText(annotation.getText(), mapX(annotation.getX(), area), mapY(annotation.getY(), area), paint);
        }
    }

    private void drawSeries(Canvas canvas, RectF area, XYSeries series, int index, Paint paint) {
        if (series.getItemCount() < 2) {
            return;
        }
        Path path = new Path();
        path.moveTo(mapX(series.getX(0), area), mapY(series.getY(0), area));
        for (int i = 1; i < series.getItemCount(); i++) {
            path.lineTo(mapX(series.getX(i), area), mapY(series.getY(i), area));
        }
        paint.setColor(renderer.getSeriesColor(index));
        paint.setStrokeWidth(renderer.getSeriesStroke(index));
        canvas.drawPath(path, paint);
    }

    private float mapX(double x, RectF area) {
        double span = domainAxis.getUpperBound() - domainAxis.getLowerBound();
        return (float) (area.left + (x - domainAxis.getLowerBound()) / span * area.width());
    }

    private float mapY(double y, RectF area) {
        double span = rangeAxis.getUpperBound() - rangeAxis.getLowerBound();
        return (float) (area.bottom - (y - rangeAxis.getLowerBound()) / span * area.height());
    }
}
