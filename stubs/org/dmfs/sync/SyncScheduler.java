/*
 * Stand-in for dmfs' sync scheduler: sets up a periodic sync of the calendar store for an account.
 */
package org.dmfs.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;

import external.android.provider.CalendarContentAuthority;

public final class SyncScheduler
{
	/**
	 * Schedules a sync of the account's calendars every <code>interval</code> milliseconds.
	 */
	public static void schedule(Account account, long interval, Bundle extras)
	{
		ContentResolver.addPeriodicSync(account, CalendarContentAuthority.AUTHORITY, extras, interval / 1000);
	}
}
