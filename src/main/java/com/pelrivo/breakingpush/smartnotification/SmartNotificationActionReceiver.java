/*
 * Turns a notification's broadcast back into a NotificationEventInternal and routes it. DELETE
 * dismisses the notification, and every other event goes to performAction with the intent's action
 * data. Broadcasts with no action, with a negative or missing id, or with an unknown event name
 * are dropped.
 */
package com.pelrivo.breakingpush.smartnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.utils.PushLog;

/**
 * Receives the notifications' PendingIntents, whose action is "EVENT.id" (or "EVENT_id"), and hands
 * the event with the extras "id" and "action_data" to the notification manager.
 */
public class SmartNotificationActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        int id = intent.getIntExtra(SmartNotificationManager.EXTRA_KEY_ID, -1);
        if (action == null || id < 0) {
            return;
        }
        NotificationEventInternal event;
        try {
            // The regex strips a trailing dot or underscore plus digits, e.g.
            // "BUTTON_ONE_CLICK_12" becomes "BUTTON_ONE_CLICK". valueOf throws for any name that
            // is not in the enum.
            event = NotificationEventInternal.valueOf(action.replaceFirst("[._]\\d+$", ""));
        } catch (IllegalArgumentException e) {
            PushLog.e(SmartNotificationManager.TAG, "Unknown notification action: " + action);
            return;
        }
        context = context.getApplicationContext();
        // Sets the application context on BreakingPush before the manager is reached, so code that
        // reads the context through BreakingPush gets it.
        BreakingPush.getInstance().setContext(context);
        SmartNotificationManager manager = SmartNotificationManager.getInstance(context);
        if (event == NotificationEventInternal.DELETE) {
            manager.dismissNotification(context, id);
        } else {
            manager.performAction(context, id, event, intent.getStringExtra(SmartNotificationManager.EXTRA_ACTION_DATA));
        }
    }
}
