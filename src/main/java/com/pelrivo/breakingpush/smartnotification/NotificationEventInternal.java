package com.pelrivo.breakingpush.smartnotification;

/**
 * The events of a notification; their names start the action strings of its PendingIntents.
 */
public enum NotificationEventInternal {
    /**
     * PendingIntent actions are "NAME.id" or "NAME_id" and are parsed with valueOf, so renaming a
     * constant breaks intents already posted.
     */
    CREATED,
    DELETE,
    NOTIFICATION_CLICK,
    SHOW_DETAILS,
    HIDE_DETAILS,
    BUTTON_ONE_CLICK,
    BUTTON_TWO_CLICK,
    BUTTON_THREE_CLICK,
    IMAGE_BUTTON_CLICK,
    PLAY_VIDEO,
    PLAY_AUDIO,
    STOP_AUDIO,
    COLLAGE_ARTICLE_ONE_CLICK,
    COLLAGE_ARTICLE_TWO_CLICK,
    COLLAGE_ARTICLE_THREE_CLICK
}
