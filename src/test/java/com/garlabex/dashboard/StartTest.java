/*
 * Checks MainActivity's start-up: the three-page view pager opening on page 1, bar heights in dp
 * for the default and xlarge qualifiers, recreation from a saved Bundle after the app's static
 * state is reset, leaving when Bluetooth is unsupported or the enable request is refused, and
 * connecting at start to an address saved in preferences. Harness.startMain() and freshProcess()
 * reset WebaContext's static fields and rerun its onCreate before the activity is built, so each
 * test starts from the same empty state.
 */
package com.garlabex.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/** The start, with and without Bluetooth, on a phone and a tablet. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void opensOnTheLiveGraphPageOfThree() throws Exception {
		MainActivity main = Harness.startMain().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		assertEquals(3, pager.getAdapter().getCount());
		// Page index 1, the live graph, is current at start.
		assertEquals(1, pager.getCurrentItem());
		assertNotNull(main.findViewById(R.id.chronometerView));
		assertEquals(View.VISIBLE, main.findViewById(R.id.chronoBar).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.recordButton).getVisibility());
		float density = main.getResources().getDisplayMetrics().density;
		// 60 dp converted to pixels with +0.5 rounding; at density 2 that is 120 px.
		assertEquals((int) (60 * density + 0.5f), main.findViewById(R.id.chronoBar).getLayoutParams().height);
		android.support.v4.app.Fragment force = ForceFragment.newInstance();
		assertEquals(ForceFragment.class, force.getClass());
	}

	@Test
	public void restoredAfterTheProcessDiedItUpdatesTheShownPages() throws Exception {
		ActivityController<MainActivity> first = Harness.startMain();
		Bundle state = new Bundle();
		// The state is saved before teardown; after freshProcess clears the statics, this Bundle
		// is all that carries over.
		first.saveInstanceState(state).pause().stop().destroy();
		Harness.freshProcess();
		// setup(state) recreates the activity from the saved state, as after the process died.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup(state).get();
		((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
		// The average force view on page 2 shows "0 N", so the page built from restored state was
		// updated.
		assertEquals("0 N", Harness.text(main, R.id.averageForceView));
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void tabletGetsTheTallBars() throws Exception {
		MainActivity main = Harness.startMain().get();
		float density = main.getResources().getDisplayMetrics().density;
		// The xlarge qualifier selects 135 dp instead of 60 dp.
		assertEquals((int) (135 * density + 0.5f), main.findViewById(R.id.chronoBar).getLayoutParams().height);
	}

	@Test
	public void withoutAnAdapterItLeaves() throws Exception {
		// Set before freshProcess so the app's onCreate already finds no adapter.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		Harness.freshProcess();
		// Only create() runs, since the activity finishes during it.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
		assertTrue(main.isFinishing());
		assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bluetoothRefusedLeaves() throws Exception {
		MainActivity main = Harness.startMain().get();
		// No device was paired, so Bluetooth is off and the activity asks to enable it.
		Intent asked = shadowOf(main).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.getAction());
		shadowOf(main).receiveResult(asked, Activity.RESULT_CANCELED, null);
		assertEquals(main.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
	}

	@Test
	public void aSavedDeviceConnectsAtStart() throws Exception {
		Harness.pairSensor(4);
		// A real link takes a while: the dashboard is laid out before the first frame arrives.
		shadowOf(Harness.socket()).blockConnect();
		// A saved address makes the activity connect at start without the device list.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("device_address", Harness.SENSOR_ADDRESS).commit();
		MainActivity main = Harness.startMain().get();
		// Released only after the activity is set up.
		shadowOf(Harness.socket()).unblockConnect();
		assertTrue(Harness.waitFor(() -> ((WebaContext) main.getApplication()).isConnected(), 5000));
	}
}
