/*
 * Stand-in for dmfs' string utilities: the ETag clean-up.
 */
package org.dmfs.util;

public final class StringHelper
{
	/**
	 * Returns an ETag without its quotes, <code>null</code> for <code>null</code>.
	 */
	public static String normalize(String etag)
	{
		if (etag == null)
		{
			return null;
		}
		String result = etag.trim();
		if (result.length() >= 2 && result.startsWith("\"") && result.endsWith("\""))
		{
			result = result.substring(1, result.length() - 1);
		}
		return result;
	}
}
