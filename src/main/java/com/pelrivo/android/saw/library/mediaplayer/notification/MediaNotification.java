/*
 * Builds and posts one media-style playback notification under a fixed id. It is a single shared
 * instance obtained through getInstance and given a Context through with, which must happen before
 * building or showing because those calls and the text getters read that context.
 * buildNotification picks the buttons from the Player's playing and seek state, fills in title,
 * text and icons with lazy defaults, and reuses one NotificationCompat.Builder. show, update and
 * updateForNotificationPlayStop post the result and hand the builder to the Player; show also
 * publishes track metadata to the service or, when it is not connected, as a local broadcast. The
 * isShown flag gates update and the icon setters, and hide, setCleared and setIsShown reset it.
 */
package com.pelrivo.android.saw.library.mediaplayer.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;
import androidx.media.session.MediaButtonReceiver;

import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.R;
import com.pelrivo.android.saw.library.activity.MainActivity;
import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.android.saw.library.mediaplayer.notification.receiver.MediaActionReceiver;
import com.pelrivo.android.saw.library.mediaplayer.state.StreamType;
import com.pelrivo.media.library.service.ExoPlayerService;
import com.squareup.picasso.Picasso;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import text.StringUtils;

import java.util.ArrayList;

/**
 * Singleton that builds and shows the media playback notification.
 */
public class MediaNotification {

    /**
     * Static so it outlives each call; it is assigned only in show, updateForNotificationPlayStop
     * and restartNotificationWithoutUpdate, so hide and setIsShown do nothing until one of those
     * has run.
     */
    private static NotificationManager notificationManager;

    /**
     * Every post, cancel and active-notification lookup uses this one id, so each post replaces
     * the previous notification instead of adding another.
     */
    private static int notificationId = 1;

    private static MediaNotification instance;

    /**
     * Whether the notification is believed posted; update, setLargeIcon and setSmallIcon repost
     * only while this is true.
     */
    private boolean isShown;

    /**
     * Created on the first build and then reused, which is why each build must call clearActions
     * to drop the buttons of the previous state.
     */
    private NotificationCompat.Builder builder = null;

    /**
     * Zero means unset, and getSmallIcon then substitutes the default drawable.
     */
    private int smallIcon = 0;
    /**
     * Null means unset, and getLargeIcon then decodes a fallback cover chosen by stream type.
     */
    private Bitmap largeIcon;
    /**
     * Last value passed to setLargeIconURL; show passes it on as the cover URL in the metadata.
     */
    private String largeIconURL;
    private String contentTitle;
    private String contentText;

    private Notification notification;

    private Context context;

    /**
     * Only stored and read through setNeedsUpdate and isNeedsUpdate; nothing in this class acts on
     * it.
     */
    boolean needsUpdate = false;

    /**
     * Wraps a MediaButtonReceiver pending intent for the given PlaybackStateCompat action, so
     * tapping the button delivers that action as a media-button event.
     */
    private NotificationCompat.Action.Builder getAction(long action, int icon, CharSequence title) {
        PendingIntent broadcast = MediaButtonReceiver.buildMediaButtonPendingIntent(context, action);
        return new NotificationCompat.Action.Builder(icon, title, broadcast);
    }

    private NotificationCompat.Action.Builder getForwardAction() {
        return getAction(PlaybackStateCompat.ACTION_SKIP_TO_NEXT, R.drawable.notification_skip_forwards, "Forward");
    }

    /**
     * Creates the shared instance on first call; it has no context until with is called on it.
     */
    public static MediaNotification getInstance() {
        if (instance == null) {
            instance = new MediaNotification();
        }
        return instance;
    }

    private NotificationCompat.Action.Builder getPauseAction() {
        return getAction(PlaybackStateCompat.ACTION_PAUSE, R.drawable.notification_pause, "Pause");
    }

    private NotificationCompat.Action.Builder getPlayAction() {
        return getAction(PlaybackStateCompat.ACTION_PLAY, R.drawable.notification_play, "Play");
    }

    /**
     * Used while playing a seekable item; the order back, pause, forward matters because
     * buildNotification refers to these buttons by index 0 to 2 for the compact view.
     */
    private ArrayList<NotificationCompat.Action.Builder> getPlayActionsWithSeeking() {
        Log.d("MediaNotification", "getPlayActionsWithSeeking: ");
        ArrayList<NotificationCompat.Action.Builder> list = new ArrayList();
        list.add(getSkipBackAction());
        list.add(getPauseAction());
        list.add(getSkipForwardAction());

        return list;
    }

    /**
     * Used while playing an item that needs no seeking, so only a stop button is offered.
     */
    private ArrayList<NotificationCompat.Action.Builder> getPlayActionsWithoutSeeking() {
        ArrayList<NotificationCompat.Action.Builder> list = new ArrayList();
        list.add(getStopAction());
        return list;
    }


    private NotificationCompat.Action.Builder getRewindAction() {
        return getAction(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS, R.drawable.notification_skip_back, "back");
    }

    private NotificationCompat.Action.Builder getSkipBackAction() {
        return getAction(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS, R.drawable.notification_skip_back, "Skip Back");
    }

    private NotificationCompat.Action.Builder getSkipForwardAction() {
        return getAction(PlaybackStateCompat.ACTION_SKIP_TO_NEXT, R.drawable.notification_skip_forwards, "Skip Forward");
    }

    private NotificationCompat.Action.Builder getStopAction() {
        return getAction(PlaybackStateCompat.ACTION_STOP, R.drawable.notification_stop, "Stop");
    }

    /**
     * Used whenever the Player is not playing: a single play button.
     */
    private ArrayList<NotificationCompat.Action.Builder> getStopActions() {
        ArrayList<NotificationCompat.Action.Builder> list = new ArrayList();
        list.add(getPlayAction());
        return list;
    }

    /**
     * Recomputes isShown from the system's active notifications on API 23 and above; below that it
     * simply sets false. If no manager has been obtained yet, isShown is left as it was.
     */
    private void setIsShown() {

        if (notificationManager != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                android.service.notification.StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
                this.isShown = false;
                for (int i = 0; i < activeNotifications.length; i++) {
                    if (activeNotifications[i].getId() == notificationId) {
                        this.isShown = true;
                    }
                }
            } else {
                isShown = false;
            }
        }
    }

    /**
     * Builds from the current Player state and stored fields; if anything throws, the trace is
     * printed and the previously built notification, null on the first call, is returned instead.
     */
    public Notification buildNotification() {
        try {
            // FLAG_IMMUTABLE is added from API 23, where it exists; FLAG_UPDATE_CURRENT lets
            // intents with the same request code 0 be refreshed on each build.
            int pflag = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pflag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            } else {
                pflag = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            Intent intent = new Intent(context, MediaActionReceiver.class);
            ArrayList<NotificationCompat.Action.Builder> actions = new ArrayList();

            // Example: playing with needsSeek true gives three actions, playing without it gives
            // one stop action, and not playing gives one play action.
            if (Player.getInstance().isPlaying()) {
                if (Player.getInstance().builder().dataObject().needsSeek()) {
                    actions = getPlayActionsWithSeeking();
                } else {
                    actions = getPlayActionsWithoutSeeking();
                }
            } else {
                actions = getStopActions();
            }

            if (builder == null) {
                // On API 26 and above, channel 10001 has to exist for the notification to appear.
                builder = new NotificationCompat.Builder(context, "10001");
            }

            // Tapping the notification body opens MainActivity.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), pflag));
            builder
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setSmallIcon(getSmallIcon());

            this.builder.clearActions();
            for (int i = 0; i < actions.size(); i++) {
                this.builder.addAction(actions.get(i).build());
            }

            MediaStyle style = new MediaStyle();
            // Middle index by integer division: one action gives 0, three actions give 1.
            int position = actions.size() / 2;
            if (actions.size() == 3) {
                style.setShowActionsInCompactView(0, 1, 2); // 3 button
            } else {
                style.setShowActionsInCompactView(position); // middle button
            }

            style.setShowActionsInCompactView(position); // middle button


            MediaSessionCompat.Token token = Player.getInstance().getMediaSessionToken();
            // The session link is attached only when the Player has a token.
            if (token != null) {

                style.setMediaSession(token);
            }
            this.builder.setStyle(style);

            this.builder.setContentTitle(getContentTitle());
            this.builder.setContentText(getContentText());
            this.builder.setLargeIcon(getLargeIcon());

            // Ongoing while the data object reports playing, so it cannot be swiped away; when
            // paused or with no data object it becomes dismissible and auto-cancels.
            this.builder.setOngoing(Player.getInstance().dataObject() != null && Player.getInstance().dataObject().isPlaying());
            this.builder.setAutoCancel(Player.getInstance().dataObject() != null && Player.getInstance().dataObject().isPlaying() ? false : true);
            this.builder.setShowWhen(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.builder.setChannelId("10001");
            }
            // Swiping the notification away sends the mediaplayer.cleared action to
            // MediaActionReceiver, using request code 0 and the same flags.
            final Intent deleteIntent = new Intent(context, MediaActionReceiver.class);
            deleteIntent.setAction("mediaplayer.cleared");
            this.builder.setDeleteIntent(PendingIntent.getBroadcast(context, 0, deleteIntent, pflag));
            notification = this.builder.build();


        } catch (Exception e) {
            e.printStackTrace();
        }
        return notification;
    }


    /**
     * Falls back to the app name when the text is null or empty, and stores that default so later
     * calls return it directly.
     */
    public String getContentText() {

        if (contentText == null || contentText.isEmpty()) {
            this.contentText = context.getString(R.string.app_name);
        }

        return contentText;
    }


    /**
     * Falls back to the player title string when the title is null or empty, and keeps that
     * default.
     */
    public String getContentTitle() {

        if (contentTitle == null || contentTitle.isEmpty()) {
            this.contentTitle = context.getString(R.string.player_notification_title);
        }

        return contentTitle;
    }

    /**
     * Get current Large notification icon as bitmap
     *
     * @return current Large notification icon as bitmap
     */
    public Bitmap getLargeIcon() {

        // Decodes a fallback only when nothing is cached: podcasts get the podcast cover, and any
        // other type or a missing data object gets the stream cover. The bitmap is kept, so a
        // later type change does not swap it until setLargeIcon(null) clears it.
        if (this.largeIcon == null) {

            if (Player.getInstance().dataObject() != null && Player.getInstance().dataObject().type() == StreamType.PODCAST) {
                this.largeIcon = BitmapFactory.decodeResource(context.getResources(), Application.getResourceHelper().getFallbackPodcastCover(context));
            } else {
                this.largeIcon = BitmapFactory.decodeResource(context.getResources(), Application.getResourceHelper().getFallbackStreamCover(context));
            }
        }

        return this.largeIcon;
    }

    /**
     * Get Notifcation ID
     *
     * @return Notifcation ID
     */
    public int getNotficationID() {
        // Returns the static id shared by every post and cancel.
        return this.notificationId;
    }

    /**
     * Get current Small notification icon ID
     *
     * @return current Small notification icon ID
     */
    public int getSmallIcon() {
        // Zero counts as unset, so setSmallIcon(0) restores the default icon.
        if (smallIcon == 0) {
            smallIcon = R.drawable.ic_notification;
        }

        return this.smallIcon;
    }

    /**
     * Acts only when isShown is true. From API 23 it cancels only if the id is among the active
     * notifications, otherwise isShown stays true; below that it cancels without checking.
     */
    public void hide() {
        try {
            if (this.isShown == true) {
                final int version = Build.VERSION.SDK_INT;
                if (notificationManager != null) {
                    if (version >= Build.VERSION_CODES.M) {

                        android.service.notification.StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
                        for (int i = 0; i < activeNotifications.length; i++) {
                            if (activeNotifications[i].getId() == notificationId) {
                                notificationManager.cancel(notificationId);
                                this.isShown = false;
                            }
                        }
                    } else {

                        try {
                            notificationManager.cancel(notificationId);
                            this.isShown = false;


                        } catch (Exception e) {
                            Log.w(getClass().getSimpleName(), e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.w(getClass().getSimpleName(), e);
        }
    }

    /**
     * Returns whether the notification needs to be updated.
     *
     * @return true if update is needed, false otherwise.
     */
    public boolean isNeedsUpdate() {
        return needsUpdate;
    }

    /**
     * This method gives the overall state of the notification whether it is shown in notification area or not.
     *
     * @return {@code true} if notification is shown otherwise {@code false}.
     */
    public boolean isShown() {
        return isShown;
    }


    /**
     * Lets restartNotificationWithoutUpdate post at most once until show resets it.
     */
    private boolean restarted = false;

    /**
     * Method to start the notification again after it is cleared.
     */
    public void restartNotificationWithoutUpdate() {

        if (!restarted) {
            try {

                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


                Notification notification = buildNotification();

                notificationManager.notify(notificationId, notification);
                isShown = true;
                restarted = true;

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        setIsShown();
    }

    /**
     * Only clears the flag; nothing is cancelled.
     */
    public void setCleared() {
        this.isShown = false;
    }


    /**
     * Takes effect on the next build; unlike the icon setters it does not repost.
     */
    public void setContentText(final String text) {
        this.contentText = text;
    }

    public void setContentTitle(final String title) {
        this.contentTitle = title;
    }

    /**
     * Null clears the cache so getLargeIcon decodes a fallback again; reposts only while shown.
     */
    public void setLargeIcon(Bitmap bitmap) {
        this.largeIcon = bitmap;

        if (this.isShown) {
            update();
        }
    }

    /**
     * Zero or negative ids clear the icon. Otherwise Picasso loads it on a new thread because
     * get() blocks, and the result is applied on the main looper. A failed load falls back to the
     * stream cover drawable; a thrown exception is printed and leaves the icon unchanged.
     */
    public void setLargeIconID(final int largeIconId) {

        if (largeIconId <= 0) {
            setLargeIcon(null);
        } else {

            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        final Bitmap largeIcon = Picasso.get().load(largeIconId).error(R.drawable.fallback_stream_cover).get();

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                setLargeIcon(largeIcon);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            }).start();
        }
    }

    /**
     * The URL is stored before loading, so show reports it even while the bitmap is still loading.
     * Empty values clear the icon; otherwise it uses the same background load and main-thread
     * hand-off as setLargeIconID.
     */
    public void setLargeIconURL(final String largeIconURL) {

        this.largeIconURL = largeIconURL;

        if (StringUtils.isEmpty(largeIconURL)) {
            setLargeIcon(null);
        } else {

            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        final Bitmap largeIcon = Picasso.get().load(largeIconURL).error(R.drawable.fallback_stream_cover).get();

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                setLargeIcon(largeIcon);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            }).start();
        }
    }

    /**
     * Marks whether the notification needs to be updated.
     *
     * @param needsUpdate
     */
    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    public void setSmallIcon(final int smallIconId) {
        this.smallIcon = smallIconId;

        if (this.isShown) {
            update();
        }
    }

    /**
     * Alternate way to construct a {@link  #MediaNotification} object.
     *
     * @param context A {@link Context} reference.
     * @return An instance of {@link  #MediaNotification}.
     */
    public MediaNotification with(Context context) {
        // Replaces the context used by every later build and returns this for chaining after
        // getInstance.
        this.context = context;
        return this;
    }


    /**
     * Use this to show notification and play/pause with proper action and the current player state.
     */

    public void show() {
        // Builds and posts, hands the builder to the Player, then publishes metadata; isShown and
        // restarted are set only if every step succeeds, since an exception skips them.
        try {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


            Notification notification = buildNotification();

            notificationManager.notify(notificationId, notification);
            Player.getInstance().updateNotificationBuilderToService(builder);




            final Bitmap notificationBitmap = getLargeIcon();
            // App-level large icon, sent with the metadata alongside the cover bitmap.
            final Bitmap drawableIcon = BitmapFactory.decodeResource(context.getResources(), Application.getResourceHelper().getNotificationLargeIcon());





            ExoPlayerService.TrackMetadata metadata = new ExoPlayerService.TrackMetadata(getContentTitle(), getContentText(),largeIconURL,notificationBitmap,drawableIcon,false);

            // Without a connected service, the metadata goes out as a local broadcast carrying
            // only its title, artist and cover URL; the bitmaps are not sent.
            if (Player.isServiceConnected) {
                Player.getInstance().updateMediaMetadataToService(metadata);
            } else {
                Context applicationContext = this.context.getApplicationContext();
                if (applicationContext != null) {
                    android.content.Intent intent = new android.content.Intent("com.pelrivo.mediasession.metadata.update");
                    intent.putExtra("metaTitle", metadata.title);
                    intent.putExtra("metaArtist", metadata.artist);
                    intent.putExtra("metaCover", metadata.coverUrl);
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);

                }
            }


            this.isShown = true;

            // Resetting this lets a later restartNotificationWithoutUpdate post again.
            this.restarted = false;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reposts through show only while shown, so it does nothing after hide or before the first
     * show.
     */
    public void update() {
        try {

            if (this.isShown) {
                show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Like show but without publishing metadata or resetting restarted; it marks the notification
     * shown whatever the flag was before.
     */
    public void updateForNotificationPlayStop() {
        try {

            Notification notification = buildNotification();

            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(notificationId, notification);
            Player.getInstance().updateNotificationBuilderToService(builder);
            this.isShown = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



}
