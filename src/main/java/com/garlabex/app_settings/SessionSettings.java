/*
 * Lets the user pick the session log folder: the folder_select preference shows the current log
 * path and opens a directory picker whose result is written back to the application context. The
 * picker is started for a result, and onActivityResult matches the same request code. It then
 * reads the chosenDir extra, stores it with setLogFilePath, calls initSettings and updates the
 * summary.
 */
package com.garlabex.app_settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.garlabex.dashboard.R;
import com.garlabex.dashboard.WebaContext;

import net.cylabex.DirectoryPicker;

public class SessionSettings extends PreferenceActivity {
	private static final int REQUEST_SELECT_FOLDER = 302; 
	WebaContext appContext;
	Preference pref,logPref;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.session_settings);
		appContext = (WebaContext)getApplicationContext();
		
		pref = this.findPreference("folder_select");
		pref.setSummary(appContext.getLogFilePath());

		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				Intent intent = new Intent(getBaseContext(),
						DirectoryPicker.class);
				// The picker starts at the external storage root and is asked to list directories
				// only, without hidden ones.
				intent.putExtra("startDir",
						Environment.getExternalStorageDirectory().getPath());
				intent.putExtra("onlyDirs", true);
				intent.putExtra("showHidden", false);
				// This request code must equal the case label in onActivityResult, otherwise the
				// chosen folder is not stored.
				startActivityForResult(intent, 43522432);
				return true;
				
			}
		});
		
		
		logPref = this.findPreference("logSession");
		logPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				return true;

			}
		});
	}//on create
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Folder picker result
		case 43522432:
			if (resultCode == RESULT_OK) {
				if (resultCode == RESULT_OK) {
					String chosenDir = (String) data.getExtras()
							.get("chosenDir");
					//set log path and refresh options menu
					appContext.setLogFilePath(chosenDir);
					appContext.initSettings();
					pref.setSummary(chosenDir);
				}
			}
		} // switch
	}// onActivityResult

}//SessionSettings
