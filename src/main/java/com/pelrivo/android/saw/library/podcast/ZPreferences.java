/*
 * Wraps the application's default shared preferences in typed getters and setters. Every put
 * writes with apply, so a read made right after it in the same process already sees the new value
 * while the disk write may still be pending. Int and boolean lists are stored as one comma-joined
 * string and read back through getList.
 */
package com.pelrivo.android.saw.library.podcast;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Typed access to the app's default shared preferences (the store the settings use), including
 * lists of ints and booleans kept as one comma separated string per key.
 */
public class ZPreferences {

  private final SharedPreferences preferences;

  public ZPreferences(Context context) {
    // Using the application context keeps the wrapper from holding on to an activity.
    preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
  }

  public static ZPreferences with(Context context) {
    return new ZPreferences(context);
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    return preferences.getBoolean(key, defaultValue);
  }

  public void putBoolean(String key, boolean value) {
    preferences.edit().putBoolean(key, value).apply();
  }

  public String getString(String key, String defaultValue) {
    return preferences.getString(key, defaultValue);
  }

  public void putString(String key, String value) {
    preferences.edit().putString(key, value).apply();
  }

  public int getInt(String key, int defaultValue) {
    return preferences.getInt(key, defaultValue);
  }

  public void putInt(String key, int value) {
    preferences.edit().putInt(key, value).apply();
  }

  public long getLong(String key, long defaultValue) {
    return preferences.getLong(key, defaultValue);
  }

  public void putLong(String key, long value) {
    preferences.edit().putLong(key, value).apply();
  }

  public void remove(String key) {
    preferences.edit().remove(key).apply();
  }

  public ArrayList<Integer> getListInt(String key) {
    ArrayList<Integer> list = new ArrayList<>();
    for (String value : getList(key)) {
      // Integer.parseInt throws NumberFormatException on any entry that is not a plain int; for
      // example, a stored "1,,2" has an empty middle entry.
      list.add(Integer.parseInt(value));
    }
    return list;
  }

  public void putListInt(String key, ArrayList<Integer> list) {
    // TextUtils.join uses each element's toString, so [3, 7] is stored as "3,7". An empty list
    // stores "", which getList reads back as an empty list.
    putString(key, TextUtils.join(",", list));
  }

  public ArrayList<Boolean> getListBoolean(String key) {
    ArrayList<Boolean> list = new ArrayList<>();
    for (String value : getList(key)) {
      // Boolean.parseBoolean never throws: anything other than "true", in any case, reads as
      // false.
      list.add(Boolean.parseBoolean(value));
    }
    return list;
  }

  public void putListBoolean(String key, ArrayList<Boolean> list) {
    putString(key, TextUtils.join(",", list));
  }

  private String[] getList(String key) {
    String value = getString(key, "");
    // An empty string would split into one empty entry, so it is mapped to no entries instead.
    // String.split also drops trailing empty entries, so "1,2," yields two entries.
    return value.isEmpty() ? new String[0] : value.split(",");
  }
}
