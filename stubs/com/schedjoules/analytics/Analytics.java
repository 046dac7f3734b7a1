/*
 * Stand-in for the analytics library: a queue of events that tells its listener when there's something to send, and the body the queued events are
 * sent in.
 */
package com.schedjoules.analytics;

import com.schedjoules.analytics.device.DeviceInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class Analytics
{
	public interface AnalyticsListener
	{
		/**
		 * Called when events are queued to be sent.
		 */
		public void onAnalytics();
	}

	private static final List<JSONObject> queue = new ArrayList<JSONObject>();

	private static AnalyticsListener listener;


	/**
	 * Sets the listener that sends the queued events.
	 */
	public static synchronized void register(AnalyticsListener newListener)
	{
		listener = newListener;
	}


	/**
	 * Queues an event of the given name and tells the listener.
	 */
	public static void event(String name)
	{
		AnalyticsListener current;
		synchronized (Analytics.class)
		{
			try
			{
				queue.add(new JSONObject().put("name", name).put("time", System.currentTimeMillis()));
			}
			catch (JSONException e)
			{
				throw new IllegalArgumentException(e);
			}
			current = listener;
		}
		if (current != null)
		{
			current.onAnalytics();
		}
	}


	public static synchronized List getUnsentEvents()
	{
		return new ArrayList<JSONObject>(queue);
	}


	public static synchronized void removeEvents(List events)
	{
		queue.removeAll(events);
	}


	/**
	 * Called when the events could not be sent: they stay queued and are sent with the next event.
	 */
	public static void handleSendFailure()
	{
	}


	/**
	 * Returns the body that sends the given events of the given device and user.
	 */
	public static JSONObject buildPayload(ArrayList events, DeviceInfo device, String uid) throws JSONException
	{
		JSONObject deviceJson = new JSONObject().put("screen_size", device.screenSize()).put("package_name", device.packageName())
			.put("language", device.language()).put("product", device.product()).put("country", device.country()).put("app_version", device.appVersion());
		return new JSONObject().put("uid", uid).put("device", deviceJson).put("events", new JSONArray(events));
	}
}
