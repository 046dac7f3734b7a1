/*
 * Stand-in for the store's licence and billing service: the products could not be loaded.
 */
package org.dmfs.android.market.billing;

public final class ProductException extends Exception
{
	public ProductException(String message)
	{
		super(message);
	}
}
