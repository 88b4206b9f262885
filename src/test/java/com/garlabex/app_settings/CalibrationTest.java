/*
 * Runs CalibrationActivity under Robolectric against a sensor unit paired with the number 16. The
 * first test holds a steady raw force of 200 for the zero step and checks that an empty weight is
 * refused. It then holds 1000 under a 10 kg weight and checks the coefficients on the unit and in
 * preferences. The second test holds no steady force and expects the try-again path.
 */
package com.garlabex.app_settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.garlabex.dashboard.Harness;
import com.garlabex.dashboard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.SensorUnit;

/** The oar's two-step calibration with the stand-in's steady force, and its try-again path. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {

	@Test
	public void twoStepsComputeSendAndStoreTheCoefficients() throws Exception {
		SensorUnit sensor = Harness.pairSensor(16);
		Harness.connect(Harness.startMain().get());
		CalibrationActivity calibration = Robolectric.buildActivity(CalibrationActivity.class).setup().get();
		sensor.holdForce(200);
		// A measurement switched off before its 500 samples leaves no sum behind.
		Harness.transferService().setCalibrationMode(true);
		Harness.idle(1000);
		Harness.transferService().setCalibrationMode(false);
		// The step starts only after the measurement above was switched off, so it must run its
		// own full measurement.
		calibration.findViewById(R.id.calibrate_next).performClick();
		assertTrue(Harness.waitFor(() -> ShadowToast.showedToast("zero calibrated"), 9000));
		// An empty weight is asked for again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.idle(0);
		assertTrue(ShadowToast.showedToast("Enter the weight in kg"));
		AlertDialog weight = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(weight.isShowing());
		// The weight is typed into the dialog that reopened after the refusal, not into a new one.
		Harness.editText(weight.getWindow().getDecorView()).setText("10");
		weight.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		sensor.holdForce(1000);
		Harness.idle(100);
		calibration.findViewById(R.id.calibrate_next).performClick();
		assertTrue(Harness.waitFor(calibration::isFinishing, 9000));
		// 10 kg is 98.1 N over 800 raw steps, and the unloaded reading maps to 0.
		double a = 98.1 / 800;
		// The slope a = 98.1 / 800 ≈ 0.122625.
		assertEquals(a, sensor.getOarCoefficients()[0], 1e-5);
		// The offset is -0.122625 × 200 ≈ -24.525, which makes the raw reading 200 come out as 0
		// N.
		assertEquals(-a * 200, sensor.getOarCoefficients()[1], 1e-4);
		// The slope is also stored as text under forceCoeffAa, and parsing it back must match to a
		// tighter tolerance.
		assertEquals(a, Double.parseDouble(android.preference.PreferenceManager
				.getDefaultSharedPreferences(calibration).getString("forceCoeffAa", "")), 1e-9);
	}

	@Test
	public void unsteadyReadingsAskToTryAgain() throws Exception {
		SensorUnit sensor = Harness.pairSensor(16);
		Harness.connect(Harness.startMain().get());
		CalibrationActivity calibration = Robolectric.buildActivity(CalibrationActivity.class).setup().get();
		// With null held, the readings do not settle, which the step is expected to report.
		sensor.holdForce(null);
		calibration.findViewById(R.id.calibrate_next).performClick();
		assertTrue(Harness.waitFor(() -> ShadowToast.showedToast("Try again! Keep paddle stable and press Next button."), 9000));
		// After the failure, the Next button must be clickable again so the user can retry.
		assertTrue(calibration.findViewById(R.id.calibrate_next).isClickable());
		assertTrue(ShadowToast.showedToast("Force readings were not stable"));
	}
}
