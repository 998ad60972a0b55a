/*
 * Wraps a generic data object as a news item: when its "data" value holds JSON, the constructor
 * copies that object's t, d, h, img and stream fields into the value map, and the getters then
 * read them by key like any other value. The date getters parse the "i1" value as a numeric
 * timestamp and format it, and containsStreamKey filters items against a comma-separated stream
 * list.
 */
package com.pelrivo.android.saw.library.news.data;

import text.StringUtils;

import android.util.Log;

import com.pelrivo.android.library.data.BaseDataObject;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsDataObject extends BaseDataObject {
    private static final String TAG = NewsDataObject.class.getSimpleName();

    public NewsDataObject(BaseDataObject baseDataObject) {
        super(baseDataObject.getId(), baseDataObject.getParent(), baseDataObject.getChildren(), baseDataObject.getValues());

        // Only keys present in the JSON are copied. If parsing fails, the error is logged and the
        // inherited values stay as they were, so the getters for those keys return whatever
        // getValue yields for an absent key.
        String str = this.getValue("data");
        if (StringUtils.isNotEmpty(str)) {
            try {
                JSONObject jsonObj = new JSONObject(str);
                if (jsonObj.has("t")) {
                    addValue("t", jsonObj.getString("t"));
                }
                if (jsonObj.has("d")) {
                    addValue("d", jsonObj.getString("d"));
                }
                if (jsonObj.has("h")) {
                    addValue("h", jsonObj.getString("h"));
                }
                if (jsonObj.has("img")) {
                    addValue("img", jsonObj.getString("img"));
                }
                if (jsonObj.has("stream")) {
                    addValue("stream", jsonObj.getString("stream"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.w(TAG, "can't convert: " + str);
            }
        }
    }

    @Override
    public String getId() {
        // The id comes from the "did" value, not from the id passed to the base constructor.
        return this.getValue("did");
    }

    public String getTitle() {
        return this.getValue("t");
    }

    public String getDetails() {
        return this.getValue("d");
    }

    public String getHTML() {
        return this.getValue("h");
    }

    public String getDate() {
        if (StringUtils.isNotEmpty(this.getValue("i1"))) {
            // The "i1" value must be a numeric timestamp; a non-numeric value throws
            // NumberFormatException out of this getter.
            return Date.getFormattedDateFromTimeStamp(Long.parseLong(this.getValue("i1")), "dd.MM.yyyy");
        }
        return null;
    }
    public String getDateTime() {
        if (StringUtils.isNotEmpty(this.getValue("i1"))) {
            long tmsCreate =  Long.parseLong(this.getValue("i1"));
            // Formats the same timestamp twice, as "dd.MM.yyyy" and as "HH:mm", and joins the two
            // through the dot_separated string resource.
            return Application.getInstance().getApplicationContext().getString(ResourceIds.string.dot_separated,
                    Date.getFormattedDateFromTimeStamp(Long.valueOf(tmsCreate), "dd.MM.yyyy"),
                    Date.getFormattedDateFromTimeStamp(Long.valueOf(tmsCreate), "HH:mm"));
        }
        return null;
    }

    public String getImageUrl() {
        return this.getValue("img");
    }

    public String getCopyright() {
        // Returns an empty string instead of null when "cp" is missing or empty.
        return StringUtils.isNotEmpty(this.getValue("cp")) ? this.getValue("cp") : "";
    }

    public boolean hasCopyright()
    {
        // Returns true for every item, whether or not "cp" is set.
        return true;
    }

    @Override
    public String toString() {
        return this.getTitle();
    }

    public boolean containsStreamKey(String streamKey) {
        // The stream list is split on commas and compared exactly, without trimming. "a,b" matches
        // "b" but not " b". An item with no stream list matches every key.
        String streams = this.getValue("stream");
        if (StringUtils.isNotEmpty(streams)) {
            for (String key : streams.split(",")) {
                if (key.equals(streamKey)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

}
