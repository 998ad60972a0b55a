/*
 * Turns incoming FCM data messages into notifications that open MainActivity, and reports the push
 * state to the backend when the token changes. getNotification overrides a base-class hook: it
 * returns null instead of a notification when the user has switched push off, and otherwise copies
 * the whole data payload into the launch intent and takes the title and text from the payload.
 * onNewToken calls the base implementation and then onNewFCMToken, which sends the current setting
 * through FCMRegistrationIdSender.
 */
package com.pelrivo.android.saw.library.fcm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.pelrivo.android.library.play_services.fcm.KonsoleFirebaseMessagingService;
import com.pelrivo.android.library.util.SettingsHelper;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.R;
import com.pelrivo.android.saw.library.activity.MainActivity;
import com.pelrivo.android.saw.library.fragment.SettingsFragment;

import java.util.Map;

public class FcmIntentService extends KonsoleFirebaseMessagingService {

    /**
     * Payload keys read below; when a payload has both, "message" wins over "body" as the
     * notification text.
     */
    public static final String BUNDLE_EXTRA_KEY_TITLE = "title";
    public static final String BUNDLE_EXTRA_KEY_MESSAGE = "message";
    public static final String BUNDLE_EXTRA_KEY_BODY = "body";
    private static final String TAG = FcmIntentService.class.getSimpleName();

    public FcmIntentService() {

    }

    @Override
    protected Notification getNotification(RemoteMessage remoteMessage) {
        try {
            // The setting defaults to TRUE, so push counts as enabled until the user turns it off.
            // While it is off, every incoming message also re-sends reg_main=0 to the backend. If
            // reading the setting throws, the exception is printed and the message is handled as
            // if push were enabled.
            if (!SettingsHelper.getBoolean(this, SettingsFragment.SETTINGS_KEY_PUSH_ENABLED, Boolean.TRUE)) {
                FCMRegistrationIdSender.setPushNotificationStatus(this, false);
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(this, MainActivity.class);
        Bundle bundle = new Bundle();

        // Every data entry is copied as a string extra, so MainActivity receives keys other than
        // title, message and body too.
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }

        intent.putExtras(bundle);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(Application.getResourceHelper().getNotificationSmallIcon())
                .setAutoCancel(true)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

        int flag;
        // FLAG_IMMUTABLE exists from API 23, and Android 12 requires every PendingIntent to
        // declare its mutability. Request code 0 and the same target mean all notifications share
        // one PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras. So after messages A then
        // B, tapping A's notification opens MainActivity with B's payload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flag = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, flag);

        try {
            // If the resource is not a BitmapDrawable (e.g. a vector), the cast throws
            // ClassCastException; the generic catch logs it and the notification is built without
            // a large icon.
            Drawable drawableBigIcon = getResources().getDrawable(Application.getResourceHelper().getNotificationLargeIcon());
            Bitmap bitmapBigIcon = ((BitmapDrawable) drawableBigIcon).getBitmap();

            if (bitmapBigIcon != null) {
                builder.setLargeIcon(bitmapBigIcon);
            }
        } catch (NullPointerException exception) {
            Log.e(TAG, "NullPointerException while getting large notification bitmap", exception);
        } catch (Exception exception) {
            Log.e(TAG, "error while getting large notification bitmap", exception);
        }

        if (remoteMessage.getData().containsKey(BUNDLE_EXTRA_KEY_TITLE)) {
            builder.setContentTitle(remoteMessage.getData().get(BUNDLE_EXTRA_KEY_TITLE));
        }
        if (remoteMessage.getData().containsKey(BUNDLE_EXTRA_KEY_MESSAGE)) {
            String text = remoteMessage.getData().get(BUNDLE_EXTRA_KEY_MESSAGE);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text)).setContentText(text);
        } else if (remoteMessage.getData().containsKey(BUNDLE_EXTRA_KEY_BODY)) {
            String text = remoteMessage.getData().get(BUNDLE_EXTRA_KEY_BODY);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text)).setContentText(text);
        }

        // Notification channels exist from Android O; before that the builder is used without a
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(getString(R.string.default_notification_push_channel_id));
        }

        builder.setContentIntent(pi);

        Notification notification = builder.build();
        return notification;
    }

    @Override
    protected void onNewFCMToken(String token) {
        Log.d(TAG, "new Token: " + token);

        // Both branches send the stored setting, so a token refresh re-registers the new token
        // with the current enabled or disabled state.
        if (!SettingsHelper.getBoolean(this, SettingsFragment.SETTINGS_KEY_PUSH_ENABLED, Boolean.TRUE)) {
            FCMRegistrationIdSender.setPushNotificationStatus(this, false);
        } else {
            FCMRegistrationIdSender.setPushNotificationStatus(this, true);
        }
    }

    @Override
    public void onNewToken(String token) {
        // The base implementation runs first, then the backend is told about the new token.
        super.onNewToken(token);
        onNewFCMToken(token);
    }
}
