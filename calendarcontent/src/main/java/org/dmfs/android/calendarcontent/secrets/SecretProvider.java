package org.dmfs.android.calendarcontent.secrets;

import android.content.Context;

/**
 * Hands out the {@link Secret}s of the library by name.
 */
public enum SecretProvider
{
	INSTANCE;

	public Secret getSecret(Context context, String name, SecretRequirements requirements)
	{
		return new Secret();
	}
}
