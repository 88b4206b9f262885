/*
 * Exercises the connection lifecycle of MainActivity and WebaContext: connecting and disconnecting
 * through the scan menu item, restarting a live link, a refused socket connect, and a link lost
 * when the paired SensorUnit stops. Each test builds its state through Harness, which resets the
 * app's static fields, pairs the device on the shared RFCOMM socket and picks it in
 * DeviceListActivity. The tests then idle or poll the main looper in real time so that background
 * threads can deliver results before toasts, view visibility and isConnected() are asserted.
 */
package com.garlabex.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import com.garlabex.io.BluetoothTransferService;

import java.io.IOException;

import standin.SensorUnit;

/** Connect and disconnect through the dashboard's menu; a failed connect; a lost link. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

	@Test
	public void connectsThroughTheMenuThenDisconnects() throws Exception {
		SensorUnit sensor = Harness.pairSensor(4);
		MainActivity main = Harness.startMain().get();
		RoboMenu menu = new RoboMenu(main);
		// The options menu must be built into this RoboMenu before connecting, so that the scan
		// item whose icon tint is checked later exists in it.
		main.onCreateOptionsMenu(menu);
		Harness.connect(main);
		// Gives the connected toast, the record button change and the commands written to the
		// sensor time to reach the main thread.
		Harness.idle(300);
		assertTrue(ShadowToast.showedToast("Connected to " + Harness.SENSOR_ADDRESS));
		assertEquals(View.VISIBLE, main.findViewById(R.id.recordButton).getVisibility());
		// The SensorUnit keeps each command it received, and "0026" is expected among them once
		// connected.
		assertTrue(sensor.getCommands().contains("0026"));
		// The connect icon is tinted while connected.
		assertTrue(menu.findItem(R.id.scan).getIcon().getColorFilter() != null);

		// While connected, scan disconnects instead of opening the device list, as the assertions
		// below show.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.scan));
		Harness.idle(100);
		assertFalse(((WebaContext) main.getApplication()).isConnected());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.recordButton).getVisibility());
		assertEquals(null, menu.findItem(R.id.scan).getIcon().getColorFilter());
		sensor.stop();
	}

	@Test
	public void startingAgainStopsThePreviousLink() throws Exception {
		MainActivity main = Harness.connected(4);
		// The running service is kept before start() replaces it, so its state can be read
		// afterwards.
		BluetoothTransferService previous = Harness.transferService();
		((WebaContext) main.getApplication()).start();
		assertEquals(BluetoothTransferService.STATE_NONE, previous.getState());
	}

	@Test
	public void failedConnectToasts() throws Exception {
		Harness.pairSensor(4);
		// The host's socket refuses a connect once it is closed.
		Harness.socket().close();
		// The shadow socket's connect then throws this IOException, which the app reports with the
		// toast below.
		shadowOf(Harness.socket()).setConnectException(new IOException("refused"));
		MainActivity main = Harness.startMain().get();
		Harness.pick(main);
		// Connecting runs off the main thread, so the toast is polled for up to 3 s instead of
		// asserted at once.
		assertTrue(Harness.waitFor(() -> ShadowToast.showedToast("Unable to connect device"), 3000));
		assertFalse(((WebaContext) main.getApplication()).isConnected());
	}

	@Test
	public void lostLinkToasts() throws Exception {
		SensorUnit sensor = Harness.pairSensor(4);
		MainActivity main = Harness.startMain().get();
		Harness.connect(main);
		// Stopping the SensorUnit while the link is up ends its streams, which the app reports as
		// a lost connection.
		sensor.stop();
		assertTrue(Harness.waitFor(() -> ShadowToast.showedToast("Device connection was lost"), 5000));
		assertFalse(((WebaContext) main.getApplication()).isConnected());
	}
}
