/*
 * Turns a notification button into an action that opens this app's launcher activity, with the
 * notification id and payload as extras.
 */
package com.pelrivo.breakingpush.smartnotification.action.provider;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.pelrivo.breakingpush.smartnotification.action.NotificationAction;

public final class DefaultNotificationActionProvider implements NotificationActionProvider
{
    private final int pendingIntentFlags;

    public DefaultNotificationActionProvider(Context context)
    {
        // FLAG_IMMUTABLE exists from API 23 on. Before that only FLAG_UPDATE_CURRENT is used,
        // which lets a later request with the same request code replace the stored extras.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
        {
            pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }
        else
        {
            pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
    }

    @Override
    public NotificationAction getActionForButtonReference(Context context, int notificationId, String buttonRef, String payload)
    {
        // The start comes from a notification rather than an activity, so NEW_TASK is set on the
        // launch intent.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("notification_id", notificationId);
        intent.putExtra("payload", payload);

        // One PendingIntent per notification, so a button keeps its own push's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent, pendingIntentFlags);
        return new NotificationAction.Builder(contentIntent).build();
    }
}
