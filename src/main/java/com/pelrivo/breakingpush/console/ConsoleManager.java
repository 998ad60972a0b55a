package com.pelrivo.breakingpush.console;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.ConfigurationManager;
import com.pelrivo.breakingpush.R;
import com.pelrivo.breakingpush.utils.PushLog;
import com.pelrivo.breakingpush.workers.KonsoleWorkManager;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import text.StringUtils;

/**
 * Talks to the push console: push states and device updates are queued as work
 * (KonsoleWorkManager) and sent by the workers through the Retrofit interfaces made here. The
 * console's base URL is the manifest meta-data named by R.string.metadata_key_console_url; the
 * app id is the first path segment. WorkManager is started here with its default configuration
 * when the app has not started it (its startup provider is not in the manifest).
 */
public class ConsoleManager {
    private static final String TAG = "ConsoleManager";
    /**
     * Device updates wait this many seconds before being sent.
     */
    private static final int UPDATE_DELAY_SECONDS = 5;
    private static ConsoleManager instance;

    public static ConsoleManager getInstance() {
        if (instance == null) {
            instance = new ConsoleManager();
        }
        return instance;
    }

    private ConsoleManager() {
        // WorkManager.initialize throws when WorkManager is already initialized, so it is called
        // only when it is not. BreakingPush must have a context before the first getInstance.
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(BreakingPush.getInstance().getContext(), new Configuration.Builder().build());
        }
    }

    public static ConsoleChannelUpdateInterface getChannelUpdateInterface(Context context, String appId) {
        return getRetrofit(context, appId).create(ConsoleChannelUpdateInterface.class);
    }

    public static ConsolePushStateInterface getPushStateInterface(Context context, String appId) {
        return getRetrofit(context, appId).create(ConsolePushStateInterface.class);
    }

    private static Retrofit getRetrofit(Context context, String appId) {
        String consoleUrl = null;
        try {
            // When the package is not found, the error is logged and consoleUrl stays null.
            consoleUrl = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString(context.getString(R.string.metadata_key_console_url));
        } catch (PackageManager.NameNotFoundException e) {
            PushLog.e(TAG, "Console URL not found: " + e.getMessage());
        }
        // Retrofit needs a base URL ending in "/" to resolve relative paths. A console URL "base"
        // with app id "A" becomes "base/A/".
        return new Retrofit.Builder()
                .baseUrl(StringUtils.appendIfMissing(consoleUrl, "/") + appId + "/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Queues the state of a push (PushState name) with any extra parameters, when sending states
     * is enabled.
     */
    public void sendPushState(String pushId, String state, Map<String, String> extra) {
        // Nothing is queued when sending states is disabled or the push id is empty.
        if (!BreakingPush.getInstance().isSendStateEnabled() || StringUtils.isEmpty(pushId)) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        if (extra != null) {
            // Extras go in first, so the fixed "as", "dk", "id" and "state" keys overwrite extras
            // with the same name.
            params.putAll(extra);
        }
        params.put("as", ConfigurationManager.getAppSecret());
        params.put("dk", ConfigurationManager.getInstance().getDeviceKey());
        params.put("id", pushId);
        params.put("state", state);
        KonsoleWorkManager.getInstance().addPushStateWork(params);
    }

    /**
     * Queues the device's whole configuration with the changed values; a newer update replaces a
     * pending one.
     */
    public void sendUpdatesToConsole(Map<String, String> updatedParams) {
        Map<String, String> params = ConfigurationManager.getInstance().getDeviceParameters();
        // Changed values replace stored values that have the same key.
        params.putAll(updatedParams);
        KonsoleWorkManager.getInstance().addChannelUpdateWork(params, UPDATE_DELAY_SECONDS);
    }

    public void registerWithConsoleInternal() {
        // Only this path checks canRegisterDevice; configuration changes call sendUpdatesToConsole
        // directly.
        if (!ConfigurationManager.getInstance().canRegisterDevice()) {
            PushLog.w(TAG, "Device not registered: notifications are disabled and inactive devices are not registered");
            return;
        }
        sendUpdatesToConsole(new HashMap<>());
    }
}
