/*
 * Drives the choice of the log folder from SessionSettings through DirectoryPicker under
 * Robolectric. openPicker creates "rowing" and ".hidden" under external storage and clicks the
 * folder_select preference. It then starts the picker with the intent that was sent, which must
 * name the storage root as its start folder. One test enters "rowing" and chooses it, the other
 * backs out, and both return the picker's result to SessionSettings by hand.
 */
package com.garlabex.app_settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;

import com.garlabex.dashboard.Harness;
import com.garlabex.dashboard.WebaContext;

import net.cylabex.DirectoryPicker;
import net.cylabex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Session settings choose the log folder through the folder picker. */
@RunWith(RobolectricTestRunner.class)
public class FolderPickerTest {

	private SessionSettings session;
	private Intent asked;

	private DirectoryPicker openPicker() throws Exception {
		Harness.freshProcess();
		File root = Environment.getExternalStorageDirectory();
		new File(root, "rowing").mkdirs();
		// The count of 1 below expects this dot folder to be left out of the listing.
		new File(root, ".hidden").mkdirs();
		session = Robolectric.buildActivity(SessionSettings.class).setup().get();
		Preference folder = session.findPreference("folder_select");
		folder.getOnPreferenceClickListener().onPreferenceClick(folder);
		asked = shadowOf(session).getNextStartedActivity();
		assertEquals(root.getPath(), asked.getStringExtra("startDir"));
		return Robolectric.buildActivity(DirectoryPicker.class, asked).setup().get();
	}

	@Test
	public void enteringAFolderAndChoosingStoresIt() throws Exception {
		DirectoryPicker picker = openPicker();
		assertEquals(1, picker.getListAdapter().getCount());
		assertEquals("rowing", picker.getListAdapter().getItem(0));
		shadowOf(picker.getListView()).performItemClick(0);
		picker.findViewById(R.id.btnChoose).performClick();
		// Robolectric does not deliver results between activities by itself, so the picker's code
		// and intent are handed to the settings screen here.
		shadowOf(session).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		String chosen = new File(Environment.getExternalStorageDirectory(), "rowing").getPath();
		// The choice must reach both the app's log path and the preference summary.
		assertEquals(chosen, ((WebaContext) RuntimeEnvironment.getApplication()).getLogFilePath());
		assertEquals(chosen, session.findPreference("folder_select").getSummary());
	}

	@Test
	public void backWithoutChoosingKeepsTheFolder() throws Exception {
		String before = ((WebaContext) RuntimeEnvironment.getApplication()).getLogFilePath();
		DirectoryPicker picker = openPicker();
		shadowOf(picker.getListView()).performItemClick(0);
		// After entering a folder, the first back must not finish the picker; only the second one
		// does.
		picker.onBackPressed();
		assertEquals(false, picker.isFinishing());
		picker.onBackPressed();
		shadowOf(session).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// Backing out returns no choice, so the log path stays as it was before the picker opened.
		assertEquals(before, ((WebaContext) RuntimeEnvironment.getApplication()).getLogFilePath());
	}
}
