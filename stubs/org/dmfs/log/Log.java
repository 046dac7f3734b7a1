/*
 * Stand-in for dmfs' logging library: a logger with a level, writing to Android's log.
 */
package org.dmfs.log;

public final class Log
{
	private static int level = android.util.Log.VERBOSE;


	/**
	 * Sets the lowest level (one of android.util.Log's) that is logged.
	 */
	public static void setLevel(int newLevel)
	{
		level = newLevel;
	}


	public static void debug(String tag, String message)
	{
		if (level <= android.util.Log.DEBUG)
		{
			android.util.Log.d(tag, message);
		}
	}


	public static void info(String tag, String message)
	{
		if (level <= android.util.Log.INFO)
		{
			android.util.Log.i(tag, message);
		}
	}


	public static void warning(String tag, String message)
	{
		if (level <= android.util.Log.WARN)
		{
			android.util.Log.w(tag, message);
		}
	}


	public static void error(String tag, String message)
	{
		error(tag, message, null);
	}


	public static void error(String tag, String message, Throwable error)
	{
		if (level <= android.util.Log.ERROR)
		{
			android.util.Log.e(tag, message, error);
		}
	}
}
