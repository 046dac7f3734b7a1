/*
 * Checks the provider's product rows against the sample data. A trial or purchase is written with
 * resolver.update on a products uri, and the product's primary page is then fetched in the
 * background, so each test polls with Host.waitFor until a content item shows the expected column
 * value. Request counts are read before an action, so only the requests that action causes are
 * compared. LicenseChecker.PRODUCTS and PURCHASES are static and outlive a test, which is why the
 * one test that fills them empties them in a finally block.
 */
package org.dmfs.android.calendarcontent.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.dmfs.android.market.billing.LicenseChecker;
import org.dmfs.android.market.billing.LicenseEvent;
import org.dmfs.android.market.billing.ProductInfo;
import org.dmfs.android.market.billing.Purchase;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import standin.WebApiServer;

/**
 * Products, trials and purchases, with the product "football" of the sample data, whose primary page is page 3.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductsTest
{
	private ContentResolver resolver;


	@Before
	public void setUp() throws Exception
	{
		resolver = Host.start();
	}


	/**
	 * Starts a trial of the product "football" that ends at the given time and waits for its primary page.
	 */
	private void startTrial(long end) throws Exception
	{
		ContentValues values = new ContentValues();
		values.put("free_trial_end", end);
		values.put("product_price", "1,99 €");
		values.put("product_price_amount", 1.99f);
		values.put("product_price_currency", "EUR");
		// Exactly one product row must match the identifier football; the price columns written
		// here are the ones a later purchase report is expected to send.
		assertEquals(1, resolver.update(Host.uri("products/identifier/football"), values, null, null));
		// The page is fetched asynchronously after the update, so this blocks until page 3's row
		// reads "3" in primary_item_id.
		waitForPage(3, "primary_item_id", "3");
	}


	private void waitForPage(long id, String column, String value) throws Exception
	{
		// Queries the item again on every poll and stops once any row of the column equals the
		// given string; the column comes back as a list of strings, so numbers are compared as
		// text.
		Host.waitFor(() -> Host.column(resolver.query(Host.uri("contentitem/" + id), null, null, null, null), column).contains(value));
	}


	@Test
	public void capsATrialAtOneHour() throws Exception
	{
		long now = System.currentTimeMillis();
		// Asks for 5 hours (18,000,000 ms), but the provider is expected to store an end at most
		// one hour (3,600,000 ms) ahead.
		startTrial(now + 5 * 60 * 60 * 1000);
		long trialEnd = Long.parseLong(Host.column(resolver.query(Host.uri("contentitem/3"), null, null, null, null), "free_trial_end").get(0));
		// The upper bound takes a new currentTimeMillis, so time spent waiting for the page cannot
		// fail the check; the lower bound rejects an end that was dropped or moved into the past.
		assertTrue(trialEnd > now && trialEnd <= System.currentTimeMillis() + 60 * 60 * 1000);
	}


	@Test
	public void reportsAPurchaseWithItsPrice() throws Exception
	{
		// An end of 0 lies in the past, so this call mainly stores the price columns that the sale
		// report needs.
		startTrial(0);
		// Counted before the purchase, so get(sales) below picks the report this purchase causes:
		// with 2 earlier reports it is the one at index 2.
		int sales = Host.requests("POST https://api.schedjoules.com/sales_stats?identifier=football").size();

		// the product entry made by the trial is the first one
		ContentValues purchase = new ContentValues();
		purchase.put("google_play_product_id", "football");
		purchase.put("google_play_order_id", "order-1");
		purchase.put("google_play_purchase_token", "token-1");
		assertEquals(1, resolver.update(Host.uri("products/1"), purchase, null, null));

		Host.waitFor(() -> Host.requests("POST https://api.schedjoules.com/sales_stats?identifier=football").size() == sales + 1);
		String sale = Host.requests("POST https://api.schedjoules.com/sales_stats?identifier=football").get(sales);
		// priceLocale is expected to carry the currency code EUR written to
		// product_price_currency, and price the float 1.99.
		assertTrue(sale, sale.contains("\"price\":1.99") && sale.contains("\"formattedPrice\":\"1,99 €\"") && sale.contains("\"priceLocale\":\"EUR\""));
	}


	@Test
	public void listsUnlockedPagesWhileTheTrialRuns() throws Exception
	{
		startTrial(System.currentTimeMillis() + 60 * 1000);
		// The trial still runs for a minute, so the football page is unlocked, with its English
		// title.
		assertEquals(Arrays.asList("Football"), Host.column(resolver.query(Host.uri("contentitem_unlocked"), null, null, null, null), "title"));

		// in another language the page is fetched again
		Locale.setDefault(Locale.GERMAN);
		// Right after the switch the English page no longer counts, so the list stays empty until
		// page 3 is stored again with locale de.
		assertEquals(Collections.emptyList(), Host.column(resolver.query(Host.uri("contentitem_unlocked"), null, null, null, null), "title"));
		waitForPage(3, "locale", "de");
		assertEquals(Arrays.asList("Fußball"), Host.column(resolver.query(Host.uri("contentitem_unlocked"), null, null, null, null), "title"));

		ContentValues ended = new ContentValues();
		// One millisecond in the past ends the trial, and the unlocked list is expected to be
		// empty at once, without a new fetch.
		ended.put("free_trial_end", System.currentTimeMillis() - 1);
		resolver.update(Host.uri("products/1"), ended, null, null);
		assertEquals(Collections.emptyList(), Host.column(resolver.query(Host.uri("contentitem_unlocked"), null, null, null, null), "title"));
	}


	@Test
	public void keepsThePrimaryPageWhenItIsUnchanged() throws Exception
	{
		startTrial(System.currentTimeMillis() + 60 * 1000);
		// 20 minutes later the page is asked for again, and the web API answers that it's unchanged
		new ContentDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL("UPDATE content_items SET last_download_time=?",
			new Object[] { System.currentTimeMillis() - 20 * 60 * 1000 });
		// Counts the 304 answers for the English football page before the change, so exactly one
		// new one can be asserted.
		int unchanged = Host.requests("pages?identifier=football&locale=en 304").size();
		ContentValues values = new ContentValues();
		values.put("free_trial_end", System.currentTimeMillis() + 60 * 1000);
		// The new trial end triggers a fetch of football's page; the same values below also start
		// a trial for tennis, which is why Tennis appears in the unlocked list.
		resolver.update(Host.uri("products/identifier/football"), values, null, null);

		// the product's pages are fetched one after the other
		resolver.update(Host.uri("products/identifier/tennis"), values, null, null);
		// Tennis's page 2 is fetched after football's, so once it is stored the 304 for football
		// has been counted.
		waitForPage(2, "primary_item_id", "2");
		assertEquals(unchanged + 1, Host.requests("pages?identifier=football&locale=en 304").size());
		// Football is still listed, so the unchanged answer kept the stored page instead of
		// dropping it.
		assertEquals(Arrays.asList("Football", "Tennis"), Host.column(resolver.query(Host.uri("contentitem_unlocked"), null, null, null, null), "title"));
	}


	@Test
	public void fetchesThePrimaryPageAgainAfterAFailedFetch() throws Exception
	{
		ContentValues values = new ContentValues();
		values.put("free_trial_end", System.currentTimeMillis() + 60 * 1000);
		// With the server down the fetch fails, and a log entry under the tag HttpsFetch shows
		// that the failure was reached.
		WebApiServer.stop();
		try
		{
			resolver.update(Host.uri("products/identifier/football"), values, null, null);
			Host.waitFor(() -> !ShadowLog.getLogsForTag("HttpsFetch").isEmpty());
		}
		finally
		{
			// Restarted in finally so that a failed wait cannot leave the server down for later
			// tests.
			WebApiServer.start();
		}
		// the next change of the product fetches its primary page
		Host.waitFor(() -> resolver.update(Host.uri("products/identifier/football"), values, null, null) == 1
			&& Host.column(resolver.query(Host.uri("contentitem/3"), null, null, null, null), "primary_item_id").contains("3"));
	}


	@Test
	public void listsTheCalendarsOfAProduct() throws Exception
	{
		// Counted before the first query, so the second query can be shown to add no request.
		int requests = Host.requests("GET https://api.schedjoules.com/pages/bundle_items?i=football").size();
		Cursor items = resolver.query(Host.uri("contentitem/by_product_id/football"), new String[] { "title", "type" }, null, null, null);
		// The two calendars of the football product, in this order.
		assertEquals(Arrays.asList("Premier League", "Bundesliga"), Host.column(items, "title"));

		// cached for an hour
		items = resolver.query(Host.uri("contentitem/by_product_id/football"), new String[] { "title", "type" }, null, null, null);
		assertEquals(Arrays.asList("calendar", "calendar"), Host.column(items, "type"));
		// Two queries but only one request: the second answer came from the cache.
		assertEquals(requests + 1, Host.requests("GET https://api.schedjoules.com/pages/bundle_items?i=football").size());
	}


	@Test
	public void listsTheTopCalendars() throws Exception
	{
		Cursor items = resolver.query(Host.uri("contentitem/top_selling/3"), new String[] { "_id", "title" }, null, null, null);
		// top_selling/3 is expected to give these three titles in this order.
		assertEquals(Arrays.asList("Grand slams", "Masters", "Premier League"), Host.column(items, "title"));
	}


	@Test
	public void writesTheProductsOfTheStoreBehindTheLicenceCheck() throws Exception
	{
		// The store sells football and tennis, but only tennis is purchased, as order-7.
		LicenseChecker.PRODUCTS.put("football", new ProductInfo("Football", "1,99 €", 1.99f, "EUR"));
		LicenseChecker.PRODUCTS.put("tennis", new ProductInfo("Tennis", "2,99 €", 2.99f, "EUR"));
		LicenseChecker.PURCHASES.put("tennis", new Purchase("order-7", "token-7"));
		try
		{
			// a purchase the store doesn't know
			ContentValues purchase = new ContentValues();
			purchase.put("google_play_order_id", "order-1");
			purchase.put("google_play_purchase_token", "token-1");
			// A football purchase that the store has no record of.
			resolver.update(Host.uri("products/identifier/football"), purchase, null, null);
			waitForPage(3, "primary_item_id", "3");

			// the licence check starts with the first update of the products, and is passed here
			resolver.query(Host.uri("contentitem_unlocked"), null, null, null, null).close();
			((CalendarContentProvider) resolver.acquireContentProviderClient(Host.uri("")).getLocalContentProvider()).onLicenseEvent(new LicenseEvent(true));

			// The passing event is sent by the test itself, because LicenseChecker.start as shown
			// only posts a refusal; after it, the store's tennis purchase order-7 is expected on
			// page 2.
			waitForPage(2, "google_play_order_id", "order-7");
			waitForPage(2, "primary_item_id", "2");
			// Football's product title is taken from the store's ProductInfo.
			waitForPage(3, "product_title", "Football");
			// The order-1 that the store has no purchase for is expected to be gone from page 3,
			// read back as null.
			assertEquals(Arrays.asList((String) null), Host.column(resolver.query(Host.uri("contentitem/3"), null, null, null, null), "google_play_order_id"));
		}
		finally
		{
			// Both maps are static, so they are emptied even when an assertion fails, and later
			// tests start with an empty store.
			LicenseChecker.PRODUCTS.clear();
			LicenseChecker.PURCHASES.clear();
		}
	}
}
