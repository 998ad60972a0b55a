/*
 * Plain notification type that supplies no custom big or small RemoteViews and reports no details;
 * when its data carries a non-empty alert sound, it also initializes the shared
 * NotificationPlayerNew.
 */
package com.pelrivo.breakingpush.smartnotification;

import android.content.Context;
import android.widget.RemoteViews;

import com.pelrivo.breakingpush.NotificationType;
import com.pelrivo.breakingpush.mediaplayer.NotificationPlayerNew;

import java.util.Map;

import text.StringUtils;

public class SystemNotification extends SmartNotification {
    public SystemNotification(Context context, int id, Map<String, String> data) {
        super(context, id, data);
        // Prepare the player only when an alert sound is given
        if (data != null && data.containsKey(NotificationConstants.DATA_KEY_ALERT_SOUND)) {
            // The key alone is not enough: a present but empty value also skips the player.
            if (StringUtils.isNotEmpty(data.get(NotificationConstants.DATA_KEY_ALERT_SOUND))) {
                NotificationPlayerNew.getInstance(context).init(context);
            }
        }
    }
    @Override
    public NotificationType getType() {
        return NotificationType.SYSTEM;
    }

    /**
     * Both views return null, so this type never supplies a custom layout.
     */
    @Override
    RemoteViews getBigView() {
        return null;
    }

    @Override
    RemoteViews getSmallView() {
        return null;
    }

    @Override
    boolean hasDetails() {
        return false;
    }
}
