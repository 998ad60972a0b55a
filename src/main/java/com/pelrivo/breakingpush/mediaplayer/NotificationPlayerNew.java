/*
 * Plays one audio or video stream at a time through one shared ExoPlayer and reports its progress
 * to a single registered PlayerListener. A call to play stops whatever was running and wraps the
 * URL in MediaInfos. It then goes through playStart, createExoPlayer, playAudio and preparePlayer,
 * where audio focus is requested before the media item is loaded. ExoPlayer state callbacks are
 * filtered by maybeReportPlayerState and turned into listener events, while HTTP open or read
 * failures are retried on a timer before an error is reported. For notification alerts the music
 * stream volume is set to match the notification volume, and play puts the saved volume back
 * before the next stream starts. init or initialize has to run before playback, because only they
 * set the AudioManager field.
 */
package com.pelrivo.breakingpush.mediaplayer;

import text.StringUtils;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;
import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.ResourceIds;
import com.pelrivo.breakingpush.utils.PushLog;

import java.util.List;
import java.util.UUID;

/**
 * Registered as the player's listener in createExoPlayer and as the focus listener in
 * requestAudioFocus, so player events and focus changes both arrive here and act on the same
 * fields.
 */
public class NotificationPlayerNew implements Player.Listener, AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = NotificationPlayerNew.class.getSimpleName();

    /**
     * The one listener that receives stream events. It is replaced by registerListener or play and
     * cleared by unregisterListener and stopNoEvent.
     */
    private PlayerListener currentNotification;
    /**
     * Created lazily by createExoPlayer and set to null by releasePlayer, so public methods either
     * check it or go through createExoPlayer first.
     */
    private ExoPlayer player;

    /**
     * The last state pair passed to reportPlayerStateChange. The initial state value 0 matches no
     * Player state constant, so the first callback is always reported.
     */
    private boolean lastReportedPlayWhenReady;
    private int lastReportedPlaybackState;
    /**
     * True when the next preparePlayer has to load the media item again. It is set on creation,
     * stop, error and end, and cleared once prepare has run.
     */
    private boolean playerNeedsPrepare;
    /**
     * Created eagerly when the class loads; getInstance ignores its Context and returns this
     * object.
     */
    private static NotificationPlayerNew instance = new NotificationPlayerNew();
    private AudioManager mAudioManager;
    /**
     * Set on a transient focus loss when the player was READY, so the following focus gain
     * restarts playback.
     */
    private boolean mWasPlayingWhenTransientLoss;
    /**
     * Set after a duck lowered the music stream by one step, so focus gain raises it by one step
     * again.
     */
    private boolean mVolumeWasLowered;
    /**
     * The media most recently asked for. mPlayingMediaInfos is the one last handed to the player
     * after audio focus was granted, and stop clears it. playAudio compares the two to decide
     * between resuming and reloading.
     */
    private MediaInfos mCurrentMediaInfos;
    private MediaInfos mPlayingMediaInfos = null;
    /**
     * Music stream volume saved by playStart before an alert changes it; restoreVolume writes it
     * back while syncNotificationVolume is true.
     */
    private int volumeBeforeNotificationSync;
    private boolean syncNotificationVolume;
    private DataSource.Factory mediaDataSourceFactory;
    /**
     * Consecutive HTTP failures handled by tryReconnect. It is reset when playback reaches READY
     * with playWhenReady, or when the limit is passed.
     */
    private int reconnectTryCount;
    /**
     * With a 5000 ms delay and a limit of 10, a stream that keeps failing is retried for about 50
     * seconds before the error reaches the listener.
     */
    private static final int RECONNECT_TRY_DELAY = 5000;
    private static final int MAX_RECONNECT_TRY_COUNT = 10;
    // retries preparing the stream after a connection failure
    private Handler retryHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // Handles message what 1, which tryReconnect sends. preparePlayer loads the item again
            // because onPlayerError set playerNeedsPrepare. stop removes pending messages, and
            // isBuffering counts a pending one as buffering.
            preparePlayer(true);
            return false;
        }
    });

    /**
     * wraps all media relevant important informations
     */
    public static class MediaInfos {

        /**
         * A random UUID per instance, used as the MediaItem media id, so two MediaInfos with the
         * same URL still get distinct ids.
         */
        private final String mediaInfoId;
        private String url;
        /**
         * Marks seekable media. seek throws without it, focus loss pauses instead of stopping, and
         * resuming on READY keeps the loaded item.
         */
        private boolean needsSeek;
        /**
         * Start offset in milliseconds, used as the MediaItem clipping start. pause, releasePlayer
         * and tryReconnect overwrite it, so a reload begins where playback left off.
         */
        private int startPosition;
        private boolean isLocal;
        private com.google.android.exoplayer2.ui.PlayerView playerView;
        private ViewGroup companionView;
        private Notification customNotification;
        private String adsURL;
        private NotifactionInfos notifactionInfos;
        private boolean playInBackground;

        public void setCustomNotification(@Nullable Notification notification) {
            customNotification = notification;
        }

        public String getAdsURL() {
            return adsURL;
        }

        public ViewGroup getCompanionView() {
            return companionView;
        }

        public Notification getCustomNotification() {
            return customNotification;
        }

        public NotifactionInfos getNotifactionInfos() {
            return notifactionInfos;
        }

        public int getStartPosition() {
            return startPosition;
        }

        public String getUrl() {
            return url;
        }

        public com.google.android.exoplayer2.ui.PlayerView getView() {
            return playerView;
        }

        public boolean isLocal() {
            return isLocal;
        }

        public boolean needsSeek() {
            return needsSeek;
        }

        @Override
        public String toString() {
            return url + " | " + needsSeek + " | ";
        }

        public boolean playInBackground() {
            return playInBackground;
        }

        public void setStartPosition(int startPosition) {
            this.startPosition = startPosition;
        }

        /**
         * Collects the options for MediaInfos. Only the URL is required; the flags default to
         * false and the start position to 0.
         */
        public static class Builder {
            private String url;
            private boolean needsSeek;
            private int startPosition;
            private boolean isLocal = false;
            private com.google.android.exoplayer2.ui.PlayerView playerView;
            private ViewGroup companionView;
            private Notification customNotification;
            private String adsURL;
            private NotifactionInfos notifactionInfos;
            private boolean playInBackground;

            public Builder(@NonNull String url) {
                this.url = url;
            }

            public Builder customNotification(Notification notification) {
                this.customNotification = notification;
                return this;
            }

            public Builder adsURL(String url) {
                this.adsURL = url;
                return this;
            }

            public Builder needsSeek(boolean needsSeek) {
                this.needsSeek = needsSeek;
                return this;
            }

            public Builder isLocal(boolean isLocal) {
                this.isLocal = isLocal;
                return this;
            }

            @Deprecated
            public Builder playInBackground(boolean playInBackground) {
                this.playInBackground = playInBackground;
                return this;
            }

            public Builder companionAdView(ViewGroup companionAdView) {
                this.companionView = companionAdView;

                return this;
            }

            public Builder videoPlayerView(com.google.android.exoplayer2.ui.PlayerView view) {
                this.playerView = view;

                return this;
            }

            public Builder startPosition(int startPosition) {
                this.startPosition = startPosition;

                return this;
            }

            public Builder notifactionInfos(NotifactionInfos notifactionInfos) {
                this.notifactionInfos = notifactionInfos;

                return this;
            }

            /**
             * Rejects a URL that StringUtils.isEmpty reports as empty. play builds through the
             * MediaInfos constructor directly, which skips this check, and tests the URL itself
             * beforehand.
             */
            public MediaInfos build() {
                if (StringUtils.isEmpty(url)) {
                    throw new IllegalStateException("url must be set");
                }

                MediaInfos mediaInfos = new MediaInfos(this);
                return mediaInfos;
            }
        }

        /**
         * Copies every builder value and draws a new id, so each call yields a MediaInfos with its
         * own identity, even from the same builder.
         */
        public MediaInfos(Builder builder) {
            mediaInfoId = UUID.randomUUID().toString();
            url = builder.url;
            needsSeek = builder.needsSeek;
            startPosition = builder.startPosition;
            notifactionInfos = builder.notifactionInfos;
            playInBackground = builder.playInBackground;
            isLocal = builder.isLocal;
            playerView = builder.playerView;
            companionView = builder.companionView;
            customNotification = builder.customNotification;
            adsURL = builder.adsURL;
        }
    }

    /**
     * Holds the title, text, icons and Activity class for a playback notification. The generic
     * bound only types the field; the constructors accept a raw Class.
     */
    public static class NotifactionInfos<T extends android.app.Activity> {
        private String title, text;
        private int smallIcon;
        private Bitmap largeIcon;
        private Class<T> targetIntentClass;


        /**
         * Shorthand for the full constructor with no large icon.
         */
        public NotifactionInfos(@DrawableRes int smallIcon, @NonNull String title, @NonNull String text, @NonNull Class targetIntentClass) {
            this(smallIcon, null, title, text, targetIntentClass);
        }

        /**
         * @param smallIcon         set this notification smallIcon
         * @param largeIcon         set this notification largeIcon (can be null)
         * @param title             set this notification title
         * @param text              set this notification text
         * @param targetIntentClass an Activity subclass which gets called after clicking the notification
         */
        public NotifactionInfos(@DrawableRes int smallIcon, @Nullable Bitmap largeIcon, @NonNull String title, @NonNull String text, @NonNull Class targetIntentClass) {
            this.smallIcon = smallIcon;
            this.largeIcon = largeIcon;
            this.title = title;
            this.text = text;
            this.targetIntentClass = targetIntentClass;
        }

        /**
         * Copies the builder values; smallIcon stays 0 and largeIcon stays null when the builder
         * never set them.
         */
        public NotifactionInfos(Builder builder) {
            title = builder.title;
            text = builder.text;
            smallIcon = builder.smallIcon;
            largeIcon = builder.largeIcon;
            targetIntentClass = builder.targetIntentClass;
        }

        public static class Builder<T extends android.app.Activity> {
            private String title, text;
            private int smallIcon;
            private Bitmap largeIcon;
            private Class targetIntentClass;

            public Builder(@NonNull String title, @NonNull String text) {
                this.title = title;
                this.text = text;
            }

            /**
             * @param smallIcon set this notification smallIcon
             */
            public Builder smallIcon(@DrawableRes int smallIcon) {
                this.smallIcon = smallIcon;
                return this;
            }

            /**
             * @param largeIcon set this notification largeIcon (can be null)
             */
            public Builder largeIcon(Bitmap largeIcon) {
                this.largeIcon = largeIcon;
                return this;
            }

            /**
             * @param targetIntentClass an Activity subclass which gets called after clicking the notification
             */
            public Builder targetIntentClass(Class<T> targetIntentClass) {
                this.targetIntentClass = targetIntentClass;
                return this;
            }

            public NotifactionInfos build() {
                return new NotifactionInfos(this);
            }
        }
    }


    /**
     * The context is not used, since the singleton already exists from class load. init or
     * initialize must still be called to set the AudioManager.
     */
    public static NotificationPlayerNew getInstance(Context context) {
        return instance;
    }


    /**
     * Posts the AudioManager lookup and player creation to the main thread, so this returns before
     * either is done. The fields are set only once the main looper runs the task.
     */
    public void initialize(Context context) {
        PushLog.d(TAG, "Player created");
        if (Looper.getMainLooper() == null)
            return;
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        createExoPlayer();
                    }
                });
    }

    public void clean() {
        destroy();
    }

    /**
     * Does the same work as initialize, but right away on the calling thread instead of posting
     * it.
     */
    public void init(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        createExoPlayer();
    }

    /**
     * The replaced listener gets onStreamStop even when the same listener is registered again, and
     * even when nothing is playing.
     */
    public void registerListener(PlayerListener notification) {
        if (currentNotification != null) {
            currentNotification.onStreamStop();
        }
        currentNotification = notification;
    }

    /**
     * Only clears the listener that is currently registered; a null or different listener changes
     * nothing.
     */
    public void unregisterListener(PlayerListener notification) {
        if (currentNotification != null && notification != null && currentNotification.equals(notification)) {
            currentNotification = null;
        }
    }

    /**
     * Does nothing unless this listener owns a stream that is playing. Clearing the listener first
     * leaves stop with no one to send onStreamStop to.
     */
    public void stopNoEvent(PlayerListener notification) {
        if (isPlaying(notification)) {
            currentNotification = null;
            stop();
        }
    }

    public void play(String url, PlayerListener notification) {
        play(url, notification, false);
    }

    /**
     * isNotificationAlert marks an alert whose playback volume follows the notification stream.
     * The flag is kept in syncNotificationVolume until the next play or restoreVolume.
     */
    public void play(String url, PlayerListener notification, boolean isNotificationAlert) {
        PushLog.d(TAG, "Play - url:" + url + " isNotificationAlert:" + isNotificationAlert);
        if (!StringUtils.isNotEmpty(url)) {
            PushLog.w(TAG, "Play called with an empty URL");
            return;
        }
        // A pending reconnect counts as buffering, so a stream waiting for a retry is treated as
        // active here.
        if (isBuffering() || isPlaying()) {
            {
                PushLog.d(TAG, "Play - isPreparing() || isPlaying()");
                // stop(previous) only acts when previous is the listener of a stream that is
                // playing; with a null previous it stops unconditionally.
                PlayerListener previous = currentNotification;
                stop(previous);
                // The replaced listener hears onStreamStart when the replaced stream was an alert,
                // because syncNotificationVolume still holds its value, and onStreamStop
                // otherwise. A new alert sends neither.
                if (!isNotificationAlert && previous != null) {
                    if (syncNotificationVolume)
                        previous.onStreamStart();
                    else
                        previous.onStreamStop();
                }
            }
        }
        // A fresh MediaInfos with default flags. needsSeek is therefore false, so seek throws for
        // streams started here, and startPosition 0 becomes a clipping start of 0.
        MediaInfos.Builder builder = new MediaInfos.Builder(url);
        mCurrentMediaInfos = new MediaInfos(builder);
        currentNotification = notification;

        // Any new stream first restores the music volume that an earlier alert changed. This has to
        // happen before syncNotificationVolume is overwritten below, or the saved volume would
        // never be put back.
        if (syncNotificationVolume) {
            restoreVolume();
        }
        // From here on, playStart saves and changes the music volume only when this flag is true.
        syncNotificationVolume = isNotificationAlert;
        PushLog.d(TAG, "Play - play Internal");
        play(true);
    }

    private void play(boolean playOnStart) {
        playStart(playOnStart);
    }

    /**
     * Pauses instead of stopping, so the loaded media stays. The position is saved as the start
     * position so a later reload resumes there. The IDLE check only logs and does not skip the
     * pause.
     */
    private void pause() {
        if (player != null) {
            if (mCurrentMediaInfos != null) {
                Log.d(TAG, "called stop: " + mCurrentMediaInfos + " (" + player.getPlaybackState() + ")");
            } else {
                Log.d(TAG, "called preparePlayer: null" + " (" + player.getPlaybackState() + ")");
            }
            if (player.getPlaybackState() == Player.STATE_IDLE) {
                Log.i(TAG, "stop called in state '" + player.getPlaybackState() + "' => do nothing");
            }

            if (player != null) {
                Log.d(TAG, "called stop while playing with MediaPlayer => set state to READY & playWhenReady to false");
                player.pause();
                if (mCurrentMediaInfos != null) {
                    mCurrentMediaInfos.setStartPosition((int) player.getCurrentPosition());
                }
                if (currentNotification != null)
                    currentNotification.onStreamPause();
            }
        }
    }

    private void stop() {
        stop(null);
    }

    /**
     * A null listener stops unconditionally; a given listener stops only the stream it owns while
     * that stream is playing. The pending retry is removed first so it cannot restart the stream
     * after the stop.
     */
    public void stop(PlayerListener notification) {
        if (player == null) {
            return;
        }
        if (notification != null && (!isPlaying(notification))) {
            return;
        }
        Log.d(TAG, "called stop: " + mCurrentMediaInfos + " (" + player.getPlaybackState() + ")");
        retryHandler.removeMessages(1);
        if (player.getPlaybackState() == Player.STATE_IDLE) {
            Log.i(TAG, "stop called in state '" + player.getPlaybackState() + "' => do nothing");
        }

        if (player != null) {
            Log.d(TAG, "called stop while playing with MediaPlayer => set state to IDLE");
            player.stop();
            // player.stop drops the loaded media, so the next preparePlayer must set the item
            // again. Clearing mPlayingMediaInfos keeps playAudio from treating it as resumable.
            playerNeedsPrepare = true;
            mPlayingMediaInfos = null;
            if (currentNotification != null)
                currentNotification.onStreamStop();
        }
    }

    /**
     * Ends with releasePlayer, so the player is null afterwards and the next play builds a new one
     * through createExoPlayer.
     */
    public void destroy() {
        PushLog.d(TAG, "enter destroy()");

        if (player != null) {

            if (isPlaying() && currentNotification != null) {
                currentNotification.onStreamStop();
            }

            if (player.getPlaybackState() == Player.STATE_READY) {
                stop();
            }

            releasePlayer();
        }
    }

    /**
     * Does nothing unless an alert changed the volume, and clearing the flag makes a second call
     * do nothing. Needs the AudioManager from init or initialize.
     */
    public void restoreVolume() {

        if (syncNotificationVolume) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeBeforeNotificationSync, 0);
            syncNotificationVolume = false;
        }
    }

    /**
     * Returns 0 when there is no current media, no player, or an IDLE player.
     */
    public long getCurrentPosition() {
        if (mCurrentMediaInfos != null) {
            if (player == null || player.getPlaybackState() == Player.STATE_IDLE) {
                return 0;
            } else {
                return player.getCurrentPosition();
            }
        } else {
            return 0;
        }
    }

    /**
     * ExoPlayer reports an unknown duration as a negative constant. Math.max turns that into 0,
     * which seek treats as an unknown duration.
     */
    public long getDuration() {
        if (mCurrentMediaInfos != null) {
            if (player == null || player.getPlaybackState() == Player.STATE_IDLE) {
                return 0L;
            } else {
                return Math.max(0, player.getDuration());
            }
        } else {
            return 0L;
        }
    }

    /**
     * With increase true, miliseconds is added to the current position; otherwise it is an
     * absolute target. A known duration caps the target: position 10000, plus 5000, duration 12000
     * gives min(15000, 12000) = 12000. With no current media the needsSeek check is skipped.
     */
    public void seek(boolean increase, int miliseconds) {

        if (mCurrentMediaInfos != null && !mCurrentMediaInfos.needsSeek()) {
            throw new IllegalStateException("seek is only supported, if 'needsSeek' in media infos is set to true");
        }

        if (isPlaying()) {
            Log.d(TAG, "seek " + (increase ? "by " : "to ") + miliseconds + " milliseconds");
            if (getDuration() > 0) {
                player.seekTo(Math.min((increase ? player.getCurrentPosition() + miliseconds : miliseconds), getDuration()));
            } else {
                // An unknown duration leaves the target uncapped, and an exception from seekTo
                // stops the player instead of reaching the caller.
                try {
                    player.seekTo(increase ? player.getCurrentPosition() + miliseconds : miliseconds);
                } catch (Exception e) {
                    player.stop();
                    Log.d(TAG, "seekTo out of bounds");
                }
            }
        } else {
            Log.w(TAG, "android MediaPlayer supports seek only while playing/prepared/completed");
        }
    }

    public boolean isPlaying() {
        if (player == null)
            return false;

        return player.isPlaying();
    }

    /**
     * True only when playback is running and the given listener is the registered one, so an older
     * listener cannot act on another stream.
     */
    public boolean isPlaying(PlayerListener notification) {
        return isPlaying() && notification != null && notification.equals(currentNotification);
    }

    public boolean getPlayWhenReady() {
        if (player == null)
            return false;

        return player.getPlayWhenReady();
    }

    /**
     * -1 is not a Player state constant, so callers can tell there is no player.
     */
    public int getPlaybackState() {
        if (player == null) {
            return -1;
        }
        return player.getPlaybackState();
    }

    @Override
    public void onAvailableCommandsChanged(@NonNull Player.Commands availableCommands) {
        Player.Listener.super.onAvailableCommandsChanged(availableCommands);
    }

    @Override
    public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
        Player.Listener.super.onVideoSizeChanged(videoSize);
    }

    @Override
    public void onCues(@NonNull List<Cue> cues) {
        Player.Listener.super.onCues(cues);
    }

    @Override
    public void onTracksChanged(@NonNull Tracks tracks) {
        Player.Listener.super.onTracksChanged(tracks);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
    }

    @Override
    public void onMediaMetadataChanged(@NonNull MediaMetadata mediaMetadata) {
        Player.Listener.super.onMediaMetadataChanged(mediaMetadata);
    }

    /**
     * Both this callback and onPlaybackStateChanged pass the current pair to
     * maybeReportPlayerState, so a change in either half reaches the listener once.
     */
    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, @Player.PlayWhenReadyChangeReason int reason) {
        maybeReportPlayerState(playWhenReady, getPlaybackState());
    }

    @Override
    public void onPlaybackStateChanged(@Player.State int playbackState) {
        maybeReportPlayerState(getPlayWhenReady(), playbackState);
    }

    @Override
    public void onPlaybackParametersChanged(@NonNull PlaybackParameters playbackParameters) {
        Log.d(TAG, "playbackParameters "
                + String.format(
                "[speed=%.2f, pitch=%.2f]",
                playbackParameters.speed, playbackParameters.pitch));
    }

    /**
     * Reports only a pair that differs from the last one, then stores it, so repeated callbacks
     * with the same values produce no duplicate events.
     */
    private void maybeReportPlayerState(boolean playWhenReady, @Player.State int playbackState) {
        if (lastReportedPlayWhenReady != playWhenReady || lastReportedPlaybackState != playbackState) {
            reportPlayerStateChange(playWhenReady, playbackState);
            lastReportedPlayWhenReady = playWhenReady;
            lastReportedPlaybackState = playbackState;
        }
    }

    private void reportPlayerStateChange(boolean playWhenReady,
                                         @Player.State int playbackState) {
        // Maps player states to listener events: READY with playWhenReady is start, READY without
        // it is pause, BUFFERING is buffering, ENDED is complete, and IDLE only logs.
        switch (playbackState) {
            case Player.STATE_READY: {
                Log.d(TAG, "entered player state STATE_READY with playWhenReady " + playWhenReady);
                if (playWhenReady) {
                    // Reaching READY while playing counts as a working connection, so the retry
                    // budget starts over.
                    reconnectTryCount = 0;
                    // The start event is posted to the main looper. It runs after this callback
                    // returns and reaches whichever listener is registered at that time.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (currentNotification != null) {
                                currentNotification.onStreamStart();
                            }
                        }
                    });
                } else {
                    if (currentNotification != null)
                        currentNotification.onStreamPause();
                }
            }
            break;
            case Player.STATE_BUFFERING: {
                Log.d(TAG, "entered player state STATE_BUFFERING");

                if (currentNotification != null)
                    currentNotification.onStreamBuffering();
            }
            break;
            case Player.STATE_IDLE: {
                Log.d(TAG, "entered player state STATE_IDLE");

            }
            break;
            case Player.STATE_ENDED: {
                Log.d(TAG, "entered player state STATE_ENDED");

                // destroy releases the player and sets it to null, so the next play builds a fresh
                // one; the listener hears onStreamComplete after that.
                player.stop();
                destroy();
                playerNeedsPrepare = true;
                if (currentNotification != null)
                    currentNotification.onStreamComplete();
            }
            break;
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    /**
     * Every error forces a new prepare. Only a cause that is an HTTP data source failure may be
     * retried. When tryReconnect accepts it, tryReconnect reports any final error itself, so the
     * listener gets at most one onStreamError here.
     */
    @Override
    public void onPlayerError(@NonNull PlaybackException error) {
        playerNeedsPrepare = true;
        if (!(error.getCause() instanceof HttpDataSource.HttpDataSourceException)
                || !tryReconnect((Exception) error.getCause())) {
            if (currentNotification != null)
                currentNotification.onStreamError(error);
        }
    }

    @Override
    public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, @Player.DiscontinuityReason int reason) {
        Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
        Player.Listener.super.onPlaybackSuppressionReasonChanged(playbackSuppressionReason);
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
        Player.Listener.super.onIsLoadingChanged(isLoading);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Player.Listener.super.onLoadingChanged(isLoading);
    }

    @Override
    public void onEvents(@NonNull Player player, @NonNull Player.Events events) {
        Player.Listener.super.onEvents(player, events);
    }

    @Override
    public void onTimelineChanged(@NonNull Timeline timeline, int reason) {
        Player.Listener.super.onTimelineChanged(timeline, reason);
    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        Player.Listener.super.onMediaItemTransition(mediaItem, reason);
    }

    @Override
    public void onPlaylistMetadataChanged(@NonNull MediaMetadata mediaMetadata) {
        Player.Listener.super.onPlaylistMetadataChanged(mediaMetadata);
    }

    @Override
    public void onAudioAttributesChanged(@NonNull AudioAttributes audioAttributes) {
        Player.Listener.super.onAudioAttributesChanged(audioAttributes);
    }

    @Override
    public void onVolumeChanged(float volume) {
        Player.Listener.super.onVolumeChanged(volume);
    }

    @Override
    public void onDeviceInfoChanged(@NonNull DeviceInfo deviceInfo) {
        Player.Listener.super.onDeviceInfoChanged(deviceInfo);
    }

    @Override
    public void onDeviceVolumeChanged(int volume, boolean muted) {
        Player.Listener.super.onDeviceVolumeChanged(volume, muted);
    }

    @Override
    public void onTrackSelectionParametersChanged(@NonNull TrackSelectionParameters parameters) {
        Player.Listener.super.onTrackSelectionParametersChanged(parameters);
    }

    @Override
    public void onMetadata(@NonNull Metadata metadata) {
        Player.Listener.super.onMetadata(metadata);
    }

    @Override
    public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {
        Player.Listener.super.onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs);
    }

    /**
     * Saves the position into the current media before release, so a later prepare starts from it
     * through the clipping start.
     */
    private void releasePlayer() {
        if (player != null) {
            if (mCurrentMediaInfos != null) {
                mCurrentMediaInfos.setStartPosition((int) player.getCurrentPosition());
            }
            player.release();
            player = null;
        }
    }

    /**
     * Uses the stream-type form of the request with this object as listener, so focus changes come
     * back to onAudioFocusChange. When focus is denied, preparePlayer neither loads nor starts the
     * media.
     */
    private boolean requestAudioFocus() {
        int res = mAudioManager.requestAudioFocus(NotificationPlayerNew.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            return true;
        else {
            Log.w(TAG, "can't start stream/audio as we can't get the audio focus");
            return false;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d(TAG, "onAudioFocusChange: " + focusChange);
        // On losing focus, seekable media is paused so its position is kept; other media is
        // stopped and must be prepared again.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mWasPlayingWhenTransientLoss) {
                    Log.d(TAG, "gain audio focus after transient loss => playStart again");
                    mWasPlayingWhenTransientLoss = false;
                    // playStart re-runs the whole start path, so a stopped non-seekable stream is
                    // loaded again and a paused one resumes.
                    playStart(true);
                } else if (mVolumeWasLowered) {
                    Log.d(TAG, "gain audio focus after transient loss with duck => increase volume");
                    mVolumeWasLowered = false;
                    // One raise step undoes the single lower step taken on duck.
                    mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
                } else {
                    Log.d(TAG, "gain audio focus with no transient loss or lowered volume => do nothing");
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.d(TAG, "lost audio focus => stop");

                if (getPlayingMediaInfos() != null && getPlayingMediaInfos().needsSeek()) {
                    pause();
                } else {
                    stop();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (player != null) {
                    Log.d(TAG, "transient loss of audio focus => pause");
                    // Recorded before pausing or stopping, because both change the state. A player
                    // that was not READY, for example one still buffering, is not restarted on
                    // gain.
                    mWasPlayingWhenTransientLoss = player.getPlaybackState() == Player.STATE_READY;

                    if (getPlayingMediaInfos() != null && getPlayingMediaInfos().needsSeek()) {
                        pause();
                    } else {
                        stop();
                    }
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lowers the device music stream by one step, not the player volume, and only
                // while READY.
                if (player != null && player.getPlaybackState() == Player.STATE_READY) {
                    Log.d(TAG, "transient loss of audio focus with duck => lower volume");
                    mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
                    mVolumeWasLowered = true;
                }
                break;
        }
    }

    /**
     * The volume sync runs after playAudio and needs the AudioManager from init or initialize.
     * Example: notification at 5 of max 7 with music max 15 gives 5 * 15 / 7 = 10 in integer math,
     * so music is set to 10 after its old value is saved.
     */
    private void playStart(boolean playOnStart) {
        if (mCurrentMediaInfos == null) {
            Log.e(TAG, "called playStart without mCurrentMediaInfos => return");
            return;
        }
        createExoPlayer();
        playAudio(playOnStart);
        if (syncNotificationVolume) {
            volumeBeforeNotificationSync = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) * mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);
        }
    }

    /**
     * Builds the player once between releases. The HTTP factory carries a user agent built from
     * the app name; DefaultDataSource uses it for network URIs and serves local ones itself.
     * WAKE_MODE_NETWORK holds CPU and Wi-Fi locks during playback.
     */
    private void createExoPlayer() {
        if (player == null) {
            Context context = BreakingPush.getInstance().getContext();
            String userAgent = Util.getUserAgent(context, context.getString(ResourceIds.string.app_name));
            DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory();
            factory.setUserAgent(userAgent);
            mediaDataSourceFactory = new DefaultDataSource.Factory(context, factory);

            MediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(
                    (DefaultDataSource.Factory) mediaDataSourceFactory);
            player = new ExoPlayer.Builder(BreakingPush.getInstance().getContext())
                    .setMediaSourceFactory(mediaSourceFactory)
                    .build();

            player.setWakeMode(C.WAKE_MODE_NETWORK);
            player.addListener(this);
            // A new player has nothing loaded, so it must be prepared before use.
            playerNeedsPrepare = true;
        }
        // Runs on every call, so a PlayerView from the current media is attached even to a player
        // rebuilt after release.
        if (mCurrentMediaInfos != null) {
            if (mCurrentMediaInfos.getView() != null) {
                mCurrentMediaInfos.getView().setPlayer(player);
            }
        }
    }

    /**
     * Picks how to start from the player state. BUFFERING and ENDED force a reload, and IDLE
     * reloads only when playerNeedsPrepare is set. READY resumes in place only if the same
     * seekable URL is already loaded.
     */
    private void playAudio(boolean playOnStart) {
        Log.d(TAG, "called playAudio: " + mCurrentMediaInfos + " (" + player.getPlaybackState() + ")");
        switch (player.getPlaybackState()) {
            case Player.STATE_BUFFERING:
            case Player.STATE_ENDED: {
                Log.i(TAG, "called playInternal in playing state => call stop, set state to playStart after stopping and return");
                playerNeedsPrepare = true;
                preparePlayer(playOnStart);
            }
            break;
            case Player.STATE_IDLE:
                preparePlayer(playOnStart);

                break;
            case Player.STATE_READY: {
                // URLs are compared ignoring case. A match keeps the loaded item and its position
                // and only sets playWhenReady.
                if (mCurrentMediaInfos != null && mPlayingMediaInfos != null && mCurrentMediaInfos.needsSeek() && mCurrentMediaInfos.getUrl().equalsIgnoreCase(mPlayingMediaInfos.getUrl())) {
                    if (requestAudioFocus()) {
                        player.setPlayWhenReady(playOnStart);
                        mPlayingMediaInfos = mCurrentMediaInfos;
                    }
                } else {
                    // Seekable media is rewound to 0 before the new item is set over it.
                    if (mCurrentMediaInfos != null && mCurrentMediaInfos.needsSeek()) {
                        player.seekTo(0);

                    }
                    playerNeedsPrepare = true;
                    preparePlayer(playOnStart);
                }
            }
            break;
            default: {
                Log.i(TAG, "playInternal called in state '" + player.getPlaybackState() + "' => do nothing");
            }
            break;
        }
    }

    /**
     * Calls createExoPlayer because the retry handler can reach here directly after the player was
     * released. Without audio focus or current media nothing is loaded or started, and
     * playerNeedsPrepare keeps its value.
     */
    private void preparePlayer(boolean playOnStart) {
        createExoPlayer();
        if (mCurrentMediaInfos != null) {
            Log.d(TAG, "called preparePlayer: " + mCurrentMediaInfos + " (" + player.getPlaybackState() + ")");
        } else {
            Log.d(TAG, "called preparePlayer: null" + " (" + player.getPlaybackState() + ")");
        }
        if (requestAudioFocus()) {
            if (mCurrentMediaInfos != null) {
                if (playerNeedsPrepare) {
                    prepare();
                    playerNeedsPrepare = false;
                }
                player.setPlayWhenReady(playOnStart);
                mPlayingMediaInfos = mCurrentMediaInfos;
            }
        }
    }

    /**
     * setMediaItem replaces whatever the player held, and prepare starts loading it; a null item
     * leaves the player unchanged.
     */
    private void prepare() {
        if (mCurrentMediaInfos != null && player != null) {
            MediaItem mediaSource = buildMediaItem(mCurrentMediaInfos);
            if (mediaSource != null) {
                player.setMediaItem(mediaSource);
                player.prepare();
            }
        }
    }

    /**
     * Returns null for an empty URL. The MediaInfos becomes the item tag and its id the media id.
     * A start position of 30000 clips the item to begin 30 s in; a negative one adds no clipping.
     */
    private MediaItem buildMediaItem(MediaInfos mediaInfos) {
        MediaItem mediaItem = null;
        if (!StringUtils.isEmpty(mediaInfos.getUrl())) {

            MediaItem.Builder mediaItemBuilder = new MediaItem.Builder().setUri(mediaInfos.getUrl())
                    .setTag(mediaInfos)
                    .setMediaId(mediaInfos.mediaInfoId);
            if (mediaInfos.getStartPosition() >= 0) {
                mediaItemBuilder = mediaItemBuilder.setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs(mediaInfos.getStartPosition())
                        .build());
            }
            mediaItem = mediaItemBuilder.build();
        }
        return mediaItem;
    }

    private MediaInfos getCurrentMediaInfos() {
        return mCurrentMediaInfos;
    }

    private MediaInfos getPlayingMediaInfos() {
        return mPlayingMediaInfos;
    }

    /**
     * Counts every call, including errors that are not retried. For seekable media the played time
     * is added to the start position, because a clipped item counts from its clip start: start
     * 30000 and position 12000 give a new start of 42000.
     */
    private boolean tryReconnect(Exception exception) {
        reconnectTryCount++;

        if (getCurrentMediaInfos() != null) {
            if (getCurrentMediaInfos().needsSeek()) {
                try {
                    long currentPosition = player.getCurrentPosition();
                    if (currentPosition > 0 && getCurrentMediaInfos() != null) {
                        getCurrentMediaInfos().setStartPosition(getCurrentMediaInfos().getStartPosition() + (int) currentPosition);
                    }
                } catch (Exception e) {
                    Log.e(NotificationPlayerNew.class.getSimpleName(), e.getMessage());
                }
            }
        }
        // Only open and read failures are retried, every 5000 ms while the count is at most 10.
        // The eleventh failure resets the count and reports the error. Returning true in both
        // cases tells onPlayerError the listener was already handled.
        if (exception instanceof HttpDataSource.HttpDataSourceException) {
            switch (((HttpDataSource.HttpDataSourceException) exception).type) {
                case HttpDataSource.HttpDataSourceException.TYPE_OPEN:
                case HttpDataSource.HttpDataSourceException.TYPE_READ:
                    if (reconnectTryCount <= MAX_RECONNECT_TRY_COUNT) {
                        Log.d(TAG, "tryReconnect - reconnectTryCount:" + reconnectTryCount);
                        if (currentNotification != null) {
                            currentNotification.onStreamBuffering();
                        }
                        retryHandler.sendEmptyMessageDelayed(1, RECONNECT_TRY_DELAY);
                    } else {
                        reconnectTryCount = 0;
                        if (currentNotification != null) {
                            currentNotification.onStreamError(exception);
                        }
                    }
                    return true;
            }
        }
        // Other HTTP error types return false, so onPlayerError reports them.
        return false;
    }

    /**
     * A pending retry counts as buffering even while the player itself sits between tries.
     */
    private boolean isBuffering() {
        return player != null && ((player.getPlaybackState() == Player.STATE_BUFFERING) || retryHandler.hasMessages(1));
    }

    /**
     * Start fires on READY while playing. Pause fires on READY while paused or from pause, and
     * stop fires on stop, registerListener or destroy. Complete fires on ENDED, buffering on
     * BUFFERING or a scheduled retry, and error on failures that are not retried or run out of
     * retries.
     */
    public interface PlayerListener {
        public void onMetaDataUpdate(String key, String value);

        public void onAudioTrackCreated(AudioTrack track);

        void onStreamStart();

        void onStreamPause();

        void onStreamStop();

        void onStreamComplete();

        void onStreamBuffering();

        void onStreamError(Exception exception);
    }

}
