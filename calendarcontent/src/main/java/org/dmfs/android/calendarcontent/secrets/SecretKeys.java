package org.dmfs.android.calendarcontent.secrets;

/**
 * The keys the {@link org.dmfs.android.authenticator.obfuscater.Obfuscater} is initialized with. The key material is kept out of this source (see README):
 * this build holds none.
 */
public final class SecretKeys
{
}
