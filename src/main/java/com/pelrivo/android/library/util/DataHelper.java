package com.pelrivo.android.library.util;

import android.content.Context;

import com.pelrivo.android.library.data.BaseDataObject;

import java.util.List;

/**
 * Provides basic methods for handling abstract data object
 */
public class DataHelper
{
	/**
	 * Determines the value for the given data and the given key by
	 * using the given dataObject. If the key does not exist or the
	 * dataObject is null the string value from the resource 'resId'
	 * is returned instead.
	 *
	 * @param context    the context to use
	 * @param dataObject the object to determine the key value from
	 * @param key        the key to use
	 * @param resId      the id to use if the object is null or the key
	 *                   does not exist
	 * @return the found string data
	 */
	public static <T extends BaseDataObject> String getDataValueWithFallbackFromResource(Context context, T dataObject, String key, int resId)
	{
		// getValue is called twice, so the key lookup runs a second time when a value is present.
		return dataObject == null ||
									dataObject.getValue(key) == null ?
								  context.getString(resId) :
								  dataObject.getValue(key);
	}

	/**
	 * Tries to determine the value of the first entry in the list using
	 * the given key. If the the key does not exist the defautValue will
	 * be returned. If the list is empty or null the default value will be
	 * returned
	 *
	 * @param dataList     the list to determine the value from
	 * @param key          the used key
	 * @param defaultValue the value to use if the key does not exit
	 * @return the found value (or the default value)
	 */
	public static <T extends BaseDataObject> String getSingleData(List<T> dataList, String key, String defaultValue)
	{
		// Only the first list element is checked. A key found only in later entries still yields
		// defaultValue.
		return dataList == null || dataList.isEmpty() || dataList.get(0).getValue(key) == null ?
			   defaultValue :
			   dataList.get(0).getValue(key);
	}
}
