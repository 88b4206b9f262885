/*
 * Checks the files the record button writes into a TemporaryFolder that the log_file_path
 * preference points to: a .wlf session file with header, coefficients and sample lines, an extra
 * .slf speed file for the oar (type 16), and two whole .wlf files when recording starts while a
 * session logged since connecting is still open. record() toggles the button around a span of real
 * time and returns the folder; recordOverALoggedSession() turns logSession on before connecting
 * and off after.
 */
package com.garlabex.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.Button;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The record button writes a session file, and the oar also its speed lines. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {

	/**
	 * A new folder for each test, so file counts start at zero.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The button label flips between "Disable rec" and "Enable rec"; the last idle lets the file
	 * be closed before the caller lists the folder.
	 */
	private File record(int deviceType, long ms) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("log_file_path", folder.getRoot().getPath()).commit();
		MainActivity main = Harness.connected(deviceType);
		// Lets the link settle before recording starts.
		Harness.idle(300);
		Button record = (Button) main.findViewById(R.id.recordButton);
		record.performClick();
		assertEquals("Disable rec", record.getText().toString());
		Harness.idle(ms);
		record.performClick();
		assertEquals("Enable rec", record.getText().toString());
		Harness.idle(100);
		return folder.getRoot();
	}

	@Test
	public void kayakSessionFileHoldsHeaderCoefficientsAndSamples() throws Exception {
		// Exactly one session file after one second of recording.
		File[] files = record(4, 1000).listFiles((dir, name) -> name.endsWith(".wlf"));
		assertEquals(1, files.length);
		List<String> lines = Files.readAllLines(files[0].toPath());
		assertEquals("Kayak Weba Science Session File Android 1.0", lines.get(0));
		assertEquals("#====Session data====", lines.get(1));
		assertTrue(lines.contains("FREQ: 100"));
		assertTrue(lines.contains("FL_B: 0.5"));
		assertTrue(lines.contains("FL_O: 100.0"));
		// Sample lines follow the "Samples>" marker; each is six integers, possibly negative,
		// separated by single spaces.
		int samples = lines.indexOf("Samples>") + 1;
		// More than 50 sample lines are expected from one second of recording.
		assertTrue(lines.size() - samples > 50);
		assertTrue(lines.get(samples).matches("-?\\d+( -?\\d+){5}"));
	}

	/** Session logging on at connect and switched off in the settings; then the record button. */
	private void recordOverALoggedSession(int deviceType) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("log_file_path", folder.getRoot().getPath()).putBoolean("logSession", true).commit();
		MainActivity main = Harness.connected(deviceType);
		// Lets the session logged since connecting gather samples first.
		Harness.idle(1100);
		// Turned off after connecting, so the logged session is still open when the record button
		// is pressed.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("logSession", false).commit();
		Button record = (Button) main.findViewById(R.id.recordButton);
		record.performClick();
		Harness.idle(300);
		record.performClick();
		Harness.idle(100);
		// The session that was open is closed first: two whole files, no samples left aside.
		assertEquals(0, folder.getRoot().listFiles((d, name) -> name.endsWith(".tmp")).length);
		File[] sessions = folder.getRoot().listFiles((d, name) -> name.endsWith(".wlf"));
		assertEquals(2, sessions.length);
		for (File session : sessions) {
			// Each file reached its sample section.
			assertTrue(Files.readAllLines(session.toPath()).contains("Samples>"));
		}
	}

	@Test
	public void kayakRecordingOverALoggedSessionClosesItFirst() throws Exception {
		recordOverALoggedSession(4);
	}

	@Test
	public void grinderRecordingOverALoggedSessionClosesItFirst() throws Exception {
		recordOverALoggedSession(7);
	}

	@Test
	public void oarAlsoWritesSpeedLines() throws Exception {
		// The oar records 2 s so that at least one speed line is written.
		File dir = record(16, 2000);
		File[] speed = dir.listFiles((d, name) -> name.endsWith(".slf"));
		assertEquals(1, speed.length);
		List<String> lines = Files.readAllLines(speed[0].toPath());
		assertTrue(lines.size() >= 1);
		assertTrue(lines.get(0).contains(" m/s, "));
		// The speed file comes in addition to the single session file.
		assertEquals(1, dir.listFiles((d, name) -> name.endsWith(".wlf")).length);
	}
}
