package org.dmfs.android.calendarcontent.servicehelper.schedjoules_v1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A section of a page with its items. Items of the type "calendar" are calendars, all others are pages.
 */
public class Section extends WebCalItem
{
	final String caption;
	final WebCalItem[] items;


	public Section(JSONObject json) throws JSONException
	{
		super(json);
		caption = json.optString("caption", null);

		JSONArray itemArray = json.getJSONArray("items");
		items = new WebCalItem[itemArray.length()];
		for (int i = 0; i < items.length; i++)
		{
			JSONObject item = itemArray.getJSONObject(i);
			items[i] = "calendar".equals(item.optString("item_type")) ? new CalendarItem(item) : new WebCalItem(item)
			{
			};
		}
	}
}
