/*
 * Keeps the device's push configuration in one preference string map and sends it to the console
 * when it changes. Most writers store through putConfiguration and then call configurationChanged,
 * which tells the registered listeners and queues a full update through ConsoleManager.
 * updateDeviceLocals and updateDeviceTimeZone only store and return the changed pair, leaving the
 * send to the caller. initialize ensures a device key, refreshes locale and time zone, asks the
 * token helper for a token and tries to store the location. The context and app settings all come
 * from BreakingPush.
 */
package com.pelrivo.breakingpush;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelrivo.breakingpush.console.ConsoleManager;
import com.pelrivo.breakingpush.libraryconfiguration.PermissionRequestListener;
import com.pelrivo.breakingpush.libraryconfiguration.PushConfigurationUpdateListener;
import com.pelrivo.breakingpush.utils.PreferencesHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import text.StringUtils;

/**
 * The device's push configuration, kept in the preferences as one key/value map that is sent whole
 * to the console on every change: the device key ("dk", made once per install), the subscribed
 * channels ("ch", a JSON list), locale ("lc"), time zone ("tz"), location and the app's own
 * key/values. The push token is kept under getConfigurationKeyPushKey().
 */
public class ConfigurationManager {
    private static final String PREF_CONFIGURATION = "configuration";
    private static final String KEY_DEVICE_KEY = "dk";
    private static final String KEY_PUSH_KEY = "pk";
    private static final String KEY_CHANNELS = "ch";
    private static final String KEY_LOCALE = "lc";
    private static final String KEY_TIME_ZONE = "tz";
    /**
     * Passed to the permission listener; onRequestPermissionsResult acts only on results that
     * carry this code.
     */
    private static final int REQUEST_CODE_LOCATION = 1401;

    private static ConfigurationManager instance;
    /**
     * Copy-on-write, so notifyListeners can iterate while listeners are added or removed.
     */
    private final List<PushConfigurationUpdateListener> listeners = new CopyOnWriteArrayList<>();
    private PermissionRequestListener permissionRequestListener;
    /**
     * Time in ms of the last stored location, kept only in memory. It starts at 0, so the first
     * attempt is not held back by the interval.
     */
    private long lastLocationUpdate;

    public static ConfigurationManager getInstance() {
        if (instance == null) {
            instance = new ConfigurationManager();
        }
        return instance;
    }

    public static String getAppID() {
        return BreakingPush.getInstance().getAppID();
    }

    public static String getAppSecret() {
        return BreakingPush.getInstance().getAppSecret();
    }

    public static String getImagePlaceholderResource() {
        return BreakingPush.getInstance().getNotificationImgPlaceholder();
    }

    public static boolean isCustomNotificationGroupingEnabled() {
        return BreakingPush.getInstance().isCustomNotificationGroupingEnabled();
    }

    public static boolean shouldSaveLastReceivedNotificationData() {
        return BreakingPush.getInstance().isSaveLastReceivedNotification();
    }

    public static String getConfigurationKeyPushKey() {
        return KEY_PUSH_KEY;
    }

    private PreferencesHelper preferences() {
        return PreferencesHelper.with(BreakingPush.getInstance().getContext());
    }

    private Map<String, String> getConfigurations() {
        return preferences().getStringMap(PREF_CONFIGURATION);
    }

    /**
     * Writes a single entry without notifying anyone; the public writers pair it with
     * configurationChanged.
     */
    private void putConfiguration(String key, String value) {
        preferences().updateStringMap(PREF_CONFIGURATION, key, value);
    }

    /**
     * Sends the changed configuration to the console and tells the listeners.
     */
    private void configurationChanged() {
        notifyListeners();
        // Passes an empty map because sendUpdatesToConsole reads the whole configuration itself.
        ConsoleManager.getInstance().sendUpdatesToConsole(new HashMap<>());
    }

    public String getDeviceKey() {
        // A missing or empty key gets a random UUID that is stored, so later calls return the same
        // value until the preferences are cleared.
        String deviceKey = getConfigurations().get(KEY_DEVICE_KEY);
        if (StringUtils.isEmpty(deviceKey)) {
            deviceKey = UUID.randomUUID().toString();
            putConfiguration(KEY_DEVICE_KEY, deviceKey);
        }
        return deviceKey;
    }

    /**
     * The whole configuration as sent to the console, with the push token, app secret and versions.
     */
    public Map<String, String> getDeviceParameters() {
        Map<String, String> params = getConfigurations();
        params.put(KEY_DEVICE_KEY, getDeviceKey());
        // The token is not in the configuration map but in its own preference, which
        // onTokenRefresh writes under the same "pk" name.
        params.put(KEY_PUSH_KEY, preferences().getString(KEY_PUSH_KEY));
        params.put("as", getAppSecret());
        params.put("av", BreakingPush.getInstance().getAppVersion());
        // Gives e.g. "android 13" from the OS release string.
        params.put("os", "android " + Build.VERSION.RELEASE);
        return params;
    }

    public boolean canRegisterDevice() {
        // Registration is allowed when the app opts in to registering inactive devices or when
        // notifications are enabled for the app.
        return BreakingPush.getInstance().getRegisterDevicesIfInactive()
                || NotificationManagerCompat.from(BreakingPush.getInstance().getContext()).areNotificationsEnabled();
    }

    public void initialize() {
        getDeviceKey();
        // The maps returned by these two updates are discarded here; the new values are already
        // stored and go out with the next full update.
        updateDeviceLocals();
        updateDeviceTimeZone();
        BreakingPush.getInstance().getPushTokenHelper().getPushToken();
        updateDeviceLocation();
    }

    public String getConfiguration(String key) {
        // The device key goes through getDeviceKey so it is created on demand instead of coming
        // back null.
        return KEY_DEVICE_KEY.equals(key) ? getDeviceKey() : getConfigurations().get(key);
    }

    public void addConfiguration(String key, String value) {
        putConfiguration(key, value);
        configurationChanged();
    }

    public void removeConfiguration(String key) {
        // Reads the map, removes the key and writes the whole map back; additions instead go
        // through putConfiguration one entry at a time.
        Map<String, String> configurations = getConfigurations();
        configurations.remove(key);
        preferences().putStringMap(PREF_CONFIGURATION, configurations);
        configurationChanged();
    }

    public void onTokenRefresh(String token) {
        // The token is stored and the listeners are told before registering.
        // registerWithConsoleInternal sends only when canRegisterDevice allows it.
        preferences().putString(KEY_PUSH_KEY, token);
        notifyListeners();
        ConsoleManager.getInstance().registerWithConsoleInternal();
    }

    public List<String> getAllSubscribedChannels() {
        // Channels are a JSON array in the map. A missing entry makes Gson return null, which
        // becomes an empty list below.
        List<String> channels = new Gson().fromJson(getConfigurations().get(KEY_CHANNELS), new TypeToken<ArrayList<String>>() {}.getType());
        return channels != null ? channels : new ArrayList<>();
    }

    private void setSubscribedChannels(List<String> channels) {
        putConfiguration(KEY_CHANNELS, new Gson().toJson(channels));
        configurationChanged();
    }

    public void subscribe(String channel) {
        subscribeToPushChannels(Collections.singletonList(channel));
    }

    public void unSubscribe(String channel) {
        unsubscribePushChannels(Collections.singletonList(channel));
    }

    public void unSubscribeAll() {
        // Stores an empty JSON array instead of removing the key.
        setSubscribedChannels(new ArrayList<>());
    }

    public void subscribeToPushChannels(List<String> channels) {
        List<String> subscribed = getAllSubscribedChannels();
        // Adds each channel not yet present, keeping the existing order and skipping duplicates;
        // e.g. [a, b] plus [b, c] gives [a, b, c]. The list is stored and sent even when nothing
        // changed.
        for (String channel : channels) {
            if (!subscribed.contains(channel)) {
                subscribed.add(channel);
            }
        }
        setSubscribedChannels(subscribed);
    }

    public void unsubscribePushChannels(List<String> channels) {
        List<String> subscribed = getAllSubscribedChannels();
        // removeAll drops every occurrence of each given name; names that are not subscribed are
        // ignored.
        subscribed.removeAll(channels);
        setSubscribedChannels(subscribed);
    }

    /**
     * Stores the device's locale; returns the changed value, or null when it did not change.
     */
    public Map<String, String> updateDeviceLocals() {
        return updateConfiguration(KEY_LOCALE, Locale.getDefault().toLanguageTag());
    }

    /**
     * Stores the device's time zone; returns the changed value, or null when it did not change.
     */
    public Map<String, String> updateDeviceTimeZone() {
        return updateConfiguration(KEY_TIME_ZONE, TimeZone.getDefault().getID());
    }

    private Map<String, String> updateConfiguration(String key, String value) {
        // Unlike the other writers, this does not call configurationChanged.
        if (StringUtils.equals(getConfigurations().get(key), value)) {
            return null;
        }
        putConfiguration(key, value);
        Map<String, String> updated = new HashMap<>();
        updated.put(key, value);
        return updated;
    }

    /**
     * Sends the last known location, at most once per update interval, unless location tracking is
     * disabled; without the permission the app is asked to request it.
     */
    private void updateDeviceLocation() {
        Context context = BreakingPush.getInstance().getContext();
        // Returns when tracking is off or when less than the update interval has passed since the
        // last stored location.
        if (BreakingPush.getInstance().isDisableLocationTracking()
                || System.currentTimeMillis() - lastLocationUpdate < BreakingPush.getInstance().getLocationUpdateInterval()) {
            return;
        }
        // Without coarse location permission the app is asked through the listener, and nothing
        // happens if no listener is set. A granted result returns through
        // onRequestPermissionsResult, which calls this method again.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (permissionRequestListener != null) {
                permissionRequestListener.onPermissionRequest(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_LOCATION);
            }
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the last cached fix of the passive provider is read and no new fix is requested. A
        // null result leaves lastLocationUpdate unchanged, so the next call may try again at once.
        Location location = locationManager == null ? null : locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        if (location != null) {
            // The throttle time is set only once a fix was actually found.
            lastLocationUpdate = System.currentTimeMillis();
            putConfiguration("lat", String.valueOf(location.getLatitude()));
            putConfiguration("lng", String.valueOf(location.getLongitude()));
            configurationChanged();
        }
    }

    public void setPermissionRequestListener(PermissionRequestListener permissionRequestListener) {
        this.permissionRequestListener = permissionRequestListener;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked, matching the single permission that was
        // requested.
        if (requestCode == REQUEST_CODE_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            updateDeviceLocation();
        }
    }

    public void registerListener(PushConfigurationUpdateListener listener) {
        // Null and already registered listeners are ignored.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(PushConfigurationUpdateListener listener) {
        listeners.remove(listener);
    }

    public void notifyListeners() {
        // Calls the listeners on the caller's thread, in registration order.
        for (PushConfigurationUpdateListener listener : listeners) {
            listener.onPushConfigurationUpdated();
        }
    }
}
