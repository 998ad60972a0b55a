/*
 * Wraps the PendingIntent that a notification button fires. Instances are made only through
 * Builder, which takes the intent in its constructor.
 */
package com.pelrivo.breakingpush.smartnotification.action;

import android.app.PendingIntent;

/**
 * What a notification button does.
 */
public class NotificationAction {
    private final PendingIntent pendingIntent;

    /**
     * Private, so Builder.build is the only way to create one.
     */
    private NotificationAction(Builder builder) {
        this.pendingIntent = builder.pendingIntent;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public static class Builder {
        private final PendingIntent pendingIntent;

        public Builder(PendingIntent pendingIntent) {
            this.pendingIntent = pendingIntent;
        }

        public NotificationAction build() {
            return new NotificationAction(this);
        }
    }
}
