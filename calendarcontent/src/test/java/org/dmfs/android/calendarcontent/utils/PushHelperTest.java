/*
 * Checks push registration: registerPush gets a registration id, stores it with the app version in
 * the shared preferences and posts it to the register url. A second call with an id stored for the
 * current version posts nothing. An id from an older version, or a post that failed, leads to a
 * new registration.
 */
package org.dmfs.android.calendarcontent.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.dmfs.android.calendarcontent.provider.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.WebApiServer;

@RunWith(RobolectricTestRunner.class)
public class PushHelperTest
{
	private static final String REGISTER = "POST https://notifications.calendar-service.example/register-push-token 200";


	@Test
	public void registersOnce() throws Exception
	{
		Host.start();
		Context context = RuntimeEnvironment.getApplication();
		int posts = Host.requests(REGISTER).size();
		PushHelper.registerPush(context);
		Host.waitFor(() -> Host.requests(REGISTER).size() == posts + 1);

		// Mode 0 is MODE_PRIVATE, and version 1 is expected to be stored with the id.
		SharedPreferences preferences = context.getSharedPreferences("org.dmfs.android.calendarcontent_preferences", 0);
		assertEquals(1, preferences.getInt("gcm_registration_id_app_version", -1));
		// The posted token is the stored id's bytes in Base64, without line breaks.
		String token = Base64.encodeToString(preferences.getString("gcm_registration_id", null).getBytes(), Base64.NO_WRAP);
		String post = Host.requests(REGISTER).get(posts);
		assertTrue(post, post.contains("\"token\":\"" + token + "\"") && post.contains("\"language\":\"en\"") && post.matches(".*\"uid\":\"[-0-9a-f]{36}\".*"));

		PushHelper.registerPush(context);
		// Half a second for a post that must not come.
		Thread.sleep(500);
		assertEquals(posts + 1, Host.requests(REGISTER).size());
	}


	@Test
	public void registersAgainAfterAnUpdateOrAFailedPost() throws Exception
	{
		Host.start();
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences preferences = context.getSharedPreferences("org.dmfs.android.calendarcontent_preferences", 0);

		// an id of an older app version
		preferences.edit().putString("gcm_registration_id", "old").putInt("gcm_registration_id_app_version", 0).commit();
		// A stored version 0 is older than 1, so registerPush registers again and replaces "old".
		int posts = Host.requests(REGISTER).size();
		PushHelper.registerPush(context);
		Host.waitFor(() -> Host.requests(REGISTER).size() == posts + 1);
		assertNotEquals("old", preferences.getString("gcm_registration_id", null));

		// the token doesn't reach the server
		preferences.edit().clear().commit();
		WebApiServer.stop();
		try
		{
			PushHelper.registerPush(context);
			// A failed post logs under HttpsPost and stores no id, so the next call tries again.
			Host.waitFor(() -> !ShadowLog.getLogsForTag("HttpsPost").isEmpty() && !preferences.contains("gcm_registration_id"));
		}
		finally
		{
			WebApiServer.start();
		}
		PushHelper.registerPush(context);
		// Once the server is back, the next call posts, making two posts in this test.
		Host.waitFor(() -> Host.requests(REGISTER).size() == posts + 2);
	}
}
