/*
 * Shows the display preferences inflated from their XML resource. The preference framework stores
 * edits itself, and the default shared preferences are fetched into a field before super.onCreate.
 */
package com.garlabex.app_settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.garlabex.dashboard.R;

public class DisplaySettingsMenu extends PreferenceActivity
{
	Preference pref;
	SharedPreferences settings ;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.display_prefs);
		

	}
}
