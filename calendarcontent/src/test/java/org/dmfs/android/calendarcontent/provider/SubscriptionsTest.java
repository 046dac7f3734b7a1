/*
 * Subscribes to calendars of the sample start page through the subscribed_calendars uri and checks
 * the rows then written to Android's calendar store under the provider's account. setUp queries
 * the start page's sections and waits until the item SCHOOL is stored, because every test
 * subscribes by item id. Trials of the school product are set through the products uri, and ending
 * one removes its subscription and its calendar. The last test deletes the calendars and the
 * account and creates a new provider, expecting both to be rebuilt from the subscriptions.
 */
package org.dmfs.android.calendarcontent.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Subscriptions to the calendars of the start page of the sample data: "Public holidays" is free, "School holidays" is a product.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest
{
	/**
	 * 4294967397 and 4294967398, that is 2^32 plus 101 and 102; the subscription urls below are
	 * expected to contain calendars/101 and calendars/102.
	 */
	private static final long FREE = (1L << 32) + 101;
	private static final long SCHOOL = (1L << 32) + 102;

	private ContentResolver resolver;


	@Before
	public void setUp() throws Exception
	{
		resolver = Host.start();
		// null when the page is downloaded before the query returns
		Cursor sections = resolver.query(Host.uri("contentitem_sections/0"), null, null, null, null);
		if (sections != null)
		{
			sections.close();
		}
		// Blocks until the item SCHOOL has a row, since the tests subscribe to it by id.
		Host.waitFor(() -> Host.column(resolver.query(Host.uri("contentitem/" + SCHOOL), null, null, null, null), "title").size() == 1);
	}


	private Uri subscribe(long item, String alarm)
	{
		ContentValues values = new ContentValues();
		values.put("calendar_item_id", item);
		values.put("calendar_name", "Holidays");
		// 0xff0000ff is the int -16776961, and the calendar store reads it back as that text
		// below.
		values.put("calendar_color", 0xff0000ff);
		// A null alarm leaves the al parameter out of the subscription url, while "15" gives
		// al=15.
		values.put("alarm", alarm);
		return resolver.insert(Host.uri("subscribed_calendars"), values);
	}


	/**
	 * Returns a column of the calendars in the calendar store.
	 */
	private List<String> calendars(String column)
	{
		// Sorted by _id, so the lists follow the order in which the calendars were added.
		return Host.column(resolver.query(Calendars.CONTENT_URI, null, null, null, Calendars._ID), column);
	}


	private void trial(long end)
	{
		ContentValues values = new ContentValues();
		values.put("free_trial_end", end);
		resolver.update(Host.uri("products/identifier/school"), values, null, null);
	}


	@Test
	public void subscribesToAFreeCalendar() throws Exception
	{
		Uri subscription = subscribe(FREE, null);
		// A second subscribe to the same item returns the same uri instead of a new row, and only
		// one calendar exists.
		assertEquals(subscription, subscribe(FREE, null));
		assertEquals(Arrays.asList("Holidays"), calendars(Calendars.CALENDAR_DISPLAY_NAME));
		assertEquals(Arrays.asList(Integer.toString(0xff0000ff)), calendars(Calendars.CALENDAR_COLOR));
		assertEquals(Arrays.asList("1"), calendars(Calendars.SYNC_EVENTS));
		// CAL_SYNC1 holds the subscription's content uri, which links the calendar to its row, and
		// CAL_SYNC2 holds the category holidays.
		assertEquals(Arrays.asList(subscription.toString()), calendars(Calendars.CAL_SYNC1));
		assertEquals(Arrays.asList("holidays"), calendars(Calendars.CAL_SYNC2));
		Account account = AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType("org.dmfs.android.calendarcontent.account")[0];
		// Subscribing turns on automatic sync of the calendar authority for the account.
		assertTrue(ContentResolver.getSyncAutomatically(account, CalendarContract.AUTHORITY));
	}


	@Test
	public void refusesACalendarWithoutPurchaseOrTrial() throws Exception
	{
		// Without a purchase or trial, insert returns null and no calendar is written; with a
		// running trial the same call succeeds.
		assertNull(subscribe(SCHOOL, null));
		assertEquals(Collections.emptyList(), calendars(Calendars._ID));

		trial(System.currentTimeMillis() + 60 * 1000);
		subscribe(SCHOOL, null);
		assertEquals(1, calendars(Calendars._ID).size());
	}


	@Test
	public void listsSubscriptionsAndEndsThoseWhoseTrialEnded() throws Exception
	{
		Uri free = subscribe(FREE, "15");
		trial(System.currentTimeMillis() + 60 * 1000);
		subscribe(SCHOOL, null);

		List<String> urls = Host.column(resolver.query(Host.uri("subscribed_calendars"), null, null, null, "_id"), "url");
		assertEquals(2, urls.size());
		// al=15 carries the alarm, and u is a 36-character value of hex digits and hyphens.
		assertTrue(urls.get(0), urls.get(0).matches("https://api.schedjoules.com/calendars/101\\?l=en&al=15&u=[-0-9a-f]{36}"));
		assertTrue(urls.get(1), urls.get(1).matches("https://api.schedjoules.com/calendars/102\\?l=en&u=[-0-9a-f]{36}"));
		assertEquals(Arrays.asList("Holidays"), Host.column(resolver.query(free, null, null, null, null), "calendar_name"));

		// Ending the trial drops the school subscription from the list and its calendar from the
		// store, so only the free calendar is left.
		trial(System.currentTimeMillis() - 1);
		urls = Host.column(resolver.query(Host.uri("subscribed_calendars"), null, null, null, null), "url");
		assertEquals(1, urls.size());
		assertEquals(Arrays.asList(free.toString()), calendars(Calendars.CAL_SYNC1));
	}


	@Test
	public void changesTheCalendarWithTheSubscription() throws Exception
	{
		Uri subscription = subscribe(FREE, null);
		ContentValues values = new ContentValues();
		values.put("calendar_name", "Renamed");
		values.put("calendar_color", 0xff00ff00);
		values.put("alarm", "30");
		// One row changes, and the name and color reach the calendar at once.
		assertEquals(1, resolver.update(subscription, values, null, null));
		assertEquals(Arrays.asList("Renamed"), calendars(Calendars.CALENDAR_DISPLAY_NAME));
		assertEquals(Arrays.asList(Integer.toString(0xff00ff00)), calendars(Calendars.CALENDAR_COLOR));
		// the alarm is reset, to be synced again from the url
		assertEquals(Arrays.asList(""), calendars(Calendars.CAL_SYNC3));
		// The new alarm 30 appears in the url.
		assertTrue(Host.column(resolver.query(subscription, null, null, null, null), "url").get(0).contains("&al=30&"));

		values.clear();
		// sync_enabled 0 turns SYNC_EVENTS off, read back as "0".
		values.put("sync_enabled", 0);
		resolver.update(subscription, values, null, null);
		assertEquals(Arrays.asList("0"), calendars(Calendars.SYNC_EVENTS));
	}


	@Test
	public void unsubscribes() throws Exception
	{
		Uri subscription = subscribe(FREE, null);
		// Deleting the subscription also deletes its calendar.
		assertEquals(1, resolver.delete(subscription, null, null));
		assertEquals(Collections.emptyList(), calendars(Calendars._ID));
		assertEquals(Collections.emptyList(), Host.column(resolver.query(Host.uri("subscribed_calendars"), null, null, null, null), "_id"));
	}


	@Test
	public void recreatesRemovedCalendarsWhenStartedWithoutAccount() throws Exception
	{
		Uri subscription = subscribe(FREE, null);
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		Account account = accounts.getAccountsByType("org.dmfs.android.calendarcontent.account")[0];
		// Acting as the account's sync adapter allows the test to delete and insert the account's
		// calendars directly.
		Uri asSyncAdapter = Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
			.appendQueryParameter(Calendars.ACCOUNT_NAME, account.name).appendQueryParameter(Calendars.ACCOUNT_TYPE, account.type).build();
		// Removes the subscribed calendar and inserts one that points to subscription 99, which
		// doesn't exist.
		resolver.delete(asSyncAdapter, null, null);
		ContentValues stale = new ContentValues();
		stale.put(Calendars.CAL_SYNC1, "content://org.dmfs.android.calendarcontent/subscribed_calendars/99");
		resolver.insert(asSyncAdapter, stale);
		// Without the account, creating the provider is expected to add the account again and
		// rebuild the calendars from the subscriptions, without keeping the calendar for 99.
		accounts.removeAccountExplicitly(account);

		Robolectric.buildContentProvider(CalendarContentProvider.class).create("org.dmfs.android.calendarcontent");
		assertEquals(Arrays.asList(subscription.toString()), calendars(Calendars.CAL_SYNC1));
		assertEquals(1, accounts.getAccountsByType("org.dmfs.android.calendarcontent.account").length);
	}
}
