/*
 * Handles the notification permission. It checks whether notifications are enabled, requests the
 * runtime permission on Android 13 and later, and records in preferences that the request was
 * made.
 */
package com.pelrivo.android.saw.library.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pelrivo.android.saw.library.podcast.ZPreferences;

public class PushUtils {
    private static final String KEY_NOTIFICATION_PERMISSION_ASKED = "notification.permission.a13.asked";

    public static boolean hasNotificationPermission(Context context) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        return notificationManagerCompat.areNotificationsEnabled();
    }

    public static boolean isNotificationPermissionAsked(Context context) {
        return ZPreferences.with(context).getBoolean(KEY_NOTIFICATION_PERMISSION_ASKED, false);
    }

    public static void requestNotificationPermission(Activity activity) {
        // Below API 33 nothing is requested and the asked flag stays unset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!hasNotificationPermission(activity)) {
                // The request code 100009 is what the activity receives back in its permission
                // result callback.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 100009);
            }
            // The flag is set even when permission was already granted, so after any call on API
            // 33 or later isNotificationPermissionAsked returns true.
            ZPreferences.with(activity).putBoolean(KEY_NOTIFICATION_PERMISSION_ASKED, true);
        }
    }
}
