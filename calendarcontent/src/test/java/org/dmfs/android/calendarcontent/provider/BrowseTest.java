package org.dmfs.android.calendarcontent.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Browsing the catalogue of the web API stand-in's sample data (stubs/data).
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest
{
	/**
	 * The trailing space lets a status be appended: START_PAGE + "304" matches only the unchanged
	 * responses, while START_PAGE alone matches every response for this URL.
	 */
	private static final String START_PAGE = "GET https://api.schedjoules.com/pages?locale=en&location=US ";

	private ContentResolver resolver;


	@Before
	public void setUp() throws Exception
	{
		resolver = Host.start();
	}


	/**
	 * Queries the sections of a page, waiting for them to be downloaded, and returns their titles.
	 */
	private List<String> sections(final Uri page) throws Exception
	{
		// The observer is registered before the first query, so a notification from the download
		// that this query starts can't be missed.
		final CountDownLatch notified = new CountDownLatch(1);
		resolver.registerContentObserver(page, false, new ContentObserver(null)
		{
			@Override
			public void onChange(boolean selfChange)
			{
				notified.countDown();
			}
		});
		Cursor c = resolver.query(page, null, null, null, null);
		// No rows means the page isn't stored yet: the query starts the download, and the test
		// waits up to 10 seconds for the notification. If rows are already there, as on the second
		// call in browsesTheStartPage, nothing waits.
		if (c == null || c.getCount() == 0)
		{
			assertTrue(notified.await(10, TimeUnit.SECONDS));
			c = resolver.query(page, null, null, null, null);
		}
		return Host.column(c, "title");
	}


	private long sectionId(long page, int position)
	{
		Cursor c = resolver.query(Host.uri("contentitem_sections/" + page), new String[] { "_id" }, null, null, null);
		// moveToPosition isn't checked, so a position with no section fails in getLong.
		c.moveToPosition(position);
		long result = c.getLong(0);
		c.close();
		return result;
	}


	@Test
	public void browsesTheStartPage() throws Exception
	{
		// The baseline count is needed because the log can hold lines from earlier tests.
		int requests = Host.requests(START_PAGE).size();
		// Id 0 asks for the start page. Its sections are then stored under page id 1, which is
		// what the sectionId(1, …) calls in the other tests rely on.
		assertEquals(Arrays.asList("Holidays", "Sports"), sections(Host.uri("contentitem_sections/0")));
		assertEquals(requests + 1, Host.requests(START_PAGE).size());

		// within 30 minutes the page isn't fetched again
		assertEquals(Arrays.asList("Holidays", "Sports"), sections(Host.uri("contentitem_sections/0")));
		assertEquals(requests + 1, Host.requests(START_PAGE).size());
	}


	@Test
	public void revalidatesTheStartPageWhenTheLocationIsSet() throws Exception
	{
		sections(Host.uri("contentitem_sections/0"));
		// Counts only the 304 answers for the start page.
		int unchanged = Host.requests(START_PAGE + "304").size();

		// the same location as before, set by the user: fetched again, unchanged, rows kept
		RuntimeEnvironment.getApplication().getSharedPreferences("org.dmfs.android.calendarcontent_preferences", 0).edit().putString("content_location", "US")
			.commit();
		// The query only starts the revalidation, so its cursor is closed at once; waitFor then
		// polls the log for one more 304.
		resolver.query(Host.uri("contentitem_sections/0"), null, null, null, null).close();
		Host.waitFor(() -> Host.requests(START_PAGE + "304").size() == unchanged + 1);
		assertEquals(Arrays.asList("Holidays", "Sports"), sections(Host.uri("contentitem_sections/0")));

		// another location: the page of that location, which has fewer sections and items
		RuntimeEnvironment.getApplication().getSharedPreferences("org.dmfs.android.calendarcontent_preferences", 0).edit().putString("content_location", "DE")
			.commit();
		// The new location replaces the page's rows, yet the page keeps id 1, as sectionId(1, 0)
		// shows.
		assertEquals(Arrays.asList("Feiertage"), sections(Host.uri("contentitem_sections/0")));
		assertEquals(Arrays.asList("Gesetzliche Feiertage"), Host.column(resolver.query(Host.uri("section/items/" + sectionId(1, 0)), null, null, null, null),
			"title"));
	}


	@Test
	public void browsesAChildPage() throws Exception
	{
		sections(Host.uri("contentitem_sections/0"));
		Cursor items = resolver.query(Host.uri("section/items/" + sectionId(1, 1)), null, null, null, null);
		// Position 1 is the second start page section, "Sports".
		assertEquals(Arrays.asList("Football", "Tennis"), Host.column(items, "title"));

		// the item ids combine the id of the page with the id of the item in the API
		long tennis = (1L << 32) + 2;
		// tennis = 4294967296 + 2: page 1 in the high bits and API id 2 in the low bits.
		assertEquals(Arrays.asList("Tournaments"), sections(Host.uri("contentitem_sections/" + tennis)));
		Cursor calendars = resolver.query(Host.uri("section/items/" + sectionId(tennis, 0)), new String[] { "_id", "api_id", "title", "type", "url" }, null,
			null, null);
		assertTrue(calendars.moveToFirst());
		// The calendar's parent is the Tennis page (API id 2), so its id is (2 << 32) + 201 =
		// 8589934793. Masking the low 32 bits gives back 201, which is the api_id checked next.
		assertEquals((2L << 32) + 201, calendars.getLong(0));
		assertEquals(201, calendars.getLong(1));
		assertEquals("Grand slams", calendars.getString(2));
		assertEquals("calendar", calendars.getString(3));
		assertEquals("https://api.schedjoules.com/calendars/201?l=en", calendars.getString(4));
		calendars.close();
	}


	@Test
	public void listsTheItemsOfASection() throws Exception
	{
		sections(Host.uri("contentitem_sections/0"));
		long holidays = sectionId(1, 0);
		Cursor items = resolver.query(Host.uri("section/items/" + holidays), null, null, null, null);
		assertEquals(Arrays.asList("Public holidays", "School holidays"), Host.column(items, "title"));

		// The selection is applied to the section's items, so only the item whose product is
		// "school" is left.
		items = resolver.query(Host.uri("section/items/" + holidays), null, "google_play_product_id=?", new String[] { "school" }, null);
		assertEquals(Arrays.asList("School holidays"), Host.column(items, "title"));

		// This id combines parent page 1 with API id 101.
		Cursor item = resolver.query(Host.uri("contentitem/" + ((1L << 32) + 101)), null, null, null, null);
		assertEquals(Arrays.asList("holidays"), Host.column(item, "category"));
	}


	@Test
	public void starsCalendarsOnly() throws Exception
	{
		sections(Host.uri("contentitem_sections/0"));
		ContentValues starred = new ContentValues();
		starred.put("starred", 1);
		// Each update changes only the one calendar row, so each returns 1.
		assertEquals(1, resolver.update(Host.uri("contentitem/" + ((1L << 32) + 102)), starred, null, null));
		assertEquals(1, resolver.update(Host.uri("contentitem/" + ((1L << 32) + 101)), starred, null, null));
		// a page
		assertEquals(0, resolver.update(Host.uri("contentitem/" + ((1L << 32) + 2)), starred, null, null));
		// The starred list isn't in the order the items were starred.
		assertEquals(Arrays.asList("Public holidays", "School holidays"), Host.column(resolver.query(Host.uri("contentitem_starred"), null, null, null, null),
			"title"));

		starred.put("title", "renamed");
		try
		{
			// A value for any column other than starred makes the update throw.
			resolver.update(Host.uri("contentitem/" + ((1L << 32) + 102)), starred, null, null);
			fail();
		}
		catch (UnsupportedOperationException e)
		{
			// expected
		}
	}


	@Test
	public void listsTheFreePages() throws Exception
	{
		sections(Host.uri("contentitem_sections/0"));
		// These are the pages stored with an empty product id.
		assertEquals(Arrays.asList("Calendars", "Football", "Tennis"), Host.column(resolver.query(Host.uri("contentitem_free"), null, null, null, null),
			"title"));
	}


	@Test
	public void cachesScaledIcons() throws Exception
	{
		sections(Host.uri("contentitem_sections/0"));
		Cursor items = resolver.query(Host.uri("section/items/" + sectionId(1, 1)), new String[] { "icon_id" }, null, null, null);
		items.moveToFirst();
		Uri icon = Host.uri("icon/" + items.getLong(0));
		// Without blocking=true, opening only serves a cached file, which is why the first open
		// below fails.
		Uri download = Uri.parse(icon + "?blocking=true");
		items.close();
		try
		{
			resolver.openAssetFileDescriptor(icon, "r");
			fail();
		}
		catch (FileNotFoundException e)
		{
			// not downloaded yet
		}

		// the 200 pixel icon is scaled to 48dp, twice
		Bitmap bitmap = BitmapFactory.decodeStream(resolver.openAssetFileDescriptor(download, "r").createInputStream());
		// The 200 pixel source comes out as 96 pixels, which is 48dp at the density factor of 2
		// these tests run with.
		assertEquals(96, bitmap.getWidth());
		assertEquals(96, bitmap.getHeight());

		int unchanged = Host.requests("GET https://api.schedjoules.com/icons/football.png 304 If-None-Match: \"").size();
		assertEquals(96, BitmapFactory.decodeStream(resolver.openAssetFileDescriptor(download, "r").createInputStream()).getWidth());
		assertEquals(unchanged + 1, Host.requests("GET https://api.schedjoules.com/icons/football.png 304 If-None-Match: \"").size());
		resolver.openAssetFileDescriptor(icon, "r").close();

		try
		{
			// Only read access is allowed.
			resolver.openAssetFileDescriptor(download, "w");
			fail();
		}
		catch (UnsupportedOperationException e)
		{
			// read only
		}
		try
		{
			// An icon id with no row gives FileNotFoundException, the same as an icon not yet
			// downloaded.
			resolver.openAssetFileDescriptor(Host.uri("icon/999"), "r");
			fail();
		}
		catch (FileNotFoundException e)
		{
			// no such icon
		}
	}
}
