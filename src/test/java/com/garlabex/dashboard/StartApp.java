package com.garlabex.dashboard;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.SensorUnit;

/**
 * The start: runs the app in Robolectric from its manifest with Bluetooth on and the sensor
 * stand-in paired (type from -Ddevice.type, 4 by default), connects like a user, prints once a
 * second what the dashboard shows while the pages take turns, then leaves through Exit.
 * Run it with: mvn -q test -Dtest=StartApp -Ddevice.type=7
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() throws Exception {
		int type = Integer.getInteger("device.type", 4);
		int seconds = Integer.getInteger("seconds", 10);
		SensorUnit sensor = Harness.pairSensor(type);
		MainActivity main = Harness.startMain().get();
		Harness.connect(main);
		System.out.println("Connected to the stand-in sensor, device type " + type);
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		for (int s = 1; s <= seconds; s++) {
			pager.setCurrentItem(s % 3 == 0 ? 2 : s % 3 == 1 ? 1 : 0);
			Harness.idle(1000);
			System.out.println(String.format("%2ds cadence %s | power %s avg %s, heart rate %s | force %s avg %s | balance %s / %s",
					s, show(main, R.id.cadenceView), show(main, R.id.powerPerRevolutionView), show(main, R.id.averagePowerView),
					show(main, R.id.heartbeatView), show(main, R.id.force), show(main, R.id.av_force),
					show(main, R.id.left_balance), show(main, R.id.right_balance)));
		}
		main.onOptionsItemSelected(new RoboMenuItem(R.id.exit));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.idle(100);
		System.out.println("Exit: " + (main.isFinishing() ? "finished" : "still running"));
		sensor.stop();
	}

	private static String show(MainActivity main, int id) {
		return ((android.widget.TextView) main.findViewById(id)).getText().toString();
	}
}
