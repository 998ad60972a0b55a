/*
 * Singleton that turns push data maps into typed SmartNotification objects, tracks them in memory
 * by id, posts them and routes user actions to them. createNotificationFromData picks the subclass
 * from the "typ" field and posts it only for a new push (id -1). performAction looks the id up in
 * memory and, when it is absent, rebuilds the notification from the map saved in preferences under
 * "BPN_" plus the id. getInstance must run first, because initialize creates the in-memory map and
 * the channels. With custom grouping on, notify also keeps one group summary, which
 * removeGroupNotificationIfEmpty cancels once it is left alone.
 */
package com.pelrivo.breakingpush.smartnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.ConfigurationManager;
import com.pelrivo.breakingpush.NotificationType;
import com.pelrivo.breakingpush.ResourceIds;
import com.pelrivo.breakingpush.mediaplayer.NotificationPlayerNew;
import com.pelrivo.breakingpush.utils.PreferencesHelper;
import com.pelrivo.breakingpush.utils.PushLog;

import java.util.HashMap;
import java.util.Map;

import text.StringUtils;

public class SmartNotificationManager {
    protected static String TAG = "SmartNotificationManager";
    public static final String SILENT_NOTIFICATION_CHANNEL = "silent";
    /**
     * Fixed id for the group summary, so each notify replaces the one summary instead of adding
     * another; removeGroupNotificationIfEmpty cancels this same id.
     */
    private static final int SUMMARY_NOTIFICATION_ID = Integer.MAX_VALUE;

    public static final String EXTRA_NOTIFICATION_TYPE = "type";
    public static final String EXTRA_ACTION_DATA = "action_data";
    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_PAYLOAD_JSON = "payload_json";
    protected static final String EXTRA_KEY_ID = "id";

    /**
     * Preference key prefix: the data map of notification 42 is read from "BPN_42", and remove
     * deletes that same key.
     */
    protected static final String SHARED_PREF_PREFIX = "BPN_";

    public static final String PLAY_VIDEO = "PLAY_VIDEO";

    public static final String SAVE = "save";
    public static final String SAVE_AUDIO = "save.pushAudio";
    public static final String SAVE_VIDEO = "save.video";
    public static final String SHARE = "share";

    /**
     * Holds the notifications created through createNotificationFromData, keyed by getId();
     * SilentNotification instances are never put here. It stays null until initialize runs.
     */
    private Map<Integer, SmartNotification> currentNotifications;
    private static SmartNotificationManager instance;

    /**
     * Builds the single instance lazily, and later calls ignore the context. If the calling thread
     * has no Looper, one is prepared for it before initialize runs.
     */
    public static SmartNotificationManager getInstance(Context context) {
        if (instance == null) {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            instance = new SmartNotificationManager();
            instance.initialize(context);
        }
        return instance;
    }

    /**
     * Channels exist only from Android O, so older versions create nothing; each channel
     * configured on BreakingPush is registered with the system.
     */
    private void initChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                for (com.pelrivo.breakingpush.utils.NotificationChannel channel : BreakingPush.getInstance().getNotificationChannels()) {
                    notificationManager.createNotificationChannel(channel.getAndroidNotificationChannel());
                }
            }
        }
    }

    public boolean areNotificationsEnabled(Context context) {
        boolean areEnabled = true;
        // Below Android N the result stays true; from N on, a missing NotificationManager counts
        // as disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                areEnabled = notificationManager.areNotificationsEnabled();
            }
            else {
                areEnabled = false;
            }
        }
        return areEnabled;
    }

    /**
     * An id of -1 marks a new push: only then are older notifications with the same reference
     * removed and the new one posted. Any other id marks a restore from performAction, which keeps
     * that id and does its own posting. Returns null when the message is empty. Exceptions are
     * logged, and the value assigned so far is returned.
     */
    public SmartNotification createNotificationFromData(Context context, Map<String, String> data, int id) {
        PushLog.d(TAG, "createNotificationFromData - recoveredID: " + id + " data: " + data);
        SmartNotification notification = null;
        try {
            String typeString = data.get("typ");
            boolean forceSystemNotification = false;
            // A "style" of "system" overrides any "typ", so such a push always becomes a
            // SystemNotification.
            if (data.containsKey("style") &&
                    StringUtils.equals(data.get("style"), "system")) {
                forceSystemNotification = true;
            }
            if (StringUtils.isEmpty(typeString) || forceSystemNotification) {
                PushLog.w(TAG, "createNotificationFromData - Can not find notification type setting the default " +
                        "as SYSTEM. Data : " + data);
                // Whether or not this lowercased name equals NotificationType.SYSTEM.toString() in
                // the chain below, the result is a SystemNotification, because the final else
                // branch builds one too.
                typeString = NotificationType.SYSTEM.toString().toLowerCase();
            }
            if (StringUtils.isEmpty(data.get(NotificationConstants.DATA_KEY_MESSAGE))) {
                PushLog.e(TAG, "createNotificationFromData - Can not create Notification. Can not find notification " +
                        "message. Data : " + data);
            }
            else {
                // An update push ("1") replaces earlier notifications that share its reference.
                // This runs before the new one is built and tracked, so the new notification is
                // never among those removed.
                if(StringUtils.isNotEmpty(data.get(NotificationConstants.DATA_KEY_UPDATE))
                        && StringUtils.equals(data.get(NotificationConstants.DATA_KEY_UPDATE), "1")
                        && id == -1) {
                    removeOldNotificationForReference(context, data.get(NotificationConstants.DATA_KEY_REFERENCE));
                }
                if (StringUtils.equals(NotificationType.SYSTEM.toString(), typeString)) {
                    notification = new SystemNotification(context, id, data);
                } else if (StringUtils.equals(NotificationType.TEXT.toString(), typeString)) {
                    notification = new TextOnlyNotification(context, id, data);
                } else if (StringUtils.equals(NotificationType.ARTICLE.toString(), typeString)) {
                    notification = new ArticleNotification(context, id, data);
                } else if (StringUtils.equals(NotificationType.IMAGE.toString(), typeString)) {
                    notification = new ImageNotification(context, id, data);
                } else if (StringUtils.equals(NotificationType.COLLAGE.toString(), typeString)) {
                    notification = new CollageNotification(context, id, data);
                } else if (StringUtils.equals(NotificationType.VIDEO.toString(), typeString)) {
                    notification = new VideoNotification(context, id, data);
                } else if (StringUtils.equals(NotificationType.AUDIO.toString(), typeString)) {
                    notification = new AudioNotification(context, id, data);
                } else if (StringUtils.equals(NotificationType.SILENT.toString(), typeString)) {
                    notification = new SilentNotification(context, id, data);
                } else if (StringUtils.equals(NotificationType.CUSTOM1.toString(), typeString)) {
                    notification = new CustomNotification(context, id, data);
                } else {
                    PushLog.w(TAG, "createNotificationFromData - Can not create Notification. Incorrect " +
                            "notification type setting the default as SYSTEM. Data : " + data);
                    notification = new SystemNotification(context, id, data);
                }
            }
            // Silent notifications are neither tracked nor posted here, yet they still broadcast
            // their payload below.
            if(notification != null && !(notification instanceof SilentNotification)) {
                currentNotifications.put(notification.getId(), notification);
                // When putNotificationOnAlertStart is set, the new notification is tracked but not
                // posted here.
                if (id == -1 && !notification.putNotificationOnAlertStart) {
                    notification.putNotification();
                }
            }

            if(notification != null) {
                notification.broadcastPayload(context.getApplicationContext());
            }
        } catch (Exception e) {
            PushLog.e(TAG, "createNotificationFromData - Unexpected exception : " + e.getMessage() + " Data:" + data);
        }
        return notification;
    }

    /**
     * Runs DELETE, which first restores the notification from preferences if needed, then checks
     * whether the group summary should go.
     */
    public void dismissNotification(Context context, int id) {
        performAction(context, id, NotificationEventInternal.DELETE, null);
        removeGroupNotificationIfEmpty(context);
    }

    /**
     * Returns whether the notification with the given id is held in memory.
     */
    boolean hasNotification(int notificationId) {
        return currentNotifications.containsKey(notificationId);
    }

    /**
     * Calling this again replaces the map and forgets every tracked notification; the map is
     * created before the channels and before counter recovery.
     */
    public void initialize(Context context) {
        currentNotifications = new HashMap<>();

        initChannels(context);
        SmartNotification.recoverCounter(context);
        ConfigurationManager.getInstance();
    }

    /**
     * Posts the notification if it is still tracked, plus a group summary when custom grouping is enabled.
     */
    public void notify(Context context, SmartNotification notification) {
        PushLog.v(TAG, "Notify id:" + notification.notificationId);
        Notification systemNotification = null;
        // Only tracked notifications are posted, so one already taken out of the map, for example
        // by remove, is dropped here.
        if (currentNotifications.containsKey(notification.notificationId)) {
                systemNotification = notification.getNotification();
        }
        else {
            PushLog.e(TAG, "Showing Notification is not possible now!! :( Maybe Notification was cleared by User...");
            return;
        }
        if (systemNotification != null) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(notification.getId(), systemNotification);

            // Group summaries need Android N. The summary uses the app ID as its group key and the
            // child's channel, and it is posted after the child. GROUP_ALERT_CHILDREN leaves the
            // alerting to the children.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    && ConfigurationManager.isCustomNotificationGroupingEnabled()) {
                NotificationCompat.Builder summaryBuilder = new NotificationCompat.Builder(context, notification.notificationChannel.getId())
                        .setContentTitle(context.getString(ResourceIds.string.app_name))
                        .setSmallIcon(ResourceIds.drawable.ic_notification)
                        .setGroup(ConfigurationManager.getAppID())
                        .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                        .setGroupSummary(true);

                Notification summaryNotification = summaryBuilder.build();
                NotificationManagerCompat.from(context).notify(SUMMARY_NOTIFICATION_ID, summaryNotification);
            }
        }
    }

    /**
     * Only logs and returns null.
     */
    public IBinder onBind(Intent intent) {
        PushLog.d(TAG, "Service Bound");
        return null;
    }

    /**
     * When the id is not in memory, the saved data map is reloaded and passed to
     * createNotificationFromData with the real id, so nothing is posted as a new push and no
     * reference cleanup runs. An empty map or a failed rebuild cancels any system notification
     * still shown under that id.
     */
    public void performAction(Context context, int id, NotificationEventInternal eventInternal, String actionData) {
        SmartNotification notification = currentNotifications.get(id);
        if (!currentNotifications.containsKey(id)) {
            PushLog.d(TAG, "performAction - restore Notification for notificationID: " + id);
            Map<String, String> data = PreferencesHelper.with(context).getStringMap(SHARED_PREF_PREFIX +id);
            if (data.size() == 0 || (notification = createNotificationFromData(context, data, id)) == null) {
                PushLog.d(TAG, "performAction - could not restore notification for notificationID: " + id);
                NotificationManagerCompat.from(context).cancel(id);
                return;
            }
            // A restored notification is posted again before its action for every event except
            // DELETE and NOTIFICATION_CLICK.
            if (eventInternal != NotificationEventInternal.DELETE && eventInternal != NotificationEventInternal.NOTIFICATION_CLICK) {
                notification.putNotification();
            }
        }
        // A restored notification is used directly, since a restored SilentNotification is not
        // tracked in currentNotifications.
        notification.performAction(eventInternal, actionData);
    }

    /**
     * Removes a notification.
     */
    public void remove(Context context, int notificationID) {
        // Drops the id from the stored list and deletes its saved data map, so later reference
        // scans and restores in performAction no longer find it.
        PreferencesHelper.with(context).removeFromListInt("ids", notificationID);
        PreferencesHelper.with(context).remove(SHARED_PREF_PREFIX + notificationID);
        SmartNotification s = currentNotifications.remove(notificationID);
        // For audio, the shared player is cleaned when this notification was playing or when the
        // player is idle; otherwise the running playback is left alone.
        if (s instanceof AudioNotification) {
            if (s.isPlaying) {
                NotificationPlayerNew.getInstance(context).clean();
            }
            else {
                if(!NotificationPlayerNew.getInstance(context).isPlaying()) {
                    NotificationPlayerNew.getInstance(context).clean();
                }
            }
        }

        PushLog.v(TAG, "remove Notification id:" + notificationID);

        // The system notification is cancelled even when the id was not tracked in memory.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancel(notificationID);
    }

    /**
     * The check is posted to the main thread, so the count is taken later, after the caller's own
     * cancel calls. getActiveNotifications needs Android M, so older versions keep the summary.
     */
    void removeGroupNotificationIfEmpty(final Context context) {
        PushLog.d(TAG, "removeGroupNotificationIfEmpty");
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return;
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }

            StatusBarNotification[] notifications = notificationManager.getActiveNotifications();

            // Counts every active notification in the app-ID group, summary included. A child plus
            // the summary gives 2 and nothing happens; with the child gone the count is 1 and the
            // summary is cancelled. A count of 0 cancels nothing.
            int notificationCount = 0;
            for (StatusBarNotification notification : notifications) {
                if (StringUtils.equals(notification.getNotification().getGroup(), ConfigurationManager.getAppID())) {
                    notificationCount++;
                }
            }

            PushLog.d(TAG, "removeGroupNotificationIfEmpty :: " + notificationCount);
            // Only the summary itself is left in the group
            if (notificationCount == 1) {
                PushLog.w(TAG, "Removing Summary Notification!");
                notificationManager.cancel(SUMMARY_NOTIFICATION_ID);
            }
        });
    }

    /**
     * Walks every id in the stored "ids" list. Tracked ids match on getReference(), and untracked
     * ones match on the non-empty reference saved in their data map. Each match goes through
     * performAction with DELETE, which rebuilds an untracked one from preferences first.
     */
    public void removeOldNotificationForReference(Context context, String reference) {
        PushLog.d(TAG, "removeOldNotificationForReference :: " + reference);
        for (int id : PreferencesHelper.with(context).getListInt("ids")) {

            if (currentNotifications.containsKey(id)) {

                SmartNotification notification = currentNotifications.get(id);
                if (notification != null && StringUtils.equals(notification.getReference(), reference)) {
                    PushLog.d(TAG, "removeOldNotificationForReference - removing old notification from memory with id:" + id);
                    performAction(context, id, NotificationEventInternal.DELETE, null);
                }

            } else {
                Map<String, String> data = PreferencesHelper.with(context).getStringMap(SHARED_PREF_PREFIX + id);

                if (data != null) {

                    if (StringUtils.isNotEmpty(data.get(NotificationConstants.DATA_KEY_REFERENCE)) &&
                            StringUtils.equals(data.get(NotificationConstants.DATA_KEY_REFERENCE), reference)) {
                        PushLog.d(TAG, "removeOldNotificationForReference - removing old notification from preferences with id:" + id);
                        performAction(context, id, NotificationEventInternal.DELETE, null);
                    }
                }
            }
        }
    }

}
