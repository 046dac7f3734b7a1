package org.dmfs.android.calendarcontent.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Locale;

import org.dmfs.android.calendarcontent.secrets.Secret;
import org.dmfs.android.calendarcontent.secrets.SecretProvider;
import org.dmfs.android.calendarcontent.secrets.SecretRequirements;
import org.dmfs.android.calendarcontent.servicehelper.schedjoules_v1.ServiceHelper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility to enable GCM (Google Cloud Messaging) push notifications.
 * 
 */
public class PushHelper
{
	/**
	 * Returns at once and does all network work on a new background thread, so it can be called
	 * from the main thread. Nothing reports back whether the server registration succeeded.
	 */
	public static void registerPush(final Context context)
	{
		SharedPreferences prefs = getPreferences(context);

		// The -1 default marks "never stored". getAppVersionCode returns 0 or a real version code,
		// so an empty preference file never matches here.
		if (prefs.getInt("gcm_registration_id_app_version", -1) == getAppVersionCode(context))
		{
			// already registered for the current app version
			return;
		}

		// A stored id ends the call only when it was saved for this version code.
		if (prefs.getString("gcm_registration_id", null) != null && prefs.getInt("gcm_registration_id_app_version", -1) == getAppVersionCode(context))
		{
			// we already have a registration id
			return;
		}

		// new registration
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// make sure we can get API keys
				SecretsInitializer.initialize();

				SecretRequirements settings = new SecretRequirements();

				Secret senderIdSecret = SecretProvider.INSTANCE.getSecret(context, "sender_id", settings);
				senderIdSecret.fillRequirements(context, settings);

				String senderId = senderIdSecret.getValue();

				// first get a registration token from google
				String registrationToken = registerGcm(context, senderId);

				// GCM registration failed. Nothing was written to the preferences, so the next
				// call to registerPush tries again from the start.
				if (registrationToken == null)
				{
					return;
				}

				// ok, we have a registration token and can proceed

				// get the notification service API key
				Secret apiKey = SecretProvider.INSTANCE.getSecret(context, "api_token", settings);
				apiKey.fillRequirements(context, settings);

				// create JSON body
				JSONObject body = new JSONObject();
				try
				{
					// NO_WRAP keeps the encoded token on one line inside the JSON string. The
					// token bytes use the platform default charset.
					body.put("token", Base64.encodeToString(registrationToken.getBytes(), Base64.NO_WRAP));
					body.put("uid", new ServiceHelper(context, null).getUid());
					body.put("language", Locale.getDefault().getLanguage());
				}
				catch (JSONException e1)
				{
					return;
				}

				// update token registry on the server
				if (HttpPoster.post("https://notifications.calendar-service.example/register-push-token", body.toString(), "Token token=\"" + apiKey.getValue() + "\"",
						new HttpPoster.Header("content-type", "application/json")) == null)
				{
					// the server didn't get the token, forget the id, so the next call registers again
					getPreferences(context).edit().remove("gcm_registration_id").remove("gcm_registration_id_app_version").commit();
				}
			}
		}).start();
	}


	/**
	 * Registers the application with the GCM servers and stores the registration id in the application preferences.
	 * 
	 * @param context
	 *            The context to access application preferences.
	 * @param senderId
	 *            The GCM sender id.
	 * @return The registration id or <code>null</code> if the registration failed.
	 */
	private static String registerGcm(Context context, String senderId)
	{
		try
		{
			// register the application with the GCM servers
			String registrationId = GoogleCloudMessaging.getInstance(context).register(senderId);
			if (registrationId != null)
			{
				// we have a registration id, save the id for next time.
				SharedPreferences.Editor editor = getPreferences(context).edit();
				// The id and the version code are written together, so the version check in
				// registerPush sees a consistent pair.
				editor.putString("gcm_registration_id", registrationId);
				editor.putInt("gcm_registration_id_app_version", getAppVersionCode(context));
				editor.commit();

			}
			// May be null without an exception. In that case nothing is stored.
			return registrationId;
		}
		catch (IOException e)
		{
			return null;
		}
	}


	// helper methods

	private static SharedPreferences getPreferences(Context context)
	{
		// This is the file name Android uses for the app's default shared preferences, so these
		// keys live alongside the app's other settings.
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}


	private static int getAppVersionCode(Context context)
	{
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// Falls back to 0 rather than failing, so callers always get a comparable number.
			return 0;
		}
	}
}
