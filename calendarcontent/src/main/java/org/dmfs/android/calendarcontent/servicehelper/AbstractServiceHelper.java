package org.dmfs.android.calendarcontent.servicehelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.provider.Settings;

import com.schedjoules.analytics.device.DeviceInfo;

import org.dmfs.android.calendarcontent.servicehelper.schedjoules_v1.ServiceHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Talks to the web API of the content and stores what it gets in the provider's database.
 */
public abstract class AbstractServiceHelper
{
	/**
	 * The product identifiers seen in the content so far.
	 */
	private final Set<String> productIdentifiers = new HashSet<String>();

	/**
	 * Whether a product identifier was seen that the products were not refreshed for.
	 */
	private boolean needsRefresh = false;

	/**
	 * The identifier of the app, which the store knows the app's products by.
	 */
	private String identifier;


	/**
	 * Creates the {@link AbstractServiceHelper} of the current web API.
	 */
	public static AbstractServiceHelper create(Context context, SQLiteDatabase database)
	{
		AbstractServiceHelper helper = new ServiceHelper(context, database);
		helper.identifier = context.getPackageName();
		return helper;
	}


	/**
	 * Fetches the page at the given url and stores it with its sections and items. Returns the id of the page, 0 if it's unchanged or -1 on failure.
	 */
	public abstract long updatePage(long internalId, String url, String etag);


	public abstract String getStartPageUrl(String locale, String location);


	public abstract String getPageUrl(long _id, String locale, String location);


	/**
	 * Adds the alarm setting and the user id to the url of a calendar.
	 */
	public abstract String addTrackingParams(String url, String alias);


	public abstract boolean reportSale(String identifier, String serverResponse, String jsonReceipt, String formatedPrice, float priceMicros, String currencyCode);


	/**
	 * Fetches the primary page of a product and returns its id, 0 if it's unchanged or -1 if it's throttled or failed.
	 */
	public abstract long fetchPage(String identifier);


	public abstract List getBundleItems(String identifier);


	public abstract void sendAnalytics(DeviceInfo deviceInfo);


	public abstract List getTopItems(int amount);


	/**
	 * Returns whether new products were seen since the last call.
	 */
	public synchronized boolean needsRefresh()
	{
		boolean result = needsRefresh;
		needsRefresh = false;
		return result;
	}


	public String getIdentifier()
	{
		return identifier;
	}


	protected synchronized void addProductIdentifier(String identifier)
	{
		if (identifier != null && identifier.length() > 0 && productIdentifiers.add(identifier))
		{
			needsRefresh = true;
		}
	}


	protected synchronized boolean hasProductIdentifier(String identifier)
	{
		return productIdentifiers.contains(identifier);
	}


	/**
	 * Returns an id of this device, which stays the same as long as the device isn't reset.
	 */
	protected static String getDeviceId(Context context)
	{
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id != null ? id : Build.FINGERPRINT;
	}


	protected static void markFetchFailed(SQLiteDatabase database, String url)
	{
		ContentValues values = new ContentValues(1);
		values.put("last_fail_time", System.currentTimeMillis());
		database.update("content_items", values, "url=?", new String[] { url });
	}


	protected static void markFetchUnchanged(SQLiteDatabase database, String url)
	{
		ContentValues values = new ContentValues(2);
		values.put("last_download_time", System.currentTimeMillis());
		values.put("last_fail_time", -1);
		database.update("content_items", values, "url=?", new String[] { url });
	}


	/**
	 * Returns the id of the icon with the given url, adding it if it's new.
	 */
	protected static long addIcon(SQLiteDatabase database, String url, String etag)
	{
		Cursor c = database.query("icons", new String[] { "_id" }, "url=?", new String[] { url }, null, null, null);
		try
		{
			if (c.moveToFirst())
			{
				return c.getLong(0);
			}
		}
		finally
		{
			c.close();
		}
		ContentValues values = new ContentValues(2);
		values.put("url", url);
		values.put("etag", etag);
		return database.insert("icons", null, values);
	}


	/**
	 * Updates the row whose key columns have the given values, or inserts it.
	 */
	protected static void insertOrUpdate(SQLiteDatabase database, String table, ContentValues values, String[] keyColumns)
	{
		StringBuilder selection = new StringBuilder();
		String[] selectionArgs = new String[keyColumns.length];
		for (int i = 0; i < keyColumns.length; i++)
		{
			selection.append(i == 0 ? "" : " AND ").append(keyColumns[i]).append("=?");
			selectionArgs[i] = values.getAsString(keyColumns[i]);
		}

		if (database.update(table, values, selection.toString(), selectionArgs) == 0)
		{
			database.insert(table, null, values);
		}
	}


	/**
	 * Stores the section at the given position of a page and returns its id.
	 */
	protected static long addSection(SQLiteDatabase database, long parentId, int position, String title, String caption)
	{
		ContentValues values = new ContentValues(4);
		values.put("parent_item", parentId);
		values.put("position", position);
		values.put("title", title);
		values.put("caption", caption);
		insertOrUpdate(database, "sections", values, new String[] { "parent_item", "position" });

		Cursor c = database.query("sections", new String[] { "_id" }, "parent_item=? AND position=?",
			new String[] { Long.toString(parentId), Integer.toString(position) }, null, null, null);
		try
		{
			c.moveToFirst();
			return c.getLong(0);
		}
		finally
		{
			c.close();
		}
	}


	protected static void addSectionItem(SQLiteDatabase database, long sectionId, int position, long itemId)
	{
		ContentValues values = new ContentValues(3);
		values.put("section_id", sectionId);
		values.put("position", position);
		values.put("item_id", itemId);
		database.insert("section_items", null, values);
	}


	/**
	 * Removes the items of a section at the given position and after it.
	 */
	protected static void trimSectionItems(SQLiteDatabase database, long sectionId, int count)
	{
		database.delete("section_items", "section_id=? AND position>=?", new String[] { Long.toString(sectionId), Integer.toString(count) });
	}


	/**
	 * Removes the sections of a page at the given position and after it, with their items.
	 */
	protected static void trimSections(SQLiteDatabase database, long parentId, int count)
	{
		String[] args = new String[] { Long.toString(parentId), Integer.toString(count) };
		database.delete("section_items", "section_id IN (SELECT _id FROM sections WHERE parent_item=? AND position>=?)", args);
		database.delete("sections", "parent_item=? AND position>=?", args);
	}
}
