/*
 * Shows the calibration coefficients held by appContext as read-only summaries, with titles and
 * visible entries chosen by the device type. showCurrentValues rebuilds the list on every resume
 * and on every shared-preference change. The change listener is registered in onResume and dropped
 * in onPause, so edits refresh the screen only while it is visible. Each change first calls
 * appContext.initSettings, and the values are then read again.
 */
package com.garlabex.app_settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.garlabex.dashboard.R;
import com.garlabex.dashboard.WebaContext;

public class CalibrationSettingsMenu extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	Preference pref;
	WebaContext appContext;
	PreferenceScreen prefCat;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		appContext = (WebaContext) getApplicationContext();
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.calibration_menu);
		// Kept as the container that showCurrentValues empties and refills.
		prefCat = (PreferenceScreen) findPreference("calibration_screen");
		
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		
		// Refreshing before the listener is registered means values changed while the screen was
		// paused are still shown.
		showCurrentValues();
		
		// Set up a listener whenever a key changes
		 this.getPreferenceScreen().getSharedPreferences()
                   .registerOnSharedPreferenceChangeListener(this);

	}

	@Override
	public synchronized void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		
		// Any key change reloads appContext's settings first, so the summaries show the reloaded
		// values.
		appContext.initSettings();
		
		showCurrentValues();
	}
	
	private void showCurrentValues() {
		// Emptying the screen and inflating the resource again resets every title and restores
		// entries removed in an earlier pass, so a changed device type starts from the full list.
		prefCat.removeAll();

		addPreferencesFromResource(R.xml.calibration_menu);
		
		// For the oar, the A and B coefficients keep four decimals, zero angles and zero force are
		// whole numbers, and the C coefficient and offset entries are removed. A device type that
		// matches no branch sees the resource as inflated, with its own titles and no summaries.
		if(appContext.getDeviceType() == WebaContext.DEVICE_TYPE_OAR) {
		
			pref = findPreference("forceCoeffAa");
			// Rounds to four decimals: 1.234567*10000 = 12345.67, Math.round gives 12346, and
			// dividing by 10000.0 shows 1.2346.
			pref.setSummary(""+((Math.round(appContext.getkFAa()*10000.0))/10000.0));
			pref.setTitle("Force Coefficient A");
			pref = findPreference("forceCoeffAb");
			pref.setSummary(""+(Math.round(appContext.getkFAb()*10000.0)/10000.0));
			pref.setTitle("Force Coefficient B");
			
			pref = findPreference("forceCoeffAc");
			// Entries this device type does not use are removed; a key that is not found is
			// skipped.
			if(pref != null)
				prefCat.removePreference(pref);
			
			pref = findPreference("forceOffsetA");
			if(pref != null)
				prefCat.removePreference(pref);
			pref = findPreference("forceOffsetB");
			if(pref != null)
				prefCat.removePreference(pref);
			
			pref = findPreference("forceCoeffBc");
			if(pref != null)
				prefCat.removePreference(pref);
			
			pref = findPreference("forceCoeffBa");
			pref.setSummary(""+Math.round(appContext.getkFBa()));
			pref.setTitle("Zero Angle A");
			pref = findPreference("forceCoeffBb");
			pref.setSummary(""+Math.round(appContext.getkFBb()));
			pref.setTitle("Zero Angle B");
			
			pref = findPreference("lengthCoeffA");
			// Division binds tighter than string concatenation, so the long from Math.round is
			// divided by 10000.0 before it becomes text, giving the same four decimals as
			// elsewhere.
			pref.setSummary(""+Math.round(appContext.getKLA()*10000.0)/10000.0);
			pref.setTitle("Angle Coefficient A");
			pref = findPreference("lengthCoeffB");
			pref.setSummary(""+Math.round(appContext.getKLB()*10000.0)/10000.0);
			pref.setTitle("Angle Coefficient B");
			
			pref = findPreference("ZeroForce");
			pref.setSummary(""+Math.round(appContext.getOFA()));
			pref.setTitle("Zero Force");
		}
		else if(appContext.getDeviceType() == WebaContext.DEVICE_TYPE_POWERGRINDER) {
			
			// For the power grinder, the forward and backward A, B and C coefficients and both
			// offsets are shown; the length coefficients and zero force are removed.
			pref = findPreference("forceCoeffAa");
			pref.setSummary(""+(Math.round(appContext.getkFAa()*10000.0)/10000.0));
			pref.setTitle("Force Forward Coefficient A");
			pref = findPreference("forceCoeffAb");
			pref.setSummary(""+(Math.round(appContext.getkFAb()*10000.0)/10000.0));
			pref.setTitle("Force Forward Coefficient B");
			pref = findPreference("forceCoeffAc");
			pref.setSummary(""+(Math.round(appContext.getkFAc()*10000.0)/10000.0));
			pref.setTitle("Force Forward Coefficient C");
			pref = findPreference("forceCoeffBa");
			pref.setSummary(""+(Math.round(appContext.getkFBa()*10000.0)/10000.0));
			pref.setTitle("Force Backward Coefficient A");
			pref = findPreference("forceCoeffBb");
			pref.setSummary(""+(Math.round(appContext.getkFBb()*10000.0)/10000.0));
			pref.setTitle("Force Backward Coefficient B");
			pref = findPreference("forceCoeffBc");
			pref.setSummary(""+(Math.round(appContext.getkFBc()*10000.0)/10000.0));
			pref.setTitle("Force Backward Coefficient C");
			pref = findPreference("forceOffsetA");
			pref.setSummary(""+Math.round(appContext.getOFA()));
			pref.setTitle("Force Forward Offset");
			pref = findPreference("forceOffsetB");
			pref.setSummary(""+(appContext.getOFB()));
			pref.setSummary(""+Math.round(appContext.getOFB()));
			pref.setTitle("Force Backward Offset");
			
			pref = findPreference("lengthCoeffA");
			if(pref != null)
				prefCat.removePreference(pref);
			pref = findPreference("lengthCoeffB");
			if(pref != null)
				prefCat.removePreference(pref);
			pref = findPreference("ZeroForce");
			if(pref != null)
				prefCat.removePreference(pref);
		}
		else if(appContext.getDeviceType() == WebaContext.DEVICE_TYPE_KAYAK 
				|| appContext.getDeviceType() == WebaContext.DEVICE_TYPE_ROWER
				|| appContext.getDeviceType() == WebaContext.DEVICE_TYPE_SWIM 
				|| appContext.getDeviceType() == WebaContext.DEVICE_TYPE_CANOE) {
			
			// Kayak, rower, swim and canoe share one layout labelled left and right, with length
			// coefficients and no zero force.
			pref = findPreference("forceCoeffAa");
			pref.setSummary(""+(Math.round(appContext.getkFAa()*10000.0)/10000.0));
			pref.setTitle("Force Left Coefficient A");
			pref = findPreference("forceCoeffAb");
			pref.setSummary(""+(Math.round(appContext.getkFAb()*10000.0)/10000.0));
			pref.setTitle("Force Left Coefficient B");
			pref = findPreference("forceCoeffAc");
			pref.setSummary(""+(Math.round(appContext.getkFAc()*10000.0)/10000.0));
			pref.setTitle("Force Left Coefficient C");
			
			pref = findPreference("forceCoeffBa");
			pref.setSummary(""+(Math.round(appContext.getkFBa()*10000.0)/10000.0));
			pref.setTitle("Force Right Coefficient A");
			pref = findPreference("forceCoeffBb");
			pref.setSummary(""+(Math.round(appContext.getkFBb()*10000.0)/10000.0));
			pref.setTitle("Force Right Coefficient B");
			pref = findPreference("forceCoeffBc");
			pref.setSummary(""+(Math.round(appContext.getkFBc()*10000.0)/10000.0));
			pref.setTitle("Force Right Coefficient C");
			
			pref = findPreference("forceOffsetA");
			pref.setSummary(""+Math.round(appContext.getOFA()));
			pref.setTitle("Force Left Offset");
			pref = findPreference("forceOffsetB");
			pref.setSummary(""+Math.round(appContext.getOFB()));
			pref.setTitle("Force Right Offset");
			
			pref = findPreference("lengthCoeffA");
			pref.setSummary(""+Math.round(appContext.getKLA()*10000.0)/10000.0);
			pref.setTitle("Length Left Coefficient");
			pref = findPreference("lengthCoeffB");
			pref.setSummary(""+Math.round(appContext.getKLB()*10000.0)/10000.0);
			pref.setTitle("Length Right Coefficient");		
			
			pref = findPreference("ZeroForce");
			if(pref != null)
				prefCat.removePreference(pref);
		}
		
	}

}
