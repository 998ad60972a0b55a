/*
 * Adapts a BaseDataObject whose "data" JSON carries a short text entry. The constructor copies "t"
 * into "name" and "s" into "description", and getTitle and getDescription return those two values.
 */
package com.pelrivo.android.saw.library.data;

import text.StringUtils;

import android.util.Log;

import com.pelrivo.android.library.data.BaseDataObject;

import org.json.JSONException;
import org.json.JSONObject;

public class TextsDataObject extends BaseDataObject {
    private static final String TAG = TextsDataObject.class.getSimpleName();


    public TextsDataObject(BaseDataObject data) {
        super(data.getId(), data.getParent(), data.getChildren(), data.getValues());

        String jdata = getValue("data");
        // Parsing happens only when StringUtils.isNotEmpty accepts "data"; a malformed string is logged and
        // otherwise ignored.
        if (StringUtils.isNotEmpty(jdata)) {
            try {
                JSONObject _json = new JSONObject(jdata);
                if (_json.has("t")) {
                    addValue("name", _json.getString("t"));
                }
                if (_json.has("s")) {
                    addValue("description", _json.getString("s"));
                }
            } catch (JSONException e) {
                Log.w(TAG, "can't convert: " + jdata);
            }
        }
    }

    public String getDescription() {
        return getValue("description");
    }

    public String getTitle() {
        return getValue("name");
    }

    @Override
    public String toString() {
        // Prints as "title: description", for example "Help: Tap to start".
        return getTitle() + ": " + getDescription();
    }
}
