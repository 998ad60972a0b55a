/*
 * Reads a channel config XML resource, whose root must be <channels>, into a list with one
 * NotificationChannel per <channel> child. It also picks the channel to use as the default. Any
 * failure while reading is rethrown as an InitializationException. skip is shared with
 * NotificationChannel for unknown elements.
 */
package com.pelrivo.breakingpush.utils;

import text.StringUtils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.pelrivo.breakingpush.InitializationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NotificationChannelConfigParser {
    private static final String KEY_CHANNEL = "channel";
    private static final String KEY_CHANNELS = "channels";
    public NotificationChannelConfigParser() {
    }

    public static List<NotificationChannel> parse(Context context, int resId) throws InitializationException {
        List<NotificationChannel> channels = new ArrayList<>();

        try {
            Resources res = context.getResources();
            XmlResourceParser parser = res.getXml(resId);
            // The two next() calls must leave the parser on the root start tag, which require then
            // checks is <channels>.
            parser.next();
            parser.next();
            parser.require(XmlPullParser.START_TAG, null, KEY_CHANNELS);

            // Other elements under the root are skipped whole; the loop ends at the closing
            // </channels> tag.
            while(parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (StringUtils.equals(parser.getName(), KEY_CHANNEL)) {
                        NotificationChannel channel = NotificationChannel.parse(parser);
                        channels.add(channel);
                    } else {
                        skip(parser);
                    }
                }
            }

            return channels;
        } catch (Throwable e) {
            // Throwable is caught, so validation errors from NotificationChannel.parse and number
            // errors are also rethrown here, with their message appended to the format notice.
            if (e instanceof Resources.NotFoundException) {
                throw new InitializationException("Could not find channel_config.xml in application's /res/xml folder. Please add a valid notification channel configurations file");
            } else {
                throw new InitializationException("Notification Channel configuration is not in the correct format. Error : " + e.getLocalizedMessage());
            }
        }
    }

    static void skip(XmlResourceParser parser) throws XmlPullParserException, IOException {
        // The parser must start on a start tag and ends on that element's end tag. For
        // <x><a/><b></b></x> the depth goes 1, 2, 1, 2, 1, 0.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        } else {
            for(int depth = 1; depth != 0; ) {
                switch(parser.next()) {
                    case XmlPullParser.START_TAG:
                        ++depth;
                        break;
                    case XmlPullParser.END_TAG:
                        --depth;
                }
            }

        }
    }

    /**
     * Returns null for a null or empty list. Otherwise the last channel whose id is "1" or
     * "default", or whose name is "Default", wins; if none match, a fallback is built. For ids
     * news, default, 1 in that order, "default" is chosen and then replaced by "1".
     */
    public static android.app.NotificationChannel getDefaultAndroidNotificationChannel(List<NotificationChannel> channels) {
        if (channels != null && channels.size() > 0) {
            NotificationChannel defaultChannelFromConfig = null;
            Iterator<NotificationChannel> iterator = channels.iterator();

            while(true) {
                NotificationChannel channel;
                while(true) {
                    if (!iterator.hasNext()) {
                        if (defaultChannelFromConfig != null) {
                            return defaultChannelFromConfig.getAndroidNotificationChannel();
                        }

                        // Fallback: id "default", name "Default", importance 3, no sound,
                        // vibration on, no badge.
                        android.app.NotificationChannel fallbackChannel = new android.app.NotificationChannel("default", "Default", 3);
                        fallbackChannel.setSound(null, null);
                        fallbackChannel.enableVibration(true);
                        fallbackChannel.setShowBadge(false);
                        return fallbackChannel;
                    }

                    channel = iterator.next();
                    // checkId("1") is true only for id "1"; other channels go on to the id and
                    // name checks below.
                    if (!channel.checkId("1")) {
                        break;
                    }

                    defaultChannelFromConfig = channel;
                }

                if (channel.checkId("default")) {
                    defaultChannelFromConfig = channel;
                } else if (StringUtils.equals(channel.getName(), "Default")) {
                    defaultChannelFromConfig = channel;
                }
            }
        } else {
            return null;
        }
    }
}
