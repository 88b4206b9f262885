package com.garlabex.chartview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import org.zendelio.chart.AFreeChart;
import org.zendelio.chart.event.ChartChangeListener;

/**
 * View that shows an {@link AFreeChart}. The chart tells this view when its data change, and the
 * view then redraws itself. A maximum draw size of 0 or less means no limit.
 */
public class ChartView extends View implements ChartChangeListener {

	private AFreeChart chart;
	private int maximumDrawWidth;
	private int maximumDrawHeight;

	public ChartView(Context context) {
		super(context);
	}

	public void setChart(AFreeChart chart) {
		this.chart = chart;
		chart.setChangeListener(this);
		invalidate();
	}

	public AFreeChart getChart() {
		return chart;
	}

	public void setMaximumDrawWidth(int width) {
		maximumDrawWidth = width;
	}

	public void setMaximumDrawHeight(int height) {
		maximumDrawHeight = height;
	}

	@Override
	public void chartChanged() {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (maximumDrawWidth > 0) width = Math.min(width, maximumDrawWidth);
		if (maximumDrawHeight > 0) height = Math.min(height, maximumDrawHeight);
		if (chart != null && width > 0 && height > 0) {
			chart.draw(canvas, new RectF(0, 0, width, height));
		}
	}
}
