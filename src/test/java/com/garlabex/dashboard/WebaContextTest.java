/*
 * Checks WebaContext rules, mostly from a fresh app state through app(): getWorkoutTrend against
 * the requested power, the exact bytes the private static writeCoeffOAR sends over the link,
 * calcDistance, and the pace derived from a location's speed when displayPace is on.
 */
package com.garlabex.dashboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.PipedInputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

/** WebaContext's rules: the power band and trend, the 0071 frame, distance and pace. */
@RunWith(RobolectricTestRunner.class)
public class WebaContextTest {

	private static WebaContext app() throws Exception {
		Harness.freshProcess();
		return (WebaContext) RuntimeEnvironment.getApplication();
	}

	@Test
	public void trendFollowsThePowerBand() throws Exception {
		WebaContext app = app();
		app.setPowerRequested(200);
		// Pairs of {power, expected trend} with 200 W requested: 200 gives 0, 211 gives 1, 189
		// gives 2, while 210 and 190 give -1.
		long[][] cases = {{200, 0}, {211, 1}, {189, 2}, {210, -1}, {190, -1}};
		for (long[] c : cases) {
			app.setPowerPerRevolution(c[0]);
			assertEquals("power " + c[0], c[1], app.getWorkoutTrend());
		}
		// A negative request gives -1 even at 500 W; a request of 0 with 5 W gives 1.
		app.setPowerRequested(-1);
		app.setPowerPerRevolution(500);
		assertEquals(-1, app.getWorkoutTrend());
		app.setPowerRequested(0);
		app.setPowerPerRevolution(5);
		assertEquals(1, app.getWorkoutTrend());
	}

	@Test
	public void theCoefficientFrameCarriesSignsSevenBitGroupsAndZeroValues() throws Exception {
		Harness.pairDevice(16);
		// The pipe that receives what the app writes to the socket; no SensorUnit reads it, so
		// everything sent stays in it.
		PipedInputStream sink = shadowOf(Harness.socket()).getOutputStreamSink();
		MainActivity main = Harness.startMain().get();
		((WebaContext) main.getApplication()).startSpecific(Harness.SENSOR_ADDRESS, null);
		assertTrue(Harness.waitFor(() -> ((WebaContext) main.getApplication()).isConnected(), 3000));
		// Reached by reflection because the method is private; invoke with null since it is
		// static.
		Method write = WebaContext.class.getDeclaredMethod("writeCoeffOAR", double.class, double.class,
				double.class, double.class, double.class, double.class);
		write.setAccessible(true);
		write.invoke(null, 1.5, -0.25, 0.1, 0.0, 500.0, -2.0);
		// Reads all bytes written so far, including any sent at connect, and keeps the last 31 as
		// the frame.
		byte[] all = new byte[sink.available()];
		sink.read(all);
		byte[] frame = Arrays.copyOfRange(all, all.length - 31, all.length);
		assertArrayEquals(new byte[] {0, 0, 7, 1, 0, 3, 0, 0, 9, 19, 112, 1, 0, 1, 67, 40, 0, 0, 0, 78, 16,
				0, 0, 0, 0, 0, 3, 116, 127, 126, -1}, frame);
	}

	@Test
	public void distanceIsGreatCircleKilometresAndPaceIsSecondsPer500Metres() throws Exception {
		WebaContext app = app();
		// One degree of latitude is about 111.19 km, checked to 0.01.
		assertEquals(111.19, app.calcDistance(45, 4, 46, 4), 0.01);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("displayPace", true).commit();
		// Rereads the settings so displayPace takes effect.
		app.initSettings();
		android.location.Location fix = new android.location.Location("gps");
		fix.setAccuracy(3);
		fix.setSpeed(4);
		// Gives WebaContext a main-looper Handler before the location is delivered.
		app.setHandler(new android.os.Handler(android.os.Looper.getMainLooper()));
		app.onLocationChanged(fix);
		// At 4 m/s, 500 m takes 500 / 4 = 125 s.
		assertEquals(125, app.getVelocity(), 1e-9);
	}
}
