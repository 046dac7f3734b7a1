/*
 * Stand-in for the store's licence and billing service: the products of the store and the user's purchases.
 */
package org.dmfs.android.market.billing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ProductList
{
	private final Map<String, ProductInfo> products;
	private final Map<String, Purchase> purchases;


	ProductList(Map<String, ProductInfo> products, Map<String, Purchase> purchases)
	{
		this.products = products;
		this.purchases = purchases;
	}


	/**
	 * Returns a new list of the ids of all products.
	 */
	public List<String> getProductIds()
	{
		return new ArrayList<String>(products.keySet());
	}


	public ProductInfo getProductInfo(String productId)
	{
		return products.get(productId);
	}


	public Purchase getPurchase(String productId)
	{
		return purchases.get(productId);
	}
}
