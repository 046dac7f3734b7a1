/*
 * Stand-in for the store's licence and billing service: the answer of a licence check.
 */
package org.dmfs.android.market.billing;

public final class LicenseEvent
{
	private final boolean licensed;


	public LicenseEvent(boolean licensed)
	{
		this.licensed = licensed;
	}


	public boolean isLicensed()
	{
		return licensed;
	}
}
