package org.dmfs.android.calendarcontent.provider;

import android.content.ContentResolver;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.CalendarStore;
import standin.WebApiServer;

/**
 * Sets up the host of the provider as the tests need it: the calendar store stand-in and the web API stand-in.
 */
final class Host
{
	static ContentResolver start() throws Exception
	{
		ProviderInfo info = new ProviderInfo();
		info.authority = CalendarContract.AUTHORITY;
		Robolectric.buildContentProvider(CalendarStore.class).create(info);
		WebApiServer.start();
		return RuntimeEnvironment.getApplication().getContentResolver();
	}


	static Uri uri(String path)
	{
		return Uri.parse("content://org.dmfs.android.calendarcontent/" + path);
	}
}
