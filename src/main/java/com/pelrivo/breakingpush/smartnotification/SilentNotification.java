package com.pelrivo.breakingpush.smartnotification;

import android.content.Context;
import android.widget.RemoteViews;

import com.pelrivo.breakingpush.NotificationType;

import java.util.Map;

/**
 * A push that shows nothing: it is neither tracked nor posted, only its payload is broadcast to
 * the app.
 */
public class SilentNotification extends SmartNotification {

    public SilentNotification(Context context, int id, Map<String, String> data) {
        super(context, id, data);
    }

    @Override
    public NotificationType getType() {
        return NotificationType.SILENT;
    }

    /**
     * With no views and no details, a silent push can never be displayed or expanded.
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
