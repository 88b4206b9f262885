/*
 * Builds the device settings screen and connects its entries to appContext. Manual calibration
 * opens CalibrationSettingsMenu and needs a connection; automatic calibration opens
 * CalibrationActivity and also needs an oar device. Set zero and get coefficients each send a
 * request through appContext, then open the coefficient menu. Radius and boat type are removed
 * unless the connected device suits them, and every preference change reloads appContext's
 * settings and refreshes the summaries.
 */
package com.garlabex.app_settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.garlabex.dashboard.R;
import com.garlabex.dashboard.WebaContext;

public class DeviceSettings extends PreferenceActivity implements
SharedPreferences.OnSharedPreferenceChangeListener{

	WebaContext appContext;
	Preference pref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.device_settings);
		
		appContext = (WebaContext) getApplicationContext();

		// Radius gets its summary there only while it is on screen; it stays removed when the
		// device connects later.
		showCurrentValues();

		// User calibration
		pref = findPreference("manual_calibration");
		// Manual calibration needs only a connection; its enabled state is fixed when the screen
		// is created.
		if(appContext.isConnected()) {
			pref.setEnabled(true);
		} else {
			pref.setEnabled(false);
		}

		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
					Intent calibration = new Intent(getBaseContext(),
							CalibrationSettingsMenu.class);
					startActivity(calibration);
				return true;
			}
		});
		
		// Automatic calibration
		pref = findPreference("calibration");
		if(appContext.isConnected() && appContext.getDeviceType() == WebaContext.DEVICE_TYPE_OAR) {
			pref.setEnabled(true);
		} else {
			pref.setEnabled(false);
		}
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
					Intent calibration = new Intent(getBaseContext(),
							CalibrationActivity.class);
					startActivity(calibration);
				return true;
			}
		});

		
		// Set Zero Point
		pref = findPreference("set_zero");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// zero Point:
				appContext.onSetZeroclicked();
				
				// open menu with calib-values:
				Intent calibration = new Intent(getBaseContext(),
						CalibrationSettingsMenu.class);
				startActivity(calibration);
				return true;
			}
		});
		
		// Get all coefficients from the device
		pref = findPreference("get_coefs");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// request the coefficients
				appContext.sendCoeffMessage();
				// open menu with calib-values:
				Intent calibration = new Intent(getBaseContext(),
						CalibrationSettingsMenu.class);
				startActivity(calibration);
				return true;
			}
		});
	
		
		/* radius */
		pref = findPreference("radius");
		// Radius applies only to a connected oar or power grinder and is relabelled for each;
		// showCurrentValues checks the same condition before setting its summary.
		if(!appContext.isConnected() || 
				!((appContext.getDeviceType() == WebaContext.DEVICE_TYPE_OAR) || (appContext.getDeviceType() == WebaContext.DEVICE_TYPE_POWERGRINDER))) {
			getPreferenceScreen().removePreference(pref);
		} else {
			if(appContext.getDeviceType() == WebaContext.DEVICE_TYPE_OAR){
				pref.setTitle("Inboard Length (m)");
			} else if (appContext.getDeviceType() == WebaContext.DEVICE_TYPE_POWERGRINDER){
				pref.setTitle("Crank Length (m)");
			}
		}
		
		pref = findPreference("boat_type");
		// Boat type is offered only for a connected oar.
		if(!appContext.isConnected() || appContext.getDeviceType() != WebaContext.DEVICE_TYPE_OAR) {
			getPreferenceScreen().removePreference(pref);
		}
		
		// Hook up listener for updating summaries
		this.getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	
		
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The listener is registered in onCreate and released in onDestroy, so summaries also
		// refresh while this screen is paused behind CalibrationSettingsMenu.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	private void showCurrentValues() {
		// The radius summary needs the same connection and device check as in onCreate, and the
		// null check covers the case where the entry was removed.
		if(appContext.isConnected() && 
				((appContext.getDeviceType() == WebaContext.DEVICE_TYPE_OAR) || (appContext.getDeviceType() == WebaContext.DEVICE_TYPE_POWERGRINDER))) {
		pref = findPreference("radius");
		if(pref != null)
			pref.setSummary(""+appContext.getRadius());
		}
		
		pref = findPreference("user");
		// The user summary is refreshed whether or not a device is connected.
		pref.setSummary(""+appContext.getUserSetting());
	}
	
	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		// Reloads appContext's settings, then redraws the summaries from them.
		appContext.initSettings();
		showCurrentValues();
	}
}
