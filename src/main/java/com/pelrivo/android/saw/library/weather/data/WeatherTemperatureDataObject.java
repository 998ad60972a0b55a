/*
 * Wraps a generic data object for one area's temperature forecast. The constructor parses the JSON
 * in its "data" value once and copies short fields to readable keys: mi to temperature_min, ma to
 * temperature_max, wi to wind_speed, ns to brollability and ic to weather_icon. The date getters
 * format the "sort" value with different patterns, and the area names come from "k1" and "k2".
 */
package com.pelrivo.android.saw.library.weather.data;

import text.StringUtils;

import android.content.Context;
import android.util.Log;

import com.pelrivo.android.library.data.BaseDataObject;
import com.pelrivo.android.library.util.DateAndTimeHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherTemperatureDataObject extends BaseDataObject {

	private static final String TAG = WeatherTemperatureDataObject.class.getSimpleName();

	public WeatherTemperatureDataObject(BaseDataObject baseDataObject) {
		super(baseDataObject.getId(), baseDataObject.getParent(), baseDataObject.getChildren(), baseDataObject.getValues());
		final String weatherData = getValue("data");

		if (StringUtils.isNotEmpty(weatherData)) {
			try {
				final JSONObject jsonData = new JSONObject(weatherData);
				if (jsonData.has("mi"))
					addValue("temperature_min", jsonData.getString("mi"));
				if (jsonData.has("ma"))
					addValue("temperature_max", jsonData.getString("ma"));
				if (jsonData.has("wi"))
					addValue("wind_speed", jsonData.getString("wi"));
				if (jsonData.has("ns"))
					addValue("brollability", jsonData.getString("ns"));
				if (jsonData.has("ic"))
					addValue("weather_icon", jsonData.getString("ic"));
			} catch (JSONException e) {
				// A parse error ends the copying, so fields set before it keep their values and
				// the rest stay unset.
				Log.w(TAG, "can't convert: " + weatherData);
			}
		}
	}

	public String getArea() {
		return getValue("k1");
	}

	public String getBrollability() {
		return getValue("brollability");
	}

	public String getDate() {
		return DateAndTimeHelper.formatKonsoleTimestamp(getValue("sort"), "dd.MM.yyyy", false);
	}

	public String getDateLong() {
		return DateAndTimeHelper.formatKonsoleTimestamp(getValue("sort"), "E dd.MM.yyyy", false);
	}

	public String getDateShort() {
		return DateAndTimeHelper.formatKonsoleTimestamp(getValue("sort"), "dd.MM.", false);
	}

	public String getDay() {
		return DateAndTimeHelper.formatKonsoleTimestamp(getValue("sort"), "E", false);
	}

	public String getSubArea() {
		return getValue("k2");
	}

	public String getSubAreaUC() {
		// For example "Nord (Ost)" becomes "NORD__OST_", since both parentheses and the space each
		// turn into an underscore.
		return getSubArea().toUpperCase().replace("(", "_").replace(")", "_").replace(" ", "_");
	}

	public String getTemperatureMax() {
		return getValue("temperature_max");
	}

	public String getTemperatureMin() {
		return getValue("temperature_min");
	}

	public int getWeatherIcon(Context context) {
		// The drawable name is built from the stored icon code, so code "3" looks up wetter_140_3;
		// getIdentifier returns 0 when no such drawable exists.
		final int iconId = context.getResources().getIdentifier("wetter_140_" + (getValue("weather_icon")), "drawable", context.getPackageName());
		return iconId;
	}

	public String getWindSpeed() {
		return getValue("wind_speed");
	}

	/**
	 * Writes the same "k2" key that getSubArea reads, so the change also shows in getSubAreaUC and
	 * toString.
	 */
	public void setSubArea(final String subArea) {
		addValue("k2", subArea);
	}

	@Override
	public String toString() {
		return getArea() + "/" + getSubArea() + ": " + getTemperatureMin() + "/" + getTemperatureMax() + ", " + getWindSpeed() + ", " + getBrollability();
	}

}
