package com.pelrivo.breakingpush.smartnotification.listeners;

import com.pelrivo.breakingpush.NotificationType;

/**
 * The app's listener for notification events; returns true when it handled the event itself.
 */
public interface KonsolePushListener {
    /**
     * event is a NotificationEventInternal name. Every listener is called whatever the others
     * return.
     */
    boolean onNotificationEvent(NotificationType type, String event, String reference, String actionData, String payload);
}
