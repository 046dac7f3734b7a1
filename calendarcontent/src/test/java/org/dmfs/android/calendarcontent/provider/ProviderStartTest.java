/*
 * Checks what the provider sets up on first use. This covers its MIME types, an empty answer for
 * an item not yet loaded, and the sync account with its user data and a periodic calendar sync. It
 * also covers the refusal of unknown uris, the failure when the app lacks the needed url string,
 * and the posting of queued analytics events, including one that is kept through a failed post and
 * sent later.
 */
package org.dmfs.android.calendarcontent.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;

import com.schedjoules.analytics.Analytics;

import org.dmfs.android.calendarcontent.servicehelper.AbstractServiceHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.WebApiServer;

@RunWith(RobolectricTestRunner.class)
public class ProviderStartTest
{
	private ContentResolver resolver;


	@Before
	public void setUp() throws Exception
	{
		resolver = Host.start();
	}


	@Test
	public void startsOnFirstUse() throws Exception
	{
		// Both types are answered before any content has been queried.
		assertEquals("vnd.android.cursor.item/vnd.org.dmfs.webcalitem", resolver.getType(Host.uri("contentitem/5")));
		assertEquals("vnd.android.cursor.item/vnd.org.dmfs.icon", resolver.getType(Host.uri("icon/5")));

		Cursor c = resolver.query(Host.uri("contentitem/5"), null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();

		AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
		// Exactly one account of the provider's type is expected after first use.
		Account[] accounts = am.getAccountsByType("org.dmfs.android.calendarcontent.account");
		assertEquals(1, accounts.length);
		assertEquals("true", am.getUserData(accounts[0], "RO"));
		assertEquals("false", am.getUserData(accounts[0], "sync_color_and_name"));
		// PeriodicSync.period is in seconds, so 1800 means a sync every 30 minutes on the calendar
		// authority.
		assertEquals(1800, ContentResolver.getPeriodicSyncs(accounts[0], "com.android.calendar").get(0).period);
	}


	@Test
	public void refusesUnknownUris() throws Exception
	{
		try
		{
			// query and getType refuse unknown uris with different exceptions:
			// UnsupportedOperationException here and IllegalArgumentException below.
			resolver.query(Host.uri("nothing"), null, null, null, null);
			fail();
		}
		catch (UnsupportedOperationException e)
		{
			// expected
		}
		try
		{
			resolver.getType(Host.uri("section/1"));
			fail();
		}
		catch (IllegalArgumentException e)
		{
			// expected
		}
	}


	@Test
	public void needsTheUrlsOfTheApp()
	{
		// Only the package name differs from the application's context.
		Context appWithoutStrings = new ContextWrapper(RuntimeEnvironment.getApplication())
		{
			@Override
			public String getPackageName()
			{
				return "org.example.app";
			}
		};
		try
		{
			AbstractServiceHelper.create(appWithoutStrings, null);
			fail();
		}
		catch (RuntimeException e)
		{
			// The message must name the missing start page url string.
			assertTrue(e.getMessage().contains("org_dmfs_android_calendarcontent_start_page_url"));
		}
	}


	@Test
	public void postsTheQueuedAnalyticsEvents() throws Exception
	{
		// A first call, so that the provider is running before an event is queued.
		resolver.getType(Host.uri("contentitem/1"));
		String collect = "POST https://analytics.schedjoules.com/collect/ 200";
		int posts = Host.requests(collect).size();
		Analytics.event("opened");
		Host.waitFor(() -> Host.requests(collect).size() == posts + 1);
		String post = Host.requests(collect).get(posts);
		// The uid pattern allows 36 characters of hex digits and hyphens, the length of a UUID
		// string (32 digits and 4 hyphens).
		assertTrue(post, post.contains("\"name\":\"opened\"") && post.contains("\"package_name\":\"org.dmfs.android.calendarcontent\"")
			&& post.matches(".*\"uid\":\"[-0-9a-f]{36}\".*"));
		// The queue must be empty before the failure case, so the count of 1 below counts only the
		// closed event.
		Host.waitFor(() -> Analytics.getUnsentEvents().isEmpty());

		// the API can't be reached: the event stays queued and goes with the next one
		WebApiServer.stop();
		try
		{
			Analytics.event("closed");
			// Gives the failing post two seconds before the queue is checked.
			Thread.sleep(2000);
			assertEquals(1, Analytics.getUnsentEvents().size());
		}
		finally
		{
			WebApiServer.start();
		}
		// The next event carries the kept one: one more post, whose body holds closed.
		Analytics.event("again");
		Host.waitFor(() -> Host.requests(collect).size() == posts + 2);
		assertTrue(Host.requests(collect).get(posts + 1).contains("\"closed\""));
		Host.waitFor(() -> Analytics.getUnsentEvents().isEmpty());
	}
}
