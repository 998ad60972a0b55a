/*
 * Shows a custom-type notification whose expanded view is built from an app layout named by
 * customBigViewLayout, with the title and message set into the notification_title and
 * notification_message views. The expanded view exists only when details are shown and the layout
 * resolves, and it is built once and kept in mBigView.
 */
package com.pelrivo.breakingpush.smartnotification;

import android.content.Context;
import android.widget.RemoteViews;

import com.pelrivo.breakingpush.NotificationType;
import com.pelrivo.breakingpush.ResourceIds;

import java.util.Map;

/**
 * A notification shown in the app's own layouts, named by the payload's small and big layout keys
 * and decorated by the system.
 */
public class CustomNotification extends SmartNotification {

    public CustomNotification(Context context, int id, Map<String, String> data) {
        super(context, id, data);
    }

    @Override
    public NotificationType getType() {
        return NotificationType.CUSTOM1;
    }

    private int getBigLayoutId() {
        // getIdentifier returns 0 when no layout of that name exists in the app package, and a
        // null name also gives 0, so hasDetails is false in both cases.
        return customBigViewLayout == null ? 0 : context.getResources().getIdentifier(customBigViewLayout, "layout", context.getPackageName());
    }

    @Override
    RemoteViews getBigView() {
        if (!showDetails || !hasDetails()) {
            return null;
        }
        if (mBigView == null) {
            mBigView = new RemoteViews(context.getPackageName(), getBigLayoutId());
            mBigView.setTextViewText(ResourceIds.id.notification_title, title);
            mBigView.setTextViewText(ResourceIds.id.notification_message, message);
        }
        return mBigView;
    }

    @Override
    boolean hasDetails() {
        return getBigLayoutId() > 0;
    }
}
