/*
 * Checks the settings screens under Robolectric. It covers which activity each entry starts,
 * display switches that hide bars on the main screen, coefficients read from a connected unit, a
 * device screen opened before the unit connects, the kayak titles, and the commands that set-zero
 * sends. Tests that need a live unit give Harness a number: 16 in the oar tests and 4 in the kayak
 * test. startedBy stands in for a tap and reports the activity that the tap launched.
 */
package com.garlabex.app_settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;

import com.garlabex.dashboard.Harness;
import com.garlabex.dashboard.MainActivity;
import com.garlabex.dashboard.R;
import com.garlabex.dashboard.WebaContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.SensorUnit;

/** Settings screens, get coefficients and set zero. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Calls the preference's click listener directly, as a tap would, and returns the class name
	 * of the next activity the screen started. The key must have a click listener, and each call
	 * uses up one started activity.
	 */
	static String startedBy(PreferenceActivity screen, String key) {
		Preference pref = screen.findPreference(key);
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
		return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void eachEntryOpensItsScreen() throws Exception {
		Harness.freshProcess();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals("1.0", settings.findPreference("app_version").getSummary());
		assertEquals(DisplaySettingsMenu.class.getName(), startedBy(settings, "display_prefs"));
		assertEquals(SessionSettings.class.getName(), startedBy(settings, "session_settings"));
		assertEquals(DeviceSettings.class.getName(), startedBy(settings, "device_settings"));
		assertEquals(ServerSettings.class.getName(), startedBy(settings, "server_settings"));
		// Server settings are for a connected oar only.
		assertFalse(settings.findPreference("server_settings").isEnabled());
	}

	@Test
	public void displaySettingsHideTheBars() throws Exception {
		Harness.freshProcess();
		DisplaySettingsMenu display = Robolectric.buildActivity(DisplaySettingsMenu.class).setup().get();
		((CheckBoxPreference) display.findPreference("chronoBar")).setChecked(false);
		((CheckBoxPreference) display.findPreference("liveGraphBottomBar")).setChecked(false);
		MainActivity main = Harness.startMain().get();
		assertEquals(View.GONE, main.findViewById(R.id.chronoBar).getVisibility());
		// Turning off the bottom bar leaves the balance layout INVISIBLE, so it keeps its space,
		// while the chrono bar is GONE.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.balance_layout).getVisibility());
	}

	@Test
	public void getCoefficientsStoresAndShowsTheOarsCoefficients() throws Exception {
		Harness.connected(16);
		DeviceSettings device = Robolectric.buildActivity(DeviceSettings.class).setup().get();
		assertTrue(device.findPreference("calibration").isEnabled());
		assertEquals(CalibrationSettingsMenu.class.getName(), startedBy(device, "get_coefs"));
		WebaContext app = (WebaContext) RuntimeEnvironment.getApplication();
		// The coefficients arrive from the unit after the request, so the test waits until getkFAb
		// returns -50 before it opens the menu.
		assertTrue(Harness.waitFor(() -> app.getkFAb() == -50, 3000));
		CalibrationSettingsMenu menu = Robolectric.buildActivity(CalibrationSettingsMenu.class).setup().get();
		assertEquals("0.5", menu.findPreference("forceCoeffAa").getSummary());
		assertEquals("Force Coefficient A", menu.findPreference("forceCoeffAa").getTitle());
		assertEquals("500", menu.findPreference("forceCoeffBa").getSummary());
		assertEquals("Zero Angle A", menu.findPreference("forceCoeffBa").getTitle());
		assertEquals("0.1", menu.findPreference("lengthCoeffB").getSummary());
		// The menu shows the oar's titles, and forceOffsetA is not one of its entries.
		assertEquals(null, menu.findPreference("forceOffsetA"));
	}

	@Test
	public void deviceSettingsOpenedBeforeTheOarConnectsTakeChanges() throws Exception {
		Harness.pairSensor(16);
		MainActivity main = Harness.startMain().get();
		DeviceSettings device = Robolectric.buildActivity(DeviceSettings.class).setup().get();
		// Before the unit connects, the device screen has no radius entry.
		assertEquals(null, device.findPreference("radius"));
		Harness.connect(main);
		// A preference written after the screen opened must show in its summary, so the screen
		// follows changes instead of reading them once at creation.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("user", "anna").commit();
		assertEquals("anna", device.findPreference("user").getSummary());
	}

	@Test
	public void kayakCoefficientsAreTitledLeftAndRight() throws Exception {
		Harness.connected(4);
		WebaContext app = (WebaContext) RuntimeEnvironment.getApplication();
		// Waits for the unit's offset of 100 to reach the app before the menu is built.
		assertTrue(Harness.waitFor(() -> app.getOFA() == 100, 3000));
		CalibrationSettingsMenu menu = Robolectric.buildActivity(CalibrationSettingsMenu.class).setup().get();
		assertEquals("Force Left Coefficient B", menu.findPreference("forceCoeffAb").getTitle());
		assertEquals("0.5", menu.findPreference("forceCoeffAb").getSummary());
		assertEquals("100", menu.findPreference("forceOffsetB").getSummary());
		// The kayak menu has no ZeroForce entry.
		assertEquals(null, menu.findPreference("ZeroForce"));
	}

	@Test
	public void setZeroSendsItsCommandsAndTheOarTakesTheOffset() throws Exception {
		SensorUnit sensor = Harness.pairSensor(16);
		MainActivity main = Harness.startMain().get();
		Harness.connect(main);
		sensor.holdForce(137);
		// The 300 ms let the held force of 137 reach the app, and the command count is taken
		// afterwards so that only set-zero's commands are compared.
		Harness.idle(300);
		int before = sensor.getCommands().size();
		DeviceSettings device = Robolectric.buildActivity(DeviceSettings.class).setup().get();
		assertEquals(CalibrationSettingsMenu.class.getName(), startedBy(device, "set_zero"));
		// Covers the 3 s mark named below, with some margin.
		Harness.idle(3800);
		List<String> sent = sensor.getCommands().subList(before, sensor.getCommands().size());
		// Every 0072 is removed, so neither its count nor its position affects the exact-order
		// comparison.
		sent.removeIf(c -> c.equals("0072"));
		// The oar stops calibration itself once it has taken the offset, and again at 3 s.
		assertEquals(List.of("0092", "0001", "0091", "0091", "0048"), sent);
		// The held raw force of 137 ends up as the stored offset text.
		assertEquals("137.0", PreferenceManager.getDefaultSharedPreferences(main).getString("forceOffsetA", ""));
	}
}
