/* Stand-in for the chart library's chart (the library is served by no registry). */
package org.zendelio.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.zendelio.chart.event.ChartChangeListener;
import org.zendelio.chart.plot.XYPlot;
import org.zendelio.graphics.PaintType;

public class AFreeChart implements ChartChangeListener {
    private final XYPlot plot;
    private PaintType backgroundPaint;
    private ChartChangeListener listener;

    public AFreeChart(XYPlot plot) {
        this.plot = plot;
        plot.setChangeListener(this);
    }

    public XYPlot getPlot() {
        return plot;
    }

    public void setBackgroundPaintType(PaintType paint) {
        backgroundPaint = paint;
    }

    public void setChangeListener(ChartChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void chartChanged() {
        if (listener != null) {
            listener.chartChanged();
        }
    }

    public void draw(Canvas canvas, RectF area) {
        if (backgroundPaint != null) {
            Paint paint = new Paint();
            paint.setColor(backgroundPaint.getColor());
            canvas.drawRect(area, paint);
        }
        plot.draw(canvas, area);
    }
}
