/*
 * Stand-in for the store's licence and billing service (dmfs' market billing library). The licence check always refuses.
 * The store sells the products a test offers in PRODUCTS; nothing is purchased unless a test's own call puts it in PURCHASES.
 */
package org.dmfs.android.market.billing;

import android.content.Context;
import android.os.Handler;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LicenseChecker
{
	public interface LicenseListener
	{
		public void onLicenseEvent(LicenseEvent event);
	}

	/**
	 * The products of the store by product id.
	 */
	public static final Map<String, ProductInfo> PRODUCTS = new ConcurrentHashMap<String, ProductInfo>();

	/**
	 * The user's purchases by product id.
	 */
	public static final Map<String, Purchase> PURCHASES = new ConcurrentHashMap<String, Purchase>();

	private final Handler handler;
	private LicenseListener listener;
	private boolean busy;


	public LicenseChecker(Context context, String licenseKey)
	{
		handler = new Handler(context.getMainLooper());
	}


	/**
	 * Starts the licence check. Its answer, always a refusal, reaches the listener on the main thread.
	 */
	public synchronized void start(LicenseListener listener)
	{
		this.listener = listener;
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				LicenseListener current;
				synchronized (LicenseChecker.this)
				{
					current = LicenseChecker.this.listener;
				}
				if (current != null)
				{
					current.onLicenseEvent(new LicenseEvent(false));
				}
			}
		});
	}


	public synchronized void stop()
	{
		listener = null;
	}


	/**
	 * Returns whether products are being loaded.
	 */
	public synchronized boolean isBusy()
	{
		return busy;
	}


	/**
	 * Loads the store's products and, if asked for, the user's purchases.
	 */
	public ProductList loadProducts(boolean withPurchases, String appIdentifier) throws ProductException
	{
		synchronized (this)
		{
			if (listener == null)
			{
				throw new ProductException("the checker is not started");
			}
			busy = true;
		}
		try
		{
			return new ProductList(new HashMap<String, ProductInfo>(PRODUCTS), withPurchases ? new HashMap<String, Purchase>(PURCHASES)
				: Collections.<String, Purchase> emptyMap());
		}
		finally
		{
			synchronized (this)
			{
				busy = false;
			}
		}
	}
}
