package org.dmfs.android.calendarcontent.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import host.Start;

/**
 * The host of the provider as the tests use it.
 */
public final class Host
{
	public static ContentResolver start() throws Exception
	{
		Start.startHost();
		return RuntimeEnvironment.getApplication().getContentResolver();
	}


	public static Uri uri(String path)
	{
		return Uri.parse("content://org.dmfs.android.calendarcontent/" + path);
	}


	/**
	 * Waits up to 10 seconds for the condition to hold.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}


	/**
	 * Returns the lines of the web API's log that contain the given text.
	 */
	public static List<String> requests(String text) throws Exception
	{
		List<String> result = new ArrayList<String>();
		Path log = Paths.get(System.getProperty("standin.log"));
		if (!Files.exists(log))
		{
			return result;
		}
		for (String line : Files.readAllLines(log))
		{
			if (line.contains(text))
			{
				result.add(line);
			}
		}
		return result;
	}


	/**
	 * Returns the values of a column of the cursor and closes it.
	 */
	public static List<String> column(Cursor c, String column)
	{
		List<String> result = new ArrayList<String>();
		while (c.moveToNext())
		{
			result.add(c.getString(c.getColumnIndexOrThrow(column)));
		}
		c.close();
		return result;
	}
}
