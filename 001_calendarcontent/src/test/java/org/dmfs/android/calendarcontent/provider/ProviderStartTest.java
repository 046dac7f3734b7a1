package org.dmfs.android.calendarcontent.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
		assertEquals("vnd.android.cursor.item/vnd.org.dmfs.webcalitem", resolver.getType(Host.uri("contentitem/5")));
		assertEquals("vnd.android.cursor.item/vnd.org.dmfs.icon", resolver.getType(Host.uri("icon/5")));

		Cursor c = resolver.query(Host.uri("contentitem/5"), null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();

		AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
		Account[] accounts = am.getAccountsByType("org.dmfs.android.calendarcontent.account");
		assertEquals(1, accounts.length);
		assertEquals("true", am.getUserData(accounts[0], "RO"));
		assertEquals("false", am.getUserData(accounts[0], "sync_color_and_name"));
		assertEquals(1800, ContentResolver.getPeriodicSyncs(accounts[0], "com.android.calendar").get(0).period);
	}


	@Test
	public void refusesUnknownUris() throws Exception
	{
		try
		{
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
}
