package com.pelrivo.android.library.play_services.fcm;

import text.StringUtils;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.pelrivo.android.library.play_services.PlayServicesHelper;
import com.pelrivo.android.library.util.Log;
import com.pelrivo.android.library.util.SettingsHelper;

/**
 * Helper class to manage the registration of this device for Google Firebase Cloud Messaging (FCM).
 */
public class FCMHelper {

    private static final String TAG = FCMHelper.class.getSimpleName();

    private static final String SETTINGS_KEY_REGISTRATION_ID = "REGISTRATION_ID";

    /**
     * In order to update registration IDs
     * 	a) on app initialisation
     * 	b) on user update
     * we need logic to register the current registration ID with the backend.
     */
    public interface IFCMRegistrationIdSender {
        /**
         * Sends the device registration ID to the backend application server.
         * @param context the context to use
         */
        void sendRegistrationId(final Context context);
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it does, register this device with FCM in the background.
     */
    public static void checkFCMRegistration(final Context context, final IFCMRegistrationIdSender fcmRegistrationIdSender) {
        // Passing null as the second argument means no activity is given, so the check only
        // reports availability; registration proceeds only when it returns true.
        if (PlayServicesHelper.checkPlayServices(context, null)) {
            registerInBackground(context, fcmRegistrationIdSender);
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    /**
     * Returns the FCM registration ID for this device
     * @param context the context to use
     * @return FCM registration ID, or an empty string if none is stored
     */
    public static String getRegistrationId(Context context) {
        String registrationId = SettingsHelper.getString(context, SETTINGS_KEY_REGISTRATION_ID);
        // Both null and empty stored values are reported as an empty string, so callers never
        // receive null.
        if (StringUtils.isEmpty(registrationId)) {
            Log.i(TAG, "Registration not found.");
            registrationId = "";
        }
        return registrationId;
    }

    /**
     * Registers this device with FCM and stores the registration ID on the device
     * @param context the context to use
     */
    private static void registerInBackground(final Context context, final IFCMRegistrationIdSender fcmRegistrationIdSender) {
        // The token is fetched asynchronously; this method returns at once, and storing and
        // sending happen later in the completion callback.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // On failure nothing is stored or sent, so a previously stored
                        // registration ID stays in place.
                        if (!task.isSuccessful()) {
                            android.util.Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        if(null != task.getResult()) {
                            // The token is stored before the sender runs, so a sender that reads
                            // it back through getRegistrationId sees the new value.
                            storeRegistrationId(context, task.getResult().getToken());
                            sendRegistrationIdToBackend(context, fcmRegistrationIdSender, task.getResult().getToken());
                        }
                        else
                            Log.e(TAG,"FCM REGISTRATION TOKEN NULL");
                    }
                });
    }

    /**
     * Passes the registration to the given sender so it can be sent to the backend.
     * @param context the context to use
     */
    protected static void sendRegistrationIdToBackend(final Context context, final IFCMRegistrationIdSender fcmRegistrationIdSender, final String registrationId) {
        // A null sender is allowed; the token is still stored by the caller, only the backend
        // notification is skipped.
        if (null == fcmRegistrationIdSender) {
            Log.w(TAG, "no registrationId sender defined");
            return;
        }
        // The sender receives only the context, not the registration ID argument; it has to read
        // the ID from settings itself.
        fcmRegistrationIdSender.sendRegistrationId(context);
    }

    /**
     * Stores the registration ID in the application's settings.
     * @param context application's context.
     * @param registrationId registration ID
     */
    protected static void storeRegistrationId(final Context context, String registrationId) {
        // Overwrites any earlier value under the same key, so only the latest token is kept.
        SettingsHelper.set(context, SETTINGS_KEY_REGISTRATION_ID, registrationId);
    }
}
