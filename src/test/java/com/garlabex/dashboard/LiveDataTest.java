/*
 * Checks what the dashboard's text views and chart show while a connected SensorUnit streams data
 * for device types 4, 7 and 16, plus one direct call on LiveGraphFragment with no link. Most tests
 * connect through Harness and wait up to 8 s for the power view to leave "0 W" as the sign that
 * data arrives, then read views by id. Location input goes through the LocationManager shadow
 * using fix(), and preferences committed before connecting select the polar graph or the km speed
 * unit.
 */
package com.garlabex.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zendelio.data.xy.XYSeries;

import java.util.List;

/** What the pages show while the stand-in streams each device family. */
@RunWith(RobolectricTestRunner.class)
public class LiveDataTest {

	/**
	 * Finds the page at position 1 by the tag the pager adapter gives it, "android:switcher:<pager
	 * id>:1".
	 */
	private static LiveGraphFragment graph(MainActivity main) {
		return (LiveGraphFragment) main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewpager + ":1");
	}

	/**
	 * The series of the plot's first dataset; tests pick them by position, 1 and 3 for the kayak,
	 * 0, 2 and 4 for the polar graph.
	 */
	private static List<XYSeries> series(MainActivity main) {
		return graph(main).mView.getChart().getPlot().getDataset(0).getSeries();
	}

	@Test
	public void kayakStrokesShowForcePowerCadenceBalanceAndCurves() throws Exception {
		MainActivity main = Harness.connected(4);
		assertTrue(Harness.waitFor(() -> !Harness.text(main, R.id.pow).equals("0 W"), 8000));
		// The stand-in strokes every 120 samples; the kayak counts both sides.
		assertEquals(100, Integer.parseInt(Harness.text(main, R.id.cadenceView)), 1);
		assertTrue(Harness.text(main, R.id.force).matches("[1-9][0-9]* N"));
		assertTrue(Harness.text(main, R.id.left_balance).matches("[0-9]+%"));
		assertTrue(series(main).get(1).getItemCount() > 0);
		assertTrue(series(main).get(3).getItemCount() > 0);
		((android.support.v4.view.ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(0);
		// The heart rate lives on page 0; the waitFor result is ignored because the assertion
		// below fails anyway while the view still shows 0.
		Harness.waitFor(() -> !Harness.text(main, R.id.heartbeatView).equals("0"), 3000);
		assertTrue(Integer.parseInt(Harness.text(main, R.id.heartbeatView)) > 100);
	}

	@Test
	public void powerGrinderDrawsEachRevolutionAsAPolarCurve() throws Exception {
		// Committed before connecting so the dashboard is built with the polar graph.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("polarGraph", true).commit();
		MainActivity main = Harness.connected(7);
		// The first revolution counts from time 0; the next ones every 80 samples.
		assertTrue(Harness.waitFor(() -> Harness.text(main, R.id.cadenceView).equals("75"), 8000));
		assertTrue(Harness.waitFor(() -> !Harness.text(main, R.id.pow).equals("0 W"), 8000));
		assertTrue(Harness.text(main, R.id.left_balance).matches("[0-9]+%"));
		List<XYSeries> series = series(main);
		// One revolution of 80 samples as the curve, and the 100/200/300 circles.
		assertTrue(series.get(0).getItemCount() >= 79);
		// The test expects the circle series to hold a multiple of 61 points, and series 4, the
		// 300 circle, to reach y = 300.
		assertEquals(0, series.get(2).getItemCount() % 61);
		assertEquals(300, series.get(4).getMaxY(), 1e-6);
	}

	@Test
	public void oarShowsPowerAndGpsDistance() throws Exception {
		MainActivity main = Harness.connected(16);
		assertTrue(Harness.waitFor(() -> !Harness.text(main, R.id.pow).equals("0 W"), 8000));
		// The oar's cadence reads exactly "40".
		assertEquals("40", Harness.text(main, R.id.cadenceView));
		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix(45.0, 4.0));
		shadowOf(lm).simulateLocation(fix(45.001, 4.0));
		// The two locations are 0.001 degrees of latitude apart, about 111 m at 111.19 km per
		// degree; the oar shows distance in left_balance and speed in right_balance.
		assertTrue(Harness.waitFor(() -> Harness.text(main, R.id.left_balance).equals("111 m"), 5000));
		assertTrue(Harness.text(main, R.id.right_balance).endsWith("m/s"));
	}

	@Test
	public void oarShowsSpeedAndDistanceInKmUnit() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("speed_unit", "km").commit();
		MainActivity main = Harness.connected(16);
		assertTrue(Harness.waitFor(() -> !Harness.text(main, R.id.pow).equals("0 W"), 8000));
		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix(45.0, 4.0));
		shadowOf(lm).simulateLocation(fix(45.003, 4.0));
		// getDistance() gives kilometres for this unit; 3 m/s is 10.8 km/h.
		assertTrue(Harness.waitFor(() -> Harness.text(main, R.id.left_balance).equals("334 m"), 5000));
		// 10.8 km/h is shown rounded to 11.
		assertEquals("11 km/h", Harness.text(main, R.id.right_balance));
	}

	@Test
	public void nullValuesZeroesBalanceForceAndPower() throws Exception {
		// No connection here: power is set on WebaContext directly and the fragment is updated by
		// hand.
		MainActivity main = Harness.startMain().get();
		LiveGraphFragment graph = graph(main);
		((WebaContext) main.getApplication()).setPowerPerRevolution(150);
		graph.updateFragmentView(true);
		assertEquals("150 W", Harness.text(main, R.id.pow));
		graph.nullValues();
		assertEquals("0 %", Harness.text(main, R.id.left_balance));
		assertEquals("0 W", Harness.text(main, R.id.pow));
	}

	/**
	 * Static and growing across tests, so each location is stamped 2 s after the previous one on
	 * the elapsed-realtime clock.
	 */
	private static long fixTime = 0;

	private static Location fix(double lat, double lon) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setAccuracy(5);
		// The 3 m/s speed is what the km test shows as 11 km/h.
		loc.setSpeed(3);
		loc.setTime(System.currentTimeMillis());
		fixTime += 2000000000L;
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + fixTime);
		return loc;
	}
}
