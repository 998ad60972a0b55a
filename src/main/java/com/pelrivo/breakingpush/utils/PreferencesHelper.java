/*
 * Keeps the library's values in one private SharedPreferences file, and each with() call wraps it
 * anew. String maps and int lists are stored as JSON strings through one shared Gson. The update,
 * add and remove methods read the whole value, change it and write the full JSON back. Every write
 * goes through apply(), which changes the in-memory values at once and saves to disk later.
 */
package com.pelrivo.breakingpush.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The library's preferences; maps and int lists are stored as JSON.
 */
public class PreferencesHelper {
    private static final String PREFERENCES_NAME = "breakingpush";
    private static final Gson gson = new Gson();
    private final SharedPreferences preferences;

    private PreferencesHelper(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static PreferencesHelper with(Context context) {
        return new PreferencesHelper(context);
    }

    public String getString(String key) {
        return preferences.getString(key, null);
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

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    public Map<String, String> getStringMap(String key) {
        // A missing key gives a null string, which Gson reads as null, so an empty map comes back
        // instead; the anonymous TypeToken carries the generic type.
        Map<String, String> map = gson.fromJson(getString(key), new TypeToken<HashMap<String, String>>() {}.getType());
        return map != null ? map : new HashMap<>();
    }

    public void putStringMap(String key, Map<String, String> map) {
        putString(key, gson.toJson(map));
    }

    public void updateStringMap(String key, String field, String value) {
        Map<String, String> map = getStringMap(key);
        map.put(field, value);
        putStringMap(key, map);
    }

    public List<Integer> getListInt(String key) {
        List<Integer> list = gson.fromJson(getString(key), new TypeToken<ArrayList<Integer>>() {}.getType());
        return list != null ? list : new ArrayList<>();
    }

    public void addToListInt(String key, int value) {
        List<Integer> list = getListInt(key);
        // Duplicates stay: adding 5 to [5] stores [5,5].
        list.add(value);
        putString(key, gson.toJson(list));
    }

    public void removeFromListInt(String key, int value) {
        List<Integer> list = getListInt(key);
        // Boxing picks remove(Object), so the first element equal to value goes, not the one at
        // that index: [5,5] becomes [5].
        list.remove(Integer.valueOf(value));
        putString(key, gson.toJson(list));
    }
}
