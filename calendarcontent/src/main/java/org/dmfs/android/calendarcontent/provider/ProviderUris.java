package org.dmfs.android.calendarcontent.provider;

/**
 * The authority under which the {@link CalendarContentProvider} of an app serves its content.
 */
public final class ProviderUris
{
	public final String authority;


	public ProviderUris(String authority)
	{
		this.authority = authority;
	}
}
