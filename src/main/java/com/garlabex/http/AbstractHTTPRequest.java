/*
 * Base for HTTP calls that send a POST whose body comes from the subclass's getEntity. It offers
 * blocking loads of text, JSON, images and files, plus thread-based variants that deliver the
 * result to a Handler. doLoad builds a new client for each call from the shared httpParams, so
 * timeouts set through setConnectionTimeout or setSoTimeout apply to later loads. Failures are
 * mostly swallowed and show up as a null result rather than an exception.
 */
package com.garlabex.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractHTTPRequest
{
	private HttpParams httpParams = new BasicHttpParams();
	
	/**
	 * Called once per request in doLoad; any exception it throws makes that request yield no
	 * response.
	 */
	protected abstract HttpEntity getEntity() throws Exception;

	public String loadText(final String url)
	{
		String text = null;
		
		HttpResponse response = doLoad(url);

		try
		{
			// An error status (outside 2xx) is a failed request, whatever page comes with it.
			if (response.getStatusLine().getStatusCode() / 100 != 2) return null;
			// A null response makes the status check above throw, which the catch turns into a
			// null return; lines are joined without separators, so line breaks are dropped.
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()), 8);
			
			StringBuilder builder = new StringBuilder();
			
			String line = null;
			
			while((line = reader.readLine()) != null)
			{
				builder.append(line);
			}
			
			reader.close();
			
			text = builder.toString();
		}
		catch (Exception e) { }
		
		return text;
	}

	public void loadText(final String url, final Handler handler)
	{
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				// Runs on the new thread; the Handler receives the text, or null, in message.obj
				// on its own thread.
				Message message = new Message();
				message.obj = loadText(url);
				handler.sendMessage(message);
			}
		};
		
		thread.start();
	}

	public JSONArray loadJSONArray(String url)
	{
		JSONArray array = null;
		
		String response = loadText(url);
		
		try
		{
			// Null or malformed text makes the constructor throw, so the method returns null.
			array = new JSONArray(response);
		}
		catch (Exception e) { }
		
		return array;
	}
	
	public JSONObject loadJSONObject(String url)
	{
		JSONObject object = null;
		
		String response = loadText(url);
		
		try
		{
			object = new JSONObject(response);
		}
		catch (Exception e) { }
		
		return object;
	}
	
	public Bitmap loadImage(String url)
	{
		Bitmap bitmap = null;
		
		HttpResponse response = doLoad(url);
		
		try
		{
			// Unlike loadText, any status is decoded; a body BitmapFactory cannot decode gives
			// null.
			bitmap = BitmapFactory.decodeStream(response.getEntity().getContent());
		}
		catch (Exception e) { }
		
		return bitmap;
	}

	public void loadToFile(String url, File file) throws IllegalStateException, IOException
	{
		HttpResponse response = doLoad(url);
		// Unlike loadText, the status code is not inspected, so any response body is copied.
		if (response == null) throw new IOException("Request failed: " + url);

		InputStream inputStream = response.getEntity().getContent();

		FileOutputStream outputStream = new FileOutputStream(file);

		byte[] buffer = new byte[1024];
		int bufferLength = 0;

		// Copies in 1024-byte chunks until read reports the end of the stream.
		while((bufferLength = inputStream.read(buffer)) > 0)
		{
			outputStream.write(buffer, 0, bufferLength);
		}

		outputStream.close();

	}

	public void loadImage(final String url, final Handler handler)
	{
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				Message message = new Message();
				message.obj = loadImage(url);
				handler.sendMessage(message);
			}
		};
		
		thread.start();
	}
	
	public void setConnectionTimeout(int timeout)
	{
		// Read when doLoad creates its client, so it must be set before a load starts.
		HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
	}

	public void setSoTimeout(int timeout)
	{
		HttpConnectionParams.setSoTimeout(httpParams, timeout);
	}
	
	private HttpResponse doLoad(String url)
	{
		HttpResponse response = null;
		
		try
		{
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
			
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(getEntity());

			response = httpClient.execute(httpPost);
		}
		catch (Exception e) { }
		
		return response;
	}
}
