package org.dmfs.android.calendarcontent.secrets;

/**
 * What a {@link Secret} needs to be revealed. The secret material is kept out of this source, so there is nothing to require.
 */
public final class SecretRequirements
{
}
