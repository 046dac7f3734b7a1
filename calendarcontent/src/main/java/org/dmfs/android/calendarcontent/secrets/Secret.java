package org.dmfs.android.calendarcontent.secrets;

import android.content.Context;

/**
 * A secret of the library (the API token, the licence key, the push sender id), revealed through the {@link org.dmfs.android.authenticator.obfuscater.Obfuscater}.
 * <p>
 * The secret material is kept out of this source (see README): this build holds none, so the value of every secret is empty.
 */
public final class Secret
{
	/**
	 * Fills the requirements that revealing this secret has. Without secret material there's nothing to reveal, and the value stays empty.
	 */
	public void fillRequirements(Context context, SecretRequirements requirements)
	{
	}


	public String getValue()
	{
		return "";
	}
}
