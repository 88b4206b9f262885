/*
 * Top-level settings menu: it loads the settings_main preference screen, shows the app version,
 * and opens the display, session, server and device settings screens when their entries are
 * tapped. The action bar's home button finishes the activity. The server entry is enabled only
 * when the application context reports a connection and an OAR device type. That check runs once
 * in onCreate, so a later change in connection or device is not reflected until the screen is
 * created again.
 */
package com.garlabex.app_settings;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.garlabex.dashboard.R;
import com.garlabex.dashboard.WebaContext;

public class SettingsActivity extends PreferenceActivity  {
	

	WebaContext appContext;
	Preference pref,logPref;
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		appContext = (WebaContext)this.getApplicationContext();
		// Returns true for the home item and false for any other item, so the framework can handle
		// the rest.
		boolean status = false;
		 switch (item.getItemId())
		    {
		        case android.R.id.home:
		            finish();
		            status = true;
		        default:
		    }
		 return status;
	}
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_main);
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		appContext = (WebaContext)getApplicationContext();
			
		pref = this.findPreference("app_version");
		try {
			// versionName comes from the installed package info. If the lookup fails, the
			// exception is printed and the summary keeps its value from the resource.
			pref.setSummary(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		

		/* Display preferences item set listener */
		pref = this.findPreference("display_prefs");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				Intent intent = new Intent(getBaseContext(),DisplaySettingsMenu.class);
				startActivity(intent);
				return true;
			}
		});

		/* Session settings item set listener */
		pref = this.findPreference("session_settings");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				Intent intent = new Intent(getBaseContext(),
						SessionSettings.class);
				startActivity(intent);
					
				return true;
			}
		});

		/* Server settings menu set listener */
		pref = this.findPreference("server_settings");
		if(appContext.isConnected() && (appContext.getDeviceType() == WebaContext.DEVICE_TYPE_OAR)){
			pref.setEnabled(true);
		}else{
			pref.setEnabled(false);
		}
		
		
		// The listener is attached even when the entry is disabled, and a disabled preference does
		// not receive clicks.
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				Intent intent = new Intent(getBaseContext(),
						ServerSettings.class);
				startActivity(intent);
				
				return true;
			}
		});

		
		pref = this.findPreference("device_settings");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getBaseContext(),
						DeviceSettings.class);
				startActivity(intent);
					
				
				return true;
			}
		});
	}// onCreate
}//class
