/*
 * Performs one HTTP GET, possibly conditional, and wraps the outcome in a FetchResult. fetch sets
 * timeouts and request headers: authorization, If-None-Match from a known etag, caller headers,
 * and gzip for URLs not starting with https. It then connects and on a 304 returns an UNCHANGED
 * result without reading any body. Otherwise it reads the whole body, inflating it when the server
 * reports gzip encoding, logs the elapsed time under the profiling tag, and returns an OK result
 * with the body and the response Etag.
 */
package org.dmfs.android.calendarcontent.utils;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * Utility to fetch from an HTTP server.
 * 
 */
public class HttpFetcher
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


	public static FetchResult fetch(String urlString, String etag, String authorization, Header... headers)
	{
		long startTime = System.currentTimeMillis();

		try
		{
			// open connection
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
			// Five seconds are allowed to connect and two minutes for reads, since the whole body
			// is read in one call.
			urlConnection.setConnectTimeout(5000);
			urlConnection.setReadTimeout(120000);

			// add authorization if necessary
			if (authorization != null)
			{
				urlConnection.addRequestProperty("Authorization", authorization);
			}

			// add etag
			if (etag != null)
			{
				// The etag is sent inside double quotes, so abc goes out as "abc"; a matching
				// server replies 304, handled below.
				urlConnection.addRequestProperty("if-none-match", "\"" + etag + "\"");
			}

			// add other headers
			if (headers != null)
			{
				for (Header header : headers)
				{
					urlConnection.addRequestProperty(header.name, header.value);
				}
			}

			if (!urlString.startsWith("https"))
			{
				// request gzip compression for non-https connections
				urlConnection.addRequestProperty("accept-encoding", "gzip");
			}
			urlConnection.connect();

			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED)
			{
				// no change
				return new FetchResult(null, null, FetchResult.Status.UNCHANGED);
			}

			String newEtag = urlConnection.getHeaderField("Etag");

			InputStreamReader content;

			// read content

			StringBuilder sb = new StringBuilder(64 * 1024);
			InputStream is = urlConnection.getInputStream();
			String contentEncoding = urlConnection.getHeaderField("content-encoding");
			if (contentEncoding != null && contentEncoding.contains("gzip"))
			{
				// the answer is gzipped, we need to inflate
				is = new GZIPInputStream(is);
			}
			content = new InputStreamReader(is);
			char buffer[] = new char[128 * 1024];
			int numRead;

			while ((numRead = content.read(buffer)) != -1)
			{
				sb.append(buffer, 0, numRead);
			}

			/*
			 * Record and return a FetchResult object with the String and the Etag
			 */
			String stringFetchResult = sb.toString();

			long finalTime = System.currentTimeMillis();

			double timeToCreateResponse = (finalTime - startTime) / 1000.0;

			Log.d(ProfilingConfig.profilingAction, "Total Time to Fetch and Create Response: " + timeToCreateResponse);

			return new FetchResult(stringFetchResult, newEtag, FetchResult.Status.OK);

		}
		catch (IOException e)
		{
			Log.d("HttpsFetch", "IO Exception Occurred", e);
			// Callers must handle null, which stands for any connect, status or read failure.
			return null;
		}
	}

}
