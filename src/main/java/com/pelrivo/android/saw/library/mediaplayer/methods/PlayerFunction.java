/*
 * Drives playback through a bound ExoPlayerService while keeping its own view of the stream in a
 * PlayerBuilder. setDataObject and updateDataObject build a new builder and fill the shared
 * MediaNotification with the item's metadata. setup(PlayerBuilder) installs that builder and
 * remembers an earlier one for restorePreviousState. play() binds or starts the service, hands it
 * MediaInfo and reports to StreamStateListener callbacks. If the service is not connected yet,
 * play sets pendingPlay, and service() calls play again once a service arrives. The Context stored
 * by setDataObject is needed before play, getStreamURLDependingOnConnectivity or seekFromHere
 * runs.
 */
package com.pelrivo.android.saw.library.mediaplayer.methods;

import text.StringUtils;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.ViewGroup;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.pelrivo.android.library.util.NetworkConnectionHelper;
import com.pelrivo.android.library.util.SettingsHelper;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.activity.MainActivity;
import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.android.saw.library.mediaplayer.builder.PlayerBuilder;
import com.pelrivo.android.saw.library.mediaplayer.data.PlayableDataObject;
import com.pelrivo.android.saw.library.mediaplayer.data.StreamDataObject;
import com.pelrivo.android.saw.library.mediaplayer.listener.handlers.StreamStateListener;
import com.pelrivo.android.saw.library.mediaplayer.log.PlayerLogger;
import com.pelrivo.android.saw.library.mediaplayer.notification.MediaNotification;
import com.pelrivo.android.saw.library.mediaplayer.position.PlayerPosition;
import com.pelrivo.android.saw.library.mediaplayer.state.PlayerState;
import com.pelrivo.android.saw.library.mediaplayer.state.StreamType;
import com.pelrivo.media.library.service.ExoPlayerService;

public class PlayerFunction extends StreamStateListener {
    private static final String TAG = "PlayerFunction";
    private PlayerBuilder playerBuilder;
    /**
     * The builder that restorePreviousState returns to; PARTIAL and NEWS builders never become it.
     */
    private PlayerBuilder previousState;
    private ExoPlayerService exoPlayerService;
    private ViewGroup companionAdViewGroup;
    private boolean isPlayingAll;
    /**
     * Set when play could not reach the service; service() checks it to retry play.
     */
    private boolean pendingPlay;
    /**
     * Stored by setDataObject and updateDataObject and reused by every later call that needs a
     * Context.
     */
    private Context context;
    /**
     * Cached copy, so a token stays available after the service disconnects.
     */
    private MediaSessionCompat.Token mediaSessionToken;
    public PlayerFunction() {
        // Starts with an empty builder, so isPlaying and notification have a builder to read
        // before any data object is set.
        this.playerBuilder = new PlayerBuilder();
    }

    /**
     * Builds a new builder for dataObject and reconfigures the instance returned by
     * MediaNotification.getInstance() on every call. The builder is returned without being
     * installed.
     */
    private PlayerBuilder setup(Context context, PlayableDataObject dataObject) {
        PlayerBuilder builder = new PlayerBuilder();
        builder.dataObject(dataObject);
        MediaNotification mediaNotification = MediaNotification.getInstance();
        mediaNotification.with(context);
        if (dataObject != null) {
            mediaNotification.setContentTitle(dataObject.getTitle());
            mediaNotification.setContentText(dataObject.getSubTitle());
            // A cover counts as missing when it is empty or is the literal text "null"; then the
            // item's fallback drawable is used instead of a URL.
            if (!StringUtils.isEmpty(dataObject.getCover()) && !StringUtils.areEqual("null", dataObject.getCover())) {
                mediaNotification.setLargeIconURL(dataObject.getCover());
            } else {
                mediaNotification.setLargeIconID(dataObject.getCoverFallbackResource(context));
            }
        } else {
            // With no data object, the notification is cleared to empty text and no icon.
            mediaNotification.setContentTitle("");
            mediaNotification.setContentText("");
            mediaNotification.setLargeIconURL(null);
        }
        return builder.notification(mediaNotification);
    }

    private PlayerFunction updateDataObject(Context context, PlayableDataObject dataObject) {
        this.context = context;
        // Read before the builder is replaced and copied onto the new one, so the playing flag
        // survives the swap.
        boolean playing = isPlaying();
        // The inner call builds the builder; the outer call installs it and updates previousState.
        setup(setup(context, dataObject));
        playerBuilder.setPlaying(playing);
        updateDataObject(dataObject);
        return this;
    }

    public PlayerBuilder builder() {
        return this.playerBuilder;
    }

    public ViewGroup getCompanionAdViewGroup() {
        return companionAdViewGroup;
    }

    /**
     * @return The duration of the current item in milli-seconds
     */
    public long getDuration() {
        // Returns 0 while no service is connected.
        if (this.exoPlayerService != null) {
            return this.exoPlayerService.getDuration();
        }
        return 0;
    }

    /**
     * @return The media session token of the ExoPlayerService, or the last known one if the service is not connected
     */
    public MediaSessionCompat.Token getMediaSessionToken() {
        if (this.exoPlayerService != null) {
            // Refreshes the cached token whenever the service is present.
            mediaSessionToken = this.exoPlayerService.getSessionToken();
        }
        return mediaSessionToken;
    }

    /**
     * @return The current playback position in milli-seconds
     */
    public long getPosition() {
        if (this.exoPlayerService != null) {
            return this.exoPlayerService.getCurrentPosition();
        }
        return 0;
    }

    /**
     * @return The connected ExoPlayerService, or null
     */
    public ExoPlayerService getService() {
        return exoPlayerService;
    }

    @SuppressLint("MissingPermission")
    public String getStreamURLDependingOnConnectivity(StreamDataObject streamDataObject) {
        // If only one URL is set, that one is returned whatever the network. If both are empty,
        // the empty LQ value is returned.
        if (StringUtils.isEmpty(streamDataObject.getMP3HqUrl())) {
            return streamDataObject.getMP3LqUrl();
        }

        if (StringUtils.isEmpty(streamDataObject.getMP3LqUrl())) {
            return streamDataObject.getMP3HqUrl();
        }

        // This needs context to have been set by setDataObject or updateDataObject, otherwise it
        // throws NullPointerException.
        if (NetworkConnectionHelper.isConnectedViaWiFi(context.getApplicationContext())) {
            return streamDataObject.getMP3HqUrl();
        } else if (!SettingsHelper.getBoolean(context, "HQ_STREAM_ONLY_IN_WLAN", true)) {
            return streamDataObject.getMP3HqUrl();
        } else {
            return streamDataObject.getMP3LqUrl();
        }
    }

    public boolean isPlaying() {
        // Reads the builder's flag rather than the service; isServicePlaying asks the service.
        if (this.playerBuilder != null) {
            return playerBuilder.isPlaying();
        }
        return false;
    }

    public boolean isPlayingAll() {
        return isPlayingAll;
    }

    public boolean isPreparing() {
        // Preparing means the service reports buffering; without a service it is false.
        if (this.playerBuilder != null && this.getService() != null) {
            return this.getService().isBuffering();
        }
        return false;
    }

    public boolean isServicePlaying() {
        if (this.getService() != null) {
            return this.getService().isPlaying();
        }
        return false;
    }

    private void logPlayMessage() {
        // Expects the builder to hold a data object; play calls this inside its try block. The
        // result is logged at INFO, which ERRORS_ONLY drops.
        String message = "the player will play with these values:\n";
        message += "type: \t\t\t" + playerBuilder.dataObject().type() + "\n";
        message += "url:  \t\t\t" + playerBuilder.dataObject().getLink() + "\n";
        message += "startPosition:\t" + playerBuilder.getLastPosition() + "\n";
        message += "state:\t\t\t" + playerBuilder.state() + "\n";
        message += "dataObject:  \t" + playerBuilder.dataObject();

        PlayerLogger.log(Log.INFO, TAG, message, null);
    }

    public MediaNotification notification() {
        return this.playerBuilder.notification();
    }

    /**
     * Pauses the current stream.
     */
    public void pause(boolean dontStartFgService) {
        if (this.getService() != null) {
            // The state below is set to STREAM_IDEAL even when no service is connected.
            this.getService().pausePlayback(dontStartFgService, false);
        }
        this.playerBuilder.setState(PlayerState.STREAM_IDEAL);
    }

    public void play() {
        try {
            // Requires the stored context; a null context throws here and is reported through
            // notifyOnStartFailed.
            Intent exoService = new Intent(context, ExoPlayerService.class);
            if (!Player.isServiceConnected) {
                Player.bind(context.getApplicationContext());
            }
            PlayableDataObject dataObject = dataObject();
            // Rebuilds the builder from the current data object, so the notification and MediaInfo
            // match it.
            setup(setup(context, dataObject));
            ExoPlayerService.MediaInfo mediaInfo = this.playerBuilder.getMediaInfo(context);
            if (this.getService() == null) {
                // A service started here may still not be bound, so the next check can still find
                // none.
                ContextCompat.startForegroundService(context, exoService);
            }
            // Binding is asynchronous. The request is kept in pendingPlay and service() replays
            // it, while listeners hear a start failure for now.
            if (this.getService() == null) {
                this.pendingPlay = true;
                notifyOnStartFailed(this.playerBuilder.dataObject());
                return;
            }
            String notificationId = "10001";
            // When MediaInfo carries its own notification, the service is started again as a
            // foreground service.
            if (mediaInfo.getNotification() != null) {
                ContextCompat.startForegroundService(context, new Intent(context, ExoPlayerService.class));
            } else {
                NotificationCompat.Builder notificationBuilder;
                Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), ResourceIds.drawable.ic_notification_large);
                notificationBuilder = new NotificationCompat.Builder(context, notificationId)
                        .setSmallIcon(ResourceIds.drawable.ic_notification)
                        .setContentTitle(context.getString(ResourceIds.string.player_notification_title))
                        .setContentText(context.getString(ResourceIds.string.app_name));

                if (largeIcon != null) {
                    notificationBuilder = notificationBuilder.setLargeIcon(largeIcon);
                }

                Intent backIntent = new Intent(context, MainActivity.class);
                int intentFlags;
                // FLAG_IMMUTABLE exists only from API 23 (M), so older versions use
                // FLAG_UPDATE_CURRENT alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    intentFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
                } else {
                    intentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                }
                PendingIntent intent = PendingIntent.getActivity(context, 0, backIntent, intentFlags);
                notificationBuilder
                        .setContentIntent(intent);
                context.startService(new Intent(context, ExoPlayerService.class));
            }

            // Listeners get onStop for the current item before onBuffering announces the new
            // start.
            if (isPlaying()) {
                notifyOnStop(this.playerBuilder.dataObject(), false);
            }

            // Volume is reset to full before the new media is set, and pendingPlay is cleared just
            // before playStart.
            this.getService().setVolume(1.0f);
            this.getService().setCurrentMedia(mediaInfo);
            logPlayMessage();
            notifyOnBuffering(this.playerBuilder.dataObject(), true);
            this.pendingPlay = false;
            this.getService().playStart();
        } catch (Exception e) {
            notifyOnStartFailed(this.playerBuilder.dataObject());
            Log.w(TAG, e);
        }
    }

    public void reset() {
        // Clears the builder, then reloads the application's current stream through the
        // one-argument setDataObject.
        playerBuilder.reset();
        setDataObject(Application.getInstance().getCurrentStreamDataObject());
    }

    public PlayerFunction restorePreviousState() {
        if (previousState != null && previousState.dataObject() != null) {
            // Data and playing flag are read first, because setDataObject goes through setup,
            // which can overwrite previousState.
            PlayableDataObject previousDataObject = previousState.dataObject();
            boolean previousPlaying = previousState.isPlaying();
            setDataObject(context, previousDataObject);
            // Playback resumes only if the restored builder was playing.
            if (previousPlaying) {
                this.play();
            }
        }
        return this;
    }

    public void seekFromHere(int position) {
        if (this.getService() != null) {
            // The position is in seconds and the service takes milliseconds, so 30 becomes 30000.
            this.getService().seek(true, position * 1000);
            // The internal id must parse as an int, or NumberFormatException is thrown. The
            // seconds value is also stored through PlayerPosition for that id.
            int id = Integer.parseInt(dataObject().getInternalId());
            PlayerPosition.with(context, id).seek(position);
        }
    }

    public void seekTo(int position) {
        try {
            if (this.getService() != null) {
                // Same seconds-to-milliseconds conversion, but nothing is stored. Failures are
                // logged and not thrown.
                this.getService().seek(false, position * 1000);
            }
        } catch (Exception ex) {
            Log.w(TAG, "seekTo: " + position, ex);
        }
    }

    public void service(Service service) {
        // A null argument clears the reference and returns before any pending play is retried.
        if (service == null) {
            this.exoPlayerService = null;
            return;
        }

        // A service of another type leaves the reference unchanged, yet the pending play below is
        // still attempted.
        if (service instanceof ExoPlayerService) {
            this.exoPlayerService = (ExoPlayerService) service;
        }

        if (pendingPlay) {
            this.play();
        }
    }

    public void setCompanionAdViewGroup(ViewGroup adViewGroup) {
        this.companionAdViewGroup = adViewGroup;
    }

    /**
     * Update Player Data
     *
     * @param dataObject PlayableDataObject object to be updated.
     * @return the whole {@link PlayerFunction}.
     */
    public PlayerFunction setDataObject(Context context, PlayableDataObject dataObject) {
        this.context = context;
        // Seeds previousState only on the first non-null data object.
        if (previousState == null && dataObject != null) {
            previousState = setup(context, dataObject);
        }
        // The builder is replaced only when an item is already loaded and the new one is non-null
        // and not LOCAL. Otherwise the one-argument setDataObject sets it in place.
        if (dataObject() != null && dataObject != null && dataObject.type() != StreamType.LOCAL) {
            updateDataObject(context, dataObject);
        } else {
            setDataObject(dataObject);
        }
        return this;
    }

    public void setMediaSessionToken() {
        if (this.exoPlayerService != null) {
            this.mediaSessionToken = this.exoPlayerService.getSessionToken();
        }
    }

    public void setPendingPlay() {
        pendingPlay = true;
    }

    public void setPlayingAll(boolean playingAll) {
        isPlayingAll = playingAll;
    }

    public PlayerFunction setup(PlayerBuilder playerBuilder) {
        // PARTIAL and NEWS builders never change previousState. Otherwise the first builder
        // becomes previousState itself and later ones push out the outgoing builder. Installing A,
        // then B, then C leaves previousState A, then A, then B.
        if (playerBuilder.type() != StreamType.PARTIAL && playerBuilder.type() != StreamType.NEWS) {
            if (this.previousState == null) {
                this.previousState = playerBuilder;
            } else {
                this.previousState = this.playerBuilder;
            }
        }
        this.playerBuilder = playerBuilder;
        return this;
    }

    /**
     * Stops the current stream.
     */
    public void stop() {
        if (this.getService() != null) {
            // Passes true as the first argument, which is what stop(true) also passes.
            this.getService().stopPlayback(true, false);
        }
        this.playerBuilder.setState(PlayerState.STREAM_IDEAL);
    }

    public void updateMediaMetadataToService(ExoPlayerService.TrackMetadata trackMetadata) {
        // Metadata is dropped while no service is connected.
        if (this.exoPlayerService != null) {
            this.exoPlayerService.updateMetadata(trackMetadata);
        }
    }

    public void updateNotificationBuilderToService(NotificationCompat.Builder notificationBuilder) {
        if (this.exoPlayerService != null) {
            // The builder is dropped while no service is connected.
            this.exoPlayerService.setNotificationBuilder(notificationBuilder);
        }
    }

    public void stop(boolean dontStartForegroundService) {
        // With true this is the same call as stop(). With false, false is passed to stopPlayback
        // instead. Both paths end in STREAM_IDEAL.
        if (dontStartForegroundService) {
            stop();
            return;
        }
        if (this.getService() != null) {
            this.getService().stopPlayback(dontStartForegroundService, false);
        }
        this.playerBuilder.setState(PlayerState.STREAM_IDEAL);
    }
}
