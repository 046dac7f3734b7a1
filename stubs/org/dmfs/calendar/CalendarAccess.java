/*
 * Stand-in for dmfs' calendar library: the calendars of one account in Android's calendar store, written as the account's sync adapter. Changes are
 * held until commit(). The calendar's url and category have no column of their own in the store: they are kept in the sync adapter's columns
 * CAL_SYNC1 and CAL_SYNC2, the alarm in CAL_SYNC3 and whether it is set in CAL_SYNC4.
 */
package org.dmfs.calendar;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;

import java.util.ArrayList;
import java.util.List;

public final class CalendarAccess
{
	/**
	 * A calendar of the account.
	 */
	public static final class CalendarInfo
	{
		public final long id;
		public final String name;
		public final String url;
		public final int color;
		public final String category;
		public final boolean syncEnabled;


		CalendarInfo(Cursor c)
		{
			id = c.getLong(0);
			name = c.getString(1);
			url = c.getString(2);
			color = c.getInt(3);
			category = c.getString(4);
			syncEnabled = c.getInt(5) > 0;
		}
	}

	private static final String[] PROJECTION = { Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME, Calendars.CAL_SYNC1, Calendars.CALENDAR_COLOR,
		Calendars.CAL_SYNC2, Calendars.SYNC_EVENTS };

	private final ContentResolver resolver;
	private final String accountName;
	private final String accountType;
	private final Uri calendarsUri;
	private final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();


	public CalendarAccess(Context context, String accountName, String accountType)
	{
		this.resolver = context.getContentResolver();
		this.accountName = accountName;
		this.accountType = accountType;
		calendarsUri = Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
			.appendQueryParameter(Calendars.ACCOUNT_NAME, accountName).appendQueryParameter(Calendars.ACCOUNT_TYPE, accountType).build();
	}


	/**
	 * Returns the calendar with the given url or <code>null</code>.
	 */
	public CalendarInfo findCalendar(String url)
	{
		List<CalendarInfo> result = query(Calendars.CAL_SYNC1 + "=?", url);
		return result.isEmpty() ? null : result.get(0);
	}


	public List<CalendarInfo> getCalendars()
	{
		return query(null, null);
	}


	private List<CalendarInfo> query(String selection, String arg)
	{
		String accountSelection = Calendars.ACCOUNT_NAME + "=? AND " + Calendars.ACCOUNT_TYPE + "=?";
		Cursor c = resolver.query(calendarsUri, PROJECTION, selection == null ? accountSelection : accountSelection + " AND " + selection,
			selection == null ? new String[] { accountName, accountType } : new String[] { accountName, accountType, arg }, null);
		List<CalendarInfo> result = new ArrayList<CalendarInfo>();
		try
		{
			while (c.moveToNext())
			{
				result.add(new CalendarInfo(c));
			}
		}
		finally
		{
			c.close();
		}
		return result;
	}


	public void addCalendar(String name, String url, int color, boolean syncEnabled, boolean visible, String category)
	{
		ContentValues values = new ContentValues();
		values.put(Calendars.ACCOUNT_NAME, accountName);
		values.put(Calendars.ACCOUNT_TYPE, accountType);
		values.put(Calendars.OWNER_ACCOUNT, accountName);
		values.put(Calendars.NAME, url);
		values.put(Calendars.CALENDAR_DISPLAY_NAME, name);
		values.put(Calendars.CALENDAR_COLOR, color);
		values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_READ);
		values.put(Calendars.SYNC_EVENTS, syncEnabled ? 1 : 0);
		values.put(Calendars.VISIBLE, visible ? 1 : 0);
		values.put(Calendars.CAL_SYNC1, url);
		values.put(Calendars.CAL_SYNC2, category);
		operations.add(ContentProviderOperation.newInsert(calendarsUri).withValues(values).build());
	}


	public void remove(long id)
	{
		operations.add(ContentProviderOperation.newDelete(calendarUri(id)).build());
	}


	public void setName(long id, String name)
	{
		update(id, Calendars.CALENDAR_DISPLAY_NAME, name);
	}


	public void setCategory(long id, String category)
	{
		update(id, Calendars.CAL_SYNC2, category);
	}


	public void setColor(long id, int color)
	{
		update(id, Calendars.CALENDAR_COLOR, color);
	}


	public void setSyncEnabled(long id, boolean syncEnabled)
	{
		update(id, Calendars.SYNC_EVENTS, syncEnabled ? 1 : 0);
	}


	public void setAlarm(long id, String alarm, boolean enabled)
	{
		operations.add(ContentProviderOperation.newUpdate(calendarUri(id)).withValue(Calendars.CAL_SYNC3, alarm)
			.withValue(Calendars.CAL_SYNC4, enabled ? 1 : 0).build());
	}


	private void update(long id, String column, Object value)
	{
		operations.add(ContentProviderOperation.newUpdate(calendarUri(id)).withValue(column, value).build());
	}


	private Uri calendarUri(long id)
	{
		return calendarsUri.buildUpon().appendPath(Long.toString(id)).build();
	}


	/**
	 * Writes the changes to the calendar store.
	 */
	public void commit()
	{
		try
		{
			resolver.applyBatch(CalendarContract.AUTHORITY, operations);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("could not write the calendars", e);
		}
		operations.clear();
	}
}
