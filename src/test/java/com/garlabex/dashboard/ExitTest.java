/*
 * Checks the two ways out of MainActivity: the exit menu item, whose AlertDialog keeps the
 * activity on its negative button and stops the link and finishes on its positive one, and
 * pressing Back twice, where the first press only shows a toast.
 */
package com.garlabex.dashboard;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Exit asks first and stops the link; Back twice within three seconds leaves. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {

	@Test
	public void exitAsksThenStopsTheLinkAndFinishes() throws Exception {
		MainActivity main = Harness.connected(4);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.exit));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Cancelling must leave the activity running and connected.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(main.isFinishing());
		main.onOptionsItemSelected(new RoboMenuItem(R.id.exit));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the link stop reach WebaContext before isConnected() is read.
		Harness.idle(100);
		assertTrue(main.isFinishing());
		assertFalse(((WebaContext) main.getApplication()).isConnected());
	}

	@Test
	public void backTwiceLeaves() throws Exception {
		MainActivity main = Harness.startMain().get();
		main.onBackPressed();
		assertFalse(main.isFinishing());
		assertTrue(ShadowToast.showedToast("Press Back Button againt to quit application."));
		// The second press follows at once, inside the three-second window.
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
