package com.garlabex.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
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

/** J18: a workout's intervals count down on the dashboard with a ding, target and trend icons. */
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

		TextView status = (TextView) main.findViewById(R.id.workout_status_display);
		assertEquals("GO 1000W", status.getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.workout_layout).getVisibility());
		Field pool = MainActivity.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		assertTrue(shadowOf((SoundPool) pool.get(null)).wasResourcePlayed(R.raw.ding));
		// The grinder gives far less than 1000 W: the icon asks for more power.
		assertTrue(Harness.waitFor(() -> main.findViewById(R.id.increasePowerIndicator).getVisibility() == View.VISIBLE, 3000));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
		assertEquals("00:01", status.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		assertEquals("STOP !", status.getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.increasePowerIndicator).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(View.GONE, main.findViewById(R.id.workout_layout).getVisibility());
	}
}
