/*
 * Stand-in for the store's licence and billing service: a purchase of the user.
 */
package org.dmfs.android.market.billing;

public final class Purchase
{
	private final String orderId;
	private final String purchaseToken;


	public Purchase(String orderId, String purchaseToken)
	{
		this.orderId = orderId;
		this.purchaseToken = purchaseToken;
	}


	public String getOrderId()
	{
		return orderId;
	}


	public String getPurchaseToken()
	{
		return purchaseToken;
	}
}
