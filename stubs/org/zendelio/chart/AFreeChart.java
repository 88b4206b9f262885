/* Stand-in for the chart library's chart (the library is served by no registry). */
package org.zendelio.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.zendelio.chart.event.ChartChangeForwarder;
import org.zendelio.chart.plot.XYPlot;
import org.zendelio.graphics.PaintType;

public class AFreeChart extends ChartChangeForwarder {
    private final XYPlot plot;
    private PaintType backgroundPaint;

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

    public void draw(Canvas canvas, RectF area) {
        if (backgroundPaint != null) {
            Paint paint = new Paint();
            paint.setColor(backgroundPaint.getColor());
            canvas.drawRect(area, paint);
        }
        plot.draw(canvas, area);
    }
}
