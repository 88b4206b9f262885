/*
 * Builds PolarGraphView directly with the numbers 4 and 7 and inspects the series of its chart's
 * first dataset. With 4, series 0 holds the live points and series 1 the history. With 7 and the
 * polar switch on, series 2 and 3 are filled by drawScale, and series 0 and 1 hold curves. The
 * last test checks that adding a sample invalidates the view and that it can draw.
 */
package com.garlabex.chartview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;

import com.garlabex.dashboard.Harness;
import com.garlabex.dashboard.WebaContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zendelio.chart.plot.XYPlot;
import org.zendelio.data.xy.XYSeries;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The live graph: the kayak's live and history series, the grinder's polar curve, redraws. */
@RunWith(RobolectricTestRunner.class)
public class GraphTest {

	private static WebaContext app() {
		return (WebaContext) RuntimeEnvironment.getApplication();
	}

	/**
	 * Every check reads dataset 0, so the tests depend on the order of the series within it.
	 */
	private static List<XYSeries> series(PolarGraphView view) {
		return view.getChart().getPlot().getDataset(0).getSeries();
	}

	@Test
	public void kayakKeepsThreeLiveAndUpTo350HistoryPointsAndRescalesAtAStrokeEnd() throws Exception {
		Harness.freshProcess();
		PolarGraphView view = new PolarGraphView(app(), (short) 4);
		for (int i = 0; i < 400; i++) {
			// The first value cycles from 0 to 99, and the third and fourth equal i; no sample
			// ends a stroke.
			view.drawDataSample(i % 100, 50, i, i, false, false);
		}
		assertEquals(3, series(view).get(0).getItemCount());
		// After 400 samples the history holds x from 50 to 399. The stroke-end sample at 400 then
		// pushes 50 out, which is why the lower bound is 51.
		assertEquals(350, series(view).get(1).getItemCount());
		view.drawDataSample(250, 50, 400, 400, true, false);
		assertEquals(0, series(view).get(0).getItemCount());
		XYPlot plot = view.getChart().getPlot();
		// History x runs 51..400 and the peak force 250 sets the top; small margins are added.
		assertEquals(51, plot.getDomainAxis().getLowerBound(), 1e-9);
		// 410 is the last x, 400, plus 10, and 270 is the peak, 250, plus 20.
		assertEquals(410, plot.getDomainAxis().getUpperBound(), 1e-9);
		assertEquals(270, plot.getRangeAxis().getUpperBound(), 1e-9);
	}

	@Test
	public void grinderPolarPlotHasCirclesAndTurnsTheForcesIntoACurve() throws Exception {
		Harness.freshProcess();
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("polarGraph", true).commit();
		// initSettings rereads preferences, so the polarGraph switch written just above applies
		// before the view is built.
		app().initSettings();
		PolarGraphView view = new PolarGraphView(app(), (short) 7);
		view.drawScale();
		assertEquals(61, series(view).get(2).getItemCount());
		assertEquals(200, series(view).get(3).getMaxY(), 1e-9);
		List<Double> forces = new ArrayList<Double>(Arrays.asList(100.0, 100.0, 100.0, 100.0));
		// The app receives a copy, so the test's own list stays unchanged.
		app().setForcesList(new ArrayList<Double>(forces));
		view.drawDatasetPg(true, false);
		XYSeries curve = series(view).get(0);
		assertEquals(4, curve.getItemCount());
		// The first sample points straight up, the next a quarter turn clockwise.
		assertEquals(0, curve.getX(0), 1e-6);
		assertEquals(100, curve.getY(0), 1e-6);
		// With four equal forces of 100, the points lie on a circle of radius 100: (0, 100) first,
		// then (100, 0) a quarter turn on.
		assertEquals(100, curve.getX(1), 1e-3);
		assertEquals(0, series(view).get(1).getItemCount());
		view.drawDatasetPg(true, false);
		// Series 1 is empty after the first draw and holds four points after the second, so it
		// carries the earlier curve.
		assertEquals(4, series(view).get(1).getItemCount());
	}

	@Test
	public void aChangedSeriesRedrawsTheView() throws Exception {
		Harness.freshProcess();
		PolarGraphView view = new PolarGraphView(app(), (short) 4);
		// Given a 200 by 100 size, so that the draw below has a non-zero area.
		view.layout(0, 0, 200, 100);
		// Clears the invalidations from construction and layout, so only the sample can set the
		// flag.
		shadowOf(view).clearWasInvalidated();
		view.drawDataSample(10, 20, 1, 1, false, false);
		assertTrue(shadowOf(view).wasInvalidated());
		Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		// Draws into a bitmap of the same size; the test passes if this does not throw.
		view.draw(new Canvas(bitmap));
	}
}
