/*
 * Builds the SQLite schema of the content provider in one pass: onCreate runs each statement of
 * SCHEMA in array order. Each content item is tied to its product row through
 * google_play_product_id by content_item_view, and subitem_view and subscribed_calendars_view are
 * built on that view. The helper stays at version 1, and onUpgrade adds no steps.
 */
package org.dmfs.android.calendarcontent.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the database of the content provider: the content items, their sections, the icons, the products and the subscribed calendars.
 */
public class ContentDatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * SQLiteOpenHelper uses this file name to find the database, so a new name would start from an
	 * empty database.
	 */
	private static final String DATABASE_NAME = "calendarcontent.db";

	/**
	 * SQLiteOpenHelper calls onUpgrade when the stored version is lower than this one; onUpgrade
	 * is empty, so raising this number alone leaves the existing tables as they are.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * The columns of a product as they are seen with each content item.
	 */
	private static final String PRODUCT_COLUMNS = "product_title, product_price, product_price_amount, product_price_currency, google_play_order_id, google_play_purchase_token, free_trial_end, apptivate_activation_response, primary_item_id";

	/**
	 * Views must come after what they select from: content_item_view comes after both tables it
	 * joins, and the two later views come after it. UNIQUE (section_id, position) ON CONFLICT
	 * REPLACE lets a plain insert overwrite the item at a taken position. The UNIQUE on sections
	 * has no conflict clause, so a duplicate insert there fails.
	 */
	private static final String[] SCHEMA = {
		// a page or calendar; items without a product get '' as product id, that's what makes a page free
		"CREATE TABLE content_items (_id INTEGER PRIMARY KEY, api_id INTEGER, type TEXT, title TEXT, subtitle TEXT, description TEXT, url TEXT, icon_id INTEGER, locale TEXT, "
			+ "season TEXT, sport TEXT, country TEXT, category TEXT, google_play_product_id TEXT NOT NULL ON CONFLICT REPLACE DEFAULT '', product_parent_page_title TEXT, "
			+ "etag TEXT, last_download_time INTEGER NOT NULL DEFAULT 0, last_fail_time INTEGER NOT NULL DEFAULT -1, starred INTEGER NOT NULL DEFAULT 0)",

		"CREATE TABLE sections (_id INTEGER PRIMARY KEY AUTOINCREMENT, parent_item INTEGER NOT NULL, position INTEGER NOT NULL, title TEXT, caption TEXT, UNIQUE (parent_item, position))",

		"CREATE TABLE section_items (section_id INTEGER NOT NULL, position INTEGER NOT NULL, item_id INTEGER NOT NULL, UNIQUE (section_id, position) ON CONFLICT REPLACE)",

		"CREATE TABLE icons (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL UNIQUE, etag TEXT)",

		"CREATE TABLE product_ids (_id INTEGER PRIMARY KEY AUTOINCREMENT, google_play_product_id TEXT NOT NULL UNIQUE, product_title TEXT, product_price TEXT, "
			+ "product_price_amount REAL, product_price_currency TEXT, google_play_order_id TEXT, google_play_purchase_token TEXT, free_trial_end INTEGER, "
			+ "apptivate_activation_response TEXT, primary_item_id INTEGER)",

		"CREATE TABLE subscribed_calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_item_id INTEGER NOT NULL UNIQUE, calendar_name TEXT, calendar_color INTEGER, "
			+ "alarm TEXT, calendar_enabled INTEGER NOT NULL DEFAULT 1, sync_enabled INTEGER NOT NULL DEFAULT 1)",

		"CREATE VIEW content_item_view AS SELECT content_items.*, " + PRODUCT_COLUMNS
			+ " FROM content_items LEFT JOIN product_ids USING (google_play_product_id)",

		"CREATE VIEW subitem_view AS SELECT content_item_view.*, section_id, position FROM section_items JOIN content_item_view ON (content_item_view._id = item_id)",

		"CREATE VIEW subscribed_calendars_view AS SELECT subscribed_calendars.*, url, category, google_play_product_id, " + PRODUCT_COLUMNS
			+ " FROM subscribed_calendars LEFT JOIN content_item_view ON (content_item_view._id = calendar_item_id)" };


	/**
	 * Passing null as the cursor factory gives the default cursors.
	 */
	public ContentDatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}


	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// This loop runs only when the database file doesn't exist yet; statements run in order,
		// so the first one that fails stops the rest.
		for (String statement : SCHEMA)
		{
			db.execSQL(statement);
		}
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// there is only one version so far
	}
}
