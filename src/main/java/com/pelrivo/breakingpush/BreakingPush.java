/*
 * Acts as the library's single entry point: a lazily created shared instance that the app sets up
 * once through onApplicationCreate, which reads manifest metadata and resources into fields,
 * creates the default Android notification channel on API 26 and above, optionally builds a token
 * helper by reflection, and sets isInitialized as its last step. Most public methods check that
 * flag and then forward to the ConfigurationManager, InteractionManager, SmartNotificationManager,
 * ConsoleManager or UserActivityManager singletons, and only log an error when it is false. The
 * last received notification is read from preferences, and removed from them, as one
 * pipe-separated string under a fixed key. Because of the flag checks, onApplicationCreate has to
 * succeed before subscribing, listeners or configuration calls do anything beyond logging.
 */
package com.pelrivo.breakingpush;

import text.StringUtils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.pelrivo.breakingpush.console.ConsoleManager;
import com.pelrivo.breakingpush.console.PushState;
import com.pelrivo.breakingpush.console.UserActivityManager;
import com.pelrivo.breakingpush.helper.PushTokenHelper;
import com.pelrivo.breakingpush.libraryconfiguration.PermissionRequestListener;
import com.pelrivo.breakingpush.libraryconfiguration.PushConfigurationUpdateListener;
import com.pelrivo.breakingpush.smartnotification.InteractionManager;
import com.pelrivo.breakingpush.smartnotification.NotificationConstants;
import com.pelrivo.breakingpush.smartnotification.SmartNotificationManager;
import com.pelrivo.breakingpush.smartnotification.action.provider.DefaultNotificationActionProvider;
import com.pelrivo.breakingpush.smartnotification.action.provider.NotificationActionProvider;
import com.pelrivo.breakingpush.smartnotification.listeners.KonsolePushListener;
import com.pelrivo.breakingpush.utils.NotificationChannel;
import com.pelrivo.breakingpush.utils.NotificationChannelConfigParser;
import com.pelrivo.breakingpush.utils.NotificationData;
import com.pelrivo.breakingpush.utils.PreferencesHelper;
import com.pelrivo.breakingpush.utils.PushLog;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Holds the configuration read at initialisation and the handles that later calls need; all of it
 * lives in the one object that getInstance hands out.
 */
public class BreakingPush {

    public static final String TAG = "BreakingPush";

    /**
     * Public key constants for callers; the ones assigned from NotificationConstants reuse those
     * names, so both sets of keys always match.
     */
    public static final String EXTRA_KEY_NOTIFICATION_TYPE = "type";
    public static final String EXTRA_KEY_ACTION = "action";
    public static final String EXTRA_KEY_VIDEO_URL = "videoURL";
    public static final String EXTRA_KEY_ACTION_DATA = "action_data";
    public static final String EXTRA_KEY_TITLE = NotificationConstants.DATA_KEY_TITLE;
    public static final String EXTRA_KEY_PAYLOAD = "payload";
    public static final String EXTRA_KEY_PUSH_ID = NotificationConstants.DATA_KEY_SERVER_ID;
    public static final String EXTRA_KEY_MESSAGE = NotificationConstants.DATA_KEY_MESSAGE;
    public static final String EXTRA_KEY_NOTIFICATION_ID = "notification_id";
    public static final String EXTRA_KEY_REFERENCE = NotificationConstants.DATA_KEY_REFERENCE;
    /**
     * Preference key under which onApplicationCreate stores the numeric service type once metadata
     * parsing has succeeded.
     */
    public static final String CURRENT_PUSH_SERVICE = "current_push_service";
    public static final String PAYLOAD_BROADCAST_ACTION = "com.pelrivo.breakingpush.RECEIVE_PAYLOAD";
    public static final String KEY_PAYLOAD = "payload";

    /**
     * Used by the subscribe and unsubscribe methods in place of any null or empty channel name.
     */
    private static final String DEFAULT_CHANNEL = "DEF";
    /**
     * Known values for the service type metadata; onApplicationCreate accepts any non-negative
     * number and rejects only negatives.
     */
    public static final int SERVICE_TYPE_FIREBASE_PUSH = 0;
    public static final int SERVICE_TYPE_HUAWEI_PUSH = 1;

    /**
     * Created on the first getInstance call; every static-style access in this class goes through
     * it.
     */
    private static BreakingPush instance = null;

    /**
     * -1 means no service type has been read yet; it is the same value the metadata lookup falls
     * back to, which makes initialisation fail.
     */
    private int serviceType = -1;
    /**
     * Becomes true only at the end of a fully successful onApplicationCreate; it is never reset in
     * this class.
     */
    private boolean isInitialized;
    private Context context;
    private String appVersion;
    private String appID;
    private String appSecret;
    private boolean registerDevicesIfInactive;
    private boolean disableLocationTracking;
    private boolean saveLastReceivedNotification;
    /**
     * Kept in minutes; getLocationUpdateInterval converts it to milliseconds.
     */
    private int locationUpdateInterval;
    private String notificationImgPlaceholder;
    private boolean enableCustomNotificationGrouping;
    /**
     * Cached target SDK level; 0 means it has not been read yet, which makes getAppTargetSdk ask
     * the package manager.
     */
    private int appTargetSdk;
    private List<NotificationChannel> notificationChannels;
    private NotificationActionProvider notificationActionProvider;
    private boolean sendStateEnabled;
    /**
     * Stays null unless metadata names a helper class that createPushTokenHelper can instantiate.
     */
    private PushTokenHelper pushTokenHelper;
    private boolean sendUserActivityEnabled;

    /**
     * Sets the values that hold until onApplicationCreate overwrites them; after a successful run
     * the interval is always replaced by the metadata value, clamped to at least 10.
     */
    public BreakingPush(){
        this.locationUpdateInterval = 15;
        this.serviceType = -1;
        this.notificationImgPlaceholder = null;
        this.enableCustomNotificationGrouping = true;
        this.appTargetSdk = 0;
        this.notificationActionProvider = null;
        this.pushTokenHelper = null;
    }

    /**
     * Builds the instance on the first call and returns that same object afterwards, so every
     * caller shares one set of state.
     */
    public static BreakingPush getInstance() {
        if (instance == null) {
            instance = new BreakingPush();
        }
        return instance;
    }

    /**
     * Forwards to ConfigurationManager only after initialisation; before that the pair is dropped
     * and only logged.
     */
    public void addConfiguration(String key, String value){
        if (isInitialized) {
            ConfigurationManager.getInstance().addConfiguration(key,value);
        } else {
            PushLog.e(TAG, "Can not add configuration for  key=\"" + key + "\" and  value=\"" + value + "\". Library is not initialized");
        }
    }

    /**
     * Removes the stored last notification only when its id, the first pipe-separated field,
     * equals the id of the given data. For example, with "42|Title|..." stored, data with id "42"
     * removes it and data with id "43" leaves it, so a newer notification saved in between
     * survives. It does not check isInitialized.
     */
    public void deleteNotificationFromPreferences(Context context, NotificationData prevNotificationData){
        String prevLastNotificationData = PreferencesHelper.with(context).getString("last_notification_data");
        PushLog.v(TAG, "Available Notification Data :: " + prevLastNotificationData);
        if (StringUtils.isEmpty(prevLastNotificationData)) {
            PushLog.e(TAG, "No Notification Data available!");
            return;
        }

        // The pipe is escaped because String.split takes a regular expression, where a bare "|"
        // means alternation.
        String notificationId =  prevLastNotificationData.split("\\|")[0];
        if (!StringUtils.areEqual(notificationId, prevNotificationData.getNotificationId()) ){
            PushLog.e(TAG, "Unable to delete Notification Data, the notification might have already got updated");
            return;
        }

        PreferencesHelper.with(context).remove("last_notification_data");
        PushLog.i(TAG, "Notification Deleted from Preferences");

    }

    /**
     * Rejects calls made before initialisation, a null context, or a negative id; zero and every
     * positive id pass through to SmartNotificationManager.
     */
    public void dismissNotification(Context context, int notificationId) {
        if (!isInitialized) {
            PushLog.e(TAG, "Cannot dismiss Notification, Library is not initialized!");
            return;
        }
        if (context == null || notificationId < 0) {
            PushLog.e(TAG, "Cannot dismiss Notification, Context is null or invalid notification id");
            return;
        }

        // The application context is used both to fetch the manager singleton and for the dismiss
        // call, rather than the component that was passed in.
        context = context.getApplicationContext();
        SmartNotificationManager.getInstance(context).dismissNotification(context, notificationId);
    }

    String getAppID() {
        return appID;
    }

    String getAppSecret() {
        return appSecret;
    }

    /**
     * Returns the cached level when it is positive; otherwise it reads targetSdkVersion through
     * the stored context and caches it. If the package cannot be found, the stack trace is printed
     * and 0 is returned, so the next call tries again. For example, an app targeting 33 gets 33
     * and every later call skips the lookup.
     */
    public int getAppTargetSdk() {
        if (appTargetSdk > 0) {
            return appTargetSdk;
        }
        try {
            Context applicationContext = context.getApplicationContext();
            PackageManager packageManager  = applicationContext.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
            appTargetSdk = applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appTargetSdk;
    }

    String getAppVersion() {
        return appVersion;
    }

    /**
     * Returns null both before initialisation and whenever ConfigurationManager itself returns
     * null, so a null result does not tell the caller which case occurred.
     */
    public String getConfiguration(String key){
        if (isInitialized) {
            return ConfigurationManager.getInstance().getConfiguration(key);
        } else {
            PushLog.e(TAG, "Can not get configuration for key=\"" + key + "\". Library is not initialized");
        }
        return null;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Converts minutes to milliseconds: the default 15 gives 900000, and the clamped minimum of 10
     * gives 600000. The int product fits only up to 35791 minutes.
     */
    int getLocationUpdateInterval() {
        return locationUpdateInterval * 60 * 1000;
    }

    /**
     * Returns null before initialisation and also after removeNotificationActionProvider, so
     * callers must handle null even once the library is running.
     */
    public NotificationActionProvider getNotificationActionProvider() {
        if (!isInitialized) {
            PushLog.e(TAG, "Cannot return Notification Action Provider, Library is not initialized!");
            return null;
        }
        return notificationActionProvider;
    }

    public List<NotificationChannel> getNotificationChannels() {
        return notificationChannels;
    }

    String getNotificationImgPlaceholder() {
        return notificationImgPlaceholder;
    }

    /**
     * Instead of returning null, hands back a fresh helper whose getPushToken does nothing, both
     * before initialisation and when no helper class was configured. Callers can therefore call
     * getPushToken without a null check.
     */
    public PushTokenHelper getPushTokenHelper() {
        if (!isInitialized || pushTokenHelper == null) {
            return new PushTokenHelper() {
                @Override
                public void getPushToken() {
                    //Do nothing
                }
            };
        }
        return pushTokenHelper;
    }

    /**
     * Rebuilds the last saved notification from preferences. It returns null when nothing is
     * stored, or when the timestamp field is missing, not a number, or not positive. For example,
     * "7|Hi|-|Long|5000" gives id "7", title "Hi", a null message, textLong "Long", timestamp
     * 5000, and "" for imageUrl, contentId and payload. String.split drops trailing empty fields,
     * so "7|Hi||" has length 2 and its empty trailing fields also come out as "".
     */
    public NotificationData getRecentNotificationForApp(Context context) {
        String recentNotificationData = PreferencesHelper.with(context).getString("last_notification_data");
        PushLog.v(TAG, "Recent Notification Data :: " + recentNotificationData);
        if (StringUtils.isEmpty(recentNotificationData)) {
            return null;
        }

        // Field order is id|title|message|textLong|timestamp|imageUrl|contentId|payload, as
        // SmartNotification writes it. A "-" in a field means null. A field missing from the end
        // becomes "" rather than null, so callers can tell "absent" from "explicitly empty".
        String[] notificationData = recentNotificationData.split("\\|");
        // The array can have length 0: for example, "|||" splits to an empty array because every
        // field is a trailing empty string. The id then becomes "".
        String notificationId = notificationData.length > 0 ? notificationData[0] :  "";
        String title = notificationData.length > 1 ? (notificationData[1].equalsIgnoreCase("-") ? null : notificationData[1]) :  "";
        String message = notificationData.length > 2 ? (notificationData[2].equalsIgnoreCase("-") ? null : notificationData[2]) : "";
        String textLong = notificationData.length > 3 ? (notificationData[3].equalsIgnoreCase("-") ? null : notificationData[3]) : "";
        // The timestamp is required. A parse failure only prints the stack trace and leaves 0, and
        // the check below then turns that into a null result before the remaining fields are read.
        long timeStamp = 0;
        if (notificationData.length > 4) {
            try {
                timeStamp = Long.parseLong(notificationData[4]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        if (timeStamp <= 0) {
            return null;
        }

        String imageUrl = notificationData.length > 5 ? (notificationData[5].equalsIgnoreCase("-") ? null : notificationData[5]) : "";
        String contentId = notificationData.length > 6 ? (notificationData[6].equalsIgnoreCase("-") ? null : notificationData[6]) : "";
        String payload = notificationData.length > 7 ? (notificationData[7].equalsIgnoreCase("-") ? null : notificationData[7]) : "";

        // The constructor takes the fields in the same order as the stored string.
        return new NotificationData(notificationId, title, message, textLong, timeStamp, imageUrl, contentId, payload);
    }

    boolean getRegisterDevicesIfInactive() {
        return registerDevicesIfInactive;
    }

    /**
     * Before initialisation, returns a new, empty, modifiable list instead of null; once
     * initialised, it returns whatever list ConfigurationManager provides.
     */
    public List<String> getSubscribedChannels(){
        List<String> subscribedChannels =new ArrayList<>();

        if (isInitialized) {
            return ConfigurationManager.getInstance().getAllSubscribedChannels();
        } else {
            PushLog.e(TAG, "Can not unSubscribeAll channels. Library is not initialized");
        }
        return subscribedChannels;
    }

    public boolean isCustomNotificationGroupingEnabled() {
        return enableCustomNotificationGrouping;
    }

    boolean isDisableLocationTracking() {
        return disableLocationTracking;
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    boolean isSaveLastReceivedNotification() {
        return saveLastReceivedNotification;
    }

    public boolean isSendStateEnabled() {
        return sendStateEnabled;
    }

    public boolean isSendUserActivityEnabled() {
        return sendUserActivityEnabled;
    }

    /**
     * Depends only on the user-activity flag, not on isInitialized, so it can reach
     * UserActivityManager before onApplicationCreate has run.
     */
    public void onApplicationClose() {
        if (!sendUserActivityEnabled) {
            return;
        }
        UserActivityManager.getInstance().onApplicationClose();
    }

    /**
     * Stores the given type and then delegates. Once the metadata read succeeds, that value is
     * replaced by the manifest value, so the argument only survives if the package lookup fails
     * first.
     */
    @Deprecated
    public void onApplicationCreate(Context context, int serviceType) throws InitializationException {
        this.serviceType = serviceType;
        onApplicationCreate(context);
    }

    /**
     * Reads manifest metadata in a fixed order: service type, app id, app secret, channels,
     * version, interval, log level, flags, placeholder, grouping and token helper. It then reads
     * two resource booleans, stores the service type in preferences and sets isInitialized. An
     * InitializationException reaches the caller, while NameNotFoundException is only logged.
     * Either way, the fields assigned before the failure keep their new values and the flag stays
     * false.
     */
    public void onApplicationCreate(Context context) throws InitializationException {
        PushLog.d(TAG, "initialize - Started");
        // setContext ignores null, but the code below uses the parameter directly rather than the
        // stored field.
        setContext(context);
        // The default provider is created before any validation, so it is set even when
        // initialisation later throws.
        notificationActionProvider = new DefaultNotificationActionProvider(context);

        try {
            PackageManager packageManager  = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            appTargetSdk = applicationInfo.targetSdkVersion;

            //Read metadata - SERVICE TYPE
            serviceType = applicationInfo.metaData.getInt(context.getString(R.string.metadata_key_notification_service_type), -1);
            // The lookup falls back to -1, so a missing key and an explicit negative value both
            // end here.
            if (serviceType < 0) {
                throw new InitializationException("Invalid Service Type!");
            }

            //Read metadata - APP ID
            if (!applicationInfo.metaData.containsKey(context.getString(R.string.metadata_key_app_id))){
                throw new InitializationException("Application ID is missing the metadata");
            } else {
                appID = applicationInfo.metaData.getString(context.getString(R.string.metadata_key_app_id));
                if (StringUtils.isEmpty(appID)) {
                    throw new InitializationException("Application ID is empty the metadata");
                }
            }

            //Read metadata - APP SECRET
            if (!applicationInfo.metaData.containsKey(context.getString(R.string.metadata_key_app_secret))){
                throw new InitializationException("Application Secret is missing the metadata");
            } else {
                appSecret = applicationInfo.metaData.getString(context.getString(R.string.metadata_key_app_secret));
                if (StringUtils.isEmpty(appSecret)) {
                    throw new InitializationException("Application Secret is empty the metadata");
                }
            }

            // Channel definitions come from a bundled XML resource; only the one the parser marks
            // as default is registered with the system below.
            notificationChannels = NotificationChannelConfigParser.parse(context, R.xml.channel_config);
            //create android notification channel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createDefaultNotificationChannel(context, NotificationChannelConfigParser.getDefaultAndroidNotificationChannel(notificationChannels));
            }

            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionName;

            // Bundle.getInt without a default returns 0 for a missing key. The clamp then turns
            // missing, 0, 5 and 10 all into 10, while 30 stays 30.
            locationUpdateInterval = applicationInfo.metaData.getInt(context.getString(R.string.metadata_key_update_interval));
            if (locationUpdateInterval <= 10) {
                locationUpdateInterval = 10;
            }

            //Read metadata - PushLog level
            if (applicationInfo.metaData.containsKey(context.getString(R.string.metadata_key_log_level))){
                PushLog.setLogLevel(applicationInfo.metaData.getInt(context.getString(R.string.metadata_key_log_level)));
            } else {
                PushLog.i(TAG, "initialize - Log level set to INFO by default");
            }

            //Read metadata - Register Inactive
            if (applicationInfo.metaData.containsKey(context.getString(R.string.metadata_key_register_inactive_devices))){
                registerDevicesIfInactive = applicationInfo.metaData.getBoolean(context.getString(R.string.metadata_key_register_inactive_devices));
            }

            //Read metadata - disable location tracking
            if (applicationInfo.metaData.containsKey(context.getString(R.string.metadata_key_disable_location_tracking))){
                disableLocationTracking = applicationInfo.metaData.getBoolean(context.getString(R.string.metadata_key_disable_location_tracking));
            }

            //Read metadata - save last notification data
            if (applicationInfo.metaData.containsKey(context.getString(R.string.metadata_key_save_last_received_notification_data))){
                saveLastReceivedNotification = applicationInfo.metaData.getBoolean(context.getString(R.string.metadata_key_save_last_received_notification_data));
            }

            //Read metadata - notification image placeholder
            if (applicationInfo.metaData.containsKey(context.getString(R.string.metadata_key_notif_img_placeholder))){
                notificationImgPlaceholder = applicationInfo.metaData.getString(context.getString(R.string.metadata_key_notif_img_placeholder));
            }

            //Read metadata - enable Custom Notification Grouping
            if (applicationInfo.metaData.containsKey(context.getString(R.string.metadata_key_enable_custom_grouping))){
                enableCustomNotificationGrouping = applicationInfo.metaData.getBoolean(context.getString(R.string.metadata_key_enable_custom_grouping), true);
            } else {
                enableCustomNotificationGrouping = true;
            }

            // Optional fully qualified class name; when it is absent or empty, no helper is built
            // and getPushTokenHelper returns its no-op helper.
            String tokenHelperClassName = applicationInfo.metaData.getString(context.getString(R.string.metadata_key_push_token_helper));
            if (StringUtils.isNotEmpty(tokenHelperClassName)) {
                createPushTokenHelper(tokenHelperClassName);
            }

            // These two flags come from resources rather than manifest metadata, and the public
            // setters can change them afterwards.
            sendStateEnabled = context.getResources().getBoolean(R.bool.enable_push_state);
            sendUserActivityEnabled = context.getResources().getBoolean(R.bool.enable_user_activity);

            PreferencesHelper.with(context).putInt(CURRENT_PUSH_SERVICE, serviceType);

            // Set last, so any exception above leaves every flag-gated method refusing to act.
            isInitialized = true;

            PushLog.d(TAG, "initialize - Complete");
        } catch (PackageManager.NameNotFoundException e) {
            PushLog.d(TAG, "initialize - error : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Acts only when the device runs API 31 (S) or later and the app targets 31 or later. It then
     * always sends an OPEN push state for the link, and also reports user activity when that flag
     * is on. There is no isInitialized check; getAppTargetSdk relies on the stored context when
     * the target level is not cached.
     */
    public void onApplicationOpenByDeepLink(String deepLink) {
        if (StringUtils.isEmpty(deepLink)) {
            return;
        }
        //noinspection ConstantConditions
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || (getAppTargetSdk() < 31)) {
            return;
        }

        ConsoleManager.getInstance().sendPushState(deepLink, PushState.OPEN.name(), null);

        if (!BreakingPush.getInstance().isSendUserActivityEnabled()) {
            return;
        }
        UserActivityManager.getInstance().onApplicationOpenedByDeepLink(deepLink);
    }

    /**
     * The locale update runs even before initialisation. Listeners are notified and changes are
     * sent to the console only when the library is initialised and the update returned a non-null
     * map.
     */
    public void onLocalesChanged() {
        Map<String, String> updatedParams = ConfigurationManager.getInstance().updateDeviceLocals();
        if ((updatedParams != null) && isInitialized) {
            ConfigurationManager.getInstance().notifyListeners();
            ConsoleManager.getInstance().sendUpdatesToConsole(updatedParams);
        }
    }

    /**
     * Starts ConfigurationManager only after initialisation; calling this earlier has no effect
     * and logs nothing.
     */
    public void onMainActivityStart() {
        if (isInitialized) {
            ConfigurationManager.getInstance().initialize();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (isInitialized) {
            ConfigurationManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            PushLog.e(TAG, "Can not handle permission request result. Library is not initialized");
        }
    }

    /**
     * Same rule as onLocalesChanged: the time zone update always runs, and its result is
     * propagated only when it is non-null and the library is initialised.
     */
    public void onTimeZoneChanged() {
        Map<String, String> updatedParams = ConfigurationManager.getInstance().updateDeviceTimeZone();
        if ((updatedParams != null) && isInitialized) {
            ConfigurationManager.getInstance().notifyListeners();
            ConsoleManager.getInstance().sendUpdatesToConsole(updatedParams);
        }
    }

    /**
     * Logs the raw token at verbose level. Any exception from ConfigurationManager is caught and
     * logged, so the caller never sees a failure.
     */
    public void onTokenRefresh(String newToken) {
        try {
            PushLog.v(TAG, "onTokenRefresh - Token: " + newToken);
            if (isInitialized) {
                ConfigurationManager.getInstance().onTokenRefresh(newToken);
            } else {
                PushLog.e(TAG, "Token refreshed but can not handle it. BreakingPush Library is not initialized");
            }
        } catch (Exception e) {
            PushLog.e(TAG, "Error getting token: " + e.getMessage());
        }
    }

    public void registerConfigurationChangeListener(PushConfigurationUpdateListener pushConfigUpdateListener) {
        if (isInitialized) {
            ConfigurationManager.getInstance().registerListener(pushConfigUpdateListener);
        } else {
            PushLog.e(TAG, "Can not register configuration change listener. Library is not initialized");
        }
    }

    public void registerPushListener(KonsolePushListener pushListener) {
        if (isInitialized) {
            InteractionManager.getInstance().registerListener(pushListener);
        } else {
            PushLog.e(TAG, "Can not register for push. BreakingPush Library is not initialized");
        }
    }

    public void removeConfiguration(String key){
        if (isInitialized) {
            ConfigurationManager.getInstance().removeConfiguration(key);
        } else {
            PushLog.e(TAG, "Can not remove configuration for  key=\"" + key + "\" . Library is not initialized");
        }
    }

    /**
     * After this call, getNotificationActionProvider returns null until a new provider is set.
     */
    public void removeNotificationActionProvider() {
        if (isInitialized) {
            this.notificationActionProvider = null;
        } else {
            PushLog.e(TAG, "Cannot remove Notification Action Provider, Library is not initialized!");
        }
    }

    /**
     * Ignores null so that an existing context is never cleared.
     */
    public void setContext(Context currentContext) {
        if (currentContext!= null) {
            this.context = currentContext;
        }
    }

    /**
     * Accepts null as well, which has the same effect as removeNotificationActionProvider.
     */
    public void setNotificationActionProvider(NotificationActionProvider notificationActionProvider) {
        if (isInitialized) {
            this.notificationActionProvider = notificationActionProvider;
        } else {
            PushLog.e(TAG, "Cannot set Notification Action Provider, Library is not initialized!");
        }
    }

    public void setPermissionRequestListener(PermissionRequestListener permissionRequestListener) {
        if (isInitialized) {
            ConfigurationManager.getInstance().setPermissionRequestListener(permissionRequestListener);
        } else {
            PushLog.e(TAG, "Can not set permission request listener. Library is not initialized");
        }
    }

    /**
     * Not gated on initialisation; a value set before onApplicationCreate is overwritten by the
     * resource value during it.
     */
    public void setSendStateEnabled(boolean sendStateEnabled) {
        this.sendStateEnabled = sendStateEnabled;
    }

    public void setSendUserActivityEnabled(boolean sendUserActivityEnabled) {
        this.sendUserActivityEnabled = sendUserActivityEnabled;
    }

    /**
     * Builds a notification from the given data as if it had been received.
     * @param context context used to reach the notification manager
     * @param notificationData payload
     */
    public void simulateNotification(Context context, Map<String, String> notificationData) {
        //noinspection ConstantConditions
        if (SmartNotificationManager.getInstance(context) != null) {
            SmartNotificationManager.getInstance(context).createNotificationFromData(context, notificationData, -1);
        } else {
            PushLog.w(TAG, "onMessageReceived - Message received but could not create notification because Service is not created");
        }
    }

    /**
     * A null or empty name subscribes to DEFAULT_CHANNEL instead of being rejected.
     */
    public void subscribe(String channel) {
        if (isInitialized) {
            String channelName = channel;
            if (StringUtils.isEmpty(channel)) {
                channelName = DEFAULT_CHANNEL;
            }
            ConfigurationManager.getInstance().subscribe(channelName);
        } else {
            PushLog.e(TAG, "Can not subscribe for channel=\"" + channel + "\". Library is not initialized");
        }
    }

    /**
     * A null or empty array is ignored without any log; otherwise the array is wrapped as a list
     * and handled by the list overload, which does the initialisation check.
     */
    public void subscribeToPushChannels(String[] userSubscribedChannels) {
        if ((userSubscribedChannels != null) && (userSubscribedChannels.length > 0)) {
            List<String> channels = Arrays.asList(userSubscribedChannels);
            subscribeToPushChannels(channels);
        }
    }

    /**
     * Mirrors subscribe: a null or empty name unsubscribes DEFAULT_CHANNEL.
     */
    public void unSubscribe(String channel) {
        if (isInitialized) {
            String channelName = channel;
            if (StringUtils.isEmpty(channel)) {
                channelName = DEFAULT_CHANNEL;
            }
            ConfigurationManager.getInstance().unSubscribe(channelName);
        } else {
            PushLog.e(TAG, "Can not unsubscribe for channel=\"" + channel + "\". Library is not initialized");
        }
    }

    public void unSubscribeAll() {
        if (isInitialized) {
            ConfigurationManager.getInstance().unSubscribeAll();
        } else {
            PushLog.e(TAG, "Can not unSubscribeAll channels. Library is not initialized");
        }
    }

    public void unregisterConfigurationChangeListener(PushConfigurationUpdateListener synchroniseConfigurationWithConsole) {
        if (isInitialized) {
            ConfigurationManager.getInstance().unregister(synchroniseConfigurationWithConsole);
        } else {
            PushLog.e(TAG, "Can not unregister configuration change listener. Library is not initialized");
        }
    }

    public void unregisterPushListener(KonsolePushListener pushListener) {
        if (isInitialized) {
            InteractionManager.getInstance().unregisterListener(pushListener);
        } else {
            PushLog.e(TAG, "Can not unregister for push. BreakingPush Library is not initialized");
        }
    }

    public void unsubscribeToPushChannels(String[] userSubscriptionsToRemove) {
        if ((userSubscriptionsToRemove != null) && (userSubscriptionsToRemove.length > 0)) {
            List<String> channels = Arrays.asList(userSubscriptionsToRemove);
            unsubscribeToPushChannels(channels);
        }
    }

    /**
     * Copies the list, replacing each null or empty entry with DEFAULT_CHANNEL and keeping
     * duplicates. For example, ["news", "", null] becomes ["news", "DEF", "DEF"]. A null or empty
     * list sends nothing, while an uninitialised library logs and returns first.
     */
    public void subscribeToPushChannels(List<String> userSubscribedChannels) {
        if (!isInitialized) {
            PushLog.e(TAG, "Can not subscribe for channels=\"" + userSubscribedChannels + "\". Library is not initialized");
            return;
        }
        if  ((userSubscribedChannels != null) && (userSubscribedChannels.size() > 0)) {
            List<String> channels = new ArrayList<>();
            for (String channel : userSubscribedChannels) {
                channels.add(StringUtils.isEmpty(channel) ? DEFAULT_CHANNEL : channel);
            }
            ConfigurationManager.getInstance().subscribeToPushChannels(channels);
        }
    }

    /**
     * Uses the same substitution as subscribeToPushChannels, so an empty entry removes the
     * DEFAULT_CHANNEL subscription.
     */
    public void unsubscribeToPushChannels(List<String> userSubscriptionsToRemove) {
        if (!isInitialized) {
            PushLog.e(TAG, "Can not unsubscribe channels=\"" + userSubscriptionsToRemove + "\". Library is not initialized");
            return;
        }
        if (userSubscriptionsToRemove != null && !userSubscriptionsToRemove.isEmpty()) {
            List<String> channels = new ArrayList<>();
            for (String channel : userSubscriptionsToRemove) {
                channels.add(StringUtils.isEmpty(channel) ? DEFAULT_CHANNEL : channel);
            }
            ConfigurationManager.getInstance().unsubscribePushChannels(channels);
        }
    }

    /**
     * Called only on API 26 and later; if the system returns no NotificationManager, nothing is
     * created.
     */
    private void createDefaultNotificationChannel(Context context, android.app.NotificationChannel androidNotificationChannel){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(androidNotificationChannel);
        }
    }


    /**
     * Needs a public no-argument constructor. An object that is not a PushTokenHelper is silently
     * dropped, and each reflection failure only prints a stack trace. In both cases
     * pushTokenHelper stays null, so getPushTokenHelper falls back to its no-op helper. Exceptions
     * thrown inside the constructor arrive wrapped as InvocationTargetException.
     */
    private void createPushTokenHelper(String tokenHelperClassName) {
        if (StringUtils.isEmpty(tokenHelperClassName)) {
            return;
        }

        try {
            Class<?> helperClass = Class.forName(tokenHelperClassName);
            Object helperObject = helperClass.getConstructor().newInstance();
            if (helperObject instanceof PushTokenHelper) {
                pushTokenHelper = (PushTokenHelper) helperObject;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
    }
}
