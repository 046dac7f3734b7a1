package org.dmfs.android.calendarcontent.utils;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Utility to post data to an HTTP server.
 * 
 */
public class HttpPoster
{

	public static class Header
	{
		final String name;
		final String value;


		public Header(String name, String value)
		{
			this.name = name;
			this.value = value;
		}
	}


	/**
	 * Returns null on any IOException. For an error status code, getInputStream throws, so the
	 * result is null as well.
	 */
	public static FetchResult post(String urlString, String body, String authorization, Header... headers)
	{
		try
		{
			// open connection
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			urlConnection.setConnectTimeout(5000);
			urlConnection.setReadTimeout(120000);

			// A redirect is not followed. Its body is read as if it were the answer.
			urlConnection.setInstanceFollowRedirects(false);

			// add authorization if necessary
			if (authorization != null)
			{
				// The value is sent as given. The caller builds the whole header, scheme included.
				urlConnection.addRequestProperty("Authorization", authorization);
			}

			// add other headers
			if (headers != null)
			{
				for (Header header : headers)
				{
					urlConnection.addRequestProperty(header.name, header.value);
				}
			}

			urlConnection.connect();

			// this is a POST, so we need to write the body into the url connection
			Writer writer = new OutputStreamWriter(urlConnection.getOutputStream());
			writer.write(body);
			try
			{
				writer.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			InputStreamReader content;

			// read content

			StringBuilder sb = new StringBuilder(64 * 1024);
			InputStream is = urlConnection.getInputStream();
			content = new InputStreamReader(is);
			char buffer[] = new char[128 * 1024];
			int numRead;

			while ((numRead = content.read(buffer)) != -1)
			{
				sb.append(buffer, 0, numRead);
			}

			/*
			 * Return a FetchResult object with the response String
			 */
			String stringFetchResult = sb.toString();

			System.out.println(stringFetchResult);

			// A post result has no ETag, and its status is always OK when it returns at all.
			return new FetchResult(stringFetchResult, null, FetchResult.Status.OK);

		}
		catch (IOException e)
		{
			Log.d("HttpsPost", "IO Exception Occurred", e);
			return null;
		}
	}

}
