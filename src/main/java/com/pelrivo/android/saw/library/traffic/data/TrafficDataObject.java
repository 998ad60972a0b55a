package com.pelrivo.android.saw.library.traffic.data;

import text.StringUtils;

import android.util.Log;

import com.pelrivo.android.library.data.BaseDataObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TrafficDataObject extends BaseDataObject {

    private static final String TAG = TrafficDataObject.class.getSimpleName();

    /**
     * Initiates a new traffic meldung from a BaseDataObject by converting all needed values.
     *
     * @param baseDataObject the database object to convert
     */
    public TrafficDataObject(BaseDataObject baseDataObject) {
        super(baseDataObject.getId(), baseDataObject.getParent(),
                baseDataObject.getChildren(), baseDataObject.getValues());
        // The compact JSON in "data" is unpacked into named values, so getters read "location",
        // "message" and "sort" instead of the short keys.
        String aJsonstring = this.getValue("data");
        if (StringUtils.isNotEmpty(aJsonstring)) {
            try {
                JSONObject aJsonObject = new JSONObject(aJsonstring);
                if(aJsonObject.has("t"))
                    this.addValue("location", aJsonObject.getString("t"));
                if(aJsonObject.has("d"))
                    this.addValue("message", aJsonObject.getString("d"));
                if(aJsonObject.has("s"))
                    this.addValue("sort", aJsonObject.getString("s"));
            } catch (JSONException e) {
                // On malformed JSON the object keeps the values it was copied with and only the
                // derived keys are missing.
                Log.w(TAG, "can't convert: " + aJsonstring);
            }
        }
    }

    /**
     * returns street/place the traffic event happens
     *
     * @return string of location
     */
    public String getLocation() {
        return getValue("location");
    }

    /**
     * returns the message to the traffic event
     *
     * @return string of message
     */
    public String getMessage() {
        return getValue("message");
    }


    /**
     * returns the sort value of the event
     *
     * @return integer
     */
    public int getSort() {
        // Throws NumberFormatException when "sort" is absent or not an integer, e.g. when the JSON
        // had no "s".
        return Integer.parseInt(getValue("sort"));
    }

    /**
     * returns the time stamp of the traffic event in 'dd. MMMM yyyy - HH:mm' format.
     * If there is a problem with the API value, it returns 0L as fallback
     *
     * @return string
     */
    public String getTimestamp() {
        String aTimeString = getValue("i1");
        if (StringUtils.isEmpty(aTimeString)) {
            Log.i(TAG, "Timestamp is empty");
            return " - ";
        }
        Long aTimeLong;
        try {
            // The stored value is in seconds; appending three zeros turns it into milliseconds,
            // e.g. "1700000000" becomes 1700000000000.
            aTimeLong = Long.valueOf(aTimeString + "000");
        } catch (NumberFormatException e) {
            // A bad value falls back to the epoch, so the formatted date shows 1970 in the device
            // time zone.
            aTimeLong = 0L;
            Log.w(TAG, "gut date with wrong timestamp: " + aTimeString + " => fallback to 0");
        }
        return new SimpleDateFormat("dd. MMMM yyyy - HH:mm", Locale.getDefault()).format(new Date(aTimeLong));
    }

    /**
     * returns the type of the traffic event
     *
     * @return string
     */
    public String getType() {
        return getValue("k1");
    }

    /**
     * sets a string as new message for this traffic event
     *
     * @param theMessage the new message
     */
    public void setMessage(String theMessage) {
        addValue("message", theMessage);
    }
}
