/*
 * Static wrappers that read and write single values of the context's default SharedPreferences,
 * fetched again on each call; the short getters fall back to false, null or -1 when the key is
 * missing.
 */
package com.pelrivo.android.library.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in its default SharedPreferences.
 */
public final class SettingsHelper {

	private SettingsHelper() {
	}

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean contains(Context context, String key) {
		return prefs(context).contains(key);
	}

	public static boolean getBoolean(Context context, String key) {
		return getBoolean(context, key, false);
	}

	public static boolean getBoolean(Context context, String key, Boolean defaultValue) {
		// A null default counts as false.
		return prefs(context).getBoolean(key, defaultValue != null && defaultValue);
	}

	public static String getString(Context context, String key) {
		return getString(context, key, null);
	}

	public static String getString(Context context, String key, String defaultValue) {
		// A key stored with another type makes getString throw ClassCastException, as for the
		// other getters.
		return prefs(context).getString(key, defaultValue);
	}

	/** A missing key gives -1. */
	public static int getInteger(Context context, String key) {
		return prefs(context).getInt(key, -1);
	}

	public static void set(Context context, String key, String value) {
		// apply updates the in-memory values at once and writes to disk in the background, so a
		// read right after sees the new value.
		prefs(context).edit().putString(key, value).apply();
	}

	public static void set(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).apply();
	}

	public static void set(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).apply();
	}
}
