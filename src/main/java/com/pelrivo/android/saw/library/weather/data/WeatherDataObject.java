/*
 * Wraps a generic data object for one city's weather and unpacks the JSON in its "data" value into
 * flat string values. The constructor parses once, and the getters only read those flattened
 * values back by key. Current readings go to fixed keys. The three-day forecast goes to keys built
 * from a Day ordinal, so the writer and the readers must use the same key scheme.
 */
package com.pelrivo.android.saw.library.weather.data;

import text.StringUtils;

import android.util.Log;

import com.pelrivo.android.library.data.BaseDataObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherDataObject extends BaseDataObject {

	private static final String TAG = WeatherDataObject.class.getSimpleName();

	/**
	 * The ordinal of each constant is both the index into the forecast array and the suffix of its
	 * keys, so this order must match the order of that array.
	 */
	public enum Day {
		TODAY, TOMORROW, DAY_AFTER_TOMORROW;
	}

	public WeatherDataObject(BaseDataObject baseDataObject) {
		super(baseDataObject.getId(), baseDataObject.getParent(), baseDataObject.getChildren(), baseDataObject.getValues());
		final String weatherData = getValue("data");

		if (StringUtils.isNotEmpty(weatherData)) {
			try {
				final JSONObject jsonData = new JSONObject(weatherData);
				if (jsonData.has("temp"))
					addValue("temperature", jsonData.getString("temp"));
				if (jsonData.has("wind_direction"))
					addValue("wind_direction", jsonData.getString("wind_direction"));
				if (jsonData.has("wind_speed"))
					addValue("wind_speed", jsonData.getString("wind_speed"));
				if (jsonData.has("icon"))
					addValue("icon", jsonData.getString("icon"));
				if (jsonData.has("forecast")) {
					JSONArray forecasts = jsonData.getJSONArray("forecast");
					// Days are read only when exactly three entries exist; for example
					// forecast[1].temp_max is stored under "max1" and read back by
					// getMaxTemperature(TOMORROW).
					if (forecasts.length() == 3) {
						for (Day day : Day.values()) {
							final String keyMin = "min" + day.ordinal();
							if (forecasts.getJSONObject(day.ordinal()).has("temp_min"))
								addValue(keyMin, forecasts.getJSONObject(day.ordinal()).getString("temp_min"));
							final String keyMax = "max" + day.ordinal();
							if (forecasts.getJSONObject(day.ordinal()).has("temp_max"))
								addValue(keyMax, forecasts.getJSONObject(day.ordinal()).getString("temp_max"));
							final String keyIcon = "icon" + day.ordinal();
							if (forecasts.getJSONObject(day.ordinal()).has("icon"))
								addValue(keyIcon, forecasts.getJSONObject(day.ordinal()).getString("icon"));
						}
					}
				}
			} catch (JSONException e) {
				// A parse error ends unpacking here, but values added before the failure stay set.
				Log.w(TAG, "can't convert: " + weatherData);
			}
		}
	}

	public String getIconCode() {
		return getValue("icon");
	}

	public String getKey() {
		return getValue("did");
	}

	public String getMaxTemperature(Day day) {
		return getValue("max" + day.ordinal());
	}

	public String getMinTemperature(Day day) {
		return getValue("min" + day.ordinal());
	}

	public String getName() {
		return getValue("k1");
	}

	public String getTemperature() {
		return getValue("temperature");
	}

	public String getWindDirection() {
		return getValue("wind_direction");
	}

	public String getWindSpeed() {
		return getValue("wind_speed");
	}

	@Override
	public String toString() {
		return getName() + ": " + getTemperature();
	}

	public String getIconCode(Day day) {
		return getValue("icon" + day.ordinal());
	}

}
