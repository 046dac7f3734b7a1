/*
 * Stand-in for the store's licence and billing service: a product of the store.
 */
package org.dmfs.android.market.billing;

public final class ProductInfo
{
	private final String title;
	private final String price;
	private final float priceAmount;
	private final String currency;


	public ProductInfo(String title, String price, float priceAmount, String currency)
	{
		this.title = title;
		this.price = price;
		this.priceAmount = priceAmount;
		this.currency = currency;
	}


	public String getTitle()
	{
		return title;
	}


	/**
	 * Returns the formatted price.
	 */
	public String getPrice()
	{
		return price;
	}


	public float getPriceAmount()
	{
		return priceAmount;
	}


	public String getCurrency()
	{
		return currency;
	}
}
