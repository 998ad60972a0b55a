package com.pelrivo.android.saw.library.weather.data;

import com.pelrivo.android.library.data.BaseDataObject;

/**
 * Wraps a generic data object, keeping its id, parent, children and values, and reads its key from
 * the "k1" value, which toString prints after "Key: ".
 */
public class WeatherWarnpicDataObject extends BaseDataObject {

	private static final String TAG = WeatherWarnpicDataObject.class.getSimpleName();

	public WeatherWarnpicDataObject(BaseDataObject baseDataObject) {
		super(baseDataObject.getId(), baseDataObject.getParent(), baseDataObject.getChildren(), baseDataObject.getValues());
	}

	public String getKey() {
		return getValue("k1");
	}

	@Override
	public String toString() {
		return "Key: " + getKey();
	}

}
