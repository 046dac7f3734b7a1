/*
 * Stand-in for the web API the library talks to (api.schedjoules.com, analytics.schedjoules.com and notifications.calendar-service.example),
 * which can't be had here: an HTTPS server on 127.0.0.1:443 that serves pages and icons from a data folder, with an ETag from each body and 304
 * when If-None-Match matches, accepts the posts (sales, analytics, push tokens) and writes each request to a log.
 * Settings (system properties): standin.data (the data folder), standin.log (the log), standin.keystore (its TLS key, password "changeit").
 * Data folder: start.json or start-<location>.json (the start page), pages/<item id>.json (pages), icons/<file> (icons); a page in another
 * language, if there is one, is <name>.<locale>.json beside it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WebApiServer
{
	private static HttpServer server;


	/**
	 * Starts the server, unless it's running.
	 */
	public static synchronized void start() throws Exception
	{
		if (server != null)
		{
			return;
		}
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore")))
		{
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", WebApiServer::handle);
		https.setExecutor(Executors.newCachedThreadPool());
		https.start();
		server = https;
	}


	/**
	 * Stops the server, so the API can't be reached.
	 */
	public static synchronized void stop()
	{
		if (server != null)
		{
			server.stop(0);
			server = null;
		}
	}


	private static void handle(HttpExchange exchange) throws IOException
	{
		String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String etag = exchange.getRequestHeaders().getFirst("If-None-Match");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");

		int status = 200;
		byte[] answer = null;
		try
		{
			if (!path.startsWith("/icons/") && (authorization == null || !authorization.startsWith("Token token=")))
			{
				status = 401;
			}
			else if ("POST".equals(exchange.getRequestMethod()))
			{
				boolean known = "api.schedjoules.com".equals(host) && "/sales_stats".equals(path) || "analytics.schedjoules.com".equals(host)
					&& "/collect/".equals(path) || "notifications.calendar-service.example".equals(host) && "/register-push-token".equals(path);
				status = known ? 200 : 404;
				answer = "{}".getBytes(StandardCharsets.UTF_8);
			}
			else if ("api.schedjoules.com".equals(host))
			{
				answer = get(path, query);
				status = answer == null ? 404 : 200;
			}
			else
			{
				status = 404;
			}
		}
		catch (JSONException e)
		{
			status = 500;
		}

		String newEtag = answer == null || "POST".equals(exchange.getRequestMethod()) ? null : etag(answer);
		if (status == 200 && newEtag != null && newEtag.equals(etag))
		{
			status = 304;
		}
		log(exchange.getRequestMethod() + " https://" + host + exchange.getRequestURI() + " " + status + (etag != null ? " If-None-Match: " + etag : "")
			+ (body.isEmpty() ? "" : " " + body));

		if (newEtag != null)
		{
			exchange.getResponseHeaders().set("ETag", newEtag);
		}
		if (status != 200 || answer == null)
		{
			exchange.sendResponseHeaders(status, -1);
		}
		else
		{
			exchange.sendResponseHeaders(status, answer.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(answer);
			}
		}
		exchange.close();
	}


	/**
	 * Returns what the API answers to a GET or <code>null</code> if there's no such thing.
	 */
	private static byte[] get(String path, Map<String, String> query) throws IOException, JSONException
	{
		File data = new File(System.getProperty("standin.data"));
		if (path.startsWith("/icons/"))
		{
			return read(new File(data, path));
		}
		String locale = query.get("locale");
		if (path.matches("/pages/\\d+"))
		{
			return read(new File(data, path + ".json"), locale);
		}
		if ("/pages/bundle_items".equals(path))
		{
			return productPage(data, query.get("i"), locale);
		}
		if (!"/pages".equals(path))
		{
			return null;
		}
		if (query.containsKey("identifier"))
		{
			return productPage(data, query.get("identifier"), locale);
		}
		if (query.containsKey("top"))
		{
			return topCalendars(data, Integer.parseInt(query.get("top")));
		}
		byte[] local = read(new File(data, "start-" + query.get("location") + ".json"), locale);
		return local != null ? local : read(new File(data, "start.json"), locale);
	}


	/**
	 * Returns the page of the product with the given identifier, which lists the product's calendars.
	 */
	private static byte[] productPage(File data, String identifier, String locale) throws IOException, JSONException
	{
		for (File page : pages(data))
		{
			if (identifier != null && identifier.equals(new JSONObject(new String(read(page), StandardCharsets.UTF_8)).optString("page_identifier")))
			{
				return read(page, locale);
			}
		}
		return null;
	}


	/**
	 * Returns a page with the first <code>count</code> calendars of all pages.
	 */
	private static byte[] topCalendars(File data, int count) throws IOException, JSONException
	{
		JSONArray items = new JSONArray();
		Set<Integer> seen = new HashSet<Integer>();
		for (File page : pages(data))
		{
			JSONArray sections = new JSONObject(new String(read(page), StandardCharsets.UTF_8)).getJSONArray("page_sections");
			for (int i = 0; i < sections.length(); i++)
			{
				JSONArray sectionItems = sections.getJSONObject(i).getJSONArray("items");
				for (int j = 0; j < sectionItems.length() && items.length() < count; j++)
				{
					JSONObject item = sectionItems.getJSONObject(j);
					if ("calendar".equals(item.optString("item_type")) && seen.add(item.getInt("item_id")))
					{
						items.put(item);
					}
				}
			}
		}
		JSONObject section = new JSONObject().put("section_title", "Top " + count).put("items", items);
		return new JSONObject().put("name", "Top " + count).put("item_id", 0).put("page_sections", new JSONArray().put(section)).toString()
			.getBytes(StandardCharsets.UTF_8);
	}


	private static File[] pages(File data)
	{
		File[] pages = new File(data, "pages").listFiles((dir, name) -> name.matches("\\d+\\.json"));
		Arrays.sort(pages);
		return pages;
	}


	/**
	 * Returns the file in the given language, if there is one, else the file.
	 */
	private static byte[] read(File file, String locale) throws IOException
	{
		byte[] localized = read(new File(file.getPath().replaceAll("\\.json$", "." + locale + ".json")));
		return localized != null ? localized : read(file);
	}


	private static byte[] read(File file) throws IOException
	{
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}


	private static String etag(byte[] content)
	{
		try
		{
			StringBuilder result = new StringBuilder("\"");
			for (byte b : Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(content), 8))
			{
				result.append(String.format("%02x", b));
			}
			return result.append('"').toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}


	private static Map<String, String> parseQuery(String query)
	{
		Map<String, String> result = new HashMap<String, String>();
		if (query != null)
		{
			for (String parameter : query.split("&"))
			{
				String[] pair = parameter.split("=", 2);
				result.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
			}
		}
		return result;
	}


	private static synchronized void log(String line) throws IOException
	{
		try (Writer out = new FileWriter(System.getProperty("standin.log"), true))
		{
			out.write(line + "\n");
		}
	}
}
