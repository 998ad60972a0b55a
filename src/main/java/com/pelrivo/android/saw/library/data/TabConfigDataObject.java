/*
 * Turns a BaseDataObject that carries one tab's configuration into named accessors. The
 * constructor parses the "data" JSON once and stores its keys under new flat names, while the
 * "k1", "k2", "k3" and "sort" values are read straight from the values passed in. Equality and
 * hashing both use only the "k1" tag, so two objects with the same tag count as the same tab in
 * sets and maps.
 */
package com.pelrivo.android.saw.library.data;

import text.StringUtils;

import android.util.Log;

import com.pelrivo.android.library.data.BaseDataObject;

import org.json.JSONException;
import org.json.JSONObject;

public class TabConfigDataObject extends BaseDataObject {

    private static final String TAG = TabConfigDataObject.class.getSimpleName();


    /**
     * Parsing happens only when StringUtils.isNotEmpty accepts "data"; keys missing from the JSON leave the
     * matching values unset.
     */
    public TabConfigDataObject(BaseDataObject data) {
        super(data.getId(), data.getParent(), data.getChildren(), data.getValues());

        String jdata = getValue("data");
        if (StringUtils.isNotEmpty(jdata)) {
            try {
                JSONObject _json = new JSONObject(jdata);

                if (_json.has("title")) {
                    addValue("title", _json.getString("title"));
                }
                if (_json.has("tabpic")) {
                    // The JSON names differ from the stored names: "tabpic" and "tabpica" become
                    // the unselected and selected icons, and "tabpictab2" and "tabpictab2a" become
                    // the second pair, which the four icon getters read.
                    addValue("tabicon_unselected", _json.getString("tabpic"));
                }
                if (_json.has("tabpica")) {
                    addValue("tabicon_selected", _json.getString("tabpica"));
                }
                if (_json.has("tabpictab2")) {
                    addValue("tabicon_tab_unselected", _json.getString("tabpictab2"));
                }
                if (_json.has("tabpictab2a")) {
                    addValue("tabicon_tab_selected", _json.getString("tabpictab2a"));
                }
                if (_json.has("order")) {
                    addValue("order_by", _json.getString("order"));
                }
                if (_json.has("openExtern")) {
                    addValue("openExtern", _json.getString("openExtern"));
                }

            } catch (JSONException e) {
                Log.w(TAG, "can't convert: " + jdata);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        boolean res = false;
        if (o != null) {
            if (o == this) {
                res = true;
            } else {
                if (o instanceof TabConfigDataObject) {
                    TabConfigDataObject s = (TabConfigDataObject) o;
                    // Only the "k1" tag decides equality; title, icons and position are ignored,
                    // which matches hashCode below.
                    res = this.getTag().equals(s.getTag());
                }
            }
        }
        return res;
    }

    public String getDataType() {
        return getValue("k3");
    }

    public String getOrderBy() {
        return getValue("order_by");
    }

    public Integer getPosition() {
        // The "sort" value must be a decimal integer string. A missing or non-numeric value makes
        // Integer.valueOf throw NumberFormatException, and toString calls this method too.
        return Integer.valueOf(getValue("sort"));
    }

    public String getTabIconSelected() {
        return getValue("tabicon_selected");
    }

    public String getTabIconTabSelected() {
        return getValue("tabicon_tab_selected");
    }

    public String getTabIconTabUnselected() {
        return getValue("tabicon_tab_unselected");
    }

    public String getTabIconUnselected() {
        return getValue("tabicon_unselected");
    }

    public String getTag() {
        return getValue("k1");
    }

    public String getTitle() {
        return getValue("title");
    }

    public String getViewType() {
        return getValue("k2");
    }

    public boolean hasOrderBy() {
        // Any stored order_by value counts as present, even an empty string.
        if (getValue("order_by") != null) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasTabIcon() {
        // Both the selected and the unselected icon must pass StringUtils.isNotBlank before the tab counts as
        // having an icon.
        if (StringUtils.isNotBlank(getValue("tabicon_unselected")) && StringUtils.isNotBlank(getValue("tabicon_selected"))) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return getTag().hashCode();
    }

    public boolean openExtern() {
        String _extern = getValue("openExtern");
        // Only the exact string "1" enables external opening; "true" or " 1" return false.
        if (StringUtils.isNotEmpty(_extern) && _extern.equals("1")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // For example, tag "news", sort "3", k2 "list", title "Top" and k3 "feed" print as
        // "[news/3] list/Top/feed".
        return "[" + getTag() + "/" + getPosition() + "] " + getViewType() + "/" + getTitle() + "/"
                + getDataType();
    }
}
