package com.pelrivo.breakingpush.smartnotification.action.provider;

import android.content.Context;

import com.pelrivo.breakingpush.smartnotification.action.NotificationAction;

/**
 * Gives the action of a notification button from its reference.
 */
public interface NotificationActionProvider {
    NotificationAction getActionForButtonReference(Context context, int notificationId, String buttonRef, String payload);
}
