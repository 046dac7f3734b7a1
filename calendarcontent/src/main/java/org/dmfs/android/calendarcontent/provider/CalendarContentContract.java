package org.dmfs.android.calendarcontent.provider;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * The contract between the {@link CalendarContentProvider} and the apps that use it: its authority and its content {@link Uri}s.
 */
public final class CalendarContentContract
{
	private static ProviderUris uriProvider;


	/**
	 * Returns the {@link ProviderUris} of the {@link CalendarContentProvider} that the app's manifest declares.
	 */
	public static synchronized ProviderUris getUriProvider(Context context)
	{
		if (uriProvider == null)
		{
			try
			{
				uriProvider = new ProviderUris(context.getPackageManager().getProviderInfo(new ComponentName(context, CalendarContentProvider.class), 0).authority);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				throw new RuntimeException("CalendarContentProvider is not declared in the manifest", e);
			}
		}
		return uriProvider;
	}


	private static Uri getUri(Context context, String path)
	{
		return new Uri.Builder().scheme("content").authority(getUriProvider(context).authority).path(path).build();
	}

	/**
	 * Pages and calendars.
	 */
	public static final class ContentItem
	{
		/**
		 * Returns the id an item has in the web API: the low 32 bits of the id it has in the provider.
		 */
		public static long getApiId(long id)
		{
			return id & 0xffffffffL;
		}


		public static Uri getContentUri(Context context)
		{
			return getUri(context, "contentitem");
		}


		public static Uri getSectionContentUri(Context context)
		{
			return getUri(context, "contentitem_sections");
		}


		public static Uri getUnlockedItemsContentUri(Context context)
		{
			return getUri(context, "contentitem_unlocked");
		}
	}

	/**
	 * The sections of a page.
	 */
	public static final class Section
	{
		public static Uri getContentUri(Context context)
		{
			return getUri(context, "section");
		}


		public static Uri getItemsContentUri(Context context)
		{
			return getUri(context, "section/items");
		}
	}

	/**
	 * The calendars the user has subscribed to.
	 */
	public static final class SubscribedCalendars
	{
		public static Uri getContentUri(Context context)
		{
			return getUri(context, "subscribed_calendars");
		}


		public static Uri getItemContentUri(Context context, long id)
		{
			return getUri(context, "subscribed_calendars/" + id);
		}
	}
}
