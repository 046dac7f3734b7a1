/*
 * Stand-in for Google's push service (GCM): registering hands out a new registration id for the sender.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public final class GoogleCloudMessaging
{
	public static GoogleCloudMessaging getInstance(Context context)
	{
		return new GoogleCloudMessaging();
	}


	/**
	 * Registers the app for push messages from the given sender and returns its registration id.
	 */
	public String register(String senderId) throws IOException
	{
		return UUID.randomUUID().toString();
	}
}
