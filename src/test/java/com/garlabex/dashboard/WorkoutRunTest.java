package com.garlabex.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.garlabex.webascience.FragmentHolder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** A workout's intervals count down on the dashboard with a ding, target and trend icons. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutRunTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void intervalsRunWithDingTargetAndTrendThenEnd() throws Exception {
		Files.write(folder.newFile("w").toPath(), Arrays.asList("Weba Science Workout File V_1.0.0.1", "1 4 1000", "0 2"));
		MainActivity main = Harness.connected(7);
		assertTrue(Harness.waitFor(() -> !Harness.text(main, R.id.pow).equals("0 W"), 8000));
		main.onOptionsItemSelected(new RoboMenuItem(R.id.analyze));
		Intent analyze = shadowOf(main).getNextStartedActivity();
		assertEquals(FragmentHolder.class.getName(), analyze.getComponent().getClassName());
		Intent start = new Intent().putExtra("command", "start_workout")
				.putExtra("dir", folder.getRoot().getPath()).putExtra("file_name", "w");
		shadowOf(main).receiveResult(analyze, Activity.RESULT_OK, start);
		long started = SystemClock.uptimeMillis();

		TextView status = (TextView) main.findViewById(R.id.workout_status_display);
		assertEquals("GO 1000W", status.getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.workout_layout).getVisibility());
		Field pool = MainActivity.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		assertTrue(shadowOf((SoundPool) pool.get(null)).wasResourcePlayed(R.raw.ding));
		// The grinder gives far less than 1000 W: the icon asks for more power.
		assertTrue(Harness.waitFor(() -> main.findViewById(R.id.increasePowerIndicator).getVisibility() == View.VISIBLE, 3000));

		// The first interval holds its title 3 s, then counts down its 4 s; the pause follows.
		at(started, 5000);
		assertTrue(status.getText().toString().matches("00:0[0-3]"));
		at(started, 8000);
		assertEquals("STOP !", status.getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.increasePowerIndicator).getVisibility());
		at(started, 13000);
		assertEquals(View.GONE, main.findViewById(R.id.workout_layout).getVisibility());
	}

	@Test
	public void leavingDuringAWorkoutEndsItsTimer() throws Exception {
		Files.write(folder.newFile("w").toPath(), Arrays.asList("Weba Science Workout File V_1.0.0.1", "1 2 100", "0 2"));
		MainActivity main = startFromTheAnalyzeScreen();
		main.onBackPressed();
		main.onBackPressed();
		assertTrue(main.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(12000));
	}

	/** A dashboard that starts the workout file "w" as the analyze screen hands it back. */
	private MainActivity startFromTheAnalyzeScreen() throws Exception {
		MainActivity main = Harness.startMain().get();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.analyze));
		Intent start = new Intent().putExtra("command", "start_workout")
				.putExtra("dir", folder.getRoot().getPath()).putExtra("file_name", "w");
		Intent analyze = shadowOf(main).getNextStartedActivity();
		while (!analyze.getComponent().getClassName().equals(FragmentHolder.class.getName())) {
			analyze = shadowOf(main).getNextStartedActivity();
		}
		shadowOf(main).receiveResult(analyze, Activity.RESULT_OK, start);
		return main;
	}

	/** Idles the main looper until ms after the start. */
	private static void at(long started, long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(started + ms - SystemClock.uptimeMillis()));
	}

	@Test
	public void lineRules() throws Exception {
		Files.write(folder.newFile("w").toPath(), Arrays.asList("Weba Science Workout File V_1.0.0.1", "",
				"1 2 fast", "2 2", "0 x", "1 2 300 extra", "0 1"));
		MainActivity main = startFromTheAnalyzeScreen();
		WebaContext app = (WebaContext) main.getApplication();
		TextView status = (TextView) main.findViewById(R.id.workout_status_display);
		// The header and the empty line are skipped; watts that do not parse leave no target.
		assertEquals("GO fastW", status.getText().toString());
		app.setPowerPerRevolution(5000);
		assertEquals(-1, app.getWorkoutTrend());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
		// A code other than 0 keeps the previous text, the end of the last countdown.
		assertEquals("00:00", status.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
		// "0 x" ends at once, and a line of four words is skipped.
		assertEquals("STOP !", status.getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.workout_layout).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
		assertEquals(View.GONE, main.findViewById(R.id.workout_layout).getVisibility());
	}
}
