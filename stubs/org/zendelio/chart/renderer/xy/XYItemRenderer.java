/* Stand-in for the chart library's line renderer (the library is served by no registry). */
package org.zendelio.chart.renderer.xy;

import android.graphics.Color;

import org.zendelio.graphics.PaintType;

import java.util.HashMap;
import java.util.Map;

public class XYItemRenderer {
    private final Map<Integer, PaintType> paints = new HashMap<Integer, PaintType>();
    private final Map<Integer, Float> strokes = new HashMap<Integer, Float>();

    public void setSeriesPaintType(int series, PaintType paint) {
        paints.put(series, paint);
    }

    public void setSeriesStroke(int series, float width) {
        strokes.put(series, width);
    }

    public int getSeriesColor(int series) {
        PaintType paint = paints.get(series);
        return paint == null ? Color.DKGRAY : paint.getColor();
    }

    public float getSeriesStroke(int series) {
        Float width = strokes.get(series);
        return width == null ? 1f : width;
    }
}
