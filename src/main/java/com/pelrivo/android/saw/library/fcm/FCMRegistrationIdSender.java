/*
 * Reports this install's push state to a backend URL taken from config data. Both public entry
 * points, the instance method sendRegistrationId and the static setPushNotificationStatus, start
 * an AsyncTask whose background thread calls sendPushNotificationStatus, so the blocking HTTP POST
 * stays off the main thread. sendRegistrationId reads the user's push setting, and
 * setPushNotificationStatus takes the state from its caller. The POST carries a URL-encoded form
 * built from the FCM token, a per-install UUID kept in settings, the version code and a manifest
 * debug flag. Only the response status code is logged, and failures are logged and swallowed
 * without retry.
 */
package com.pelrivo.android.saw.library.fcm;

import text.StringUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.pelrivo.android.library.data.ConfigDataObject;
import com.pelrivo.android.library.play_services.fcm.FCMHelper;
import com.pelrivo.android.library.util.DataHelper;
import com.pelrivo.android.library.util.SettingsHelper;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.fragment.SettingsFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class FCMRegistrationIdSender implements FCMHelper.IFCMRegistrationIdSender {
    private static final String TAG = FCMRegistrationIdSender.class.getSimpleName();
    /**
     * Boolean meta-data key in the app's own manifest, read by isDebug to set the debug form
     * field.
     */
    private static final String BUNDLE_KEY_PUSH_DEBUG = "push.debug";
    /**
     * Settings key under which getUniqueId stores the generated install id.
     */
    private static final String SETTINGS_KEY_UNIQUE_ID = "UNIQUE_ID";

    /**
     * Returns the stored install id, or on first use (or whenever the stored value is empty)
     * creates a random UUID and stores it first, so later calls return the same value until
     * settings are cleared.
     */
    private static String getUniqueId(Context context) {
        String uniqueId = SettingsHelper.getString(context, SETTINGS_KEY_UNIQUE_ID);
        if (StringUtils.isEmpty(uniqueId)) {
            uniqueId = UUID.randomUUID().toString();
            SettingsHelper.set(context, SETTINGS_KEY_UNIQUE_ID, uniqueId);
        }
        return uniqueId;
    }

    /**
     * Gives the push.debug meta-data value, and false when the key is absent or the package lookup
     * fails.
     */
    private static boolean isDebug(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;
            // When the manifest declares no meta-data at all, metaData is null, and the default
            // false is returned.
            if (bundle != null && bundle.containsKey(BUNDLE_KEY_PUSH_DEBUG))
                return bundle.getBoolean(BUNDLE_KEY_PUSH_DEBUG, false);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of the app's own package falls through to the false at the end.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Blocks on the network on the calling thread; in this code it is only reached from
     * AsyncTask.doInBackground. With no configured URL it returns before any request is built, so
     * nothing is sent.
     */
    private static void sendPushNotificationStatus(final Context context, final boolean active) {
        String url = getPushUrl();
        if (StringUtils.isEmpty(url)) {
            Log.w(TAG, "no push url defined. can't send registration id to backend");
            return;
        }
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);
        String versionCode;
        // If the version code cannot be read it falls back to "0", and the check below then leaves
        // the vc field out of the form.
        try {
            versionCode = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionCode = "0";
        }
        try {
            boolean debug = isDebug(context);
            List nameValuePairs = new ArrayList();
            nameValuePairs.add(new BasicNameValuePair("pushkey", FCMHelper.getRegistrationId(context)));
            nameValuePairs.add(new BasicNameValuePair("devkey", getUniqueId(context)));
            // The form fields are pushkey (FCM token), devkey (install UUID), optional vc,
            // reg_main (1 when push is enabled) and debug (1 or 0). Example: push on, version 42
            // sends vc=42&reg_main=1.
            if (!StringUtils.isEqual("0", versionCode))
                nameValuePairs.add(new BasicNameValuePair("vc", versionCode));
            nameValuePairs.add(new BasicNameValuePair("reg_main", active ? "1" : "0"));
            nameValuePairs.add(new BasicNameValuePair("debug", debug ? "1" : "0"));
            // UrlEncodedFormEntity can throw UnsupportedEncodingException, a subclass of
            // IOException, so that case lands in the IOException handler below.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            // Only the status code is used; an error status is logged like a success and causes no
            // retry.
            HttpResponse response = httpclient.execute(httppost);
            Log.d(TAG, "send registration id(pushkey=" + FCMHelper.getRegistrationId(context) + ") with status response: " + response.getStatusLine().getStatusCode());
        } catch (ClientProtocolException e) {
            Log.e(TAG, "got client protocal exception while trying to send registration id to: " + url);
        } catch (IOException e) {
            Log.e(TAG, "got io exception while trying to send regisrtation id to: " + url
                    + " error: " + e.getMessage());
        }
    }

    /**
     * Used when the caller already knows the state, e.g. FcmIntentService passes false when push
     * is switched off. Each call starts a new task, so repeated calls send repeated POSTs.
     */
    public static void setPushNotificationStatus(final Context context, final boolean active) {
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                sendPushNotificationStatus(context, active);
                return null;
            }
        };
        // The Void parameters are unused; on the default serial executor these tasks run one after
        // another.
        asyncTask.execute(null, null, null);
    }

    /**
     * Reads the "k2" value of the "config_pushurl" config entry, passing null as the fallback
     * argument; an empty result makes sendPushNotificationStatus skip the send.
     */
    private static String getPushUrl() {
        String data = DataHelper.getSingleData(Application.getDataManager().getData("config",
                "config_pushurl",
                null,
                ConfigDataObject.class), "k2", null);

        return data;
    }

    /**
     * The push setting is read inside doInBackground with a default of TRUE, so the value sent is
     * the one current when the task runs, and a user who never touched the toggle is reported as
     * enabled.
     */
    @Override
    @SuppressLint("StaticFieldLeak")
    public void sendRegistrationId(final Context context) {
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                sendPushNotificationStatus(context, SettingsHelper.getBoolean(context, SettingsFragment.SETTINGS_KEY_PUSH_ENABLED, Boolean.TRUE));
                return null;
            }
        };
        asyncTask.execute(null, null, null);
    }
}
