/*
 * Fills a temporary folder with a session file (.wlf), a route file (.slf), an unrelated notes.txt
 * and a workout file, stores the folder as log_file_path, and opens FragmentHolder on it. The
 * tests check the three list pages and what a tap on a row starts: the map for a route, the
 * workout editor for a workout, or a result that MainActivity runs as a workout. page selects a
 * pager page and finds its fragment, and row reads one of its list entries.
 */
package com.garlabex.webascience;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.garlabex.dashboard.Harness;
import com.garlabex.dashboard.MainActivity;
import com.garlabex.dashboard.R;
import com.garlabex.map.ShowTheMap;
import com.garlabex.workouteditor.WorkoutEditor;
import com.viewpagerindicator.TitlePageIndicator;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The analyze screen's Sessions, Routes and Workouts pages. */
@RunWith(RobolectricTestRunner.class)
public class AnalyzeTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private FragmentHolder holder;

	@Before
	public void fillTheLogFolder() throws Exception {
		folder.newFile("2026-01-02--10-00-00.wlf");
		folder.newFile("2026-01-02--10-00-00.slf");
		folder.newFile("notes.txt");
		// The file is a header followed by one interval per line: code 1 with 60 s at 200 W, then
		// code 0 with 30 s and no power. The 200 W is what the dashboard shows after start.
		Files.write(new File(folder.getRoot(), "intervals").toPath(),
				Arrays.asList("Weba Science Workout File V_1.0.0.1", "1 60 200", "0 30 "));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("log_file_path", folder.getRoot().getPath()).commit();
		Harness.freshProcess();
		holder = Robolectric.buildActivity(FragmentHolder.class).setup().get();
	}

	private ListFragment page(int position) {
		((ViewPager) holder.findViewById(R.id.viewpager)).setCurrentItem(position);
		// Selecting the page makes the pager create its fragment, which is then found under the
		// tag a FragmentPagerAdapter gives its pages.
		return (ListFragment) holder.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
	}

	private static String row(ListFragment page, int position) {
		return (String) page.getListAdapter().getItem(position);
	}

	@Test
	public void opensOnRoutesWithThreePagesThatListTheirFiles() {
		ViewPager pager = (ViewPager) holder.findViewById(R.id.viewpager);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(3, pager.getAdapter().getCount());
		assertTrue(holder.findViewById(R.id.indicator) instanceof TitlePageIndicator);
		// notes.txt appears on no page. The workouts page has an extra row 0 ahead of the file,
		// which the last test uses to name a new workout.
		assertEquals(1, page(0).getListAdapter().getCount());
		assertEquals("2026-01-02--10-00-00.wlf", row(page(0), 0));
		assertEquals(1, page(1).getListAdapter().getCount());
		assertEquals("2026-01-02--10-00-00.slf", row(page(1), 0));
		assertEquals(2, page(2).getListAdapter().getCount());
		assertEquals("intervals", row(page(2), 1));
	}

	@Test
	public void menuOpensSettingsOrExits() {
		holder.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		assertEquals("com.garlabex.app_settings.SettingsActivity",
				shadowOf(holder).getNextStartedActivity().getComponent().getClassName());
		holder.onOptionsItemSelected(new RoboMenuItem(R.id.exit));
		assertTrue(holder.isFinishing());
	}

	@Test
	public void pickingARouteShowsTheMap() {
		ConnectivityManager cm = (ConnectivityManager) holder.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network set, the route still opens ShowTheMap, whose content holds a
		// MapView as the first child of its first view.
		shadowOf(cm).setActiveNetworkInfo(null);
		ListFragment routes = page(1);
		shadowOf(routes.getListView()).performItemClick(0);
		Intent started = shadowOf(holder).getNextStartedActivity();
		assertEquals(ShowTheMap.class.getName(), started.getComponent().getClassName());
		ShowTheMap map = Robolectric.buildActivity(ShowTheMap.class, started).setup().get();
		android.view.ViewGroup content = (android.view.ViewGroup) map.findViewById(android.R.id.content);
		assertTrue(((android.view.ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof org.osmdroid.views.MapView);
	}

	@Test
	public void startReturnsTheWorkoutAndTheDashboardRunsIt() throws Exception {
		MainActivity main = Harness.startMain().get();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.analyze));
		Intent analyze = shadowOf(main).getNextStartedActivity();
		// Started intents are taken in order until the one for FragmentHolder, skipping any other
		// activity MainActivity starts first.
		while (analyze != null && !analyze.getComponent().getClassName().equals(FragmentHolder.class.getName())) {
			analyze = shadowOf(main).getNextStartedActivity();
		}
		// The holder built in setup takes the place of the analyze screen that intent would open,
		// and its result is handed back to main below.
		ListFragment workouts = page(2);
		shadowOf(workouts.getListView()).performItemClick(1);
		// Item 0 of the row's dialog starts the workout, and item 1 edits it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(holder.isFinishing());
		Intent result = shadowOf(holder).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(holder).getResultCode());
		assertEquals("start_workout", result.getStringExtra("command"));
		// receiveResult delivers the result as if the analyze screen had returned it, and main
		// then shows the first interval's power from the intervals file.
		shadowOf(main).receiveResult(analyze, Activity.RESULT_OK, result);
		assertEquals("GO 200W", ((TextView) main.findViewById(R.id.workout_status_display)).getText().toString());
	}

	@Test
	public void editAndNewOpenTheEditor() {
		ListFragment workouts = page(2);
		shadowOf(workouts.getListView()).performItemClick(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent edit = shadowOf(holder).getNextStartedActivity();
		assertEquals(WorkoutEditor.class.getName(), edit.getComponent().getClassName());
		assertEquals("edit", edit.getStringExtra("operation"));
		assertEquals("intervals", edit.getStringExtra("file_name"));
		assertEquals(folder.getRoot().getPath(), edit.getStringExtra("dir_path"));

		shadowOf(workouts.getListView()).performItemClick(0);
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming with an empty name shows a toast and starts nothing.
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.idle(0);
		assertEquals("Enter a file name", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(holder).getNextStartedActivity());
		shadowOf(workouts.getListView()).performItemClick(0);
		name = ShadowAlertDialog.getLatestAlertDialog();
		Harness.editText(name.getWindow().getDecorView()).setText("sprints");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.idle(0);
		Intent create = shadowOf(holder).getNextStartedActivity();
		assertEquals("create", create.getStringExtra("operation"));
		assertEquals("sprints", create.getStringExtra("file_name"));
	}
}
