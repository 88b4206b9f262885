/*
 * Multipart POST request whose parts accumulate in one entity across addParameter and addFile
 * calls, with 5-second connection and socket timeouts.
 */
package com.garlabex.http;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class MultipartHTTPRequest extends AbstractHTTPRequest
{
	/**
	 * Sent as the body of every load; the shown code never removes parts, so a reused request
	 * resends earlier parts.
	 */
	private MultipartEntity entity = new MultipartEntity();

	public MultipartHTTPRequest()
	{
		setConnectionTimeout(5000);
		setSoTimeout(5000);
	}
	
	public void addParameter(String name, float value)
	{
		addParameter(name, Float.toString(value));
	}

	public void addParameter(String name, String value)
	{
		try
		{
			// If StringBody reports an unsupported encoding, the part is skipped without notice.
			entity.addPart(name, new StringBody(value));
		}
		catch (UnsupportedEncodingException e) { }
	}
	
	public void addFile(File file)
	{
		addFile("file", file);
	}

	public void addFile(String name, File file)
	{
		entity.addPart(name, new FileBody(file));
	}

	@Override
	protected HttpEntity getEntity() throws Exception
	{
		return entity;
	}
}
