/*
 * Sends the current per-revolution and average force and power values, plus cadence, from the
 * application context to the server, first obtaining a session id that is stored on the context.
 * Both requests are asynchronous and report back through Handlers created here, so these methods
 * need a thread with a Looper.
 */
package com.garlabex.http;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.garlabex.dashboard.WebaContext;

import java.io.IOException;

public class SendProgress {
	
	private WebaContext appContext;
	private BluetoothAdapter mBluetoothAdapter = null;
	
	public SendProgress(Context context){
		appContext = (WebaContext) context;
		
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}
	
	public void sendDataToServer(){
		// The session id request is asynchronous, so nothing is sent until an id has arrived.
		if (appContext.sessionId == null) {
			// The data of this call is not sent; a later call sends once the id has been stored.
			getSessionId();
			return;
		}
		
		// Bound to the calling thread's Looper; it receives the server's text, which is not used.
		Handler completeHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				
				if (msg.obj != null && msg.obj.equals("") == false && msg.obj.equals("false") == false)
				{
					//the server response is not evaluated
				}
			}
		};
		
		try {
			// Power values are truncated to whole numbers by longValue before sending.
			appContext.getWebaServer().sendData(appContext.getForcePerRevolutionA(), 
					appContext.getForceAverageA(), 
					appContext.getPowerPerRevolution().longValue(), 
					appContext.getPowerAverage().longValue(), 
					appContext.getCadence(),
					completeHandler, 
					appContext.sessionId);
		} catch (IOException e) {
		}
	}
	
	public void getSessionId(){
		Handler idHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				
				// Null, empty or "false" text all mean the request failed; any other text becomes
				// the session id as it stands.
				if (msg.obj == null || msg.obj.equals("") == true || msg.obj.equals("false") == true)
				{
					Toast.makeText(appContext, "Server unreachable, check server IP settings!", Toast.LENGTH_LONG).show();
				}
				else{
					appContext.sessionId = msg.obj.toString();
				}
			}
		};
		
		try {
			appContext.getWebaServer().getSessionId(idHandler);
		} catch (IOException e) {
		}
	}


}
