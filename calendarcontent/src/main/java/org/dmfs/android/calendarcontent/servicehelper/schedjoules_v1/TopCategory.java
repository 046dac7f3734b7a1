/*
 * Parses a page object into the shared item fields plus an ordered array of Sections, which
 * ServiceHelper walks by index through getSectionCount and getSection.
 */
package org.dmfs.android.calendarcontent.servicehelper.schedjoules_v1;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page with its sections.
 */
public class TopCategory extends WebCalItem
{
    private Section[] sections;
    private JSONObject json;


    public TopCategory(JSONObject json) throws JSONException
    {
        super(json);

        this.json = json;

        try
        {
            // page_identifier supplies the identifier that ServiceHelper uses as the page's
            // product id.
            if (json.has("page_identifier"))
            {
                this.identifier = json.getString("page_identifier");
            }

            // page_sections is required; if it is missing or any section fails to parse, a single
            // generic JSONException is thrown after logging.
            JSONArray sectionArray = json.getJSONArray("page_sections");

            sections = new Section[sectionArray.length()];

            for (int i = 0; i < sectionArray.length(); i++)
            {
                sections[i] = new Section(sectionArray.getJSONObject(i));
            }
        }
        catch (JSONException ex)
        {
            Log.e("TopCategory", "Missing field or Another JSON execption");
            Log.d("TopCategory", "Exception Message: " + ex.getMessage());
            ex.printStackTrace();
            throw new JSONException("Unable to instantiate top category");
        }
    }


    public int getSectionCount()
    {
        return sections.length;
    }


    public Section getSection(int idx)
    {
        // idx must lie in 0 to getSectionCount()-1, or the array access throws.
        return sections[idx];
    }
}
