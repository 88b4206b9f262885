/*
 * Shows a preference screen built from the server_settings resource, with the server IP and user
 * name summaries read back from the application context. The activity listens for shared
 * preference changes from onCreate until onDestroy. Each change calls initSettings on the context
 * and then refreshes both summaries.
 */
package com.garlabex.app_settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.garlabex.dashboard.R;
import com.garlabex.dashboard.WebaContext;

public class ServerSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

	WebaContext appContext;
	Preference pref;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.server_settings);
		appContext = (WebaContext)getApplicationContext();
		
		showCurrentValues();
		
		/* set listener on changing options values */
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Reuses the pref field for both lookups. The keys must match those in the server_settings
	 * resource, or findPreference returns null.
	 */
	private void showCurrentValues(){
		/* Show current network Settings value on preferences summary  */
		pref = findPreference("serverIP");
		pref.setSummary(appContext.getServerIP());
		pref = findPreference("userName");
		pref.setSummary(appContext.getUsername());		
	}
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
										  String key) {	
		/* update setting values  */
		appContext.initSettings();
		// The key is ignored, so any change refreshes both summaries after initSettings has run.
		showCurrentValues();
	}	
}
