/*
 * Syncs catalogue pages from a remote JSON API into the local SQLite database, and also fetches
 * listings, reports sales and sends analytics over HTTP. The constructor fixes a per-install UID
 * in shared preferences and reads two URL templates from the host app's string resources; if
 * either template is missing, construction fails. updatePage does most of the work: it fetches a
 * page with a token header and parses it into a TopCategory made of Sections of WebCalItems. It
 * then writes the page row, its sections and every child item inside one transaction. fetchPage
 * throttles and then delegates to updatePage, while getBundleItems and getTopItems parse the same
 * format but return calendar rows instead of storing them.
 */
package org.dmfs.android.calendarcontent.servicehelper.schedjoules_v1;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Base64;

import com.schedjoules.analytics.Analytics;
import com.schedjoules.analytics.device.DeviceInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.dmfs.android.calendarcontent.provider.CalendarContentContract;
import org.dmfs.android.calendarcontent.secrets.Secret;
import org.dmfs.android.calendarcontent.secrets.SecretProvider;
import org.dmfs.android.calendarcontent.secrets.SecretRequirements;
import org.dmfs.android.calendarcontent.servicehelper.AbstractServiceHelper;
import org.dmfs.android.calendarcontent.utils.FetchResult;
import org.dmfs.android.calendarcontent.utils.HttpFetcher;
import org.dmfs.android.calendarcontent.utils.HttpPoster;
import org.dmfs.util.StringHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceHelper extends AbstractServiceHelper
{
    private final SQLiteDatabase database;
    private final Context context;
    private final String packageName;

    private final SharedPreferences preferences;
    /**
     * Install id, loaded or created in the constructor; it is sent as the u parameter of tracking
     * URLs and inside sale and analytics payloads.
     */
    private final String uid;
    /**
     * Template with {locale} and {location} placeholders, filled in by getStartPageUrl.
     */
    private final String startPageUrl;
    /**
     * Template with {locale}, {location} and {itemid} placeholders, filled in by getPageUrl.
     */
    private final String pageUrl;


    public ServiceHelper(Context context, SQLiteDatabase database)
    {
        this.database = database;
        // Kept as the application context so the helper does not hold a shorter-lived context such
        // as an Activity; resources are later read through it.
        this.context = context.getApplicationContext();
        // Private preferences file named after the package plus _preferences; it keeps the UID
        // between runs.
        preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        String uid = preferences.getString("UID", null);

        if (uid == null)
        {
            // nameUUIDFromBytes builds a name-based (version 3, MD5) UUID, so the same device id
            // bytes always give the same UID; a new UID is only made when none is stored yet.
            uid = UUID.nameUUIDFromBytes(getDeviceId(context).getBytes()).toString();
            // commit writes synchronously, so the UID is persisted before the constructor
            // continues.
            preferences.edit().putString("UID", uid).commit();
        }
        this.uid = uid;
        this.packageName = context.getPackageName();

        // initialize URLs from the resources
        Resources res = this.context.getResources();
        // getIdentifier looks the string up by name in the host app's package and returns 0 when
        // it does not exist, so the app using this helper must define both template strings.
        int startPageUrlResId = res.getIdentifier("org_dmfs_android_calendarcontent_start_page_url", "string", packageName);
        if (startPageUrlResId == 0)
        {
            throw new RuntimeException("could not get start page url, forgot to set org_dmfs_android_calendarcontent_start_page_url?");
        }
        int pageUrlResId = res.getIdentifier("org_dmfs_android_calendarcontent_page_url", "string", packageName);
        if (pageUrlResId == 0)
        {
            throw new RuntimeException("could not get page url, forgot to set org_dmfs_android_calendarcontent_page_url?");
        }
        startPageUrl = res.getString(startPageUrlResId);
        pageUrl = res.getString(pageUrlResId);
    }


    /**
     * Returns the unique id stored in the preferences.
     *
     * @return the unique id.
     */
    public String getUid()
    {
        return uid;
    }


    /**
     * Fetches url conditionally on etag and stores the page and all its children. Returns -1 on
     * any token, fetch or parse failure, 0 when the server reports the page unchanged, and
     * otherwise the id the page was stored under. An internalId of 0 means the caller has no id
     * for the page yet, so the item id from the response is used instead.
     */
    @Override
    public long updatePage(long internalId, String url, String etag)
    {
        // Keeps the id the caller passed, because internalId may be replaced below and the icon_id
        // rule depends on the original value.
        long requestedId = internalId;
        FetchResult result = null;

        try
        {
            // get the secret token
            SecretRequirements requirements = new SecretRequirements();
            // The token is looked up anew for every request, and fillRequirements is called on the
            // secret before its value is read.
            Secret secret = SecretProvider.INSTANCE.getSecret(context, "api_token", requirements);

            secret.fillRequirements(context, requirements);

            // Sending the etag lets the server answer with an unchanged status instead of a body;
            // the Accept header asks for version 1 of the vendor media type.
            result = HttpFetcher.fetch(url, etag, "Token token=\"" + secret.getValue() + "\"",
                    new HttpFetcher.Header("Accept", "application/vnd.schedjoules; version=1"));
        }
        catch (Exception e)
        {
            // any exception here means the fetch failed
            markFetchFailed(database, url);

            // return -1 = error
            return -1;
        }

        if (result == null)
        {
            // the fetch failed
            markFetchFailed(database, url);

            // -1 = error
            return -1;
        }
        else if (result.status == FetchResult.Status.UNCHANGED)
        {
            // no need to update it
            markFetchUnchanged(database, url);

            // 0 = unchanged
            return 0;
        }

        TopCategory topcategory;

        try
        {
            // A response without page_sections, or with a bad item, throws JSONException here and
            // is handled like a failed fetch.
            topcategory = new TopCategory(new JSONObject(result.getContent()));
        }
        catch (JSONException e1)
        {
            // mark the fetch as failed
            markFetchFailed(database, url);
            e1.printStackTrace();
            return -1;
        }

        // Fill the values for the main item
        String lang = Locale.getDefault().getLanguage();

        try
        {
            if (internalId == 0)
            {
                internalId = topcategory.itemId;
            }

            // Every write from here on shares one transaction. endTransaction in the finally block
            // commits only if setTransactionSuccessful was reached, so an exception partway
            // through rolls everything back and still propagates to the caller.
            database.beginTransaction();

            ContentValues values = new ContentValues();

            // -1 stands for a page without an icon.
            long primaryIconId = -1;
            if (!TextUtils.isEmpty(topcategory.getIcon().path))
            {
                primaryIconId = addIcon(database, topcategory.getIcon().path, topcategory.getIcon().etag);
            }

            values.put("_id", internalId);
            // The contract derives api_id from the stored id; child ids below are built from the
            // same value.
            values.put("api_id", CalendarContentContract.ContentItem.getApiId(internalId));
            values.put("description", topcategory.description);
            values.put("etag", result.getEtag());
            values.put("locale", lang);
            values.put("title", topcategory.getTitle());
            values.put("season", topcategory.season);
            values.put("sport", topcategory.sport);
            values.put("country", topcategory.country);
            values.put("subtitle", topcategory.subtitle);
            values.put("type", "page");
            values.put("url", url);
            // icon_id is written for a page fetched with id 0 and for any page with an icon. When a
            // known id without an icon is refreshed, the icon column it already has is left untouched.
            if (requestedId == 0 || primaryIconId != -1)
            {
                values.put("icon_id", primaryIconId);
            }
            values.put("category", topcategory.category);
            // Records a successful download and clears the failure time; fetchPage reads both
            // columns to decide whether to refetch.
            values.put("last_download_time", System.currentTimeMillis());
            values.put("last_fail_time", -1);
            if (topcategory.getIdentifier() != null)
            {
                values.put("google_play_product_id", topcategory.getIdentifier());
            }
            // Upsert keyed on _id, so refreshing a known page overwrites its row instead of adding
            // another.
            insertOrUpdate(database, "content_items", values, new String[] { "_id" });

            if (!TextUtils.isEmpty(topcategory.identifier))
            {
                addProductIdentifier(topcategory.identifier);
            }

            // Sections are written with their position i, so their stored order follows the order
            // in the response.
            for (int i = 0; i < topcategory.getSectionCount(); i++)
            {
                Section section = topcategory.getSection(i);

                // The returned section id is what this section's items are attached to below.
                long sectionId = addSection(database, internalId, i, section.title, section.caption);

                WebCalItem[] content = section.items;

                for (int j = 0; j < content.length; j++)
                {
                    WebCalItem contentItem = content[j];

                    long iconId = -1;
                    if (!TextUtils.isEmpty(contentItem.getIcon().path))
                    {
                        iconId = addIcon(database, contentItem.getIcon().path, StringHelper.normalize(contentItem.getIcon().etag));
                    }

                    if (!TextUtils.isEmpty(contentItem.identifier) && !hasProductIdentifier(contentItem.identifier))
                    {
                        addProductIdentifier(contentItem.identifier);
                    }

                    values = new ContentValues();
                    // Child rows get a composite id, with the page's api_id in the upper 32 bits
                    // and the item's own id in the lower bits. The same item listed on two pages
                    // therefore gets two distinct rows. Example: api_id 3 and item 7 give
                    // 12884901895.
                    values.put("_id", combineIds(CalendarContentContract.ContentItem.getApiId(internalId), contentItem.itemId));
                    values.put("api_id", contentItem.itemId);
                    values.put("locale", lang);
                    values.put("title", contentItem.getTitle());
                    values.put("icon_id", iconId);
                    values.put("season", contentItem.season);
                    values.put("sport", contentItem.sport);
                    values.put("subtitle", contentItem.subtitle);
                    values.put("country", contentItem.country);
                    values.put("description", contentItem.description);
                    values.put("google_play_product_id", contentItem.getIdentifier());
                    values.put("category", contentItem.category);

                    addProductIdentifier(contentItem.getIdentifier());

                    // Calendars also carry the page title as product_parent_page_title; any other
                    // child is stored as a page row.
                    if (contentItem instanceof CalendarItem)
                    {
                        values.put("product_parent_page_title", topcategory.title);
                        values.put("type", "calendar");
                    }
                    else
                    {
                        values.put("type", "page");
                    }

                    values.put("url", contentItem.getUrl());

                    insertOrUpdate(database, "content_items", values, new String[] { "_id" });

                    // add the items to the section
                    addSectionItem(database, sectionId, j, combineIds(CalendarContentContract.ContentItem.getApiId(internalId), contentItem.itemId));
                }
                // Receives the number of items just written at positions 0 to n-1 of this section,
                // taken from the response.
                trimSectionItems(database, sectionId, content.length);
            }
            // Receives the number of sections just written at positions 0 to n-1 of this page.
            trimSections(database, internalId, topcategory.getSectionCount());
            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }

        // For a page requested with id 0 this is the id taken from the response, never 0.
        return internalId;
    }


    @Override
    public String getStartPageUrl(String locale, String location)
    {
        // Plain text substitution. Example: template "p/{locale}?l={location}" with "en" and "nl"
        // gives "p/en?l=nl".
        return startPageUrl.replace("{locale}", locale).replace("{location}", location);
    }


    @Override
    public String getPageUrl(long _id, String locale, String location)
    {
        // Example: template "p/{itemid}/{locale}" with id 42 and locale "de" gives "p/42/de"; any
        // {location} placeholder is replaced the same way.
        return pageUrl.replace("{locale}", locale).replace("{location}", location).replace("{itemid}", String.valueOf(_id));
    }


    @Override
    public String addTrackingParams(String url, String alias)
    {
        // Appends with &, so url must already contain a query part. Example: "x?a=1" with alias
        // "b" gives "x?a=1&al=b&u=" followed by the UID.
        if (alias != null)
        {
            return url + "&al=" + alias + "&u=" + uid;
        }
        else
        {
            return url + "&u=" + uid;
        }
    }


    /**
     * Shifts higherWord into the upper 32 bits and adds lowerWord. Example: 3 and 7 give 3 *
     * 4294967296 + 7 = 12884901895. A lowerWord of -1, the item id used when item_id is absent,
     * gives one less than the shifted value.
     */
    private long combineIds(long higherWord, long lowerWord)
    {
        return (higherWord << 32) + lowerWord;
    }


    /**
     * Reports a sale.
     */
    @Override
    public boolean reportSale(String identifier, String serverResponse, String jsonReceipt, String formatedPrice, float priceMicros,
            String currencyCode)
    {
        // Posts a JSON purchase record to the sales endpoint. Returns true only when the server
        // answers with an OK status; a null result, any other status or any exception (encoding,
        // token or network) returns false.
        FetchResult result;
        String url = "https://api.schedjoules.com/sales_stats?identifier={identifier}&device_uuid={uuid}&app_identifier={package_name}";

        try
        {
            JSONObject obj = new JSONObject();

            obj.put("receipt", Base64.encodeToString(jsonReceipt.getBytes(), Base64.NO_WRAP)); // send the receipt Base64 encoded
            // Seconds since the epoch, derived from the millisecond clock.
            obj.put("timestamp", System.currentTimeMillis() / 1000);
            obj.put("price", priceMicros);
            obj.put("priceLocale", currencyCode);
            obj.put("formattedPrice", formatedPrice);
            obj.put("uniqueIdentifier", uid);
            obj.put("productIdentifier", identifier);
            obj.put("appPackage", packageName);

            // set up the url
            url = url.replace("{identifier}", URLEncoder.encode(identifier, "UTF-8"));
            // Each query value is URL-encoded before it replaces its placeholder, so reserved
            // characters in the product id or package name do not break the query.
            url = url.replace("{uuid}", URLEncoder.encode(uid, "UTF-8"));
            url = url.replace("{package_name}", URLEncoder.encode(packageName, "UTF-8"));

            // get the secret token
            SecretRequirements requirements = new SecretRequirements();
            Secret secret = SecretProvider.INSTANCE.getSecret(context, "api_token", requirements);

            secret.fillRequirements(context, requirements);

            result = HttpPoster.post(url, obj.toString(), "Token token=\"" + secret.getValue() + "\"",
                    new HttpPoster.Header("content-type", "application/json"));

            if (result != null && result.status == FetchResult.Status.OK)
            {
                return true;
            }
        }
        catch (Exception e)
        {
            // ignore
        }

        // the report failed
        return false;
    }


    /**
     * Refreshes the stored top page whose product id is identifier, unless that page was
     * downloaded within 15 minutes or failed within 1 minute in the current language. Returns -1
     * both when throttled and when updatePage fails; otherwise it returns updatePage's result.
     */
    @Override
    public long fetchPage(String identifier)
    {
        long now = System.currentTimeMillis();
        long dlAge = 15 * 60 * 1000; // 15 min
        long exAge = 60 * 1000; // 1 min

        String lang = Locale.getDefault().getLanguage();

        String url = "https://api.schedjoules.com/pages?identifier={identifier}&locale={locale}";

        try
        {
            url = url.replace("{identifier}", URLEncoder.encode(identifier, "UTF-8"));
            url = url.replace("{locale}", URLEncoder.encode(lang, "UTF-8"));
        }
        catch (UnsupportedEncodingException e1)
        {
            e1.printStackTrace();
        }

        String etag = null;
        long dlTime = -1;
        long exTime = -1;
        String oldLang = null;

        // Finds the stored row for this product whose primary_item_id equals its own _id; only the
        // first match is used.
        Cursor c = database.query("content_item_view", new String[] { "etag", "last_download_time", "last_fail_time", "locale" },
                "google_play_product_id=? AND primary_item_id=_id", new String[] { identifier }, null, null, null);

        try
        {
            if (c.moveToFirst())
            {
                etag = c.getString(0);
                dlTime = c.getLong(1);
                exTime = c.getLong(2);
                oldLang = c.getString(3);

                // Example: a page downloaded 10 minutes ago in the same language is skipped. One
                // downloaded 20 minutes ago but failed 30 seconds ago is also skipped. After a
                // change of language the page is fetched whatever the times, and a time of 0 or -1
                // counts as never.
                if (((dlTime > 0 && ((now - dlTime) < dlAge)) || (exTime > 0 && ((now - exTime) < exAge))) && TextUtils.equals(lang, oldLang))
                {
                    return -1; // recently downloaded or failed, don't fetch again
                }
            }
        }
        finally
        {
            // Closing the cursor in finally also covers the early return above.
            c.close();
        }

        // Passes 0 so the page id comes from the response; the stored etag, if one was found,
        // makes the request conditional.
        return updatePage(0, url, etag);
    }


    /**
     * Fetches the bundle listing for identifier and returns ContentValues for its calendar items
     * only, without writing content rows; icons are still added to the database. Returns null on
     * any token, fetch or parse failure.
     */
    @Override
    public List getBundleItems(String identifier)
    {
        FetchResult result = null;

        String lang = Locale.getDefault().getLanguage();

        String url = "https://api.schedjoules.com/pages/bundle_items?i={identifier}&locale={locale}";

        try
        {
            url = url.replace("{identifier}", URLEncoder.encode(identifier, "UTF-8"));
            url = url.replace("{locale}", URLEncoder.encode(lang, "UTF-8"));
        }
        catch (UnsupportedEncodingException e1)
        {
            e1.printStackTrace();
        }

        try
        {
            // get the secret token
            SecretRequirements requirements = new SecretRequirements();
            Secret secret = SecretProvider.INSTANCE.getSecret(context, "api_token", requirements);

            secret.fillRequirements(context, requirements);

            // No etag is sent, so the unchanged branch below is only taken if the server reports
            // that status anyway.
            result = HttpFetcher.fetch(url, null, "Token token=\"" + secret.getValue() + "\"", new HttpFetcher.Header("Accept",
                    "application/vnd.schedjoules; version=1"));
        }
        catch (Exception e)
        {
            // any exception here means the fetch failed

            return null;
        }

        if (result == null)
        {
            // the fetch failed

            return null;
        }
        else if (result.status == FetchResult.Status.UNCHANGED)
        {
            // no need to update it

            return null;
        }

        TopCategory topcategory = null;

        try
        {
            topcategory = new TopCategory(new JSONObject(result.getContent()));
        }
        catch (JSONException e1)
        {
            // mark the fetch as failed
            markFetchFailed(database, url);
            e1.printStackTrace();
            return null;
        }

        ArrayList<ContentValues> contentValuesList = new ArrayList<ContentValues>(16);

        // start looping all the sections
        for (int i = 0; i < topcategory.getSectionCount(); i++)
        {
            Section section = topcategory.getSection(i);

            WebCalItem[] content = section.items;

            for (int j = 0; j < content.length; j++)
            {
                ContentValues values = new ContentValues();
                WebCalItem contentItem = content[j];

                long iconId = -1;
                if (!TextUtils.isEmpty(contentItem.getIcon().path))
                {
                    iconId = addIcon(database, contentItem.getIcon().path, StringHelper.normalize(contentItem.getIcon().etag));
                }

                // Rows returned here use the item's plain id rather than the composite id that
                // updatePage stores.
                values.put("_id", contentItem.itemId);
                values.put("api_id", contentItem.itemId);
                values.put("locale", lang);
                values.put("title", contentItem.getTitle());
                values.put("icon_id", iconId);
                values.put("season", contentItem.season);
                values.put("sport", contentItem.sport);
                values.put("subtitle", contentItem.subtitle);
                values.put("country", contentItem.country);
                values.put("description", contentItem.description);
                values.put("google_play_product_id", contentItem.getIdentifier());
                values.put("category", contentItem.category);

                values.put("url", contentItem.getUrl());
                // The parent title here is the section's title.
                values.put("product_parent_page_title", section.title);

                // only calendars are returned as bundle items
                if (contentItem instanceof CalendarItem)
                {
                    values.put("type", "calendar");
                    contentValuesList.add(values);
                }

            }
        }

        return contentValuesList;
    }


    /**
     * A method responsible for sending the analytics events.
     *
     * @param deviceInfo
     *            - The device the queued events are sent with.
     */
    @Override
    public void sendAnalytics(DeviceInfo deviceInfo)
    {
        // When nothing is queued, the method returns without sending anything.
        List unsentEvents = Analytics.getUnsentEvents();
        if (unsentEvents == null || unsentEvents.size() == 0)
        {
            return;
        }

        FetchResult result;
        String url = "https://analytics.schedjoules.com/collect/";

        try
        {

            // If the queue is some other kind of list, this cast throws, which is caught below and
            // handled as a send failure.
            ArrayList objs = (ArrayList) unsentEvents;

            // The payload combines the queued events, the device info and the UID.
            JSONObject jsonObject = Analytics.buildPayload(objs, deviceInfo, uid);

            // get the secret token
            SecretRequirements requirements = new SecretRequirements();
            Secret secret = SecretProvider.INSTANCE.getSecret(context, "api_token", requirements);

            secret.fillRequirements(context, requirements);

            result = HttpPoster.post(url, jsonObject.toString(), "Token token=\"" + secret.getValue() + "\"",
                    new HttpPoster.Header("content-type", "application/json"));

            // remove the events only if they were sent successfully
            if (result != null && result.status == FetchResult.Status.OK)
            {
                // The same list object read at the start is passed back for removal.
                Analytics.removeEvents(unsentEvents);
            }
            else
            {
                Analytics.handleSendFailure();
            }

        }
        catch (Exception exception)
        {
            // the events could not be sent
            Analytics.handleSendFailure();
        }

    }


    /**
     * Fetches the top amount pages for the current language and returns rows for calendar items
     * only; page items are given a type but are not added. Returns null on any token, fetch or
     * parse failure. Example: amount 5 adds "top=5" to the query.
     */
    @Override
    public List getTopItems(int amount)
    {
        FetchResult result = null;

        String lang = Locale.getDefault().getLanguage();

        String url = "https://api.schedjoules.com/pages?top=" + amount + "&locale={locale}";

        try
        {
            url = url.replace("{locale}", URLEncoder.encode(lang, "UTF-8"));
        }
        catch (UnsupportedEncodingException e1)
        {
            e1.printStackTrace();
        }

        try
        {
            // get the secret token
            SecretRequirements requirements = new SecretRequirements();
            Secret secret = SecretProvider.INSTANCE.getSecret(context, "api_token", requirements);

            secret.fillRequirements(context, requirements);

            result = HttpFetcher.fetch(url, null, "Token token=\"" + secret.getValue() + "\"", new HttpFetcher.Header("Accept",
                    "application/vnd.schedjoules; version=1"));
        }
        catch (Exception e)
        {
            // any exception here means the fetch failed

            return null;
        }

        if (result == null)
        {
            // the fetch failed

            return null;
        }
        else if (result.status == FetchResult.Status.UNCHANGED)
        {
            // no need to update it

            return null;
        }

        TopCategory topcategory = null;

        try
        {
            topcategory = new TopCategory(new JSONObject(result.getContent()));
        }
        catch (JSONException e1)
        {
            // mark the fetch as failed
            markFetchFailed(database, url);
            e1.printStackTrace();
            return null;
        }

        ArrayList<ContentValues> contentValuesList = new ArrayList<ContentValues>(16);

        // start looping all the sections
        for (int i = 0; i < topcategory.getSectionCount(); i++)
        {
            Section section = topcategory.getSection(i);

            WebCalItem[] content = section.items;

            for (int j = 0; j < content.length; j++)
            {
                ContentValues values = new ContentValues();
                WebCalItem contentItem = content[j];

                long iconId = -1;
                if (!TextUtils.isEmpty(contentItem.getIcon().path))
                {
                    iconId = addIcon(database, contentItem.getIcon().path, StringHelper.normalize(contentItem.getIcon().etag));
                }

                values.put("_id", contentItem.itemId);
                values.put("api_id", contentItem.itemId);
                values.put("locale", lang);
                values.put("title", contentItem.getTitle());
                values.put("icon_id", iconId);
                values.put("season", contentItem.season);
                values.put("sport", contentItem.sport);
                values.put("subtitle", contentItem.subtitle);
                values.put("country", contentItem.country);
                values.put("description", contentItem.description);
                values.put("google_play_product_id", contentItem.getIdentifier());
                values.put("category", contentItem.category);

                values.put("url", contentItem.getUrl());
                values.put("product_parent_page_title", section.title);

                if (contentItem instanceof CalendarItem)
                {
                    values.put("type", "calendar");
                    contentValuesList.add(values);
                }
                else
                {
                    values.put("type", "page");
                }

            }
        }

        // The list is empty when the response contains no calendar items.
        return contentValuesList;
    }

}
