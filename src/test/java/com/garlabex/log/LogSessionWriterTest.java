/*
 * Writes one bulk sample and one speed entry into a temporary folder, closes the session, and
 * reads back the .wlf and .slf files it produced.
 */
package com.garlabex.log;

import static org.junit.Assert.assertEquals;

import com.garlabex.dashboard.Harness;
import com.garlabex.dashboard.WebaContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The session file: samples as force left, force right, lengths, heart rate and time. */
@RunWith(RobolectricTestRunner.class)
public class LogSessionWriterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void samplesFollowTheHeaderAndTheTemporaryFileGoes() throws Exception {
		Harness.freshProcess();
		LogSessionWriter writer = new LogSessionWriter((WebaContext) RuntimeEnvironment.getApplication(), true);
		writer.openSession(folder.getRoot().getPath());
		writer.writeBulk(new int[] {7, 11, 22, 33, 44, 120});
		writer.logSpeed(3.5, 120, 7, 45.1, 4.2);
		writer.closeSession();
		File[] files = folder.getRoot().listFiles();
		// Exactly two files must remain, so the temporary file used while writing is gone after
		// closeSession.
		assertEquals(2, files.length);
		File wlf = folder.getRoot().listFiles((d, n) -> n.endsWith(".wlf"))[0];
		List<String> lines = Files.readAllLines(wlf.toPath());
		// The bulk array is written as elements 1, 3, 2, 4, 5 and then 0, so {7, 11, 22, 33, 44,
		// 120} gives 11 33 22 44 120 7.
		assertEquals("11 33 22 44 120 7", lines.get(lines.size() - 1));
		assertEquals("Samples>", lines.get(lines.size() - 2));
		assertEquals("User: John Smith", lines.get(4));
		File slf = new File(wlf.getPath().replace(".wlf", ".slf"));
		// logSpeed's first, second, fourth and fifth arguments come first, and its third argument,
		// 7, comes last.
		assertEquals(" 3.500000 m/s,  120.000000 m   45.100000    4.200000  7", Files.readAllLines(slf.toPath()).get(0));
	}
}
