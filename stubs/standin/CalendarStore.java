/*
 * Stand-in for Android's calendar store (the com.android.calendar authority), which Robolectric doesn't have: the calendars table in SQLite.
 * Only a sync adapter (caller_is_syncadapter with account_name and account_type) may write, and only the calendars of its account.
 * The start and the tests register it; the library's manifest doesn't.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;

/**
 * Keeps only a calendars table, in an in-memory SQLite database (the helper gets no name) that is
 * lost with the provider, unlike Android's calendar provider, which stores its data and also holds
 * events, reminders and other tables.
 */
public final class CalendarStore extends ContentProvider
{
	private SQLiteDatabase database;


	@Override
	public boolean onCreate()
	{
		database = new SQLiteOpenHelper(getContext(), null, null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, ownerAccount TEXT, name TEXT, "
					+ "calendar_displayName TEXT, calendar_color INTEGER, calendar_access_level INTEGER, sync_events INTEGER, visible INTEGER, "
					+ "cal_sync1 TEXT, cal_sync2 TEXT, cal_sync3 TEXT, cal_sync4 TEXT)");
			}


			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		}.getWritableDatabase();
		return true;
	}


	/**
	 * Returns the selection of the calendars the uri points to. Writing, it's the calendars of the sync adapter's account.
	 */
	private String where(Uri uri, String selection, boolean write)
	{
		if (!"calendars".equals(uri.getPathSegments().get(0)))
		{
			throw new IllegalArgumentException("unknown uri " + uri);
		}
		if (write && !uri.getBooleanQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, false))
		{
			// Any write without the sync adapter flag throws here, while Android's calendar
			// provider lets other apps update some calendar columns, such as whether a calendar is
			// visible.
			throw new UnsupportedOperationException("only a sync adapter may change calendars");
		}
		return (selection == null ? "1" : "(" + selection + ")") + (uri.getPathSegments().size() > 1 ? " AND _id=" + ContentUris.parseId(uri) : "")
			+ (write ? " AND account_name=? AND account_type=?" : "");
	}


	private String[] whereArgs(Uri uri, String[] selectionArgs)
	{
		int length = selectionArgs == null ? 0 : selectionArgs.length;
		String[] result = new String[length + 2];
		if (length > 0)
		{
			System.arraycopy(selectionArgs, 0, result, 0, length);
		}
		result[length] = uri.getQueryParameter(Calendars.ACCOUNT_NAME);
		result[length + 1] = uri.getQueryParameter(Calendars.ACCOUNT_TYPE);
		return result;
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return database.query("calendars", projection, where(uri, selection, false), selectionArgs, null, null, sortOrder);
	}


	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		where(uri, null, true);
		values.put(Calendars.ACCOUNT_NAME, uri.getQueryParameter(Calendars.ACCOUNT_NAME));
		values.put(Calendars.ACCOUNT_TYPE, uri.getQueryParameter(Calendars.ACCOUNT_TYPE));
		return ContentUris.withAppendedId(Calendars.CONTENT_URI, database.insert("calendars", null, values));
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return database.update("calendars", values, where(uri, selection, true), whereArgs(uri, selectionArgs));
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return database.delete("calendars", where(uri, selection, true), whereArgs(uri, selectionArgs));
	}


	@Override
	public String getType(Uri uri)
	{
		return null;
	}
}
