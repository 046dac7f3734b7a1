package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;

import com.schedjoules.analytics.Analytics;

import org.dmfs.android.calendarcontent.utils.PushHelper;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.CalendarStore;
import standin.WebApiServer;

/**
 * Runs the library in its host, as an app would: Robolectric with the library's manifest, Android's calendar store and the web API stand-ins. Reads
 * commands from standard input, one a line, modelled on Android's content shell command:
 * 
 * <pre>
 * query --uri U [--projection a:b] [--where W]
 * insert --uri U --bind name:type:value ...      (types: s string, i int, l long, f float, d double, b boolean, n null)
 * update --uri U --bind name:type:value ... [--where W]
 * delete --uri U [--where W]
 * read --uri U                                     (opens the file and prints its size)
 * wait                                             (until the last uri is notified, 10 seconds at most)
 * push                                             (PushHelper.registerPush)
 * event NAME                                       (queues an analytics event)
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|'([^']*)'|(\\S+)");

	private CountDownLatch notified = new CountDownLatch(0);
	private Uri lastUri;


	public static void main(String[] args)
	{
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures())
		{
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}


	/**
	 * Starts the stand-ins of the host: Android's calendar store and the web API.
	 */
	public static void startHost() throws Exception
	{
		ProviderInfo calendarStore = new ProviderInfo();
		calendarStore.authority = CalendarContract.AUTHORITY;
		Robolectric.buildContentProvider(CalendarStore.class).create(calendarStore);
		WebApiServer.start();
	}


	@Test
	public void run() throws Exception
	{
		startHost();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine())
		{
			List<String> words = new ArrayList<String>();
			Matcher m = TOKEN.matcher(line);
			while (m.find())
			{
				words.add(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3));
			}
			if (words.isEmpty() || words.get(0).startsWith("#"))
			{
				continue;
			}
			try
			{
				execute(words);
			}
			catch (Exception e)
			{
				System.out.println("Error: " + e);
			}
			// the app's main thread handles what was posted to it
			shadowOf(Looper.getMainLooper()).idle();
		}
	}


	private static String option(List<String> words, String name)
	{
		int index = words.indexOf(name);
		return index < 0 || index + 1 >= words.size() ? null : words.get(index + 1);
	}


	private void execute(List<String> words) throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		ContentResolver resolver = context.getContentResolver();
		String command = words.get(0);
		if ("push".equals(command))
		{
			PushHelper.registerPush(context);
			return;
		}
		if ("event".equals(command))
		{
			Analytics.event(words.get(1));
			return;
		}
		if ("wait".equals(command))
		{
			System.out.println((notified.await(10, TimeUnit.SECONDS) ? "Changed: " : "No change: ") + lastUri);
			return;
		}

		String uriOption = option(words, "--uri");
		if (uriOption == null)
		{
			throw new IllegalArgumentException("unknown command or no --uri: " + String.join(" ", words));
		}
		Uri uri = Uri.parse(uriOption);
		watch(resolver, uri);
		String where = option(words, "--where");
		ContentValues values = new ContentValues();
		for (int i = 0; i + 1 < words.size(); i++)
		{
			if ("--bind".equals(words.get(i)))
			{
				bind(values, words.get(i + 1));
			}
		}

		switch (command)
		{
			case "query":
				String projection = option(words, "--projection");
				print(resolver.query(uri, projection == null ? null : projection.split(":"), where, null, null));
				break;
			case "insert":
				System.out.println("Inserted: " + resolver.insert(uri, values));
				break;
			case "update":
				System.out.println("Updated: " + resolver.update(uri, values, where, null));
				break;
			case "delete":
				System.out.println("Deleted: " + resolver.delete(uri, where, null));
				break;
			case "read":
				AssetFileDescriptor file = resolver.openAssetFileDescriptor(uri, "r");
				System.out.println("Read: " + file.getLength() + " bytes");
				file.close();
				break;
			default:
				throw new IllegalArgumentException("unknown command " + command);
		}
	}


	/**
	 * Watches the uri for the next change.
	 */
	private void watch(ContentResolver resolver, Uri uri)
	{
		final CountDownLatch latch = new CountDownLatch(1);
		resolver.registerContentObserver(uri, false, new ContentObserver(null)
		{
			@Override
			public void onChange(boolean selfChange)
			{
				latch.countDown();
			}
		});
		notified = latch;
		lastUri = uri;
	}


	private static void bind(ContentValues values, String binding)
	{
		String[] parts = binding.split(":", 3);
		String name = parts[0];
		String value = parts.length > 2 ? parts[2] : "";
		switch (parts[1])
		{
			case "s":
				values.put(name, value);
				break;
			case "i":
				values.put(name, Integer.valueOf(value));
				break;
			case "l":
				values.put(name, Long.valueOf(value));
				break;
			case "f":
				values.put(name, Float.valueOf(value));
				break;
			case "d":
				values.put(name, Double.valueOf(value));
				break;
			case "b":
				values.put(name, Boolean.valueOf(value));
				break;
			case "n":
				values.putNull(name);
				break;
			default:
				throw new IllegalArgumentException("unknown type in " + binding);
		}
	}


	private static void print(Cursor c)
	{
		if (c == null || c.getCount() == 0)
		{
			System.out.println("No result found.");
		}
		for (int row = 0; c != null && c.moveToNext(); row++)
		{
			StringBuilder line = new StringBuilder("Row: ").append(row);
			for (int i = 0; i < c.getColumnCount(); i++)
			{
				line.append(i == 0 ? " " : ", ").append(c.getColumnName(i)).append('=').append(c.getString(i));
			}
			System.out.println(line);
		}
		if (c != null)
		{
			c.close();
		}
	}
}
