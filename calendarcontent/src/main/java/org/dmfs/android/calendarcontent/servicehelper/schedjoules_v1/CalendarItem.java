package org.dmfs.android.calendarcontent.servicehelper.schedjoules_v1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item whose identifier comes from the "identifier" field.
 */
public class CalendarItem extends WebCalItem
{

    /**
     * Create a new Calendar Item from JSON.
     * 
     * @param json
     *            the JSON representation of the Calendar Item
     * @throws JSONException
     */
    public CalendarItem(JSONObject json) throws JSONException
    {
        super(json);

        // Without "identifier", identifier stays null, since WebCalItem never sets it.
        if (json.has("identifier"))
        {
            this.identifier = json.getString("identifier");
        }
    }

}
