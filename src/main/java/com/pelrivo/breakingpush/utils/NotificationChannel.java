/*
 * Holds one notification channel read from a <channel> element of the channel config XML and
 * checks that its id, name and importance are set. It can then be turned into a platform
 * NotificationChannel. The caller passes the parser positioned on the <channel> start tag, and
 * parse reads child elements up to the channel's closing tag, skipping unknown ones. The alert
 * value sets the sound three ways: empty keeps the default sound, the text "null" means silence,
 * and anything else is parsed as a URI.
 */
package com.pelrivo.breakingpush.utils;

import text.StringUtils;

import android.annotation.TargetApi;
import android.content.res.XmlResourceParser;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;

import com.pelrivo.breakingpush.InitializationException;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NotificationChannel {
    private static final String TAG = NotificationChannel.class.getSimpleName();
    private static final String KEY_ID = "id";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_NAME = "name";
    private static final String KEY_ALERT = "alert";
    private static final String KEY_IMPORTANCE = "importance";
    private static final String KEY_VIBRATE = "vibrate";
    private static final String KEY_BADGE = "badge";
    private String id = null;
    private String name = null;
    private String description = null;
    private String alert = null;
    /**
     * -1 marks an importance that was never read; parse rejects the channel while it stays -1.
     */
    private int importance = -1;
    /**
     * Used when the element is absent: no vibration, and a badge is shown.
     */
    private boolean vibrate = false;
    private boolean showBadge = true;

    public static NotificationChannel parse(XmlResourceParser parser) throws XmlPullParserException, IOException, InitializationException {
        NotificationChannel notificationChannel = new NotificationChannel();
        // Each child ends on its own end tag after readField or skip, so the next END_TAG seen
        // here is the channel's closing tag. Whitespace and other events between children fall
        // through.
        while(parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String tagName = parser.getName();
                switch(tagName) {
                    case KEY_DESCRIPTION:
                        notificationChannel.description = readField(parser, KEY_DESCRIPTION);
                        break;
                    case KEY_ID:
                        notificationChannel.id = readField(parser, KEY_ID);
                        break;
                    case KEY_NAME:
                        notificationChannel.name = readField(parser, KEY_NAME);
                        break;
                    case KEY_ALERT:
                        notificationChannel.alert = readField(parser, KEY_ALERT);
                        break;
                    case KEY_BADGE:
                        // Only "true", in any case, gives true; any other text, including empty,
                        // gives false.
                        notificationChannel.showBadge = Boolean.parseBoolean(readField(parser, KEY_BADGE));
                        break;
                    case KEY_VIBRATE:
                        notificationChannel.vibrate = Boolean.parseBoolean(readField(parser, KEY_VIBRATE));
                        break;
                    case KEY_IMPORTANCE:
                        // A non-numeric or empty value throws NumberFormatException, which this
                        // method does not catch.
                        notificationChannel.importance = Integer.parseInt(readField(parser, KEY_IMPORTANCE));
                        break;
                    default:
                        NotificationChannelConfigParser.skip(parser);
                        break;
                }
            }
        }

        // The checks run in the order id, name, importance, and only the first failure is
        // reported. An explicit importance of -1 fails the same way as a missing one.
        if (StringUtils.isEmpty(notificationChannel.id)) {
            throw new InitializationException("<id> tag not present or empty for one of the notification channels specified in channel_config.xml.Each notification channel must have a valid id.");
        } else if (StringUtils.isEmpty(notificationChannel.name)) {
            throw new InitializationException("<name> tag not present or empty for one of the notification channels specified in channel_config.xml.Each notification channel must have a valid name(this name is also visible to the user in notification settings for Android 8.0 and above.");
        } else if (notificationChannel.importance == -1) {
            throw new InitializationException("<importance> tag not present or empty for one of the notification channels specified in channel_config.xml.Each notification channel must have a valid importance value (from 0 to 4). 0 - INTERRUPTION_FILTER_UNKNOWN , 1 - INTERRUPTION_FILTER_ALL , 2 - INTERRUPTION_FILTER_PRIORITY , 3 - INTERRUPTION_FILTER_NONE , 4 - INTERRUPTION_FILTER_ALARMS . see more details here : https://developer.android.com/reference/android/app/NotificationManager#IMPORTANCE_NONE");
        } else {
            // Uri.parse here only tries the value early and logs on failure; the channel is
            // returned either way.
            if (StringUtils.isNotEmpty(notificationChannel.alert) && !StringUtils.equals(notificationChannel.alert, "null")) {
                try {
                    Uri.parse(notificationChannel.alert);
                } catch (Exception e) {
                    PushLog.w(TAG, "Error setting alert for notification channel : " + notificationChannel.id);
                }
            }

            return notificationChannel;
        }
    }

    private static String readField(XmlResourceParser parser, String field) throws IOException, XmlPullParserException {
        // An empty element yields "" and the parser ends on its closing tag.
        parser.require(XmlPullParser.START_TAG, null, field);
        String content = "";
        // If the element holds a nested child instead of text, content stays empty and the require
        // below throws.
        if (parser.next() == XmlPullParser.TEXT) {
            content = parser.getText();
            parser.nextTag();
        }

        parser.require(XmlPullParser.END_TAG, null, field);
        return content;
    }

    public boolean checkId(String idToBeCompared) {
        // An empty argument matches every channel; otherwise the ids must be equal. For example,
        // checkId("") is true for any channel, and checkId("news") is true only for id "news".
        return StringUtils.isEmpty(idToBeCompared) || StringUtils.equals(this.id, idToBeCompared);
    }

    public String getAlert() {
        return this.alert;
    }

    public Uri getAlertUri() {
        // Empty alert gives the default notification sound, "null" gives no sound,
        // anything else is parsed as a URI.
        return StringUtils.isNotEmpty(this.alert) ? (StringUtils.equals(this.alert, "null") ? null : Uri.parse(this.alert)) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * Uses the platform class added in API 26, so callers must only run it on Android 8.0 or
     * later; importance is passed through unchanged.
     */
    @TargetApi(26)
    public android.app.NotificationChannel getAndroidNotificationChannel() {
        android.app.NotificationChannel androidNotificationChannel = new android.app.NotificationChannel(this.id, this.name, this.importance);
        if (StringUtils.isNotEmpty(this.description)) {
            androidNotificationChannel.setDescription(this.description);
        }

        if (StringUtils.isNotEmpty(this.alert)) {
            try {
                if (StringUtils.equals(this.alert, "null")) {
                    androidNotificationChannel.setSound((Uri)null, (AudioAttributes)null);
                } else {
                    Uri alertUri = Uri.parse(this.alert);
                    // Custom sounds are tagged with ringtone usage.
                    AudioAttributes audioAttributes = (new AudioAttributes.Builder()).setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build();
                    androidNotificationChannel.setSound(alertUri, audioAttributes);
                }
            } catch (Exception e) {
                // A failure while setting the sound is logged, and the channel is still returned
                // without the custom sound.
                PushLog.w(TAG, "Error setting alert for notification channel : " + this.id);
            }
        }

        // Vibration is switched on only when requested; false leaves the platform default as it
        // is.
        if (this.vibrate) {
            androidNotificationChannel.enableVibration(this.vibrate);
        }

        // The badge is always set explicitly, so the default true shows a badge unless the config
        // says otherwise.
        androidNotificationChannel.setShowBadge(this.showBadge);
        return androidNotificationChannel;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }
}
