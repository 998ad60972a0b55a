package com.pelrivo.android.saw.library.podcast.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.R;

import java.util.HashMap;

/**
 * ProgressNotification offers
 * - usage of multiple notifications through an id at the same time
 */
public class ProgressNotification {

    private static final String TAG = ProgressNotification.class.getSimpleName();
    private static Context context;

    /**
     * One shared instance is handed out by with(), so every caller shares the same builders and
     * instances maps.
     */
    private static ProgressNotification thisService = new ProgressNotification();



    /**
     * Keyed by notification id; an entry exists only between showNotification and cancel, and
     * finished and updateNotification do nothing but log without one.
     */
    private static HashMap<Integer, NotificationCompat.Builder> builders = new HashMap<>();
    /**
     * Helpers are cached per id and never removed, so id(n) returns the same helper object on
     * every call.
     */
    private static HashMap<Integer, ProgressNotificationBuilder> instances = new HashMap<>();

    static String getTag() {
        return TAG;
    }

    static HashMap getBuilders() {
        return builders;
    }

    static Context getContext() {
        return context;
    }

    /**
     * @param context a context from whatever UI/service/activity you're in
     * @return a singleton instance of this class
     */
    public static ProgressNotification with(Context context) {
        // Overwrites the context used by every helper, including ones handed out earlier; the last
        // caller's context wins.
        ProgressNotification.context = context;
        return thisService;
    }


    /**
     * @param id the id will be used to identify the different downloads between each other
     * @return a helper to call the usual builder functions like <i>showNotification, updateNotification, finished, cancel</i>
     */
    public ProgressNotificationBuilder id(int id) {
        // Creates the helper lazily on the first request for an id; later calls reuse it.
        if (!instances.containsKey(id)) {
            instances.put(id,
                    new ProgressNotificationBuilder(id));
        }
        return instances.get(id);
    }

    /**
     * Inner (non-static) class, so every helper is tied to the shared outer instance.
     */
    public class ProgressNotificationBuilder {

        final int id;
        private ProgressNotificationBuilder(int id) {
            this.id = id;
        }


        /**
         * removes the notification from the statusbar
         */
        public void cancel() {
            NotificationManager notificationManager =
                    (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.cancel(id);
            // Dropping the builder makes a later finished or updateNotification for this id a
            // logged no-op until showNotification runs again.
            getBuilders().remove(id);
        }

        /**
         * sets a non removable notification as finished
         *
         * @param podcastName the podcastName shown in the finished text
         */
        public void finished(String podcastName) {
            try {
                if (getBuilders().containsKey(id)) {

                    NotificationCompat.Builder builder = (NotificationCompat.Builder) getBuilders().get(id);
                    NotificationManager notificationManager =
                            (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

                    builder.setContentText(getContext().getResources().getString(R.string.download_notification_textFinished, podcastName));
                    // Max and progress of 0 with indeterminate false removes the progress bar from
                    // the notification.
                    builder.setProgress(0, 0, false);
                    builder.setOngoing(false);

                    // Reposting under the same id replaces the existing notification instead of
                    // adding a second one.
                    notificationManager.notify(id, builder.build());
                } else {
                    Log.w(TAG, "no id was associated with the notification");
                }

            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }


        /**
         * shows a non clearable notification, reusing the builder if one exists for the id
         *
         * @param podcastName the podcastName shown in the notification text
         */
        public void showNotification(String podcastName) {
            try {
                NotificationManager notificationManager =
                        (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationCompat.Builder builder;
                // Reusing the stored builder keeps settings from an earlier show for the same id.
                if (getBuilders().containsKey(id)) {
                    builder = (NotificationCompat.Builder) getBuilders().get(id);
                } else {
                    builder = new NotificationCompat.Builder(getContext(), Application.PUSH_STREAM_CHANNEL_ID);

                    getBuilders().put(id, builder);
                }

                builder.setContentTitle(getContext().getResources().getString(R.string.app_name));
                builder.setSmallIcon(R.drawable.ic_notification);
                builder.setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), Application.getResourceHelper().getFallbackPodcastCover(getContext())));
                // Indeterminate until the first updateNotification call sets a real percentage.
                builder.setProgress(0, 0, true);
                builder.setContentText(getContext().getString(R.string.download_notification_textPreparing, podcastName));
                builder.setGroup(TAG);
                builder.setOngoing(false);
                builder.setShowWhen(false);

                // Flags are set on the built notification, so the posted one cannot be swiped away
                // by the user.
                Notification notification = builder.build();
                notification.flags |= Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_NO_CLEAR;
                notificationManager.notify(id, notification);

                // Changed after notify, so the preparing text is shown now and this text appears
                // only on the next update.
                builder.setContentText(getContext().getResources().getString(R.string.download_notification_text, podcastName));
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }


        /**
         * updates the notification of the specified id
         *
         * @param progress the progress to set between 0 and 100
         */
        public void updateNotification(int progress) {
            try {
                if (getBuilders().containsKey(id)) {

                    NotificationCompat.Builder builder = (NotificationCompat.Builder) getBuilders().get(id);
                    NotificationManager notificationManager =
                            (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

                    // Max is fixed at 100, so progress is a percentage; 45 shows the bar 45% full.
                    builder.setProgress(100, progress, false);
                    notificationManager.notify(id, builder.build());
                } else {
                    Log.w(TAG, "no id was associated with the notification");
                }

            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }



    }
}
