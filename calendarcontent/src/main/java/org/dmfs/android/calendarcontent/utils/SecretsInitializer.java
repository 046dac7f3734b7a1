package org.dmfs.android.calendarcontent.utils;

import org.dmfs.android.authenticator.obfuscater.Obfuscater;
import org.dmfs.android.calendarcontent.secrets.SecretKeys;

/**
 * Initialize the {@link Obfuscater} if necessary. This should be done once in the app's process.
 * 
 */
public final class SecretsInitializer
{

	private static boolean initialized = false;


	/**
	 * Ensure that the {@link Obfuscater} is initialized.
	 */
	public synchronized static void initialize()
	{
		if (!initialized)
		{
			Obfuscater.INSTANCE.init(new SecretKeys());
			initialized = true;
		}
	}
}
