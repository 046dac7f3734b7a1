/*
 * Stand-in for the authority constant of Android's calendar store.
 */
package external.android.provider;

public final class CalendarContentAuthority
{
	public static final String AUTHORITY = android.provider.CalendarContract.AUTHORITY;
}
