/*
 * Serves a content catalog (items, sections, bundles, top sellers, icons), product and purchase
 * state, and calendar subscriptions from one local SQLite database, dispatching each URI to a
 * branch of query, insert, update, delete, openAssetFile or getType. Section queries check how
 * fresh the stored page is and queue background downloads through the service helper. The shared
 * static pendingDownloads set removes duplicate downloads, and observers re-query when a finished
 * download calls notifyChange. Product rows are refreshed only after the license checker reports a
 * licensed state, and every change to a subscribed calendar is copied into the system calendar
 * through CalendarAccess together with sync setup. onCreate must finish first, because it builds
 * the database, matcher, executor, preferences and account that every other method reads.
 */
package org.dmfs.android.calendarcontent.provider;

import android.accounts.Account;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.schedjoules.analytics.Analytics;
import com.schedjoules.analytics.device.DeviceInfo;

import org.dmfs.android.market.billing.LicenseChecker;
import org.dmfs.android.market.billing.LicenseEvent;
import org.dmfs.android.market.billing.ProductException;
import org.dmfs.android.market.billing.ProductInfo;
import org.dmfs.android.market.billing.ProductList;
import org.dmfs.android.market.billing.Purchase;
import org.dmfs.android.calendarcontent.secrets.Secret;
import org.dmfs.android.calendarcontent.secrets.SecretRequirements;
import org.dmfs.android.calendarcontent.secrets.SecretProvider;
import org.dmfs.android.calendarcontent.servicehelper.AbstractServiceHelper;
import org.dmfs.android.calendarcontent.utils.CalendarAccounts;
import org.dmfs.android.calendarcontent.utils.ChunkedByteBuffer;
import org.dmfs.android.calendarcontent.utils.ImageScaler;
import org.dmfs.android.calendarcontent.utils.MatrixCursors;
import org.dmfs.android.calendarcontent.utils.SecretsInitializer;
import org.dmfs.calendar.CalendarAccess;
import org.dmfs.log.Log;
import org.dmfs.sync.SyncScheduler;
import org.dmfs.util.StringHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Content provider for content items, sections, products and subscribed calendars.
 */
public final class CalendarContentProvider extends ContentProvider implements Analytics.AnalyticsListener, LicenseChecker.LicenseListener
{
	/**
	 * A cached list of items together with the time it was created.
	 */
	private final class TimedItems
	{
		/**
		 * Set once at construction; isExpired measures the cache age from this timestamp.
		 */
		public final long created = System.currentTimeMillis();
		/**
		 * The raw list as returned by the service helper, handed unchanged to MatrixCursors.create
		 * on each cache hit.
		 */
		public final List items;


		public TimedItems(List items)
		{
			this.items = items;
		}


		public boolean isExpired()
		{
			// Expires one hour (3,600,000 ms) after creation; e.g. created at T, the entry is
			// still valid at T+3,600,000 and expired from T+3,600,001 on.
			return created + 1 * 60 * 60 * 1000 /*1h*/ < System.currentTimeMillis();
		}
	}

	/**
	 * {@link Set} of pending downloads
	 */
	private static final Set pendingDownloads = Collections.synchronizedSet(new HashSet());

	private static final Integer ONE = 1;

	/**
	 * The {@link SQLiteDatabase} used by this provider
	 */
	private SQLiteDatabase database;

	/**
	 * The {@link ContentDatabaseHelper} holding our {@link SQLiteDatabase}.
	 */
	private ContentDatabaseHelper dbHelper;

	/**
	 * {@link UriMatcher} for our specific Uris
	 */
	private UriMatcher uriMatcher;

	/**
	 * Our Uri provider
	 */
	private ProviderUris uriProvider;

	/**
	 * Created in onCreate around the same database, so the pages it downloads land in the tables
	 * this provider queries; it also builds page URLs and talks to the remote service.
	 */
	private AbstractServiceHelper serviceHelper;

	/**
	 * Cached so background runnables can send change notifications without going through
	 * getContext each time.
	 */
	private ContentResolver contentResolver;

	/**
	 * The executor which executes our download-tasks.
	 */
	private Executor executor;

	/**
	 * The cache dir path
	 */
	private File cacheDir;

	/**
	 * The resources
	 */
	private Resources resources;

	/**
	 * The package's default preference file; "content_location" is read from it in onCreate and
	 * again on every root-section query, so a settings change takes effect without a restart.
	 */
	private SharedPreferences preferences;
	/**
	 * contentLocation mirrors the current preference value; defaultLocation stays "" unless the
	 * optional string resource exists.
	 */
	private String contentLocation;
	private String defaultLocation = "";

	/**
	 * Maps a product id to its TimedItems for by_product_id queries; stale entries are overwritten
	 * by the next successful fetch and are not removed otherwise.
	 */
	private Map cachedLists = new HashMap(10);
	/**
	 * Millisecond time of the last completed product refresh; starting at 0 makes the first
	 * updateProducts call refresh at once.
	 */
	private long lastProductUpdate = 0;

	/**
	 * Last top-selling list fetched; reused by later queries as long as it holds at least the
	 * requested number of items.
	 */
	private List topSellingItems;
	/**
	 * Created lazily by initLicenseChecker and dropped again in onLicenseEvent on an unlicensed
	 * result; licensed is set from the same events and gates updateProducts.
	 */
	private LicenseChecker licenseChecker;
	private boolean licensed = false;

	/**
	 * System calendar account that subscribed calendars are copied into; set in onCreate and
	 * required by updateCalendarSubscription and syncSubscribedCalendars.
	 */
	private Account account;


	/**
	 * Builds all shared state in dependency order: the writable database first, because the
	 * service helper is created on it, then the URI matcher, executor, locations and account.
	 * Returns true only when a database was obtained.
	 */
	@Override
	public boolean onCreate()
	{
		Log.setLevel(android.util.Log.ERROR);
		Context context = getContext();

		dbHelper = new ContentDatabaseHelper(context);
		database = dbHelper.getWritableDatabase();

		contentResolver = context.getContentResolver();

		// Runs before initLicenseChecker, which later asks SecretProvider for the "license_key"
		// secret.
		SecretsInitializer.initialize();

		uriProvider = CalendarContentContract.getUriProvider(context);

		// build the UriMatcher which helps us to decide which command to execute
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// The integer codes are arbitrary keys that every switch in this class matches on; "#"
		// accepts only a numeric segment and "*" accepts any single segment.
		uriMatcher.addURI(uriProvider.authority, "contentitem/#", 3); // a content item
		uriMatcher.addURI(uriProvider.authority, "contentitem_sections/#", 6); // the sections of a content item
		uriMatcher.addURI(uriProvider.authority, "contentitem_unlocked", 13); // all unlocked parent items
		uriMatcher.addURI(uriProvider.authority, "contentitem_free", 14); // all free items
		uriMatcher.addURI(uriProvider.authority, "contentitem_starred", 15); // all starred items
		uriMatcher.addURI(uriProvider.authority, "contentitem/by_product_id/*", 16); // all items for this product
		// The trailing number is the number of items the caller wants, e.g.
		// contentitem/top_selling/10.
		uriMatcher.addURI(uriProvider.authority, "contentitem/top_selling/#", 17); // top selling items
		uriMatcher.addURI(uriProvider.authority, "section/#", 4); // a section
		uriMatcher.addURI(uriProvider.authority, "section/items/#", 7); // items associated with this section
		uriMatcher.addURI(uriProvider.authority, "products", 8); // products
		uriMatcher.addURI(uriProvider.authority, "products/identifier/*", 9); // a product entry for a google play id
		uriMatcher.addURI(uriProvider.authority, "products/#", 10); // a product entry by its id
		uriMatcher.addURI(uriProvider.authority, "subscribed_calendars", 11); // all the calendars
		uriMatcher.addURI(uriProvider.authority, "subscribed_calendars/#", 12); // a calendar
		// Icon URIs are handled only by openAssetFile and getType; query rejects them.
		uriMatcher.addURI(uriProvider.authority, "icon/#", 1);

		// With an unbounded LinkedBlockingQueue, ThreadPoolExecutor never starts threads beyond
		// the core size of 1, so downloads, product refreshes, purchase reports and analytics run
		// one after another in submission order.
		executor = new ThreadPoolExecutor(1, 4, 5, TimeUnit.MINUTES, new LinkedBlockingQueue());
		serviceHelper = AbstractServiceHelper.create(context, database);

		cacheDir = context.getCacheDir();
		resources = context.getResources();

		// The resource is looked up by name so that an app can leave it out; getIdentifier returns
		// 0 in that case and defaultLocation stays "".
		int resId = resources.getIdentifier("org_dmfs_android_calendarcontent_default_location", "string", context.getPackageName());

		if (resId != 0)
		{
			defaultLocation = resources.getString(resId);
		}

		// Opens the file named after the package plus "_preferences", the same file the platform's
		// default preference screen writes to.
		preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		contentLocation = preferences.getString("content_location", defaultLocation);

		// Only when the two-argument account lookup returns null are subscribed calendars
		// re-synced right after start; the account itself comes from the one-argument lookup in
		// both branches.
		if (CalendarAccounts.getAccount(context, false) == null)
		{
			Log.info("CalendarProvider", "no account found, checking calendars");
			account = CalendarAccounts.getAccount(context);

			syncSubscribedCalendars();
		}
		else
		{
			account = CalendarAccounts.getAccount(context);
		}

		// Registers this provider so that Analytics calls onAnalytics.
		Analytics.register(this);

		return (database != null);
	}


	/**
	 * Each branch either sets resultCursor or leaves it null; null means "nothing to show" rather
	 * than an error. Any non-null cursor is tied to the request URI, so notifyChange calls from
	 * download threads make observers re-query. Unmatched URIs throw
	 * UnsupportedOperationException.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Cursor resultCursor = null;

		long ts = System.currentTimeMillis();

		switch (uriMatcher.match(uri))
		{
			case 3: // contentitem/#
			{
				// query for a content_items
				long itemId = Long.parseLong(uri.getLastPathSegment());
				// Single item by numeric id; the caller's selection and sort order are ignored
				// here.
				resultCursor = database.query("content_item_view", projection, "_id=?", new String[] { Long.toString(itemId) }, null, null, null);
				break;
			}

			case 6: // contentitem_sections/#
			{
				// get the sections of the item
				Cursor c;
				// Starts a throttled background product refresh alongside the section request, so
				// prices and purchase state are kept current while the user browses.
				updateProducts();

				long itemId = Long.parseLong(uri.getLastPathSegment());
				String itemUrl = null;

				// root page
				if (itemId == 0)
				{
					// did the content location change?
					Locale l = Locale.getDefault();
					// Compares the cached location with the stored preference before overwriting
					// it, so a changed setting forces a download even when the stored page is
					// still fresh.
					boolean needsUpdate = !TextUtils.equals(contentLocation, preferences.getString("content_location", defaultLocation));

					// reload the content location, it might have been changed in the settings
					contentLocation = preferences.getString("content_location", defaultLocation);
					// The location falls back in order: preference, then the resource default,
					// then the device country. E.g. preference "", no resource, locale de_AT gives
					// the start page URL for language "de" and location "AT".
					String upstreamUrl = itemUrl = serviceHelper.getStartPageUrl(l.getLanguage(),
						TextUtils.isEmpty(contentLocation) ? (TextUtils.isEmpty(defaultLocation) ? l.getCountry() : defaultLocation) : contentLocation);

					// This is for first start OR if locale changed OR if there is a timeout.
					c = database.query("content_item_view", new String[] { "_id", "etag", "url", "last_download_time", "last_fail_time", "locale" }, "url=?",
						new String[] { upstreamUrl }, null, null, null);

					try
					{
						// The root page is found by URL rather than by id, since its id is only
						// known after the first download; when absent, a full download (null etag)
						// is queued and calendars are re-synced.
						if (c.getCount() < 1)
						{
							// no such item or sections, update sections
							queuePageDownload(uri, 0, upstreamUrl, null);

							// we may have new calendars to sync
							syncSubscribedCalendars();
						}
						else
						{
							c.moveToFirst();

							// Replaces the 0 from the URI with the real id of the stored root
							// item, so the sections query below finds the root's children.
							itemId = c.getInt(0); // update itemId with the just loaded itemId
							String itemEtag = c.getString(1);
							long lastDownloadTime = c.getLong(3);
							long lastFailTime = c.getLong(4);
							String itemLocale = c.getString(5);

							// A negative lastFailTime means the last attempt succeeded: refresh
							// after 30 minutes. Otherwise retry 10 seconds after the failure. A
							// language mismatch or changed location also forces a download. E.g.
							// success at T: a query at T+20 min queues nothing, a query at T+31
							// min queues one.
							if ((lastFailTime < 0 && lastDownloadTime + 30 * 60 * 1000 /*30
																						 * minutes*/< ts) || (lastFailTime >= 0 && lastFailTime + 10 * 1000 /*
																																						 * 10
																																						 * seconds
																																						 */< ts)
								|| !TextUtils.equals(itemLocale, Locale.getDefault().getLanguage()) || needsUpdate)
							{
								// The stored etag goes to updatePage along with the URL.
								queuePageDownload(uri, 0, upstreamUrl, itemEtag);
							}
						}
					}
					finally
					{
						c.close();
					}
				}
				else
				{
					// we have a child page, check if present
					c = database.query("content_item_view", new String[] { "etag", "url", "last_download_time", "last_fail_time", "locale" }, "_id=?",
						new String[] { Long.toString(itemId) }, null, null, null);

					try
					{
						// A child page not yet stored is fetched under a URL built from its id and
						// the same location fallback as the root page, with no etag.
						if (!c.moveToFirst())
						{
							// the item is not in the database yet, fetch it
							Locale l = Locale.getDefault();
							queuePageDownload(uri, itemId, itemUrl = serviceHelper.getPageUrl(itemId, l.getLanguage(), TextUtils.isEmpty(contentLocation) ? (TextUtils.isEmpty(defaultLocation) ? l
								.getCountry() : defaultLocation) : contentLocation), null);
						}
						else
						{
							// we already have a cursor, get the url and check if we need an update
							itemUrl = c.getString(1);
							String itemEtag = c.getString(0);
							long lastDownloadTime = c.getLong(2);
							long lastFailTime = c.getLong(3);
							String itemLocale = c.getString(4);
							c.close();

							// not fresh or never retrieved successfully.
							if ((lastFailTime < 0 && lastDownloadTime + 30 * 60 * 1000 /*30 minutes*/< ts) || (lastFailTime >= 0 && lastFailTime + 10 * 1000 /*
																																							 * 10
																																							 * seconds
																																							 */< ts)
								|| !TextUtils.equals(itemLocale, Locale.getDefault().getLanguage()))
							{
								// Same freshness rule as for the root page, except that a location
								// change does not force a download here.
								queuePageDownload(uri, itemId, itemUrl, itemEtag);
							}
						}
					}
					finally
					{
						c.close();
					}
				}

				// return all sections for root or itemId
				resultCursor = database.query("sections", projection, "parent_item=?", new String[] { Long.toString(itemId) }, null, null,
					null);

				// An empty result is kept open only while its page URL is still downloading, so
				// the observer registered on it is told when the sections arrive; an empty result
				// with nothing pending becomes null.
				if (!pendingDownloads.contains(itemUrl) && resultCursor.getCount() == 0)
				{
					// no sections and not pending, close cursor.
					resultCursor.close();
					resultCursor = null;
				}
				break;
			}

			case 7: // section/items/#
			{
				// if we're here, this item is a section with subitems
				long sectionId = Long.parseLong(uri.getLastPathSegment());

				String parentSelection;
				if (selection != null)
				{
					// The section id is a parsed long, so appending it is purely numeric; the
					// caller's selection is parenthesised so that an OR inside it cannot bypass
					// the section filter. Rows are ordered by position.
					parentSelection = "(" + selection + ") and " + "section_id" + "=" + sectionId;
				}
				else
				{
					parentSelection = "section_id" + "=" + sectionId;
				}

				// return all subitems for parent
				resultCursor = database.query("subitem_view", projection, parentSelection, selectionArgs, null, null, "position");
				break;
			}

			case 12: // subscribed_calendars/#
			{
				long calendarId = Long.parseLong(uri.getLastPathSegment());

				// The caller's selection is discarded; only a calendar with this id that is both
				// enabled and sync-enabled is considered.
				selection = "_id" + "=" + calendarId + " AND " + "calendar_enabled" + ">0 AND " + "sync_enabled" + ">0";

				// return calendars entry
				Cursor c = database.query("subscribed_calendars_view", null, selection, null, null, null, null);
				try
				{
					// Exactly one matching row is required; otherwise the result stays null.
					if (c != null && c.getCount() == 1)
					{
						c.moveToFirst();

						if (projection == null)
						{
							projection = c.getColumnNames();
						}

						String alarm = c.getString(c.getColumnIndex("alarm"));
						Long freeTrialEnd = c.getLong(c.getColumnIndex("free_trial_end"));

						// A calendar counts as unlocked when it has an order id, has no product id
						// (free), has an activation response, or its trial ends after now. E.g.
						// product "x", no order, no activation, trial ended at T-1: locked, so it
						// goes to the disable branch.
						if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("google_play_order_id")))
							|| TextUtils.isEmpty(c.getString(c.getColumnIndex("google_play_product_id")))
							|| (c.getString(c.getColumnIndex("apptivate_activation_response")) != null)
							|| (freeTrialEnd != null && freeTrialEnd > ts))
						{
							// Values are copied as strings into a one-row MatrixCursor; the url
							// column is rewritten by the service helper using the calendar's alarm
							// setting.
							MatrixCursor mc = new MatrixCursor(projection, 1);
							ArrayList row = new ArrayList();
							for (String column : projection)
							{
								if ("url".equals(column))
								{
									row.add(serviceHelper.addTrackingParams(c.getString(c.getColumnIndex(column)), alarm));
								}
								else
								{
									row.add(c.getString(c.getColumnIndex(column)));
								}
							}
							mc.addRow(row);
							resultCursor = mc;
						}
						else if (freeTrialEnd <= ts)
						{
							// apply calendarEnabled=0
							ContentValues values = new ContentValues(1);
							// A locked calendar is switched off in the table and removed from the
							// system calendar through updateCalendarSubscription; the query then
							// returns null.
							values.put("calendar_enabled", 0);
							database.update("subscribed_calendars", values, "_id" + "=" + calendarId, null);
							updateCalendarSubscription(calendarId, false);
						}
					}
				}
				finally
				{
					if (c != null)
					{
						c.close();
					}
				}
				break;
			}

			case 11: // subscribed_calendars
			{
				// The caller's selection and arguments are kept but always combined with the
				// enabled filter; sortOrder is passed through unchanged.
				Cursor c = database.query("subscribed_calendars_view", null, selection == null ? "calendar_enabled" + " > 0" : "("
					+ selection + ") AND " + "calendar_enabled" + " > 0", selectionArgs, null, null, sortOrder);

				try
				{
					if (c != null)
					{
						if (projection == null)
						{
							projection = c.getColumnNames();
						}

						// The capacity of 1 is only an initial size; the cursor grows with every
						// row added below.
						MatrixCursor mc = new MatrixCursor(projection, 1);

						while (c.moveToNext())
						{
							String alarm = c.getString(c.getColumnIndex("alarm"));
							Long freeTrialEnd = c.getLong(c.getColumnIndex("free_trial_end"));

							// The inverse of the single-calendar unlock test; locked rows are left
							// out of the result.
							if (TextUtils.isEmpty(c.getString(c.getColumnIndex("google_play_order_id")))
								&& !TextUtils.isEmpty(c.getString(c.getColumnIndex("google_play_product_id")))
								&& (c.getString(c.getColumnIndex("apptivate_activation_response")) == null)
								&& (freeTrialEnd == null || freeTrialEnd <= ts))
							{
								// Locked calendars whose trial has ended are also disabled and
								// removed from the system calendar while the list is being built.
								if (freeTrialEnd <= ts)
								{
									// apply CalendarEnabled=0
									long calendarId = c.getLong(c.getColumnIndex("_id"));
									ContentValues values = new ContentValues(1);
									values.put("calendar_enabled", 0);
									database.update("subscribed_calendars", values, "_id" + "=" + calendarId, null);
									updateCalendarSubscription(calendarId, false);
								}
								continue;
							}

							ArrayList row = new ArrayList();

							for (String column : projection)
							{
								// resolve the url with the alarm setting of the calendar
								if ("url".equals(column))
								{
									row.add(serviceHelper.addTrackingParams(c.getString(c.getColumnIndex(column)), alarm));
								}
								else
								{
									row.add(c.getString(c.getColumnIndex(column)));
								}
							}
							mc.addRow(row);
						}
						resultCursor = mc;
					}
				}
				finally
				{
					if (c != null)
					{
						c.close();
					}
				}
				break;
			}

			case 13: // contentitem_unlocked
			{
				updateProducts();

				// query entries which are unlocked
				Cursor itemCursor = database.query("content_item_view", concatArrays(projection, "primary_item_id", "_id", "google_play_product_id", "type", "locale"),
					"apptivate_activation_response" + " is not null or " + "google_play_order_id" + " is not null or " + "free_trial_end" + " >" + ts, null, null, null, null);

				// targetIds collects products whose stored primary item is not a current-language
				// page and so needs refetching; unlockedOrFree collects products that already have
				// one, and once a product is in it, later rows for that product are ignored.
				Set<String> targetIds = new HashSet<String>(32), unlockedOrFree = new HashSet<String>(32);

				try
				{
					// With a null projection, concatArrays returns just these five columns, which
					// is all this loop reads.
					int primaryItemIdColumnIndex = itemCursor.getColumnIndex("primary_item_id");
					int itemIdColumnIndex = itemCursor.getColumnIndex("_id");
					int productColumnIndex = itemCursor.getColumnIndex("google_play_product_id");
					int typeColumnIndex = itemCursor.getColumnIndex("type");
					int localeColumnIndex = itemCursor.getColumnIndex("locale");
					String activeLocale = Locale.getDefault().getLanguage();

					while (itemCursor.moveToNext())
					{
						String productId = itemCursor.getString(productColumnIndex);

						// Row order matters. E.g. product P first appears on a page whose
						// primary_item_id differs from its _id, so P goes into targetIds; a later
						// row that is P's primary page in the current language moves P to
						// unlockedOrFree and removes it from targetIds, so P is not refetched.
						if (unlockedOrFree.contains(productId))
						{
							// already erased
						}
						else if (!"page".equals(itemCursor.getString(typeColumnIndex)))
						{
							// not a page
						}
						else if (itemCursor.getLong(primaryItemIdColumnIndex) != itemCursor.getLong(itemIdColumnIndex) || !TextUtils.equals(itemCursor.getString(localeColumnIndex), activeLocale))
						{
							targetIds.add(productId);
						}
						else
						{
							unlockedOrFree.add(productId);
							targetIds.remove(productId);
						}
					}
				}
				finally
				{
					itemCursor.close();
				}

				// refresh the primary item of products that don't point to a page in the current locale
				for (String entry : targetIds)
				{
					// Each refetch runs asynchronously and notifies the unlocked-items URI when a
					// new id is stored. The query that follows returns only primary items in the
					// current language that are activated, purchased or in trial, sorted by title.
					updatePrimaryItem(entry);
				}

				// return the unlocked primary items in the current locale
				resultCursor = database.query("content_item_view", projection, "(" + "primary_item_id" + "=" + "_id" + ") AND (" + "apptivate_activation_response"
					+ " is not null or " + "google_play_order_id" + " is not null or " + "free_trial_end" + " >" + ts + ") and " + "locale" + " =?",
					new String[] { Locale.getDefault().getLanguage() }, null, null, "title");

				break;
			}

			// "Free" means the product id equals the empty string; rows whose product id is NULL
			// do not match. Only pages in the current language are returned, sorted by title.
			case 14: // contentitem_free
			{
				// query page entries which are free
				resultCursor = database.query("content_item_view", projection, "google_play_product_id" + " = '' AND " + "type" + " = ? and " + "locale" + " =?",
					new String[] { "page", Locale.getDefault().getLanguage() }, null, null, "title");

				break;
			}

			// Starred items of every type and language, sorted by title; starring is set through
			// update on contentitem/#.
			case 15: // contentitem_starred
			{
				// query starred entries
				resultCursor = database.query("content_item_view", projection, "starred" + " = 1", null, null, null, "title");

				break;
			}

			case 16: // contentitem/by_product_id/*
			{
				String productId = uri.getLastPathSegment();

				// Bundle contents are cached per product id for one hour. A failed fetch (null)
				// caches nothing and returns a null cursor, so the next query tries again.
				TimedItems timedItems = (TimedItems) cachedLists.get(productId);
				List items = (timedItems != null && !timedItems.isExpired()) ? timedItems.items : null;

				if (items == null && (items = serviceHelper.getBundleItems(productId)) != null)
				{
					cachedLists.put(productId, new TimedItems(items));
				}

				if (items != null)
				{
					resultCursor = MatrixCursors.create(projection, items);
				}
				break;
			}

			case 17: // contentitem/top_selling/#
			{
				int limit = Integer.valueOf(uri.getLastPathSegment());

				// A cached list with at least the requested number of items is returned as a whole
				// right away, without setting a notification URI.
				if (topSellingItems != null && topSellingItems.size() >= limit)
				{
					return MatrixCursors.create(projection, topSellingItems);
				}

				// Fetched on the calling thread; a null result replaces the cached list, so the
				// next request fetches again.
				topSellingItems = serviceHelper.getTopItems(limit);

				if (topSellingItems != null)
				{
					resultCursor = MatrixCursors.create(projection, topSellingItems);
				}
				break;
			}

			default:
			{
				throw new UnsupportedOperationException("query not allowed on " + uri);
			}
		}

		if (resultCursor != null)
		{
			// Ties the cursor to the exact request URI, which download and update code notify
			// after writing.
			resultCursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return resultCursor;
	}

	/**
	 * Downloads an icon, scales it and stores it in the cache.
	 * 
	 * @param iconId
	 *            The id of the icon
	 * @param iconUrl
	 *            The url of the icon
	 * @param etag
	 *            Expected etag or null
	 * @param fileName
	 *            The file name of the transferred file
	 * @return The etag of the icon or <code>null</code> on error.
	 */
	private String fetchIcon(long iconId, String iconUrl, String etag, String fileName)
	{
		// Downloads into memory, scales the image and writes it to cacheDir under fileName. A 304
		// response keeps the existing file; any caught error returns null, so the caller leaves
		// the stored etag as it is.
		FileOutputStream fos = null;
		try
		{
			URL url = new URL(iconUrl);
			URLConnection urlCon = url.openConnection();

			// Entity tags are quoted strings in HTTP, so the stored bare etag is wrapped in quotes
			// for the If-None-Match header; an empty or null etag asks for a full download.
			if (!TextUtils.isEmpty(etag))
			{
				// send the etag quoted
				urlCon.addRequestProperty("if-none-match", "\"" + etag + "\"");
			}

			urlCon.connect();

			byte[] buffer = new byte[1024 * 10];
			InputStream is = new BufferedInputStream(url.openStream());

			// A 304 Not Modified reply returns the old etag unchanged, leaving the cached file in
			// place.
			if (((HttpURLConnection) urlCon).getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED)
			{
				// only update timestamp
				return etag;
			}
			else
			{
				File f = new File(cacheDir, fileName);
				// The old file is deleted before the download; if reading or scaling then fails,
				// the icon stays absent until a later blocking fetch succeeds.
				f.delete();

				// The body's length is not known in advance, so chunks are collected and joined
				// into one array before decoding.
				ChunkedByteBuffer bb = new ChunkedByteBuffer(1024 * 20);

				int read;
				while ((read = is.read(buffer)) != -1)
				{
					bb.append(buffer, 0, read);
				}

				ImageScaler scaler = new ImageScaler(bb.toByteArray());
				// The limit is 48 density-independent pixels doubled; e.g. density 2.0 gives 48 ×
				// 2.0 × 2 = 192 px on each side.
				int size = (int) (48 * getContext().getResources().getDisplayMetrics().density * 2);
				scaler.setMaxSize(size, size);

				fos = new FileOutputStream(f);
				fos.write(scaler.getImageBytes());

				is.close();

				// The Etag response header is passed through StringHelper.normalize before the
				// caller stores it.
				return StringHelper.normalize(urlCon.getHeaderField("Etag"));
			}
		}
		catch (FileNotFoundException e)
		{
			Log.error("CalendarProvider", "Error occured while opening file to save.", e);
		}
		catch (IOException e)
		{
			Log.error("CalendarProvider", "Error occured while trying to write the file to local storage.", e);
		}
		catch (IllegalArgumentException e)
		{
			Log.error("CalendarProvider", "Error occured while trying to write the file to local storage.", e);
		}
		finally
		{
			// Only the output stream is closed here.
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
					Log.error("CalendarProvider", "Error closing file: ", e);
				}
			}
		}

		return null;
	}


	/**
	 * Serves icons from the cache. A normal open succeeds only when the file exists and an etag is
	 * stored; "blocking=true" downloads or revalidates on the calling thread first.
	 */
	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException
	{
		switch (uriMatcher.match(uri))
		{
			case 1: // icon/#
			{
				// Read from the query string, e.g. icon/42?blocking=true.
				boolean isBlocking = uri.getBooleanQueryParameter("blocking", false);

				long iconId = ContentUris.parseId(uri);
				String url;

				String eTag;
				Cursor iconCursor = database.query("icons", new String[] { "url", "etag" }, "_id" + "=" + iconId, null, null, null, null);
				try
				{
					// An unknown icon id fails with FileNotFoundException before the mode is
					// checked.
					if (iconCursor.getCount() < 1)
					{
						throw new FileNotFoundException("icon with id " + iconId + " not found");
					}
					iconCursor.moveToFirst();
					url = iconCursor.getString(0);
					eTag = iconCursor.getString(1);
				}
				finally
				{
					iconCursor.close();
				}

				// One cache file per icon, named after its id, e.g. id 42 becomes cacheDir/42.
				String fileName = Long.toString(iconId);
				File iconFile = new File(cacheDir, fileName);

				if (!mode.equals("r"))
				{
					throw new UnsupportedOperationException("Can only open in Read-Only mode: " + uri);
				}

				// A cached file with a known etag is served directly unless a blocking fetch is
				// requested; in every other case a non-blocking call fails, and a blocking call
				// fetches first.
				if (!iconFile.exists() || TextUtils.isEmpty(eTag) || isBlocking)
				{
					if (!isBlocking)
					{
						throw new FileNotFoundException("icon with id " + iconId + " not in cache");
					}

					// The etag is sent only when the file still exists; otherwise an empty etag
					// forces a full download, because a 304 would leave no file to serve.
					String nEtag = fetchIcon(iconId, url, iconFile.exists() ? eTag : "", fileName);

					if (nEtag != null)
					{
						ContentValues values = new ContentValues(1);
						values.put("etag", nEtag);
						// Matched by URL, so every icon row that shares this URL receives the new
						// etag.
						database.update("icons", values, "url" + "=?", new String[] { url });
					}
				}

				// If the fetch failed and no file exists, open throws FileNotFoundException to the
				// caller.
				ParcelFileDescriptor fd = ParcelFileDescriptor.open(iconFile, ParcelFileDescriptor.MODE_READ_ONLY);
				return new AssetFileDescriptor(fd, 0, iconFile.length());
			}

			default:
				throw new UnsupportedOperationException("query not allowed on " + uri);
		}
	}

	/**
	 * Queue a page for download.
	 * 
	 * @param uri
	 *            The Uri to notify when the download is done.
	 * @param itemId
	 *            The id of the item.
	 * @param url
	 *            The url of the item.
	 * @param etag
	 *            The etag of the item or <code>null</code>.
	 */
	private void queuePageDownload(final Uri uri, final long itemId, final String url, final String etag)
	{
		/**
		 * Runnable which keeps an ETAG and downloads from an URL
		 */
		final class QueuedPageDownload implements Runnable
		{
			/**
			 * Runs on the executor. Any exception from updatePage is logged, and observers are
			 * still notified so they re-query.
			 */
			@Override
			public void run()
			{
				// Observers are notified unless updatePage reports 0.
				boolean notify = true;

				try
				{
					notify = serviceHelper.updatePage(itemId, url, etag) != 0;
				}
				catch (Exception e)
				{
					Log.error("CalendarProvider", "could not fetch item ", e);
				}

				// remove the URL from the pending list
				pendingDownloads.remove(url);

				// The URL leaves the pending set before notifyChange, so the re-query triggered
				// here no longer treats the page as pending and may return null for empty
				// sections.
				if (notify)
				{
					Context context = getContext();

					// do a change notification
					Log.info("CalendarProvider", "notify about change " + uri.toString());

					contentResolver.notifyChange(uri, null);

					// trigger update
					contentResolver.notifyChange(CalendarContentContract.Section.getItemsContentUri(context), null);
					contentResolver.notifyChange(CalendarContentContract.ContentItem.getSectionContentUri(context), null);
				}
				// Each finished download also asks for a product refresh; updateProducts throttles
				// itself, so this usually returns at once.
				updateProducts();
			}
		}

		// Collections.synchronizedSet locks on the set itself, so this block makes check-and-add
		// atomic with the set's own methods; a second request for the same URL only logs.
		synchronized (pendingDownloads)
		{
			if (!pendingDownloads.contains(url))
			{
				pendingDownloads.add(url);

				executor.execute(new QueuedPageDownload());
			}
			else
			{
				Log.info("CalendarProvider", "download already queued.");
			}
		}
	}


	/**
	 * Only single subscribed calendars can be deleted; the count of deleted rows is returned and
	 * notifications are sent only when it is above zero.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		switch (uriMatcher.match(uri))
		{
			case 12: // subscribed_calendars/#
			{
				long calendarId = Long.parseLong(uri.getLastPathSegment());

				String parentSelection;
				if (selection != null)
				{
					// The id from the URI is always added to the filter, so a caller's selection
					// can only narrow the deletion.
					parentSelection = "(" + selection + ")" + " and " + "_id" + "=" + calendarId;
				}
				else
				{
					parentSelection = "_id" + "=" + calendarId;
				}

				// remove subscribed calendar
				int result = database.delete("subscribed_calendars", parentSelection, selectionArgs);

				if (result > 0)
				{
					// With the row gone, updateCalendarSubscription finds no enabled entry and
					// removes the matching system calendar.
					updateCalendarSubscription(calendarId, false);
					getContext().getContentResolver().notifyChange(CalendarContentContract.SubscribedCalendars.getContentUri(getContext()), null);
				}

				if (result > 0)
				{
					getContext().getContentResolver().notifyChange(uri, null);
				}
				return result;
			}
			default:
				throw new UnsupportedOperationException("update not allowed");
		}
	}


	/**
	 * Only subscribed_calendars accepts inserts; a new row is inserted, or an existing
	 * subscription for the same item is re-enabled, and either way it is copied into the system
	 * calendar.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		switch (uriMatcher.match(uri))
		{
			case 11: // subscribed_calendars
			{
				/**
				 * insert subscribed calendars
				 * 
				 * The following rules are applied: - If the calendar is already subscribed, SYNC_ENABLED is set to 1 and CALENDAR_ENABLED is set to 1 - Else a new entry is inserted
				 */
				Long subscribedId = values.getAsLong("calendar_item_id");

				// getOrderId returns "" for free or activated items, the order id when purchased,
				// a fixed string during a trial, and null when locked or unknown; only null stops
				// the subscription.
				String orderId = getOrderId(subscribedId);
				if (orderId == null)
				{
					Log.info("CalendarProvider", "not subscribing to calendar without purchase, campaign or trial");
					return null;
				}

				// insertWithOnConflict returns -1 when a constraint rejects the row; in that case
				// the existing row with the same calendar_item_id is looked up instead.
				long id = database.insertWithOnConflict("subscribed_calendars", null, values, SQLiteDatabase.CONFLICT_IGNORE);

				Uri resultUri = null;
				if (id >= 0)
				{
					resultUri = uri.buildUpon().appendEncodedPath(Long.toString(id)).build();
				}
				else if (subscribedId != null)
				{
					Cursor cursor = database.query("subscribed_calendars", new String[] { "_id", "calendar_name", "calendar_color", "calendar_enabled", "sync_enabled" },
						"calendar_item_id" + "=" + subscribedId, null, null, null, null);

					try
					{
						if (cursor.moveToFirst())
						{
							id = cursor.getLong(0);

							resultUri = uri.buildUpon().appendEncodedPath(Long.toString(id)).build();

							// Either flag at zero re-enables both, so re-subscribing restores a
							// disabled or sync-disabled calendar.
							if ((cursor.getInt(3) == 0) || (cursor.getInt(4) == 0))
							{
								// subscribe
								ContentValues cv = new ContentValues(2);
								cv.put("calendar_enabled", 1);
								cv.put("sync_enabled", 1);
								database.update("subscribed_calendars", cv, "_id" + "=" + id, null);
							}
						}
					}
					finally
					{
						cursor.close();
					}
				}

				if (resultUri != null)
				{
					// Called with isNewSubscription true, which resets the calendar's alarm and
					// requests a sync when syncing is enabled.
					updateCalendarSubscription(id, true);
					getContext().getContentResolver().notifyChange(uri, null);
				}

				return resultUri;
			}
			default:
			{
				throw new UnsupportedOperationException("update not allowed");
			}
		}
	}


	/**
	 * Applies one of four URI-specific updates, then sends a fixed set of change notifications
	 * whenever any row changed.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		long ts = System.currentTimeMillis();

		int rows = 0;
		switch (uriMatcher.match(uri))
		{
			case 3: // contentitem/#
			{
				// this code is only allowed to update the 'STARRED' status
				if (values.size() > 1 || !values.containsKey("starred"))
				{
					throw new UnsupportedOperationException("update not allowed, only 'STARRED' can be changed");
				}

				long itemId = Long.parseLong(uri.getLastPathSegment());

				String parentSelection;
				if (selection != null)
				{
					parentSelection = "(" + selection + ") and " + "_id" + "=" + itemId + " and " + "type" + " = ?";
				}
				else
				{
					// The filter always ends with type = ? and "calendar" is appended as the last
					// argument, so only calendar items can be starred. E.g. null selection on id 5
					// gives "_id=5 and type = ?" with ["calendar"].
					parentSelection = "_id" + "=" + itemId + " and " + "type" + " = ?";
				}

				// set the status
				rows = database.update("content_items", values, parentSelection, concatArrays(selectionArgs, "calendar"));
				break;
			}

			case 10: // products/#
			{
				long productId = Long.parseLong(uri.getLastPathSegment());

				String parentSelection;

				// limit the free trial to one hour from now
				Long trialEnd = values.getAsLong("free_trial_end");
				// Trials are capped at one hour from now. E.g. now T with a requested end of T+2h
				// stores T+1h; earlier or past values are kept.
				if (trialEnd != null && trialEnd > ts + 60 * 60 * 1000 /*a hour*/)
				{
					values.put("free_trial_end", ts + 60 * 60 * 1000);
				}

				if (selection != null)
				{
					parentSelection = "(" + selection + ") and " + "_id" + "=" + productId;
				}
				else
				{
					parentSelection = "_id" + "=" + productId;
				}

				String id = values.getAsString("google_play_product_id");
				String orderId = values.getAsString("google_play_order_id");
				String purchaseToken = values.getAsString("google_play_purchase_token");

				// On this path the product id must come from the values, since the URI holds only
				// the row id; a report is sent only when product id, order id and token are all
				// present.
				if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(orderId) && !TextUtils.isEmpty(purchaseToken))
				{
					registerPurchase(id, orderId, purchaseToken);
				}

				rows = database.update("product_ids", values, parentSelection, selectionArgs);
				if (rows > 0)
				{
					// The primary item is refreshed in the background by row id, but only when a
					// row actually changed.
					updatePrimaryItemById(productId);
				}
				break;
			}

			// Addressed by store product id; the same one-hour trial cap applies, and the id from
			// the URI is appended as the last selection argument.
			case 9: // products/identifier/*
			{
				String productId = uri.getLastPathSegment();

				String parentSelection;

				// limit the free trial to one hour from now
				Long trialEnd = values.getAsLong("free_trial_end");
				if (trialEnd != null && trialEnd > ts + 60 * 60 * 1000 /*a hour*/)
				{
					values.put("free_trial_end", ts + 60 * 60 * 1000);
				}

				String[] selectionExtended;
				if (selection != null)
				{
					parentSelection = "(" + selection + ") and " + "google_play_product_id" + "=?";
					selectionExtended = concatArrays(selectionArgs, productId);
				}
				else
				{
					parentSelection = "google_play_product_id" + "=?";
					selectionExtended = new String[] { productId };
				}

				String orderId = values.getAsString("google_play_order_id");
				String purchaseToken = values.getAsString("google_play_purchase_token");

				// The product id comes from the URI, so order id and token in the values are
				// enough to report a purchase.
				if (!TextUtils.isEmpty(orderId) && !TextUtils.isEmpty(purchaseToken))
				{
					registerPurchase(productId, orderId, purchaseToken);
				}

				rows = database.update("product_ids", values, parentSelection, selectionExtended);
				// Works as an upsert: when no row matched, a row is inserted with the URI's
				// product id and counted as one changed row so notifications are sent.
				if (rows == 0)
				{
					Log.debug("CalendarProvider", "inserting product");
					values.put("google_play_product_id", productId);
					database.insert("product_ids", null, values);
					rows++;
				}
				// Runs whether the row was updated or inserted; updatePrimaryItem skips products
				// already pending.
				updatePrimaryItem(productId);
				break;
			}

			case 12: // subscribed_calendars/#
			{
				long calendarId = Long.parseLong(uri.getLastPathSegment());

				String parentSelection;
				if (selection != null)
				{
					parentSelection = "(" + selection + ") and " + "_id" + "=" + calendarId;
				}
				else
				{
					parentSelection = "_id" + "=" + calendarId;
				}

				rows = database.update("subscribed_calendars", values, parentSelection, selectionArgs);

				if (rows > 0)
				{
					// Passing true only when "alarm" is among the values makes an alarm change
					// reset the system calendar's alarm and request a sync.
					updateCalendarSubscription(calendarId, values != null && values.containsKey("alarm"));
				}

				break;
			}

			default:
				throw new UnsupportedOperationException("update not allowed");
		}
		// Observers of the changed URI and of the item, section and calendar lists are all told to
		// re-query.
		if (rows > 0)
		{
			getContext().getContentResolver().notifyChange(uri, null);
			getContext().getContentResolver().notifyChange(CalendarContentContract.ContentItem.getContentUri(getContext()), null);
			getContext().getContentResolver().notifyChange(CalendarContentContract.ContentItem.getSectionContentUri(getContext()), null);
			getContext().getContentResolver().notifyChange(CalendarContentContract.SubscribedCalendars.getContentUri(getContext()), null);
			getContext().getContentResolver().notifyChange(CalendarContentContract.Section.getContentUri(getContext()), null);
		}

		return rows;
	}


	/**
	 * Appends values to an array. Returns the values alone if the array is <code>null</code> or empty.
	 */
	private String[] concatArrays(String[] array1, String... add)
	{
		// Returns the added values alone when there is nothing to prepend, e.g. (null, "calendar")
		// gives ["calendar"].
		if (array1 == null || array1.length == 0)
		{
			return add;
		}

		// E.g. ["a", "b"] plus "calendar" gives ["a", "b", "calendar"]: first array first, added
		// values after.
		String[] result = new String[array1.length + add.length];
		System.arraycopy(array1, 0, result, 0, array1.length);
		System.arraycopy(add, 0, result, array1.length, add.length);

		return result;
	}

	/**
	 * Register a purchase.
	 * 
	 * @param productId
	 *            The product id of the purchase.
	 * @param orderId
	 *            The order id of the purchase.
	 * @param purchase
	 *            The purchase token.
	 */
	private void registerPurchase(final String productId, final String orderId, final String purchase)
	{
		// Product and order ids are required; an empty token is still accepted and passed on.
		if (TextUtils.isEmpty(productId) || TextUtils.isEmpty(orderId))
		{
			return;
		}

		// Runs on the executor and reads the price fields at run time, so a sale is reported only
		// for a product that already has a row; a failed report is only logged.
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				Cursor c = database.query("product_ids", null, "google_play_product_id" + "=?", new String[] { productId }, null, null, null);

				try
				{
					if (c.moveToNext())
					{
						String price = c.getString(c.getColumnIndex("product_price"));
						float priceAmount = c.getFloat(c.getColumnIndex("product_price_amount"));
						String priceCurrency = c.getString(c.getColumnIndex("product_price_currency"));

						if (!serviceHelper.reportSale(productId, orderId, purchase, price, priceAmount, priceCurrency))
						{
							Log.warning("CalendarProvider", "registering purchase failed");
						}
					}
				}
				finally
				{
					c.close();
				}
			}
		});
	}

	/**
	 * Copies one subscribed calendar into the system calendar: removes it when no enabled row
	 * remains, adds it when missing, otherwise updates only the fields that differ. Changes take
	 * effect on access.commit().
	 */
	private void updateCalendarSubscription(long calendarId, boolean isNewSubscription)
	{
		Context context = getContext();
		CalendarAccess access = new CalendarAccess(context, account.name, account.type);

		// The system calendar is identified by this provider's item URI as a string, the same key
		// syncSubscribedCalendars uses.
		String calendarUrl = CalendarContentContract.SubscribedCalendars.getItemContentUri(context, calendarId).toString();
		Cursor c = database.query("subscribed_calendars_view", null, "_id" + "=" + calendarId + " and " + "calendar_enabled" + ">0", null, null, null, null);

		CalendarAccess.CalendarInfo ci = access.findCalendar(calendarUrl);

		try
		{
			// No enabled row and no system calendar means there is nothing to do.
			if (c.getCount() == 0 && ci != null)
			{
				// removed
				access.remove(ci.id);
				access.commit();
			}
			else if (c.getCount() == 1)
			{
				c.moveToFirst();

				// existing and enabled
				String calendarName = c.getString(c.getColumnIndex("calendar_name"));

				Integer calendarColor = null;

				int colorColumn = c.getColumnIndex("calendar_color");
				if (!c.isNull(colorColumn))
				{
					calendarColor = c.getInt(colorColumn);
				}
				boolean calendarSync = c.getInt(c.getColumnIndex("sync_enabled")) > 0;
				String category = c.getString(c.getColumnIndex("category"));

				// A new calendar without a stored color gets a random opaque one: a value in [0,
				// 0xFFFFFF] minus 0x1000000 sets the alpha byte to 0xFF, e.g. 0x123456 becomes
				// 0xFF123456.
				if (ci == null)
				{
					// add
					if (calendarColor == null)
					{
						// generate a random opaque color
						calendarColor = (int) (Math.random() * 0x1000000) - 0x1000000;
					}

					access.addCalendar(calendarName, calendarUrl, calendarColor, calendarSync, true, category);
					access.commit();

					// After adding, automatic sync is enabled and a periodic sync is scheduled
					// every 30 minutes (1,800,000 ms).
					ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, true);
					ContentResolver.setIsSyncable(account, CalendarContract.AUTHORITY, 1);
					SyncScheduler.schedule(account, 30 * 60 * 1000, new Bundle());
				}
				else
				{
					// update
					if (!TextUtils.equals(calendarName, ci.name))
					{
						access.setName(ci.id, calendarName);
					}

					if (!TextUtils.equals(category, ci.category))
					{
						access.setCategory(ci.id, category);
					}

					if (calendarColor != null && calendarColor != ci.color)
					{
						access.setColor(ci.id, calendarColor);
					}

					if (calendarSync != ci.syncEnabled)
					{
						access.setSyncEnabled(ci.id, calendarSync);
					}

					// update alarm for synced calendars
					if (calendarSync && isNewSubscription)
					{
						access.setAlarm(ci.id, "", false);
					}

					access.commit();

					// The immediate sync is requested after commit, so the sync sees the updated
					// calendar settings.
					if (calendarSync && isNewSubscription)
					{
						ContentResolver.requestSync(account, CalendarContract.AUTHORITY, new Bundle());
					}
				}
			}
		}
		finally
		{
			c.close();
		}
	}

	/**
	 * Check if we need a purchase for this id and return the orderId of the purchase.
	 * 
	 * @param id
	 *            The id to check.
	 * @return The orderId associated with the id, an empty String if we don't need a purchase or <code>null</code> if there is neither a purchase nor a
	 *         running trial.
	 */
	private String getOrderId(long id)
	{
		// An unknown id returns null, which blocks a subscription in insert.
		Cursor c = database.query("content_item_view", null, "_id" + "=" + id, null, null, null, null);
		try
		{
			if (!c.moveToFirst())
			{
				return null;
			}
			else
			{
				String gid = c.getString(c.getColumnIndex("google_play_product_id"));
				String oid = c.getString(c.getColumnIndex("google_play_order_id"));
				Long trialEnd = c.getLong(c.getColumnIndex("free_trial_end"));

				String activation = c.getString(c.getColumnIndex("apptivate_activation_response"));
				// No product id or an existing activation means no purchase is needed, signalled
				// by "".
				if (TextUtils.isEmpty(gid) || !TextUtils.isEmpty(activation))
				{
					return "";
				}
				if (!TextUtils.isEmpty(oid))
				{
					return oid;
				}
				// A running trial returns a fixed non-null string so that insert goes ahead; once
				// the trial has ended the result is null.
				if (trialEnd != null && trialEnd > System.currentTimeMillis())
				{
					return "<<<FAKE_TRIAL_ORDER_ID>>>";
				}

				return null;
			}
		}
		finally
		{
			c.close();
		}
	}

	/**
	 * Update all products.
	 */
	private synchronized void updateProducts()
	{
		// Skips work when the last refresh is under 2 hours (7,200,000 ms) old and the helper
		// needs none, or when the checker is busy. A missing checker is only created here; the
		// refresh then follows through onLicenseEvent. Nothing runs while unlicensed.
		if ((lastProductUpdate + 2 * 60 * 60 * 1000 /* 2 hours */> System.currentTimeMillis()) && !serviceHelper.needsRefresh())
		{
			// no need to update
			return;
		}
		else if (licenseChecker != null && licenseChecker.isBusy())
		{
			return;
		}
		else if (licenseChecker == null)
		{
			// create the checker if necessary
			initLicenseChecker();
			return;
		}

		if (!licensed)
		{
			return;
		}

		// In the background: existing product rows are updated in one transaction, then products
		// without a row are inserted in a second one, and observers are notified if anything
		// changed.
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				int rows = 0;

				Log.error("CalendarProvider", "updating products");
				try
				{
					ProductList products = licenseChecker.loadProducts(true, serviceHelper.getIdentifier());
					List productIds = products.getProductIds();
					Cursor c = database.query("product_ids", null, null, null, null, null, null);

					try
					{
						int idColumn = c.getColumnIndex("_id");
						int productIdColumn = c.getColumnIndex("google_play_product_id");
						int productNameColumn = c.getColumnIndex("product_title");
						int productPriceColumn = c.getColumnIndex("product_price");
						int productPriceAmountColumn = c.getColumnIndex("product_price_amount");
						int productPriceCurrencyColumn = c.getColumnIndex("product_price_currency");
						int productOrderIdColumn = c.getColumnIndex("google_play_order_id");
						int productPurchaseTokenColumn = c.getColumnIndex("google_play_purchase_token");

						// The transaction wraps the updates of every existing row, so they are
						// committed together or not at all.
						database.beginTransaction();
						// One ContentValues is reused and cleared after each row, so only the
						// columns that changed are written.
						ContentValues cv = new ContentValues(4);

						while (c.moveToNext())
						{
							String productId = c.getString(productIdColumn);
							String productName = c.getString(productNameColumn);
							String productPrice = c.getString(productPriceColumn);
							float productPriceAmount = c.getFloat(productPriceAmountColumn);
							String productPriceCurrency = c.getString(productPriceCurrencyColumn);
							String productOrderId = c.getString(productOrderIdColumn);
							String productPurchaseToken = c.getString(productPurchaseTokenColumn);

							// Each product id seen in the table is later removed from productIds,
							// so the list ends up holding only store products that have no row
							// yet.
							ProductInfo info = products.getProductInfo(productId);
							Purchase purchase = products.getPurchase(productId);

							// update product info
							if (info != null
								&& (!TextUtils.equals(productName, info.getTitle()) || !TextUtils.equals(productPrice, info.getPrice())
									|| !TextUtils.equals(productPriceCurrency, info.getCurrency()) || productPriceAmount != info.getPriceAmount()))
							{
								cv.put("product_title", info.getTitle());
								cv.put("product_price", info.getPrice());
								cv.put("product_price_amount", info.getPriceAmount());
								cv.put("product_price_currency", info.getCurrency());
							}

							// update purchase info
							if (purchase != null && (!TextUtils.equals(productOrderId, purchase.getOrderId()) || !TextUtils.equals(productPurchaseToken, purchase.getPurchaseToken())))
							{
								cv.put("google_play_order_id", purchase.getOrderId());
								cv.put("google_play_purchase_token", purchase.getPurchaseToken());
							}
							else if (purchase == null && (productOrderId != null || productPurchaseToken != null))
							{
								// A product the store no longer reports as purchased loses its
								// order id and token, which locks it again.
								cv.putNull("google_play_order_id");
								cv.putNull("google_play_purchase_token");
							}

							if (cv.size() > 0)
							{
								// update the entry with new values
								rows += database.update("product_ids", cv, "_id" + "=" + c.getLong(idColumn), null);
								cv.clear();
							}

							// remove the productId, it already has an entry
							productIds.remove(productId);
						}
						database.setTransactionSuccessful();
					}

					finally
					{
						c.close();
						database.endTransaction();
					}

					// get primaryItemId for purchased producs
					Map primaryIds = new HashMap();
					// Primary item ids for new purchased products are fetched over the network
					// before the insert transaction opens.
					for (Object productId : productIds)
					{
						if (products.getPurchase((String) productId) != null)
						{
							primaryIds.put(productId, serviceHelper.fetchPage((String) productId));
						}
					}

					try
					{
						// add the new products
						ContentValues values = new ContentValues(4);
						database.beginTransaction();

						// Make sure the remaining product ids have valid entries.
						for (Object entry : productIds)
						{
							ProductInfo productInfo = products.getProductInfo((String) entry);
							Purchase purchase = products.getPurchase((String) entry);
							values.put("google_play_product_id", (String) entry);

							if (productInfo != null)
							{
								values.put("product_title", productInfo.getTitle());
								values.put("product_price", productInfo.getPrice());
								values.put("product_price_amount", productInfo.getPriceAmount());
								values.put("product_price_currency", productInfo.getCurrency());
							}

							if (purchase != null)
							{
								values.put("google_play_order_id", purchase.getOrderId());
								values.put("google_play_purchase_token", purchase.getPurchaseToken());
							}

							Long primaryItemId = (Long) primaryIds.get(entry);
							// Only positive item ids are stored as the primary item.
							if (primaryItemId != null && primaryItemId > 0)
							{
								values.put("primary_item_id", primaryItemId);
							}

							// CONFLICT_IGNORE leaves an existing row untouched; every attempt
							// still counts toward rows.
							database.insertWithOnConflict("product_ids", null, values, SQLiteDatabase.CONFLICT_IGNORE);
							values.clear();
							rows++;
						}

						// The timestamp is set only when the insert phase is reached; a
						// ProductException leaves it unchanged, so the next call tries again.
						lastProductUpdate = System.currentTimeMillis();

						database.setTransactionSuccessful();
					}
					finally
					{
						database.endTransaction();
					}
				}
				catch (ProductException e)
				{
					Log.error("CalendarProvider", "can not update product ids", e);
				}

				// The section, item, calendar, section-item and unlocked-item lists are notified
				// only when at least one row was written.
				if (rows > 0)
				{
					Context context = getContext();

					// trigger update
					contentResolver.notifyChange(CalendarContentContract.ContentItem.getSectionContentUri(context), null);
					contentResolver.notifyChange(CalendarContentContract.ContentItem.getContentUri(context), null);
					contentResolver.notifyChange(CalendarContentContract.SubscribedCalendars.getContentUri(context), null);
					contentResolver.notifyChange(CalendarContentContract.Section.getItemsContentUri(context), null);
					contentResolver.notifyChange(CalendarContentContract.ContentItem.getUnlockedItemsContentUri(context), null);
				}
			}
		});
	}

	/**
	 * Update a primaryItem id.
	 * 
	 * @param googleProductId
	 *            The Google Play product id of the product to update.
	 */
	private void updatePrimaryItem(final String googleProductId)
	{
		final String key = "product://" + googleProductId;

		synchronized (pendingDownloads)
		{
			// An empty product id, or a fetch already pending for it, returns without queueing
			// anything.
			if (TextUtils.isEmpty(googleProductId) || pendingDownloads.contains(key))
			{
				// likely there is already a download running
				return;
			}

			pendingDownloads.add(key);
		}

		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				long primaryItemId;
				try
				{
					primaryItemId = serviceHelper.fetchPage(googleProductId);
				}
				finally
				{
					// The key is released even when fetchPage throws, so a later call can try
					// again.
					pendingDownloads.remove(key);
				}
				// Only a positive id is saved; otherwise the row keeps its old primary item.
				if (primaryItemId > 0)
				{
					// we found the parent ID, save it for this product-id
					ContentValues cv = new ContentValues(1);
					cv.put("primary_item_id", primaryItemId);

					try
					{
						database.beginTransaction();
						database.update("product_ids", cv, "google_play_product_id" + "=?", new String[] { googleProductId });
						database.setTransactionSuccessful();
						contentResolver.notifyChange(CalendarContentContract.ContentItem.getUnlockedItemsContentUri(getContext()), null);
					}
					finally
					{
						database.endTransaction();
					}
				}
			}
		});
	}

	/**
	 * Update a primaryItem id.
	 * 
	 * @param id
	 *            The id of the product entry to update.
	 */
	private void updatePrimaryItemById(final long id)
	{
		// Resolves the row's store product id first, then fetches its primary page; unlike
		// updatePrimaryItem, this call is not deduplicated through pendingDownloads.
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// fetch the item id from the database
				Cursor c = database.query("product_ids", new String[] { "google_play_product_id" }, "_id" + "=" + id, null, null, null, null);
				String productId = null;
				try
				{
					if (c.moveToFirst())
					{
						// get the product id
						productId = c.getString(0);
					}
				}
				finally
				{
					c.close();
				}

				if (productId == null)
				{
					// no product id for this entry, bail out
					return;
				}

				// update the primary item id
				long primaryItemId = serviceHelper.fetchPage(productId);
				if (primaryItemId > 0)
				{
					// we found the parent ID, save it for this product-id
					ContentValues cv = new ContentValues(1);
					cv.put("primary_item_id", primaryItemId);

					try
					{
						database.beginTransaction();
						database.update("product_ids", cv, "_id" + "=" + id, null);
						database.setTransactionSuccessful();
					}
					finally
					{
						database.endTransaction();
					}
				}
			}
		});
	}

	/**
	 * Synchronized with updateProducts and runs only once while a checker exists. A failed start
	 * stops and discards the checker, so the next updateProducts call tries again.
	 */
	private synchronized void initLicenseChecker()
	{
		// check if this was already called
		if (licenseChecker != null)
		{
			return;
		}

		licensed = false;

		Context context = getContext();

		SecretRequirements params = new SecretRequirements();
		// The license key secret is looked up and its value passed to the LicenseChecker
		// constructor.
		Secret licenseKeySet = SecretProvider.INSTANCE.getSecret(context, "license_key", params);
		licenseKeySet.fillRequirements(getContext(), params);

		licenseChecker = new LicenseChecker(context, licenseKeySet.getValue());
		try
		{
			// Registers this provider as listener, so results arrive in onLicenseEvent.
			licenseChecker.start(this);
		}
		catch (Exception e)
		{
			// checker failed
			try
			{
				licenseChecker.stop();
			}
			catch (Exception e2)
			{
				// ignore
			}
			licenseChecker = null;
		}
	}


	/**
	 * A licensed result allows product refreshes and starts one right away. Otherwise the checker
	 * is stopped and dropped, so the next updateProducts call creates a new one.
	 */
	@Override
	public void onLicenseEvent(LicenseEvent event)
	{
		if (event.isLicensed())
		{
			licensed = true;
			updateProducts();
		}
		else
		{
			licensed = false;
			LicenseChecker checker = licenseChecker;
			licenseChecker = null;
			checker.stop();
		}
	}


	/**
	 * Only icon and single content item URIs have types; every other URI, including queryable
	 * ones, throws IllegalArgumentException.
	 */
	@Override
	public String getType(Uri uri)
	{
		switch (uriMatcher.match(uri))
		{
			case 1: // icon/#
				return "vnd.android.cursor.item/vnd.org.dmfs.icon";

			case 3: // contentitem/#
				return "vnd.android.cursor.item/vnd.org.dmfs.webcalitem";

			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	/**
	 * Call this to ensure that all subscribed-and-enabled calendars are synced.
	 */
	private void syncSubscribedCalendars()
	{
		// Makes the system calendars match the enabled rows: missing calendars are added,
		// calendars for URLs no longer enabled are removed, and changes are committed. Sync is
		// then enabled and scheduled even when nothing changed.
		Context context = getContext();
		Cursor c = database.query("subscribed_calendars_view", null, "calendar_enabled" + ">0", null, null, null, null);
		CalendarAccess access = new CalendarAccess(context, account.name, account.type);

		boolean newCal = false;
		List calendars = new ArrayList(32);

		try
		{
			int calendarIdIndex = c.getColumnIndex("_id");
			int calendarEnabledIndex = c.getColumnIndex("calendar_enabled");
			int colorIndex = c.getColumnIndex("calendar_color");
			int nameIndex = c.getColumnIndex("calendar_name");
			int categoryIndex = c.getColumnIndex("category");

			while (c.moveToNext())
			{
				if (c.getInt(calendarEnabledIndex) > 0)
				{
					// enabled calendar, check if known
					Uri url = CalendarContentContract.SubscribedCalendars.getItemContentUri(getContext(), c.getLong(calendarIdIndex));
					// The item URI string is the same key used by updateCalendarSubscription, so
					// both methods find the same system calendars.
					if (access.findCalendar(url.toString()) == null)
					{
						access.addCalendar(c.getString(nameIndex), url.toString(), c.getInt(colorIndex), true, true, c.getString(categoryIndex));
						newCal = true;
					}
					calendars.add(url.toString());
				}
			}
		}
		finally
		{
			c.close();
		}

		// remove calendars that are not subscribed anymore
		for (CalendarAccess.CalendarInfo info : access.getCalendars())
		{
			// Each kept URL is removed from the list once, so a second system calendar with the
			// same URL is removed as a duplicate.
			if (!calendars.contains(info.url))
			{
				// not subscribed anymore, remove
				newCal = true;
				access.remove(info.id);
			}
			else
			{
				// still subscribed, remove from the list and continue
				calendars.remove(info.url);
			}
		}

		// commit is called only when a calendar was added or removed.
		if (newCal)
		{
			Log.info("CalendarProvider", "recreating removed calendars");
			// recreated removed calendars
			access.commit();
		}

		// setup syncing
		ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, true);
		ContentResolver.setIsSyncable(account, CalendarContract.AUTHORITY, 1);
		// Schedules a periodic sync every 30 minutes (1,800,000 ms) after setting the account
		// syncable with automatic sync.
		SyncScheduler.schedule(account, 30 * 60 * 1000, new Bundle());
	}


	/**
	 * Sends the analytics report on the executor, off the calling thread, using analyticsInfo for
	 * device details.
	 */
	@Override
	public void onAnalytics()
	{
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				serviceHelper.sendAnalytics(analyticsInfo);
			}
		});
	}

	/**
	 * Each value is read from the context or locale when it is requested, so it reflects the
	 * current device state.
	 */
	DeviceInfo analyticsInfo = new DeviceInfo()
	{

		@Override
		public String screenSize()
		{
			Display d = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			// Formatted as width "x" height in pixels, e.g. "1080x1920".
			return d.getWidth() + "x" + d.getHeight();
		}


		@Override
		public String packageName()
		{
			return getContext().getPackageName();
		}


		@Override
		public String language()
		{
			return Locale.getDefault().getLanguage();
		}


		@Override
		public String product()
		{
			return Build.PRODUCT;
		}


		@Override
		public String country()
		{
			return Locale.getDefault().getCountry();
		}


		@Override
		public String appVersion()
		{
			try
			{
				// Formatted as versionName "/" versionCode, e.g. "2.1/42"; "unknown" if the
				// package cannot be found.
				return getContext().getPackageManager().getPackageInfo(packageName(), 0).versionName + "/"
					+ getContext().getPackageManager().getPackageInfo(packageName(), 0).versionCode;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				return "unknown";
			}
		}
	};
}
