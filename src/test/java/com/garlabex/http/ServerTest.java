/*
 * Runs a local WebServer and points the app's serverIP preference at it, with logToServer on. Each
 * test then calls Harness.connected and checks either what reaches the server or what the user is
 * told. One test reads the records posted under the app's session id. Two make the server
 * unusable, by stopping it or by using a path it does not serve, and expect the unreachable toast.
 * The last expects a download from a stopped server to throw IOException.
 */
package com.garlabex.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.garlabex.dashboard.Harness;
import com.garlabex.dashboard.WebaContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import standin.WebServer;

/** With an oar connected and logToServer on, each revolution is posted to the server. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

	/**
	 * Port 0 lets the system pick a free port, so getPort is read only after start. commit writes
	 * the preferences synchronously, so they are in place before the app reads them. The caller
	 * owns the running server and must stop it.
	 */
	private static WebServer serverInSettings() throws Exception {
		WebServer server = new WebServer(0);
		server.start();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("serverIP", "127.0.0.1:" + server.getPort()).putBoolean("logToServer", true).commit();
		return server;
	}

	@Test
	public void revolutionsArePostedUnderTheSessionId() throws Exception {
		WebServer server = serverInSettings();
		Harness.connected(16);
		WebaContext app = (WebaContext) RuntimeEnvironment.getApplication();
		assertTrue(Harness.waitFor(() -> app.sessionId != null, 5000));
		assertTrue(Harness.waitFor(() -> server.getRecords(app.sessionId).size() >= 2, 8000));
		Map<String, String> last = server.getRecords(app.sessionId).get(server.getRecords(app.sessionId).size() - 1);
		assertEquals("40.0", last.get("cadence"));
		assertNotNull(last.get("power_r"));
		assertEquals("testuser", last.get("user_name"));
		server.stop();
	}

	@Test
	public void anUnreachableServerIsToasted() throws Exception {
		// Stopping the server right after start leaves a port that nothing listens on, so the
		// app's connection fails.
		serverInSettings().stop();
		Harness.connected(16);
		assertTrue(Harness.waitFor(() -> ShadowToast.showedToast("Server unreachable, check server IP settings!"), 8000));
	}

	@Test
	public void anErrorStatusGivesNoSessionId() throws Exception {
		WebServer server = serverInSettings();
		// A path the server does not serve answers 404 with a page.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("serverIP", "127.0.0.1:" + server.getPort() + "/elsewhere").commit();
		Harness.connected(16);
		assertTrue(Harness.waitFor(() -> ShadowToast.showedToast("Server unreachable, check server IP settings!"), 8000));
		assertNull(((WebaContext) RuntimeEnvironment.getApplication()).sessionId);
		server.stop();
	}

	@Test(expected = IOException.class)
	public void aFailedDownloadThrows() throws Exception {
		WebServer server = new WebServer(0);
		server.start();
		int port = server.getPort();
		server.stop();
		// The port belongs to a server that is already stopped, so the connection is refused and
		// loadToFile must throw.
		new MultipartHTTPRequest().loadToFile("http://127.0.0.1:" + port + "/file", File.createTempFile("load", ".bin"));
	}
}
