/*
 * Stand-in for dmfs' obfuscater, which reveals the library's hidden secrets with the keys it's given. It takes the keys and decodes nothing.
 */
package org.dmfs.android.authenticator.obfuscater;

import org.dmfs.android.calendarcontent.secrets.SecretKeys;

public enum Obfuscater
{
	INSTANCE;

	private SecretKeys keys;


	public void init(SecretKeys keys)
	{
		this.keys = keys;
	}
}
