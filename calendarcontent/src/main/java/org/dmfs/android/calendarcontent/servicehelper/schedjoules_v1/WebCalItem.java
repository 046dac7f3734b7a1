/*
 * Reads the fields shared by pages and calendars from one JSON object into package-private fields
 * that ServiceHelper reads directly. CalendarItem and TopCategory extend this class and set
 * identifier from their own keys. Any JSONException raised while parsing is logged and rethrown
 * with the original message appended.
 */
package org.dmfs.android.calendarcontent.servicehelper.schedjoules_v1;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.dmfs.util.StringHelper;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebCalItem
{
    String title;
    Icon icon;
    String url;

    int itemId;
    /**
     * Not set here; only subclasses fill it.
     */
    String identifier;
    private JSONObject json;

    String productTitle;
    String description;
    String country; // The country of the item.
    String category;
    String sport; // The sport of the item.
    String season; // The season of the item.
    String subtitle;


    /**
     * Creates an item from its JSON representation.
     * 
     * @param json
     *            the JSON representation of the item.
     * @throws JSONException
     */
    public WebCalItem(JSONObject json) throws JSONException
    {
        this.json = json;
        try
        {
            // name or section_title
            this.title = json.optString("name", json.optString("section_title"));
            if (this.title == null)
                throw new JSONException("No title of any kind prent");

            // Without "name" the "section_title" chosen above stays.
            this.title = json.optString("name", this.title);

            // A missing icon key gives an empty path, which ServiceHelper treats as having no
            // icon.
            this.icon = new Icon(json.optString("icon"), StringHelper.normalize(json.optString("icon_etag")));

            this.url = json.optString("url");

            // -1 when item_id is absent or not a number.
            this.itemId = json.optInt("item_id", -1);

            if (json.has("product_title"))
            {
                this.productTitle = json.getString("product_title");
            }

            if (json.has("description"))
            {
                this.description = json.getString("description");
            }

            if (json.has("category_id") && !json.isNull("category_id"))
            {
                // Maps ids 1 to 5 through CATEGORIES; any other id leaves category null. Example:
                // 3 gives "weather".
                this.category = CATEGORIES.get(json.getInt("category_id"));
            }

            // These optional fields are read only when present and not JSON null; otherwise they
            // stay null.
            if (json.has("season") && !json.isNull("season"))
            {
                this.season = json.getString("season");
            }

            if (json.has("sport") && !json.isNull("sport"))
            {
                this.sport = json.getString("sport");
            }

            if (json.has("subtitle") && !json.isNull("subtitle"))
            {
                this.subtitle = json.getString("subtitle");
            }

            if (json.has("country") && !json.isNull("country"))
            {
                this.country = json.getString("country");
            }
        }
        catch (JSONException e)
        {
            Log.d("WebCalItem", "JSON Parse Exception");
            e.printStackTrace();
            throw new JSONException("WebCalItem exception: " + e.getMessage());
        }

    }


    public Icon getIcon()
    {
        return this.icon;
    }


    public String getUrl()
    {
        return this.url;
    }


    public String getTitle()
    {
        return this.title;
    }


    public String getIdentifier()
    {
        return this.identifier;
    }

    /**
     * Fixed lookup from the numeric category_id to the name that is stored in the category column.
     */
    private final static Map<Integer, String> CATEGORIES = new HashMap<Integer, String>(10);

    static
    {
        CATEGORIES.put(1, "holidays");
        CATEGORIES.put(2, "sport");
        CATEGORIES.put(3, "weather");
        CATEGORIES.put(4, "finance");
        CATEGORIES.put(5, "misc");
    }
}
