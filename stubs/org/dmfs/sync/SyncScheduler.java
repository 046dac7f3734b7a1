/*
 * Stand-in for dmfs' sync scheduler: sets up a periodic sync of the calendar store for an account.
 */
package org.dmfs.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;
import android.provider.CalendarContract;

public final class SyncScheduler
{
	/**
	 * Schedules a sync of the account's calendars every <code>interval</code> milliseconds.
	 */
	public static void schedule(Account account, long interval, Bundle extras)
	{
		ContentResolver.addPeriodicSync(account, CalendarContract.AUTHORITY, extras, interval / 1000);
	}
}
