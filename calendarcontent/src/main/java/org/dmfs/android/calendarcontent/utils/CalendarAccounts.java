package org.dmfs.android.calendarcontent.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

/**
 * Utility functions to create accounts dynamically.
 * 
 */
public class CalendarAccounts
{

	/**
	 * Cached for the process lifetime after the first successful lookup. A later change to the
	 * resources is not seen until restart.
	 */
	private static String accountName = null;
	private static String accountType = null;


	/**
	 * Get the account associated with this provider, creating it if none is found.
	 * 
	 * @param context
	 *            A {@link Context}.
	 * @return The {@link Account} associated with this provider.
	 */
	public static Account getAccount(Context context)
	{
		return getAccount(context, true);
	}


	/**
	 * Get the Account associated with this ContentProvider.
	 * 
	 * @param context
	 *            A {@link Context} to use for the creation of the {@link AccountManager}
	 * @param create
	 *            <code>true</code> if a new account should be created if none is found.
	 * @return The {@link Account} associated with this ContentProvider
	 */
	public static Account getAccount(Context context, boolean create)
	{
		// The name and type are looked up by resource name in the host package, so each app
		// embedding this code supplies its own strings. If either is missing, the call fails with
		// a RuntimeException instead of returning null.
		if (accountName == null || accountType == null)
		{
			Resources res = context.getResources();
			int accNameId = res.getIdentifier("org_dmfs_android_calendarcontent_account_name", "string", context.getPackageName());
			int accTypeId = res.getIdentifier("org_dmfs_android_calendarcontent_account_type", "string", context.getPackageName());

			if (accNameId == 0)
			{
				throw new RuntimeException("could not get account name, forgot to set org_dmfs_android_calendarcontent_account_name?");
			}

			if (accTypeId == 0)
			{
				throw new RuntimeException("could not get account type, forgot to set org_dmfs_android_calendarcontent_account_type?");
			}

			accountName = res.getString(accNameId);
			accountType = res.getString(accTypeId);
		}

		AccountManager am = AccountManager.get(context);

		// first try to find an account of the respective type and return it
		Account existing = findAccount(am, accountType);
		// Any account of the configured type is reused, even if its name differs from the
		// configured name.
		if (existing != null)
		{
			return existing;
		}

		// create a new account if requested
		if (create)
		{
			Account newAcc = new Account(accountName, accountType);
			// The account is created without a password and with empty user data. The two flags
			// below are set afterwards.
			am.addAccountExplicitly(newAcc, null, new Bundle());

			// disables color and name synchronization
			am.setUserData(newAcc, "sync_color_and_name", "false");

			// mark the account as read-only
			am.setUserData(newAcc, "RO", "true");

			return newAcc;
		}

		// Only reached when create is false and no account of this type exists.
		return null;

	}


	private static Account findAccount(AccountManager accountManager, String type)
	{
		// find accounts for this type only
		Account[] availableAccounts = accountManager.getAccountsByType(type);
		// With several accounts of the type, the first one the AccountManager returns wins.
		return availableAccounts.length == 0 ? null : availableAccounts[0];
	}
}
