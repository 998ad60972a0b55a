/*
 * Runs ExoPlayer playback inside an Android service and mirrors it into a MediaSessionCompat, a
 * foreground notification and broadcasts to the client app. Clients bind through LocalBinder and
 * hand in a MediaInfo, optionally with a playlist, via setCurrentMedia or
 * setMediaInfoWithPlaylist, then call playStart. ensurePlayer builds the player lazily, and
 * playAudio and preparePlayer decide whether to reprepare, seek or just resume. Player callbacks
 * funnel through updatePlaybackState into handlePlaybackStateChange, which updates the session
 * state, notifies StreamListeners and flushes pending metadata broadcasts. Audio focus, media
 * buttons, session callbacks and connectivity changes all feed back into the same pause, stop,
 * seek and track-selector paths, and HTTP open and read errors are retried through a delayed
 * handler.
 */
package com.pelrivo.media.library.service;

import text.StringUtils;

import res.Icons;
import res.IntResources;

import source.SourceOptions;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.session.MediaButtonReceiver;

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
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.icy.IcyHeaders;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Acts as its own Player.Listener, audio focus listener and metadata output, so all player and
 * system callbacks arrive on this one object and share its fields.
 */
public class ExoPlayerService extends Service
        implements Player.Listener, AudioManager.OnAudioFocusChangeListener,
        MetadataOutput {

    private static final String TAG = "ExoPlayerService";

    /**
     * Intent extra key under which onBind looks for a Notification to start the service in the
     * foreground as notification 1.
     */
    public static String KEY_CUSTOM_NOTIFICATION = "KEY_CUSTOM_NOTIFICATION";
    // MEDIA PLAYER STUFF
    protected ExoPlayer player;
    /**
     * Built in createMediaSourceFactory with the current media's user agent, and replaced only
     * when a new player is created.
     */
    private DefaultMediaSourceFactory mediaSourceFactory;
    /**
     * Created in onCreate, then released and nulled in onTaskRemoved or onDestroy, so every use
     * checks it for null.
     */
    private MediaSessionCompat mediaSession;
    /**
     * The item the service is configured for; replaced by setMediaInfoWithPlaylist and by
     * onMediaItemTransition when the player moves to another playlist entry.
     */
    private MediaInfo currentMedia;
    /**
     * Holds the audio bitrate cap; created together with the player and re-tuned by
     * updateTrackSelectorParameters after connectivity changes.
     */
    private DefaultTrackSelector trackSelector;
    /**
     * Rebuilt on every setMediaSessionPlaybackState call; setPlaybackSpeed reads its last state to
     * republish the session state with a new speed.
     */
    private PlaybackStateCompat.Builder stateBuilder;
    /**
     * Kept across calls, so keys set for an earlier track, such as cover bitmaps, stay in place
     * unless they are overwritten.
     */
    private MediaMetadataCompat.Builder metaDataBuilder;
    /**
     * Cached from the session in onCreate; getSessionToken hides it once the session is gone.
     */
    private MediaSessionCompat.Token sessionToken;
    /**
     * Raw list whose entries onRenderedFirstFrame casts to Player.Listener.
     */
    private CopyOnWriteArrayList frameListeners;
    /**
     * True when the player must receive a media item and prepare() before playing; set after
     * player creation, stop, end of stream and errors, and cleared in preparePlayer.
     */
    private boolean needsPrepare;
    /**
     * Changed by registerListener and unregisterListener; every notification loop iterates a copy,
     * so a listener may unregister during its own callback.
     */
    private List<StreamListener> listeners;
    /**
     * Filled in setMediaInfoWithPlaylist; when non-empty its entries are the player's media items
     * and prepareMediaSource only calls prepare().
     */
    private List<MediaInfo> playlist = new ArrayList<>();
    /**
     * Together with previousState, records the values updatePlaybackState held before it
     * overwrites playWhenReady and playbackState.
     */
    private boolean previousPlayWhenReady = false;
    /**
     * The media last handed to the player; playAudio compares its URI with currentMedia to choose
     * between a resume or seek and a full reprepare, and stopPlayback clears it.
     */
    private MediaInfo playingMedia = null;
    /**
     * Together with playbackState, the last pair passed to handlePlaybackStateChange, used to drop
     * duplicate callbacks.
     */
    private boolean playWhenReady;
    private int playbackState;
    //CONFIG
    private PlaybackConfig playbackConfig;
    /**
     * Obtained in onCreate and nulled in onDestroy.
     */
    protected AudioManager audioManager;
    /**
     * Set when a duck request lowered the device music volume, so the next focus gain raises it
     * back once.
     */
    protected boolean volumeDucked;
    /**
     * Set on a transient focus loss when the player was playing; it keeps focus held and makes the
     * next focus gain restart playback.
     */
    protected boolean pausedByFocus;
    private int previousState = 0;
    private final IBinder binder = new LocalBinder();
    /**
     * Set when paused, idle, after headphones are unplugged, or after a seek to another item; the
     * next IDLE or READY state in handlePlaybackStateChange clears it and posts a metadata
     * broadcast.
     */
    private boolean metadataPending = false;
    //Real Time Seek Support
    private boolean awaitingRealTimeSeek = false;
    //Network Changes Receiver
    private ConnectivityManager connectivityManager = null;
    /**
     * Registered for connectivity broadcasts in onCreate and unregistered in onDestroy.
     */
    private NetworkChangeReceiver networkReceiver;
    /**
     * Main-looper handler used to debounce track-selector updates; nulled in onDestroy after its
     * pending callbacks are removed.
     */
    private Handler mainHandler = null;
    //Trigger Track Parameters Updater
    private final Runnable trackParamsUpdater = ExoPlayerService.this::updateTrackSelectorParameters;

    /**
     * Returns the offset added to absolute seek targets. The result is 0 for items with no
     * clipping start, and also while idle, without media or with an empty timeline. Otherwise it
     * is the start of the current period relative to its window, read from
     * Timeline.Period.getPositionInWindowMs.
     */
    private long getPeriodPositionMs() {
        if (currentMedia != null && player != null && player.getPlaybackState() != Player.STATE_IDLE) {
            Timeline ctl = player.getCurrentTimeline();
            if (ctl != null && !ctl.isEmpty()) {
                MediaItem currentMediaItem = player.getCurrentMediaItem();
                if (currentMediaItem != null && currentMediaItem.clippingConfiguration.startPositionMs <= 0) {
                    return 0;
                }
                return ctl.getPeriod(player.getCurrentPeriodIndex(), new Timeline.Period())
                        .getPositionInWindowMs();
            }
        }
        return 0;
    }

    /**
     * Picks WebVTT when the extension taken from the URL's last path segment matches "vtt"
     * ignoring case, and SubRip for every other URL.
     */
    private MediaItem.SubtitleConfiguration buildSubtitleConfiguration(String url) {
        String mimeType;

        String filePath = url.substring(url.lastIndexOf('/') + 1);
        String extension = StringUtils.right(filePath, 3);

        if (extension.equalsIgnoreCase("vtt")) {
            mimeType = MimeTypes.TEXT_VTT;
        } else {
            mimeType = MimeTypes.APPLICATION_SUBRIP;
        }
        return new MediaItem.SubtitleConfiguration.Builder(Uri.parse(url))
                .setMimeType(mimeType)
                .build();
    }

    /**
     * Fallback for media-button intents when no session exists, since onStartCommand only calls it
     * then. It maps the stop, play, pause, next and previous key codes to the service's own
     * methods; intents without the action or the key event are only logged.
     */
    private void handleMediaButton(Intent intent) {
        if(intent != null && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) && intent.hasExtra(Intent.EXTRA_KEY_EVENT)) {
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (keyEvent != null) {
                int keyCode = keyEvent.getKeyCode();
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MEDIA_STOP -> {
                        Log.i(TAG, "handleKeyEvent => stop");
                        stopPlayback(true, false);
                    }
                    case KeyEvent.KEYCODE_MEDIA_PLAY -> {
                        Log.i(TAG, "handleKeyEvent => playStart");
                        playStart();
                    }
                    case KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                        Log.i(TAG, "handleKeyEvent => pause");
                        pausePlayback(true, false);
                    }
                    case KeyEvent.KEYCODE_MEDIA_NEXT -> {
                        Log.i(TAG, "handleKeyEvent => skip next");
                        player.seekToNextMediaItem();
                    }
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                        Log.i(TAG, "handleKeyEvent => skip prev");
                        player.seekToPreviousMediaItem();
                    }
                    // All four seek keys share one path: fast-forward and skip-forward move ahead
                    // by the seekIncrement resource, while rewind and skip-backward move back by
                    // it. With an increment of 15000, a rewind at 40000 ms seeks to 25000 ms.
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
                            KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD,
                            KeyEvent.KEYCODE_MEDIA_REWIND,
                            KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD -> {
                        boolean fastForward = keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                                || keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD;
                        Log.i(TAG, "handleKeyEvent => " + (fastForward ? "fast forward" : "rewind"));
                        // When not playing, the service leaves the foreground but keeps its
                        // notification.
                        if (!isPlaying()) {
                            stopForeground(false);
                        }
                        int seekOffsetMillis = getResources().getInteger(IntResources.seekIncrement);
                        if (canSeek()) {
                            seek(true, fastForward ? seekOffsetMillis : -seekOffsetMillis);
                        }
                    }
                }
            }
        }else{
            Log.e(TAG,"Can't handle key event here...");
        }
    }

    /**
     * Reacts to connectivity broadcasts by rescheduling the track-selector update one second
     * ahead. Because the pending runnable is removed first, a burst of broadcasts results in a
     * single update 1000 ms after the last one.
     */
    class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (isNetworkConnected()) {
                mainHandler.removeCallbacks(trackParamsUpdater);
                mainHandler.postDelayed(trackParamsUpdater, 1000);
            }
        }
    }

    /**
     * Both network probes return false when no ConnectivityManager is available, which leaves the
     * bitrate cap off.
     */
    private boolean isNetworkMetered() {
        if (connectivityManager == null) {
            return false;
        }
        return connectivityManager.isActiveNetworkMetered();
    }

    private boolean isOnMobileNetwork() {
        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * @return Returns whether the network is connected or not.
     */
    private boolean isNetworkConnected() {
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }


    /**
     * Drops repeated callbacks that carry the same playWhenReady and state, and records the old
     * pair in the previous* fields. It dispatches the change before storing the new pair, so
     * during handlePlaybackStateChange the fields still hold the old values while the arguments
     * carry the new ones.
     */
    private void updatePlaybackState(boolean _playWhenReady, int _playbackState) {
        if (playWhenReady == _playWhenReady && playbackState == _playbackState) {
            return;
        }

        if (previousState != playbackState) {
            previousState = playbackState;
        }

        if (previousPlayWhenReady != playWhenReady) {
            previousPlayWhenReady = playWhenReady;
        }

        handlePlaybackStateChange(_playWhenReady, _playbackState);
        playWhenReady = _playWhenReady;
        playbackState = _playbackState;
    }

    /**
     * Starts or resumes playback according to the player's state. IDLE prepares using whatever
     * needsPrepare already holds. READY on the same URI as playingMedia only seeks to a changed
     * stored position and resumes. READY on a different item, BUFFERING and ENDED force a full
     * reprepare.
     */
    private void playAudio(boolean playWhenReady) {
        Log.i(TAG, "called playAudio: " + currentMedia + " (" + player.getPlaybackState() + ")");
        switch (player.getPlaybackState()) {
            case Player.STATE_IDLE -> {
                preparePlayer(playWhenReady);
            }
            case Player.STATE_READY -> {
                // Resume path: the URI is the same and the media is seekable, so the loaded source
                // is reused instead of being prepared again.
                if (currentMedia != null && playingMedia != null && currentMedia.seekable
                        && StringUtils.equals(currentMedia.uri, playingMedia.uri)) {
                    if (currentMedia.positionMs != playingMedia.positionMs) {
                        try {
                            long totalDuration = getDuration();
                            // Clamps the target to a known duration. With a duration of 60000 and
                            // a stored position of 75000 it seeks to 60000; with an unknown
                            // duration (0) it seeks to 75000 as is.
                            long seekTo = totalDuration > 0 ? Math.min(totalDuration, currentMedia.positionMs) : currentMedia.positionMs;
                            player.seekTo(seekTo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Playback only resumes when audio focus is granted; otherwise the player is
                    // left as it was.
                    if (requestAudioFocus()) {
                        player.setPlayWhenReady(playWhenReady);
                        seekToRealTime(currentMedia.realTimeMs);
                        playingMedia = currentMedia;
                        currentMedia.playbackPosition = currentMedia.positionMs;
                        if(mediaSession != null) {
                            mediaSession.setActive(true);
                            if(currentMedia.metadata != null){
                                setMediaSessionMetadata(currentMedia.metadata.title,currentMedia.metadata.artist,currentMedia.metadata.cover,canSeek());
                            }
                        }
                    }
                    return;
                }
                // A different item: seekable media is rewound to 0 before the new source is set.
                if (currentMedia != null && currentMedia.seekable) {
                    player.seekTo(0);
                }
                needsPrepare = true;
                preparePlayer(playWhenReady);
            }
            // While buffering or after the end, the source is set and prepared again rather than
            // resumed.
            case Player.STATE_BUFFERING, Player.STATE_ENDED -> {
                Log.i(TAG, "called playInternal in playing state => call stop, set state to playStart after stopping and return");
                needsPrepare = true;
                preparePlayer(playWhenReady);
            }
            default -> Log.i(TAG, "playInternal called in state '" + player.getPlaybackState() + "' => do nothing");
        }
    }

    /**
     * Creates the player if needed, then requires audio focus before doing anything else. The
     * media item is set and prepared only when needsPrepare is true; after that, playWhenReady,
     * any pending wall-clock seek and the speed are applied. The media's own speed is used only
     * when it is above 1.0: 1.5 plays at 1.5, while 0.75 falls back to playbackConfig.speed, which
     * is 1.0 by default.
     */
    private void preparePlayer(boolean playWhenReady) {
        ensurePlayer();

        if (currentMedia != null) {
            Log.d(TAG, "called preparePlayer: " + currentMedia + " (" + player.getPlaybackState() + ")");
        } else {
            Log.e(TAG, "called preparePlayer: null (" + player.getPlaybackState() + ")");
        }
        if (!requestAudioFocus()) {
            return;
        }
        if (currentMedia != null) {
            if (needsPrepare) {
                prepareMediaSource();
                needsPrepare = false;
            }
            player.setPlayWhenReady(playWhenReady);
            seekToRealTime(currentMedia.realTimeMs);
            setPlaybackSpeed(currentMedia.playbackSpeed > 1.0f ? currentMedia.playbackSpeed : playbackConfig.speed);
            if(mediaSession != null){
                mediaSession.setActive(true);
            }
            playingMedia = currentMedia;
        }
    }

    /**
     * Saves the current position into currentMedia.positionMs before releasing, so a later prepare
     * can resume there.
     */
    private void releasePlayer() {
        if (player == null) {
            return;
        }

        if (currentMedia != null) {
            currentMedia.positionMs = (int) getCurrentPosition();
        }

        player.release();
        player = null;
    }

    /**
     * Translates a player state change into session state, listener callbacks and metadata
     * broadcasts. The listener list is copied first, so callbacks may register or unregister
     * listeners while they are being notified.
     */
    private void handlePlaybackStateChange(boolean playWhenReady, int playbackState) {
        final List<StreamListener> listeners = new ArrayList<>(this.listeners);

        switch (playbackState) {
            case Player.STATE_BUFFERING -> {
                Log.d(TAG, "entered player state STATE_BUFFERING");
                setMediaSessionPlaybackState(PlaybackStateCompat.STATE_BUFFERING);
                for (StreamListener listener : listeners) {
                    listener.onStreamBuffering();
                }
            }
            // On ENDED, the final position and duration are stored so the completed broadcast can
            // report them. The session is deactivated and needsPrepare is set so the next play
            // reloads the source. The service leaves the foreground but keeps its notification.
            case Player.STATE_ENDED -> {
                Log.d(TAG, "entered player state STATE_ENDED");
                if (currentMedia != null) {
                    currentMedia.playbackPosition = getCurrentPosition();
                    currentMedia.playbackDuration = getDuration();
                }
                if(mediaSession != null){
                    mediaSession.setActive(false);
                }
                needsPrepare = true;
                for (StreamListener listener : listeners) {
                    listener.onStreamComplete();
                }
                abandonAudioFocus();
                stopForeground(false);

                // The completed broadcast is posted to the main looper, so it is sent after this
                // callback returns.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        broadcastMetadata(true);
                    }
                });
                setMediaSessionPlaybackState(PlaybackStateCompat.STATE_STOPPED);
            }
            case Player.STATE_IDLE -> {
                Log.d(TAG, "entered player state STATE_IDLE");
                setMediaSessionPlaybackState(PlaybackStateCompat.STATE_STOPPED);
                // A metadata update requested while paused or stopped is flushed here, once.
                if (metadataPending) {
                    metadataPending = false;
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshMetadataBroadcast();
                        }
                    });
                }
            }
            case Player.STATE_READY -> {
                Log.d(TAG, "entered player state STATE_READY with playWhenReady " + playWhenReady);

                // Reaching READY while playing counts as a successful connection, so the retry
                // counter starts over. onStreamStart is posted and reads the live listener list
                // when it runs, unlike the pause callback, which is delivered immediately from the
                // snapshot.
                if (playWhenReady) {
                    reconnectAttempts = 0;
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (StreamListener listener : new ArrayList<>(ExoPlayerService.this.listeners)) {
                                listener.onStreamStart();
                            }
                        }
                    });
                } else {
                    for (StreamListener listener : listeners) {
                        listener.onStreamPause();
                    }
                }
                // READY is where the duration becomes known, so session metadata is refreshed here
                // to carry it.
                if(currentMedia.metadata != null) {
                    if(mediaSession != null){
                        mediaSession.setActive(true);
                    }
                    setMediaSessionMetadata(currentMedia.metadata.title,currentMedia.metadata.artist,currentMedia.metadata.cover,canSeek());
                }
                if (playWhenReady) {
                    setMediaSessionPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                } else {
                    setMediaSessionPlaybackState(PlaybackStateCompat.STATE_PAUSED);
                }
                currentMedia.playbackDuration = getDuration();

                if (metadataPending) {
                    metadataPending = false;
                    currentMedia.playbackDuration = getDuration();
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshMetadataBroadcast();
                        }
                    });
                }
            }
        }
    }

    // keeps the audio focus while paused by a transient focus loss
    private void abandonAudioFocus() {
        // Focus is released only when playback was not paused by a transient loss. Keeping it lets
        // onAudioFocusChange receive the later AUDIOFOCUS_GAIN that restarts playback.
        if (!pausedByFocus) {
            audioManager.abandonAudioFocus(this);
        }
    }

    /**
     * Sends a regular, not completed, metadata broadcast with updateControls set.
     */
    private void refreshMetadataBroadcast() {
        broadcastMetadata(false);
    }

    private void broadcastMetadata(boolean completed) {
        sendMetadataBroadcast(true, null, false, completed);
    }

    /**
     * Builds an explicit intent to the media's serviceClass and sends it with sendBroadcast. The
     * intent carries the current position and duration, the live, seek, playing, completion and
     * playlist flags, and any extras from the caller. Nothing is sent unless the current media,
     * its serviceClass and the player all exist; exceptions while building or sending are only
     * printed.
     */
    private void sendMetadataBroadcast(boolean updateControls, @Nullable String prevItem, boolean dontUpdateProgress, boolean completed) {
        // update Metadata
        if (currentMedia != null && currentMedia.serviceClass != null && player != null) {
            try {
                Intent metadataIntent = new Intent(getApplicationContext(), currentMedia.serviceClass);
                metadataIntent.setAction("com.pelrivo.mediaplayer.update.METADATA");
                if (currentMedia.extras != null) {
                    metadataIntent.putExtras(currentMedia.extras);
                }
                metadataIntent.putExtra("playbackPos", getCurrentPosition());
                metadataIntent.putExtra("playbackLen", getDuration());
                metadataIntent.putExtra("isLive", player.isCurrentMediaItemLive());
                metadataIntent.putExtra("canSeek", canSeek());
                metadataIntent.putExtra("isPlaying", player.isPlaying());
                metadataIntent.putExtra("isCompleted", completed);
                metadataIntent.putExtra("hasPlaylist", player.getMediaItemCount() > 1);
                metadataIntent.putExtra("updateControls", updateControls);
                if (mediaSession != null) {
                    metadataIntent.putExtra("mediaSessionActive", mediaSession.isActive());
                }
                // The previous item's id is added only when non-empty, which onMediaItemTransition
                // arranges only for a real change of item.
                if(StringUtils.isNotEmpty(prevItem)){
                    metadataIntent.putExtra("recentPlayedMediaItemId",prevItem);
                }
                // Suppression of progress and notification updates is requested only while the
                // player is idle.
                if (dontUpdateProgress && player.getPlaybackState() == Player.STATE_IDLE) {
                    metadataIntent.putExtra("dontUpdateProgressAndNotification", true);
                }

                // For a completed track, the position and length stored when STATE_ENDED was
                // handled overwrite the live values put above.
                if (completed) {
                    // track has ended
                    metadataIntent.putExtra("playbackPos",currentMedia.getPlaybackPosition());
                    metadataIntent.putExtra("playbackLen", currentMedia.getPlaybackDuration());
                }
                Log.i(TAG,"Sending Metadata Broadcast to App (" + updateControls + ") :: com.pelrivo.mediaplayer.update.METADATA");
                sendBroadcast(metadataIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pushes title, artist and cover into the session. The duration key gets the real duration
     * only when seeking is possible and the media has a duration, and -1 otherwise. A null cover
     * leaves any bitmaps set earlier in the reused builder.
     */
    private void setMediaSessionMetadata(String title,String artist,Bitmap cover, boolean needsSeek) {
        if(mediaSession != null && currentMedia != null){
            Log.d(TAG,"setMediaSessionMetadata :: " + title + " - " + artist + " (canSeek? :: " + needsSeek +  ") -> Cover : " + cover);
            if(metaDataBuilder == null){
                metaDataBuilder = new MediaMetadataCompat.Builder();
            }
            metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, artist);
            if (cover != null) {
                metaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, cover);
                metaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, cover);
                metaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, cover);
            }
            if(needsSeek && currentMedia.hasDuration) {
                metaDataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, getDuration());
            } else {
                metaDataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1);
            }
            mediaSession.setMetadata(metaDataBuilder.build());
        }
    }

    /**
     * Publishes a session state whose action set depends on the media. Live streams offer
     * play/pause, play and stop; other media offer play/pause, play and pause. Skip buttons are
     * added when playlistControls is on, or otherwise when the player holds more than one item.
     * When seeking is possible, SEEK_TO is added if the media has a duration, and non-live streams
     * also get fast-forward, rewind and two custom actions handled in
     * MediaSessionCallback.onCustomAction.
     */
    private void setMediaSessionPlaybackState(int playbackState) {
        if (mediaSession != null && currentMedia != null) {
            Log.d(TAG, "setMediaSessionPlaybackState :: " + playbackState);
            final long availableActions = PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
            // Position is reported as -1 (unknown) unless a player exists, the duration is
            // non-negative and the media has a duration.
            long currentPosition = player != null && getDuration() >= 0 && currentMedia.hasDuration ? getCurrentPosition() : -1;
            boolean isLive = isLiveStream();
            boolean canSeek = canSeek();
            long actions;
            if (isLive) {
                actions = PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_STOP;
            } else {
                actions = PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_PAUSE;
            }
            if(!currentMedia.playlistControls){
                if(player != null && player.getMediaItemCount() > 1) {
                    actions |= availableActions;
                }
            }else{
                actions |= availableActions;
            }
            if(canSeek && currentMedia.hasDuration){
                actions |= PlaybackStateCompat.ACTION_SEEK_TO;
            }
            stateBuilder = new PlaybackStateCompat.Builder();
            // Publishes the current player speed alongside the position.
            float playbackSpeed = player != null ? player.getPlaybackParameters().speed : 1.0f;

            stateBuilder.setState(playbackState, currentPosition, playbackSpeed);
            if (canSeek && !isLive) {
                actions |= PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_REWIND;
                // add rewind
                stateBuilder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder("com.pelrivo.mediasession.action.rewind",
                        "Rewind", Icons.rewind).build());
                //add fast forward
                stateBuilder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder("com.pelrivo.mediasession.action.fastfwd",
                        "Forward", Icons.fastForward).build());
            }
            stateBuilder.setActions(actions);
            mediaSession.setPlaybackState(stateBuilder.build());
        }
    }

    /**
     * Rejects zero or negative speeds. Otherwise it keeps the current pitch, changes the speed,
     * and republishes the session state so its speed matches. Returns false when there is no
     * player.
     */
    private boolean setPlaybackSpeed(float speed) {
        if (speed <= 0) {
            Log.e(TAG,"Invalid Playback Speed");
            return false;
        }

        if(player != null){
            PlaybackParameters pp = player.getPlaybackParameters();
            PlaybackParameters newPP = new PlaybackParameters(speed, pp.pitch);
            player.setPlaybackParameters(newPP);
            if(mediaSession != null && stateBuilder != null){
                PlaybackStateCompat ps = stateBuilder.build();
                // The last state code is reused only when the last built state wraps a framework
                // PlaybackState; the new state then reads the speed from the player.
                if(ps.getPlaybackState() instanceof PlaybackState)
                    setMediaSessionPlaybackState(((PlaybackState) ps.getPlaybackState()).getState());
            }
            return true;
        }
        return false;
    }

    /**
     * Rejects null, so getSessionToken can only hand out a real token.
     */
    private void setSessionToken(MediaSessionCompat.Token token) {
        if (token == null) {
            throw new IllegalArgumentException("Session token may not be null.");
        }
        sessionToken = token;
    }

    /**
     * Returns null once the session has been released in onTaskRemoved or onDestroy, even though
     * the cached token is still held.
     */
    @Nullable
    public MediaSessionCompat.Token getSessionToken() {
        if (mediaSession != null) {
            return sessionToken;
        } else {
            return null;
        }
    }

    /**
     * Routes MediaSessionCompat commands to the service's pause, play, seek, skip and stop
     * methods; each override still calls super afterwards.
     */
    private class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onCustomAction(final @Nullable String action,
                                   final @Nullable Bundle extras) {
            Log.i(TAG, "MediaSessionCallback <-> onCustomAction :: " + action);
            // Custom actions are the rewind and fast-forward buttons added in
            // setMediaSessionPlaybackState.
            if (StringUtils.equals(action, "com.pelrivo.mediasession.action.fastfwd")) {
                onFastForward();
            } else if (StringUtils.equals(action, "com.pelrivo.mediasession.action.rewind")) {
                onRewind();
            }
            super.onCustomAction(action, extras);
        }

        /**
         * Moves ahead by the seekIncrement resource when seeking is allowed; outside playback, the
         * service first leaves the foreground but keeps its notification.
         */
        @Override
        public void onFastForward() {
            Log.i(TAG, "MediaSessionCallback <-> onFastForward");
            if (!isPlaying()) {
                stopForeground(false);
            }
            int seekOffsetMillis = getResources().getInteger(IntResources.seekIncrement);
            if (canSeek()) {
                seek(true, seekOffsetMillis);
            }
            super.onFastForward();
        }

        /**
         * Only logs the key code; dispatch to onPlay, onPause and the other callbacks is left to
         * the base implementation.
         */
        @Override
        public boolean onMediaButtonEvent(final @Nullable Intent mediaButtonEvent) {
            Log.i(TAG, "MediaSessionCallback <-> onMediaButtonEvent :: " + mediaButtonEvent.getAction());
            KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if(event != null){
                Log.w(TAG,"Key Event Code :: " + event.getKeyCode());
            }else{
                Log.w(TAG,"KeyEvent is null");
            }
            return super.onMediaButtonEvent(mediaButtonEvent);
        }

        @Override
        public void onPause() {
            Log.i(TAG, "MediaSessionCallback <-> onPause");
            pausePlayback(true, false);
            super.onPause();
        }

        @Override
        public void onPlay() {
            Log.i(TAG, "MediaSessionCallback <-> onPlay");
            playStart();
            super.onPlay();
        }

        @Override
        public void onPlayFromMediaId(final @Nullable String mediaId,
                                      final @Nullable Bundle extras) {
            Log.i(TAG, "MediaSessionCallback <-> onPlayFromMediaId :: " + mediaId);
            super.onPlayFromMediaId(mediaId, extras);
        }

        @Override
        public void onPlayFromSearch(final @Nullable String query, final @Nullable Bundle extras) {
            Log.i(TAG, "MediaSessionCallback <-> onPlayFromSearch ");
            super.onPlayFromSearch(query, extras);
        }

        @Override
        public void onPrepare() {
            Log.i(TAG, "MediaSessionCallback <-> onPrepare");
            super.onPrepare();
        }

        @Override
        public void onRewind() {
            Log.i(TAG, "MediaSessionCallback <-> onRewind");
            if (!isPlaying()) {
                stopForeground(false);
            }
            int seekOffsetMillis = getResources().getInteger(IntResources.seekIncrement);
            if (canSeek()) {
                seek(true, -seekOffsetMillis);
            }
            super.onRewind();
        }

        /**
         * Session seek positions are absolute: seek adds the current period offset, and the long
         * position is narrowed to int.
         */
        @Override
        public void onSeekTo(long pos) {
            Log.i(TAG, "MediaSessionCallback <-> onSeekTo :: " + pos);
            seek(false, (int) pos);
            super.onSeekTo(pos);
        }

        @Override
        public void onSkipToNext() {
            Log.i(TAG, "MediaSessionCallback <-> onSkipToNext");
            skipToNext();
            super.onSkipToNext();
        }

        @Override
        public void onSkipToPrevious() {
            Log.i(TAG, "MediaSessionCallback <-> onSkipToPrevious");
            skipToPrevious();
            super.onSkipToPrevious();
        }

        @Override
        public void onStop() {
            Log.i(TAG, "MediaSessionCallback <-> onStop");
            stopPlayback(true, false);
            super.onStop();
        }
    }

    /**
     * When the pause action arrives by local broadcast, pauses playback and leaves the foreground
     * while keeping the notification; other actions are ignored.
     */
    private final BroadcastReceiver mPlayerControlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e(TAG, "mPlayerControlReceiver intent NULL");
                return;
            }

            Log.d(TAG, "onReceive :: " + intent.getAction() + " Package :: " + intent.getPackage());
            if (StringUtils.equals("com.pelrivo.mediaplayer.state.pause", intent.getAction())) {
                pausePlayback(true, false);
            }
        }
    };
    /**
     * Applies the title, artist and cover URL sent by local broadcast. The new metadata starts
     * with the fallback cover as its image and goes to the session at once. Then either an
     * ArtworkLoader fetches the real cover in the background or, when there is no URL,
     * updateMetadata stores the metadata. Nothing happens unless the player, the session, the
     * current media and its metadata all exist.
     */
    private final BroadcastReceiver mMetadataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e(TAG, "mMetadataReceiver intent NULL");
                return;
            }
            Log.d(TAG, "onReceive :: " + intent.getAction() + " Package :: " + intent.getPackage());
            if (StringUtils.isSame("com.pelrivo.mediasession.metadata.update",intent.getAction())) {
                if(player != null && mediaSession != null){
                    if(currentMedia != null && currentMedia.metadata != null){
                        String metaTitle = intent.getStringExtra("metaTitle");
                        String metaArtist = intent.getStringExtra("metaArtist");
                        String metaCoverUrl = intent.getStringExtra("metaCover");
                        TrackMetadata metadata = new TrackMetadata(metaTitle, metaArtist, metaCoverUrl,currentMedia.metadata.fallbackCover,currentMedia.metadata.fallbackCover,false);
                        currentMedia.setMetadata(metadata);
                        setMediaSessionMetadata(metadata.title,metadata.artist,metadata.cover,canSeek());
                        if(StringUtils.isNotEmpty(metadata.coverUrl)){
                            new ArtworkLoader(ExoPlayerService.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]{metadata.coverUrl});
                        }else{
                            updateMetadata(metadata);
                        }
                    }else{
                        Log.e(TAG,"CurrentMediaInfos or it's Metadata is NULL, can't update Metadata...");
                    }
                }else{
                    Log.e(TAG,"PLAYER or MEDIA SESSION is NULL, can't update Metadata...");
                }
            }
        }
    };

    /**
     * Stores the builder on the current media. If the media had no notification yet, one is built
     * from the builder so startForegroundNotification has something to show. Ignored when no media
     * is set.
     */
    public void setNotificationBuilder(NotificationCompat.Builder builder){
        if (currentMedia != null) {
            if (currentMedia.customNotification == null) {
                currentMedia.customNotification = builder.build();
            }
            currentMedia.setNotificationBuilder(builder);
        }
    }

    // retries preparing the player after a reconnect delay
    Handler retryHandler = new Handler(new Handler.Callback() {
        // Every message, whatever its what value, retries preparePlayer(true); only what=1 is ever
        // sent, checked or removed. The handler is created without a looper, so it uses the looper
        // of the thread that constructs the service.
        @Override
        public boolean handleMessage(Message message) {
            preparePlayer(true);
            return false;
        }
    });
    /**
     * Count of consecutive reconnect tries; reset when playback reaches READY while playing, or
     * after giving up.
     */
    private int reconnectAttempts;

    /**
     * Handles a playback failure. Seekable media first saves its current position, if positive, so
     * the retry resumes there. Only HTTP open and read failures are retried: tries 1 through 10
     * report buffering and schedule preparePlayer in 5 seconds, replacing any pending retry, while
     * the 11th resets the counter and reports the error. Returns true for those two failure types,
     * so onPlayerError skips its own error callbacks; every other exception returns false.
     */
    private boolean tryReconnect(Exception exception) {
        reconnectAttempts++;
        if (getCurrentMedia() != null && getCurrentMedia().seekable) {
            try {
                long pos = player.getCurrentPosition();
                if (pos > 0) {
                    if (getCurrentMedia() != null) {
                        getCurrentMedia().setPositionMs((int) pos);
                    }
                }
            } catch (Exception e) {
                Log.e("ExoPlayerService", e.getMessage());
            }
        }
        if (exception instanceof HttpDataSource.HttpDataSourceException) {
            int type = ((HttpDataSource.HttpDataSourceException) exception).type;
            if (type == HttpDataSource.HttpDataSourceException.TYPE_OPEN
                    || type == HttpDataSource.HttpDataSourceException.TYPE_READ) {
                if (reconnectAttempts <= 10) {
                    Log.d(TAG, "tryReconnect - reconnectTryCount:" + reconnectAttempts);
                    for (StreamListener listener : new ArrayList<>(listeners)) {
                        listener.onStreamBuffering();
                    }
                    retryHandler.removeMessages(1);
                    retryHandler.sendEmptyMessageDelayed(1, 5 * 1000);
                } else {
                    reconnectAttempts = 0;
                    for (StreamListener listener : new ArrayList<>(listeners)) {
                        listener.onStreamError(exception);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a media item whose clipping start is the stored position.
     */
    private MediaItem toMediaItem(MediaInfo media) {
        return buildMediaItem(media, true);
    }

    /**
     * Returns null for an empty URI. The MediaInfo itself is set as the tag and its uniqueId as
     * the media id; onMediaItemTransition reads the tag back to find the new item's MediaInfo. For
     * non-negative positions, a clipping configuration relative to the live window is added,
     * carrying the start position only when start is true. prepareMediaSource passes false and
     * hands the position to setMediaItem instead.
     */
    private MediaItem buildMediaItem(MediaInfo media, boolean start) {
        if (StringUtils.isEmpty(media.uri)) {
            return null;
        }
        MediaItem.Builder builder = new MediaItem.Builder()
                .setUri(media.uri)
                .setTag(media)
                .setMediaId(media.uniqueId);

        if (media.positionMs >= 0) {
            MediaItem.ClippingConfiguration.Builder cvb = new MediaItem.ClippingConfiguration.Builder();
            cvb.setRelativeToLiveWindow(true);
            if (start) {
                cvb.setStartPositionMs(media.positionMs);
            }
            builder.setClippingConfiguration(cvb.build());
        }

        if (media.metadata != null) {
            builder.setMediaMetadata(new MediaMetadata.Builder()
                    .setTitle(media.metadata.title).build());
        }
        // A subtitle track is attached only when a subtitle URL is present.
        if (StringUtils.isNotEmpty(media.subtitleUrl)) {
            builder.setSubtitleConfigurations(Collections.singletonList(buildSubtitleConfiguration(media.subtitleUrl)));
        }
        return builder.build();
    }

    /**
     * Uses the media's user agent, or the system "http.agent" property when it has none. Wrapping
     * the HTTP factory in DefaultDataSource lets non-HTTP URIs, such as files and content URIs, go
     * through the same factory.
     */
    private void createMediaSourceFactory() {
        String userAgent = currentMedia != null ? currentMedia.getUserAgent() : null;
        if (StringUtils.isEmpty(userAgent)) {
            userAgent = System.getProperty("http.agent");
        }
        Log.d(TAG, "User-Agent :: " + userAgent);

        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
        dataSourceFactory.setUserAgent(userAgent);

        DefaultDataSource.Factory finalDataSourceFactory = new DefaultDataSource.Factory(this, dataSourceFactory);
        mediaSourceFactory = new DefaultMediaSourceFactory(finalDataSourceFactory);
    }

    /**
     * Starts from default parameters and caps audio bitrate only when the media sets a positive
     * maxAudioBitrate and the active network is mobile or metered. The default of
     * Integer.MIN_VALUE means no cap.
     */
    private void initTrackSelector() {
        trackSelector = new DefaultTrackSelector(this);
        DefaultTrackSelector.ParametersBuilder parametersBuilder = new DefaultTrackSelector.ParametersBuilder(this);
        if (currentMedia != null && currentMedia.maxAudioBitrate > 0 && (isOnMobileNetwork() || isNetworkMetered())) {
            parametersBuilder.setMaxAudioBitrate(currentMedia.maxAudioBitrate);
        }
        trackSelector.setParameters(parametersBuilder);
    }

    /**
     * Removing before adding keeps the media's analytics listener registered only once, even when
     * prepareMediaSource runs repeatedly.
     */
    private void updateAnalyticsListener() {
        if(currentMedia != null && currentMedia.analyticsListener != null){
            player.removeAnalyticsListener(currentMedia.analyticsListener);
            player.addAnalyticsListener(currentMedia.analyticsListener);
        }
    }


    /**
     * Re-evaluates the bitrate cap after connectivity changes. On a mobile or metered network with
     * a positive cap, it applies the cap only if the current value differs. In every other case it
     * resets the selector to defaults, dropping any cap set earlier. Does nothing without current
     * media or a player.
     */
    private void updateTrackSelectorParameters() {
        if (currentMedia == null || player == null) {
            Log.w(TAG, "updateTrackSelectorParameters");
            return;
        }
        Log.d(TAG, "updateTrackSelectorParameters");
        if (trackSelector == null) {
            initTrackSelector();
        }
        if (currentMedia != null && currentMedia.maxAudioBitrate > 0 && (isOnMobileNetwork() || isNetworkMetered())) {
            if (trackSelector.getParameters().maxAudioBitrate != currentMedia.maxAudioBitrate) {
                DefaultTrackSelector.Parameters.Builder parametersBuilder = trackSelector.buildUponParameters();
                parametersBuilder.setMaxAudioBitrate(currentMedia.maxAudioBitrate);
                trackSelector.setParameters(parametersBuilder);
            }
        } else {
            DefaultTrackSelector.ParametersBuilder parametersBuilder = new DefaultTrackSelector.ParametersBuilder(this);
            trackSelector.setParameters(parametersBuilder);
        }
    }

    /**
     * Creates the player once, wiring in the source factory, the track selector, a network wake
     * lock, pausing when audio becomes noisy, and this service as listener, and marks it as
     * needing preparation. Each call re-attaches the media's player and control views and
     * refreshes the bitrate cap, so it also runs after the current media changes.
     */
    private void ensurePlayer() {
        if (player == null) {
            createMediaSourceFactory();
            initTrackSelector();
            ExoPlayer.Builder builder = new ExoPlayer.Builder(this);
            if (mediaSourceFactory != null) {
                builder.setMediaSourceFactory(mediaSourceFactory);
            }
            if (trackSelector != null) {
                builder.setTrackSelector(trackSelector);
            }
            player = builder.build();
            player.setWakeMode(C.WAKE_MODE_NETWORK);
            player.setHandleAudioBecomingNoisy(true);
            player.addListener(this);
            needsPrepare = true;
        }
        if (currentMedia != null && currentMedia.playerView != null) {
            currentMedia.playerView.setPlayer(player);
        }
        if(currentMedia != null && currentMedia.controlView != null){
            currentMedia.controlView.setPlayer(player);
        }
        if (currentMedia != null && currentMedia.maxAudioBitrate > 0) {
            updateTrackSelectorParameters();
        }
    }

    /**
     * Replaces the player's items with the playlist entries in order; an empty playlist leaves the
     * player's current items untouched.
     */
    private void setupMediaItems() {
        if (player != null && playlist != null) {
            List<MediaItem> mediaItems = new ArrayList<>();
            for (MediaInfo mediaInfo : playlist) {
                mediaItems.add(toMediaItem(mediaInfo));
            }
            if(mediaItems.size() > 0){
                player.setMediaItems(mediaItems);
            }
        }
    }

    /**
     * Sets up the lists, handlers, system services, connectivity receiver and media session. The
     * session gets this service's callback, and the receivers for metadata and pause actions are
     * registered with LocalBroadcastManager, which delivers only broadcasts sent within this
     * process.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "ExoPlayerService created");

        listeners = new ArrayList<>();
        playlist = new ArrayList<>();

        mainHandler = new Handler(Looper.getMainLooper());
        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        networkReceiver = new NetworkChangeReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);
        frameListeners = new CopyOnWriteArrayList<>();
        mediaSession = new MediaSessionCompat(this, TAG);
        mediaSession.setMediaButtonReceiver(null);
        setSessionToken(mediaSession.getSessionToken());
        mediaSession.setCallback(new MediaSessionCallback());
        setMediaSessionPlaybackState(PlaybackStateCompat.STATE_NONE);
        playbackConfig = new PlaybackConfig.PlaybackConfigBuilder().build();
        // Receive Player Controls Intent
        LocalBroadcastManager.getInstance(this).registerReceiver(mMetadataReceiver,new IntentFilter("com.pelrivo.mediasession.metadata.update"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mPlayerControlReceiver,new IntentFilter("com.pelrivo.mediaplayer.state.pause"));
    }

    /**
     * Returns the local binder. When the bind intent carries a Notification under
     * KEY_CUSTOM_NOTIFICATION, the service enters the foreground with it as notification 1.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.w(TAG, "inside onBind()");
        if(intent != null) {
            if(intent.getParcelableExtra(KEY_CUSTOM_NOTIFICATION) != null && intent.getParcelableExtra(KEY_CUSTOM_NOTIFICATION) instanceof Notification) {
                startForeground(1, (Notification) intent.getParcelableExtra(KEY_CUSTOM_NOTIFICATION));
            }
        }
        return binder;
    }

    /**
     * Enters the foreground when media is set, then passes the intent to the session, which turns
     * media button key events into MediaSessionCallback calls. Without a session,
     * handleMediaButton interprets the intent directly.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand()");
        if(currentMedia != null) {
            startForegroundNotification();
        }
        if(mediaSession != null) {
            MediaButtonReceiver.handleIntent(mediaSession, intent);
        }else{
            handleMediaButton(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * When the app's task is removed, notification 1 is cancelled, the service stops itself and
     * the session is released; later calls find mediaSession null.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
        stopSelf();
        if(mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
        }
        mediaSession = null;
    }


    /**
     * Needs current media that already has a notification. A stored builder is rebuilt first, so
     * the notification shown reflects later builder changes. Uses id 1, the same id that
     * onTaskRemoved cancels.
     */
    private void startForegroundNotification(){
        if(currentMedia == null){
            Log.e(TAG,"CurrentMediaInfos is null, So here we will not startForeground()");
            return;
        }
        if(currentMedia.customNotification != null){
            Log.w(TAG,"inside startForeground with custom Notification");
            if(currentMedia.notificationBuilder != null){
                currentMedia.customNotification = currentMedia.notificationBuilder.build();
            }
            startForeground(1, currentMedia.customNotification);
            return;
        }
        Log.e(TAG,"Neither CustomNotification nor NotificationInfo set -> Could not start as Foreground Service");
    }

    /**
     * Tears down in dependency order. Pending reconnects are removed first so no prepare runs on a
     * released player; then playback is stopped and the player released, which saves its position.
     * After that the debounced track update, the receivers, audio focus and the session are
     * dropped.
     */
    @Override
    public void onDestroy() {
        Log.w(TAG, "onDestroy()");

        retryHandler.removeMessages(1);
        if (player != null) {
            if (player.isPlaying()) {
                stopPlayback(true, false);
            }
            releasePlayer();
        }

        mainHandler.removeCallbacks(trackParamsUpdater);
        mainHandler = null;

        if(networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
        connectivityManager = null;
        trackSelector = null;
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }
        audioManager = null;
        playbackConfig = null;
        playlist.clear();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMetadataReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPlayerControlReceiver);

        if(mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
        }
        mediaSession = null;

    }

    /**
     * Handles only the start of playback: stored progress is refreshed, the session is marked
     * playing and a metadata broadcast is sent. Stopping is handled by the state callbacks.
     */
    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        Log.d(TAG, "onIsPlayingChanged :: " + isPlaying);
        if (isPlaying) {
            if(currentMedia != null){
                currentMedia.playbackPosition = getCurrentPosition();
                currentMedia.playbackDuration = getDuration();
            }
            setMediaSessionPlaybackState(PlaybackStateCompat.STATE_PLAYING);
            refreshMetadataBroadcast();
        }
    }

    /**
     * Runs when the player moves to another item. It takes the new item's MediaInfo from the item
     * tag and tells listeners. It carries the previous media's notification and builder over to
     * the new media, and makes the new media both current and playing. The old item's id is sent
     * along in the metadata broadcast; an automatic transition first marks the old item as played
     * to its full duration.
     */
    @Override
    public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
        if (player != null) {
            MediaItem currentMI = player.getCurrentMediaItem();
            if(currentMI != null && playlist.size() > 0 && currentMI.localConfiguration != null) {
                MediaItem updatedMediaItem = currentMI.buildUpon().build();
                MediaInfo updatedMediaInfos = null;
                if(updatedMediaItem.localConfiguration != null && updatedMediaItem.localConfiguration.tag instanceof MediaInfo){
                    updatedMediaInfos = ((MediaInfo) updatedMediaItem.localConfiguration.tag);
                }

                for (StreamListener listener : new ArrayList<>(listeners)) {
                    listener.onMediaItemTransition(updatedMediaItem,updatedMediaInfos);
                }

                Log.w(TAG,"onMediaItemTransition :: " + currentMI.mediaMetadata.title);
                Log.w(TAG,"MediaItemTransitionReason :: " + reason);
                // The notification is read from the outgoing media before currentMedia is
                // replaced, since startForegroundNotification reads it from the current media.
                Notification previous = null;
                NotificationCompat.Builder curNB = null;
                if(currentMedia != null) {
                    if(currentMedia.notificationBuilder != null){
                        curNB = currentMedia.notificationBuilder;
                        previous = currentMedia.notificationBuilder.build();
                    }else{
                        previous = currentMedia.getNotification();
                    }
                }

                String recentlyPlayedMediaItemId = null;
                if(currentMedia != null) {
                    if(reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
                        currentMedia.playbackPosition = currentMedia.playbackDuration;
                    }
                    recentlyPlayedMediaItemId = currentMedia.uniqueId;
                    Log.d(TAG,"Recent Media Infos :: " + currentMedia.metadata.title + " ==> " + recentlyPlayedMediaItemId);
                    Log.d(TAG,"Recently Played Media Progress :: " + currentMedia.playbackPosition + " Duration :: " + currentMedia.playbackDuration);
                }
                MediaInfo updatedMedia = ((MediaInfo) currentMI.localConfiguration.tag);
                currentMedia = updatedMedia;
                playingMedia = currentMedia;
                if(currentMedia != null) {
                    setPlaybackSpeed(currentMedia.playbackSpeed > 1.0f ? currentMedia.playbackSpeed : playbackConfig.speed);
                    if(previous != null){
                        currentMedia.setNotification(previous);
                    }
                    if(curNB != null){
                        currentMedia.setNotificationBuilder(curNB);
                    }
                    // the previous id is only reported when the item actually changed
                    if(StringUtils.isSame(recentlyPlayedMediaItemId,currentMedia.uniqueId)) {
                        recentlyPlayedMediaItemId = null;
                    }
                    // Seek transitions defer the full broadcast: one without control updates goes
                    // out now, and metadataPending triggers another at the next IDLE or READY
                    // state. Playlist replacements ask the app not to update progress while the
                    // player is idle.
                    boolean dontUpdateProgress = reason == Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED;
                    if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_SEEK) {
                        metadataPending = true;
                        sendMetadataBroadcast(false, recentlyPlayedMediaItemId, false, false);
                    } else {
                        sendMetadataBroadcast(true, recentlyPlayedMediaItemId, dontUpdateProgress, false);
                    }
                    if (player.isPlaying()) {
                        if(mediaSession != null) {
                            mediaSession.setActive(true);
                        }
                        setMediaSessionPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                        currentMedia.playbackDuration = getDuration();
                    }
                    // Metadata flagged for refresh is pushed to the session and its cover fetched
                    // in the background; ArtworkLoader clears the flag on its copy.
                    if(currentMedia.metadata != null && currentMedia.metadata.needsRefresh){
                        TrackMetadata metadata = currentMedia.metadata;
                        setMediaSessionMetadata(metadata.title,metadata.artist,metadata.cover,canSeek());
                        if(StringUtils.isNotEmpty(metadata.coverUrl)){
                            new ArtworkLoader(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]{metadata.coverUrl});
                        }
                    }
                }
            }
        }
    }

    /**
     * Only logs ICY stream titles, URLs and header names; the metadata is not applied to the
     * session.
     */
    @Override
    public void onMetadata(Metadata metadata) {
        final int length = metadata.length();
        if (length > 0) {
            for (int index = 0; index < length; index++) {
                Metadata.Entry entry = metadata.get(index);
                if(entry instanceof IcyInfo){
                    IcyInfo info = (IcyInfo)entry;
                    Log.d(TAG, "ICY Metadata :: title " + info.title);
                    Log.d(TAG, "ICY Metadata :: url " + info.url);
                }else if(entry instanceof IcyHeaders) {
                    IcyHeaders headers = (IcyHeaders) entry;
                    Log.d("IcyHeaders :: ", headers.name + " " + headers.url);
                }
            }
        }
    }

    /**
     * When headphones are unplugged, the player pauses itself; the service then leaves the
     * foreground and marks metadata as pending. Any pause while READY, or an IDLE player, also
     * marks it, and the pair goes through updatePlaybackState just like state changes.
     */
    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, @Player.PlayWhenReadyChangeReason int reason) {
        if (!playWhenReady) {
            if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY) {
                stopForeground(false);
                metadataPending = true;
            }
        }

        int currentState = getPlaybackState();
        if(currentState == Player.STATE_IDLE || (currentState == Player.STATE_READY && !playWhenReady)){
            metadataPending = true;
        }
        updatePlaybackState(playWhenReady, currentState);
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Log.d(TAG,"playbackParameters " + String.format(
                "[speed=%.2f, pitch=%.2f]", playbackParameters.speed, playbackParameters.pitch));
    }


    /**
     * Same pending rule as onPlayWhenReadyChanged, pairing the new state with the current
     * playWhenReady.
     */
    @Override
    public void onPlaybackStateChanged(@Player.State int playbackState) {
        boolean playWhenReady = isPlayWhenReady();
        if(playbackState == Player.STATE_IDLE || (playbackState == Player.STATE_READY && !playWhenReady)){
            metadataPending = true;
        }
        updatePlaybackState(playWhenReady, playbackState);
    }

    /**
     * Any error marks the source for reprepare. HTTP data source failures go to tryReconnect, and
     * listeners get onStreamError only when it declines them.
     */
    @Override
    public void onPlayerError(final PlaybackException error) {
        needsPrepare = true;
        if (error.getCause() instanceof HttpDataSource.HttpDataSourceException) {
            if (tryReconnect((Exception) error.getCause())) {
                return;
            }
        }
        for (StreamListener listener : new ArrayList<>(listeners)) {
            listener.onStreamError(error);
        }
    }

    /**
     * A wall-clock seek that found no timeline or no window start time is retried on each timeline
     * change until it succeeds or is abandoned.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, @Player.TimelineChangeReason int reason) {
        Log.w(TAG,"onTimelineChanged :: isTimelineEmpty? - " + timeline.isEmpty());
        if(awaitingRealTimeSeek && currentMedia != null) {
            seekToRealTime(currentMedia.realTimeMs);
        }
    }

    /**
     * Needs current media or a playlist; ensures a player exists and hands off to playAudio.
     */
    protected void startPlayback(boolean playWhenReady) {
        if (currentMedia == null && getPlaylist().isEmpty()) {
            Log.e(TAG, "called playStart without mCurrentMediaInfos => return");
            return;
        }
        ensurePlayer();
        playAudio(playWhenReady);
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * A scheduled reconnect counts as buffering even while the player itself is idle.
     */
    public boolean isBuffering() {
        return player != null && (player.getPlaybackState() == Player.STATE_BUFFERING || retryHandler.hasMessages(1));
    }

    /**
     * -1 means no player exists; other values are Player.STATE_* constants.
     */
    public int getPlaybackState() {
        if (player == null) {
            return -1;
        }
        return player.getPlaybackState();
    }

    /**
     * Cancels any pending reconnect, pauses, and stores position and duration on the current media
     * so the next playAudio or broadcast sees them. Focus is released unless it is held for a
     * transient loss. foreground decides whether the service leaves the foreground, and
     * removeNotification whether the notification goes too.
     */
    public void pausePlayback(boolean foreground, boolean removeNotification) {
        retryHandler.removeMessages(1);

        if (player != null) {
            if (currentMedia != null) {
                Log.i(TAG, "called pause: " + currentMedia + " (" + player.getPlaybackState() + ")");
            } else {
                Log.i(TAG, "called preparePlayer: null (" + player.getPlaybackState() + ")");
            }

            if (player.getPlaybackState() == Player.STATE_IDLE) {
                Log.i(TAG, "pause called in state '" + player.getPlaybackState() + "' => do nothing");
            }

            if (player != null) {
                Log.i(TAG, "called pause while playing with MediaPlayer => player.pause()");
                player.pause();
                if(currentMedia != null) {
                    currentMedia.positionMs = (int) getCurrentPosition();
                    currentMedia.playbackPosition = currentMedia.positionMs;
                    currentMedia.playbackDuration = getDuration();
                }
                for (StreamListener listener : new ArrayList<>(listeners)) {
                    listener.onStreamPause();
                }
                abandonAudioFocus();
                if (foreground) {
                    stopForeground(removeNotification);
                }
            }
        }
    }

    public void playStart(){
      startPlayback(true);
    }

    /**
     * Stores the outgoing item's progress, then moves to the next player item if there is one.
     * With playlistControls, listeners are told as well, even when the player had no next item.
     */
    public void skipToNext() {
        if(currentMedia != null && player != null){
            currentMedia.playbackPosition = getCurrentPosition();
            currentMedia.playbackDuration = getDuration();
        }
        if (player != null && player.hasNextMediaItem()) {
            player.seekToNextMediaItem();
        }
        if(currentMedia != null && currentMedia.playlistControls){
            for (StreamListener listener : new ArrayList<>(listeners)) {
                listener.onMediaSessionPlayNext();
            }
        }
    }

    /**
     * Mirror of skipToNext for the previous item, notifying onMediaSessionPlayPrev.
     */
    public void skipToPrevious() {
        if(currentMedia != null && player != null){
            currentMedia.playbackPosition = getCurrentPosition();
            currentMedia.playbackDuration = getDuration();
        }
        if (player != null && player.hasPreviousMediaItem()) {
            player.seekToPreviousMediaItem();
        }
        if(currentMedia != null && currentMedia.playlistControls){
            for (StreamListener listener : new ArrayList<>(listeners)) {
                listener.onMediaSessionPlayPrev();
            }
        }
    }

    /**
     * Sets the media on the player and prepares it. With a playlist, setupMediaItems has already
     * set the items, so only prepare() runs. A single item with a positive stored position starts
     * there through setMediaItem's start position; otherwise toMediaItem starts it from its
     * clipping start.
     */
    public void prepareMediaSource() {
        if (currentMedia == null) {
            return;
        }
        updateAnalyticsListener();
        if(playlist.size() > 0){
            player.prepare();
            return;
        }
        if (currentMedia.positionMs > 0) {
            MediaItem mediaItem = buildMediaItem(currentMedia, false);
            if (mediaItem != null) {
                player.setMediaItem(mediaItem, currentMedia.positionMs);
            }
        } else {
            player.setMediaItem(toMediaItem(currentMedia));
        }
        player.prepare();
    }

    public void registerListener(StreamListener listener) {
        Log.d(TAG, "registerListener: " + listener);
        listeners.add(listener);
    }

    /**
     * Requests permanent focus for the music stream with this service as listener; callers stop
     * starting playback when it is not granted.
     */
    protected boolean requestAudioFocus() {
        int res = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (res != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.w(TAG, "can't start stream/audio as we can't get the audio focus");
            return false;
        }
        return true;
    }

    /**
     * Relative seeks add positionMs to the current position; absolute ones add it to
     * getPeriodPositionMs. With a known duration the target is capped at it: at 30000 ms, a
     * relative +15000 on a 40000 ms item lands at 40000. Non-seekable media is refused. When
     * paused, the stored progress is updated so broadcasts and a later resume use it.
     */
    public void seek(boolean relative, int positionMs) {
        if(currentMedia != null && !currentMedia.seekable) {
            Log.e(TAG,"seek is only supported, if 'needsSeek' in media infos is set to true");
            return;
        }

        Log.i(TAG, "seek " + (relative ? "by " : "to ") + positionMs + " milliseconds");

        long totalDuration = player.getDuration();

        if (totalDuration > 0) {
            long currentPos = player.getCurrentPosition();
            long periodPositionMs = getPeriodPositionMs();
            long seekTo = currentPos;
            if (relative) {
                seekTo = seekTo + positionMs;
            } else {
                seekTo = periodPositionMs + positionMs;
            }
            player.seekTo(Math.min(seekTo, totalDuration));
            if (currentMedia != null && !isPlaying()) {
                currentMedia.positionMs = (int) getCurrentPosition();
                currentMedia.playbackPosition = currentMedia.positionMs;
                currentMedia.playbackDuration = totalDuration;
            }
        } else {
            try {
                long currentPos = player.getCurrentPosition();
                long periodPositionMs = getPeriodPositionMs();
                long seekTo = relative ? currentPos + positionMs : periodPositionMs + positionMs;
                player.seekTo(seekTo);
                if (currentMedia != null && !isPlaying()) {
                    currentMedia.positionMs = (int) currentPos;
                    currentMedia.playbackPosition = currentMedia.positionMs;
                    currentMedia.playbackDuration = totalDuration;
                }
            } catch (Exception e) {
                player.stop();
                Log.w(TAG, "seekTo out of bounds");
            }
        }
    }

    /**
     * Converts a wall-clock time into a position in the current window by subtracting
     * windowStartTimeMs: with a window starting at 1,000,000 and a target of 1,030,000, the player
     * seeks to 30000. Without a timeline or a window start time, the request is kept pending for
     * onTimelineChanged. After seeking, realTimeMs is reset to C.TIME_UNSET, which is negative, so
     * later calls from playAudio or preparePlayer stop at the negative check.
     */
    public void seekToRealTime(long realTimestamp){
        if(player == null || currentMedia == null) {
            return;
        }
        if(!currentMedia.seekable) {
            Log.e(TAG,"seek is only supported, if 'needsSeek' in media infos is set to true");
            awaitingRealTimeSeek = false;
            return;
        }
        if(realTimestamp < 0){
            Log.e(TAG,"Invalid seekToRealTimeMs position");
            awaitingRealTimeSeek = false;
            return;
        }
        Log.d(TAG,"seekToUnixTimeStampMs :: " + realTimestamp);
        Timeline ctl = player.getCurrentTimeline();
        if(ctl != null && !ctl.isEmpty()) {
            Timeline.Window window = ctl.getWindow(player.getCurrentMediaItemIndex(), new Timeline.Window());
            long seekToPosition = -window.windowStartTimeMs;
            if(window.windowStartTimeMs == C.TIME_UNSET) {
                Log.e(TAG,"HLS playlist don't have EXT-X-PROGRAM-DATE-TIME");
                awaitingRealTimeSeek = true;
                return;
            }else{
                seekToPosition += realTimestamp;
            }
            Log.d(TAG,"seekToUnixTimeStampMs :: seekToPosition = " + seekToPosition);
            if(seekToPosition >= 0 || seekToPosition <= Util.usToMs(window.durationUs)){
                player.seekTo(seekToPosition);
            }
            awaitingRealTimeSeek = false;
            currentMedia.setRealTimeMs(C.TIME_UNSET);
        }else{
            Log.e(TAG,"seekToUnixTimeStampMs :: Timeline is EMPTY");
            awaitingRealTimeSeek = true;
        }
    }

    /**
     * Selects a single item and clears any playlist.
     */
    public void setCurrentMedia(final MediaInfo mediaInfo){
        setMediaInfoWithPlaylist(mediaInfo, new ArrayList<>());
        ensurePlayer();
    }

    /**
     * Replaces the current media and the playlist; the player receives the playlist items at once
     * but is not prepared until playback starts.
     */
    public void setMediaInfoWithPlaylist(final MediaInfo mediaInfo,final List<MediaInfo> playlist){
        this.currentMedia = mediaInfo;
        this.playlist.clear();
        if(playlist != null && playlist.size() > 0){
            this.playlist.addAll(playlist);
        }
        ensurePlayer();
        setupMediaItems();
    }


    public void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume);
        }
    }

    /**
     * Stops playback and removes the notification along with the foreground state.
     */
    public void stop() {
        stopPlayback(true,true);
    }

    /**
     * Position within the current item. Unclipped items return the player position directly;
     * clipped ones convert the window position into a period position through
     * Timeline.getPeriodPositionUs. Returns 0 while idle, without media or with an empty timeline.
     */
    public long getCurrentPosition() {
        if (currentMedia != null && player != null && player.getPlaybackState() != Player.STATE_IDLE) {
            Timeline ctl = player.getCurrentTimeline();

            if (ctl != null && !ctl.isEmpty()) {
                MediaItem currentMediaItem = player.getCurrentMediaItem();
                if (currentMediaItem != null && currentMediaItem.clippingConfiguration.startPositionMs <= 0) {
                    return player.getCurrentPosition();
                }
                Timeline.Period currentPeriod = ctl.getPeriod(player.getCurrentPeriodIndex(), new Timeline.Period());
                Timeline.Window window = ctl.getWindow(player.getCurrentMediaItemIndex(), new Timeline.Window());
                long positionMs = player.getCurrentPosition();
                Pair<Object, Long> pair = ctl.getPeriodPositionUs(window, currentPeriod, player.getCurrentMediaItemIndex(), Util.msToUs(positionMs));
                if (pair != null) {
                    return Util.usToMs(pair.second);
                }
            }
        }
        return 0;
    }

    /**
     * Duration of the current item. It is the player's duration for unclipped items or when the
     * window starts at or before the first period's start, and the period's duration otherwise.
     * Returns 0 while idle, without media or with an empty timeline; the player's value can be
     * C.TIME_UNSET when the duration is unknown.
     */
    public long getDuration() {
        if (currentMedia != null && player != null && player.getPlaybackState() != Player.STATE_IDLE) {
            Timeline ctl = player.getCurrentTimeline();
            if (ctl != null && !ctl.isEmpty()) {
                MediaItem currentMediaItem = player.getCurrentMediaItem();
                if (currentMediaItem != null && currentMediaItem.clippingConfiguration.startPositionMs <= 0) {
                    return player.getDuration();
                }
                Timeline.Period currentPeriod = ctl.getPeriod(player.getCurrentPeriodIndex(), new Timeline.Period());
                long startOffset = ctl.getWindow(player.getCurrentMediaItemIndex(), new Timeline.Window()).getPositionInFirstPeriodUs();
                if (startOffset <= 0) {
                    return player.getDuration();
                }
                if (currentPeriod != null) {
                    return currentPeriod.getDurationMs();
                }
            }
        }
        return 0;
    }

    /**
     * Cancels pending reconnects, stores the final progress, stops the player and marks it for
     * reprepare. Clearing playingMedia makes the next playAudio treat any media as new. Focus is
     * released unless it is held for a transient loss, and the flags choose whether to leave the
     * foreground and whether to remove the notification.
     */
    public void stopPlayback(boolean removeFromForeground, boolean removeNotification) {
        retryHandler.removeMessages(1);
        if (player != null) {
            Log.i(TAG, "called stop: " + currentMedia + " (" + player.getPlaybackState() + ")");

            if (player.getPlaybackState() == Player.STATE_IDLE) {
                Log.i(TAG, "stop called in state '" + player.getPlaybackState() + "' => do nothing");
            }
            if (player != null) {
                Log.i(TAG, "called stop while playing with MediaPlayer => set state to IDLE");
                if(currentMedia != null) {
                    currentMedia.playbackPosition = getCurrentPosition();
                    currentMedia.playbackDuration = getDuration();
                }
                player.stop();
                needsPrepare = true;
                playingMedia = null;
                for (StreamListener listener : new ArrayList<>(listeners)) {
                    listener.onStreamStop();
                }
                abandonAudioFocus();
                if (removeFromForeground) {
                    stopForeground(removeNotification);
                }
            }
        }
    }

    public MediaInfo getPlayingMedia() {
        return playingMedia;
    }

    public MediaInfo getCurrentMedia() {
        return currentMedia;
    }

    /**
     * Seeking needs media marked seekable and a player whose current item reports itself seekable.
     */
    public boolean canSeek() {
        return currentMedia != null && currentMedia.seekable && player != null && player.isCurrentMediaItemSeekable();
    }

    /**
     * Forwards the first-frame event to frameListeners. The copy-on-write list iterates a
     * snapshot, so changes made during the loop affect only later events.
     */
    @Override
    public void onRenderedFirstFrame() {
        Iterator it = frameListeners.iterator();
        while (it.hasNext()) {
            ((Player.Listener) it.next()).onRenderedFirstFrame();
        }
    }

    /**
     * Stores new metadata on the current media, filling a missing cover with the fallback. The
     * session is updated only when the metadata differs from what the media held; identical
     * metadata is stored without a session update.
     */
    public void updateMetadata(TrackMetadata metadata) {
        if (player != null && currentMedia != null && metadata != null) {
            TrackMetadata mediaItemMetadata = currentMedia.getMetadata();
            if(metadata.cover == null){
                metadata.cover = metadata.fallbackCover;
            }
            if (mediaItemMetadata != null && mediaItemMetadata.isSameAs(metadata)) {
                currentMedia.setMetadata(metadata);
                return;
            }else{
                currentMedia.setMetadata(metadata);
            }
            setMediaSessionMetadata(metadata.title,metadata.artist,metadata.cover,canSeek());
        }
    }

    public boolean isPlayWhenReady() {
        return player != null && player.getPlayWhenReady();
    }

    @Override
    public void onAudioSessionIdChanged(int audioSessionId) {

    }

    @Override
    public void onAudioAttributesChanged(AudioAttributes audioAttributes) {

    }

    @Override
    public void onVolumeChanged(float volume) {

    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {

    }

    @Override
    public void onDeviceInfoChanged(DeviceInfo deviceInfo) {

    }

    @Override
    public void onDeviceVolumeChanged(int volume, boolean muted) {

    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {

    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {

    }

    @Override
    public void onCues(List<Cue> cues) {

    }

    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {

    }

    @Override
    public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {

    }

    @Override
    public void onSeekBackIncrementChanged(long seekBackIncrementMs) {

    }

    @Override
    public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {

    }

    @Override
    public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {

    }

    @Override
    public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {

    }

    @Override
    public void onAvailableCommandsChanged(Player.Commands availableCommands) {

    }

    @Override
    public void onPlayerErrorChanged(@Nullable PlaybackException error) {

    }

    @Override
    public void onEvents(Player player, Player.Events events) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onTracksChanged(Tracks tracks) {

    }

    /**
     * True only while a player exists and its current item is live.
     */
    public boolean isLiveStream(){
        return player != null && player.isCurrentMediaItemLive();
    }

    /**
     * Returns a copy, so callers cannot change the service's playlist.
     */
    public List<MediaInfo> getPlaylist(){
        return new ArrayList<>(playlist);
    }

    /**
     * Ducking lowers the device music stream by one step, only while READY, and a later gain
     * raises it by one step. A transient loss records whether playback was running, then pauses
     * seekable non-live media or stops everything else without leaving the foreground. A permanent
     * loss does the same but leaves the foreground. A gain restarts playback only after a
     * transient-loss pause that interrupted playback.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d(TAG, "onAudioFocusChange: " + focusChange);
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ->{
                if (player != null && player.getPlaybackState() == Player.STATE_READY) {
                    Log.d(TAG, "transient loss of audio focus with duck => lower volume");
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
                    volumeDucked = true;
                }
            }
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                if (player != null) {
                    Log.d(TAG, "transient loss of audio focus => pause");
                    // Recorded before pausing, since pausing makes isPlaying false; the flag also
                    // keeps focus held in abandonAudioFocus.
                    pausedByFocus = player.isPlaying();
                    if(getPlayingMedia() != null && getPlayingMedia().seekable && !isLiveStream()) {
                        pausePlayback(false, false);
                    }else{
                        stopPlayback(false, false);
                    }
                    refreshMetadataBroadcast();
                }
            }
            case AudioManager.AUDIOFOCUS_LOSS -> {
                Log.d(TAG, "lost audio focus => stop");
                if(getPlayingMedia() != null && getPlayingMedia().seekable && !isLiveStream()) {
                    pausePlayback(true,false);
                }else{
                    stopPlayback(true,false);
                }
                refreshMetadataBroadcast();
            }
            case AudioManager.AUDIOFOCUS_GAIN -> {
                if (pausedByFocus) {
                    Log.d(TAG, "gain audio focus after transient loss => playStart again");
                    pausedByFocus = false;
                    startPlayback(true);
                } else if (volumeDucked) {
                    Log.d(TAG, "gain audio focus after transient loss with duck => increase volume");
                    volumeDucked = false;
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
                } else {
                    Log.d(TAG, "gain audio focus with no transient loss or lowered volume => do nothing");
                }
            }
        }
    }

    public void unregisterListener(StreamListener listener) {
        Log.v(TAG, "unregisterListener " + listener);
        listeners.remove(listener);
    }


    public interface PlaybackHandle {

    }

    public interface SessionHandle {

    }

    /**
     * Callbacks for playback events; the service invokes them on copies of its listener list, and
     * onStreamStart is posted to the main looper.
     */
    public interface StreamListener {

        void onMediaItemTransition(MediaItem mediaItem, MediaInfo updatedMediaInfos);

        void onStreamBuffering();

        void onStreamError(Exception e);

        void onStreamComplete();

        void onStreamStart();

        void onStreamStop();

        void onStreamPause();

        void onMediaSessionPlayPrev();

        void onMediaSessionPlayNext();
    }

    /**
     * Downloads and decodes a cover image off the main thread and applies it when done. It holds
     * the service through a weak reference, so the task does not keep the service reachable; if
     * the service has been collected, the result is dropped.
     */
    static class ArtworkLoader extends AsyncTask {
        private final WeakReference<ExoPlayerService> serviceRef;

        ArtworkLoader(ExoPlayerService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        /**
         * Takes the first URL; empty input or an IO failure yields null, which onBitmapLoaded
         * ignores.
         */
        protected Bitmap loadBitmap(String... uri) {
            if (uri.length <= 0) {
                return null;
            }
            String url = uri[0];
            if (StringUtils.isEmpty(url)) {
                return null;
            }
            try {
                URL cover = new URL(url);
                URLConnection conn = cover.openConnection();
                InputStream stream = conn.getInputStream();
                return BitmapFactory.decodeStream(stream);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Copies the current metadata, swaps in the bitmap and clears needsRefresh before passing
         * the copy to updateMetadata. The new bitmap reference makes isSameAs false, so the
         * session is updated.
         */
        protected void onBitmapLoaded(Bitmap bitmap) {
            ExoPlayerService player = serviceRef.get();
            if (player != null && bitmap != null && player.currentMedia != null) {
                TrackMetadata metadata = player.currentMedia.getMetadata();
                TrackMetadata _metadata = new TrackMetadata(metadata);
                _metadata.cover = bitmap;
                _metadata.needsRefresh = false;
                player.updateMetadata(_metadata);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadBitmap((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onBitmapLoaded((Bitmap) result);
        }
    }

    /**
     * Holds the fallback playback speed. build raises any value below 1, including the unset 0, to
     * 1.0, so the default config plays at normal speed.
     */
    private static class PlaybackConfig {
        private float speed = 1.f;

        private static class PlaybackConfigBuilder {
            private float speed;

            public PlaybackConfig build() {
                if (speed < 1) {
                    speed = 1.0f;
                }
                return new PlaybackConfig(this);
            }
        }

        private PlaybackConfig(final PlaybackConfigBuilder builder) {
            this.speed = builder.speed;
        }
    }

    /**
     * Per-track display data; needsRefresh asks onMediaItemTransition to push it to the session
     * and fetch coverUrl when the item becomes current.
     */
    public static class TrackMetadata {
        public String title;
        public String artist;
        public String coverUrl;
        public Bitmap cover;
        public Bitmap fallbackCover;

        public boolean needsRefresh;

        public TrackMetadata() {
        }

        /**
         * Copy constructor; a null source leaves every field at its default.
         */
        public TrackMetadata(TrackMetadata metadata) {
            if (metadata == null) {
                return;
            }
            this.title = metadata.title;
            this.artist = metadata.artist;
            this.cover = metadata.cover;
            this.fallbackCover = metadata.fallbackCover;
            this.coverUrl = metadata.coverUrl;
            this.needsRefresh = metadata.needsRefresh;
        }

        public TrackMetadata(String title, String artist, String coverUrl,Bitmap cover,Bitmap fallbackCover,boolean needsRefresh) {
            this.title = title;
            this.artist = artist;
            this.cover = cover;
            this.fallbackCover = fallbackCover;
            this.coverUrl = coverUrl;
            this.needsRefresh = needsRefresh;
        }

        /**
         * Text fields are compared by value and bitmaps by reference; the argument must not be
         * null.
         */
        public boolean isSameAs(TrackMetadata metadata) {
            return StringUtils.equals(title,metadata.title) &&
                    StringUtils.equals(artist,metadata.artist) &&
                    StringUtils.equals(coverUrl,metadata.coverUrl) &&
                    needsRefresh == metadata.needsRefresh &&
                    cover == metadata.cover &&
                    fallbackCover == metadata.fallbackCover;
        }
    }

    /**
     * Describes one playable item and carries mutable playback progress that the service writes
     * back. Each instance gets a random uniqueId, so two entries with the same URI remain distinct
     * media ids.
     */
    public static class MediaInfo {
        private final String uri;

        private final String subtitleUrl;
        private final SourceOptions sourceOptions;
        private final boolean seekable;
        private final NotificationInfo notificationInfo;
        private final boolean enableLive;
        private final boolean autoReconnect;
        private final PlayerView playerView;
        private final PlayerControlView controlView;
        private final AnalyticsListener analyticsListener;
        private final String label;
        private final ViewGroup container;
        private final String userAgent;
        /**
         * Last known progress and duration, written by the service and reported in metadata
         * broadcasts.
         */
        private long playbackPosition;
        private long playbackDuration;
        /**
         * When false, the session shows no duration or position and SEEK_TO is not offered.
         */
        private final boolean hasDuration;
        /**
         * Start or resume position in ms. Positive values make prepareMediaSource start there, and
         * pause, stop, release and reconnect update it.
         */
        private int positionMs;
        private TrackMetadata metadata;
        /**
         * Used only when above 1.0; lower values fall back to the service's config speed.
         */
        private float playbackSpeed = 1;
        private final Class serviceClass;
        private final Bundle extras;
        private final boolean playlistControls;
        private Notification customNotification;
        private NotificationCompat.Builder notificationBuilder;
        /**
         * Wall-clock target for seekToRealTime; C.TIME_UNSET when none is pending.
         */
        private long realTimeMs = C.TIME_UNSET;
        /**
         * A positive value caps audio bitrate on mobile or metered networks.
         */
        private int maxAudioBitrate = Integer.MIN_VALUE;

        private final String uniqueId = UUID.randomUUID().toString();

        public MediaInfo(MediaInfoBuilder builder) {
            uri = builder.uri;
            subtitleUrl = builder.title;
            sourceOptions = builder.sourceOptions;
            seekable = builder.seekable;
            positionMs = builder.startPositionMs;
            notificationInfo = builder.notificationInfo;
            enableLive = builder.liveEnabled;
            autoReconnect = builder.autoReconnect;
            playbackSpeed = builder.speed;
            playerView = builder.playerView;
            container = builder.container;
            customNotification = builder.customNotification;
            userAgent = builder.userAgent;
            controlView = builder.controlView;
            analyticsListener = builder.analyticsListener;
            label = builder.label;
            extras = builder.extras;
            serviceClass = builder.serviceClass;
            if (builder.metadata != null) {
                metadata = builder.metadata;
            } else {
                // Without builder metadata an empty TrackMetadata is used, so a new MediaInfo
                // never starts with null metadata.
                metadata = new TrackMetadata();
            }
            notificationBuilder = builder.notificationBuilder;
            hasDuration = builder.updatesMetadata;
            realTimeMs = builder.realTimeMs;
            maxAudioBitrate = builder.maxAudioBitrate;
            playlistControls = builder.playlistControls;
        }

        public Notification getNotification() {
            return customNotification;
        }

        public TrackMetadata getMetadata() {
            return metadata;
        }

        public long getPlaybackPosition() {
            return playbackPosition;
        }

        public long getPlaybackDuration() {
            return playbackDuration;
        }

        public String getUri() {
            return uri;
        }

        public String getUserAgent() {
            return userAgent;
        }

        public void setNotification(Notification notification) {
            this.customNotification = notification;
        }

        public void setMetadata(TrackMetadata metadata) {
            this.metadata = metadata;
        }

        public void setNotificationBuilder(NotificationCompat.Builder builder) {
            notificationBuilder = builder;
        }

        public void setRealTimeMs(long realTimeMs) {
            this.realTimeMs = realTimeMs;
        }

        @Override
        public String toString() {
            return uri + " | " + seekable + " | ";
        }

        public void setPositionMs(int positionMs) {
            this.positionMs = positionMs;
        }

        /**
         * Collects the options for a MediaInfo; the setters return the builder for chaining.
         */
        public static class MediaInfoBuilder {
            private String uri;
            private String title;
            private boolean seekable;
            private int startPositionMs;
            private NotificationInfo notificationInfo;
            private SourceOptions sourceOptions;
            private boolean liveEnabled;
            private boolean autoReconnect = false;
            private float speed = 1.f;
            private PlayerView playerView;
            private ViewGroup container;
            private PlayerControlView controlView;
            private AnalyticsListener analyticsListener;
            private String label;
            private Notification customNotification;
            private String userAgent;
            private Class serviceClass;
            private Bundle extras;
            /**
             * Becomes the media's hasDuration flag; true unless changed.
             */
            private boolean updatesMetadata = true;
            private TrackMetadata metadata;
            private NotificationCompat.Builder notificationBuilder;
            private long realTimeMs = C.TIME_UNSET;
            private int maxAudioBitrate = Integer.MIN_VALUE;
            private boolean playlistControls = false;

            public MediaInfoBuilder(final String uri,final String title) {
                this.uri = uri;
                this.title = title;
            }

            public MediaInfoBuilder setCustomNotification(final Notification notification) {
                this.customNotification = notification;
                return this;
            }

            public MediaInfoBuilder setSourceOptions(final SourceOptions sourceOptions) {
                this.sourceOptions = sourceOptions;
                return this;
            }

            public MediaInfoBuilder setSeekable(final boolean needsSeek) {
                this.seekable = needsSeek;
                return this;
            }

            public MediaInfoBuilder setLiveEnabled(boolean isLive) {
                this.liveEnabled = isLive;
                return this;
            }

            public MediaInfoBuilder setServiceClass(Class serviceClass) {
                this.serviceClass = serviceClass;
                return this;
            }

            public MediaInfoBuilder setMetadata(final TrackMetadata metadata) {
                this.metadata = metadata;
                return this;
            }

            public MediaInfoBuilder setPlaylistControls(boolean enable) {
                this.playlistControls = enable;
                return this;
            }

            public MediaInfoBuilder setStartPosition(final int startPositionMs) {
                this.startPositionMs = startPositionMs;
                return this;
            }


            /**
             * Refuses an empty URI with IllegalStateException before creating the MediaInfo.
             */
            public MediaInfo build() {
                if (StringUtils.isEmpty(uri)) {
                    throw new IllegalStateException("url must be set");
                }
                return new MediaInfo(this);
            }
        }
    }

    public abstract static class NotificationInfo {
        private int iconRes;
        private Bitmap largeIcon;
        private String channelId;
        private String title;
        private Class activityClass;
        private String subtitle;
    }

    /**
     * Lets clients bound in the same process call the service's methods directly.
     */
    public class LocalBinder extends Binder {
        public ExoPlayerService getService() {
            return ExoPlayerService.this;
        }
    }

}
