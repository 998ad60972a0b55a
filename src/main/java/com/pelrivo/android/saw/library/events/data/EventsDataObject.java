/*
 * Wraps a generic data object as an event. The constructor copies the source object's id, parent,
 * children and values. It then unpacks the JSON in the "data" value into the flat "t", "d" and
 * "img" values that the title, details and image getters read. The date-time text comes from the
 * "sort" value.
 */
package com.pelrivo.android.saw.library.events.data;

import text.StringUtils;

import android.util.Log;

import com.pelrivo.android.library.data.BaseDataObject;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class EventsDataObject extends BaseDataObject {

    private static final String TAG = EventsDataObject.class.getSimpleName();

    public EventsDataObject(BaseDataObject baseDataObject) {
        super(baseDataObject.getId(), baseDataObject.getParent(), baseDataObject.getChildren(), baseDataObject.getValues());

        // Fields are lifted only when "data" holds text. A key absent from the JSON is skipped, so
        // its getter returns whatever the copied values hold.
        String data = getValue("data");
        if(StringUtils.isNotEmpty(data)) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                if(jsonObject.has("t")) {
                    addValue("t", jsonObject.getString("t"));
                }
                if(jsonObject.has("d")) {
                    addValue("d", jsonObject.getString("d"));
                }
                if(jsonObject.has("img")) {
                    addValue("img", jsonObject.getString("img"));
                }

            } catch(JSONException e) {
                e.printStackTrace();
                Log.w(TAG, "can't convert: " + data);
            }
        }
    }

    /**
     * Parses "sort" as a long and formats it twice, as "dd.MM.yyyy" and "HH:mm". The two parts are
     * joined by the dot_separated string resource. Returns null when "sort" is empty.
     */
    public String getDateTime() {
        if(StringUtils.isNotEmpty(getValue("sort"))) {
            long timestamp = Long.parseLong(getValue("sort"));
            return Application.getInstance().getApplicationContext().getString(ResourceIds.string.dot_separated, Date.getFormattedDateFromTimeStamp(timestamp, "dd.MM.yyyy"), Date.getFormattedDateFromTimeStamp(timestamp, "HH:mm"));
        }
        return null;
    }

    public String getDetails() {
        return getValue("d");
    }

    public String getImageUrl() {
        return getValue("img");
    }

    public String getTitle() {
        return getValue("t");
    }



    @Override
    public String toString() {
        return getTitle();
    }
}
