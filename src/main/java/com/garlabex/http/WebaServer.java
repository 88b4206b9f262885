/*
 * Builds the two multipart requests sent to the server whose address comes from the application
 * context: one posts session data, the other asks for the current session id. Each returns at once
 * and delivers the response text to the given Handler.
 */
package com.garlabex.http;

import android.content.Context;
import android.os.Handler;

import com.garlabex.dashboard.WebaContext;

import java.io.IOException;

public class WebaServer
{
	private WebaContext appContext;
	
	public WebaServer(Context context)
	{
		appContext = (WebaContext) context.getApplicationContext();
	}

	public void sendData(double fr, double fa, double pr, double pa, int cad, Handler completeHandler, String session_id) throws IOException
	{
		// Plain http URL rebuilt from the configured server address on every call.
		String url = "http://" + appContext.getServerIP() + "/weba/api/logSessionData.php";
		MultipartHTTPRequest request = new MultipartHTTPRequest();
		request.addParameter("force_r", (float)fr);
		request.addParameter("force_a", (float)fa);
		request.addParameter("power_r",	(float) pr);
		request.addParameter("power_a", (float) pa);
		// The int cadence goes through the float overload and is sent as text such as 72.0.
		request.addParameter("cadence", cad);
		// The session id sent is the one stored on the application context.
		request.addParameter("session_id", appContext.sessionId);
		request.addParameter("user_name", "testuser");
		request.loadText(url, completeHandler);
	}
	
	public void getSessionId(Handler idHandler) throws IOException
	{
		String url = "http://" + appContext.getServerIP() + "/weba/api/getCurrentSession.php";
		MultipartHTTPRequest request = new MultipartHTTPRequest();
		// No parameters are added, so the POST carries an empty multipart body.
		request.loadText(url, idHandler);
	}
}
