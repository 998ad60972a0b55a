/*
 * Wraps a BaseDataObject whose "data" value holds a JSON string, and copies that JSON's "extern",
 * "url" and "pic" entries into flat values. Parsing runs once, in the constructor, so the getters
 * read stored values and never parse JSON.
 */
package com.pelrivo.android.saw.library.data;

import text.StringUtils;

import android.util.Log;

import com.pelrivo.android.library.data.BaseDataObject;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionDataObject extends BaseDataObject {
    private static final String TAG = ActionDataObject.class.getSimpleName();

    public ActionDataObject(BaseDataObject data) {
        super(data.getId(), data.getParent(), data.getChildren(), data.getValues());
        String jdata = getValue("data");
        // Parsing happens only when StringUtils.isNotEmpty accepts the "data" string; otherwise the object keeps
        // just the values it was built with.
        if (StringUtils.isNotEmpty(jdata)) {
            try {
                // A malformed string throws here, before any addValue runs, so none of the three
                // keys are copied.
                JSONObject _json = new JSONObject(jdata);
                if (_json.has("extern")) {
                    addValue("extern", _json.getString("extern"));
                }
                if (_json.has("url")) {
                    addValue("url", _json.getString("url"));
                }
                if (_json.has("pic")) {
                    addValue("pic", _json.getString("pic"));
                }

            } catch (JSONException e) {
                Log.w(TAG, "can't convert: " + jdata);
            }
        }
    }

    public Boolean getExternal() {
        Boolean res = false;
        String extern = getValue("extern");
        // Only a missing value or "0" counts as not external. Any other string returns true, for
        // example "1", "false" or "".
        if (extern == null || extern.equalsIgnoreCase("0")) {
            res = false;
        } else {
            res = true;
        }

        return res;
    }

    public String getImage() {
        return getValue("pic");
    }

    public String getURL() {
        return getValue("url");
    }

    @Override
    public String toString() {
        return getURL() + ": " + getImage();
    }
}
