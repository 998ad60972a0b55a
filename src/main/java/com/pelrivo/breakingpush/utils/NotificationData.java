/*
 * Immutable holder for the fields of the last received notification, all set once in the
 * constructor. Only the notification id has a getter.
 */
package com.pelrivo.breakingpush.utils;

/**
 * The last received notification as saved in the preferences record
 * id|title|message|textLong|timestamp|imageUrl|contentId|payload.
 */
public class NotificationData {
    private final String notificationId;
    private final String title;
    private final String message;
    private final String textLong;
    private final long timestamp;
    private final String imageUrl;
    private final String contentId;
    private final String payload;

    /**
     * The parameter order follows the saved record, id first and payload last, so the parts of a
     * split record can be passed in order.
     */
    public NotificationData(String notificationId, String title, String message, String textLong, long timestamp,
                            String imageUrl, String contentId, String payload) {
        this.notificationId = notificationId;
        this.title = title;
        this.message = message;
        this.textLong = textLong;
        this.timestamp = timestamp;
        this.imageUrl = imageUrl;
        this.contentId = contentId;
        this.payload = payload;
    }

    public String getNotificationId() {
        return notificationId;
    }
}
