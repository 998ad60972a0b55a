/*
 * Runs a media browser service that shows a tree of channels to media clients and plays the chosen
 * channel's stream through an ExoPlayer inside a media session. Browse requests go through
 * onLoadChildren, which hands fetching to background tasks; their results come back through the
 * ChannelCallback methods and fill a shared id-to-channel map and the current list of siblings.
 * Session callbacks look channels up in that map, start them with playStream, and build the play
 * queue from the sibling list. Player events all pass through handlePlayerState, which maps
 * ExoPlayer states to session states, sends tracking events to the optional listener in the static
 * config, and saves positions to the application's provider when restoring is on. onCreate must
 * run before any callback, because it creates the map, session, player and handlers that the other
 * methods rely on.
 */
package com.pelrivo.automotiveutils.service;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.EventLogger;

import app.model.Channel;
import app.model.SongInfo;
import app.stream.ChannelCallback;
import app.stream.ChannelProvider;
import app.stream.PlayerEventListener;
import resources.Drawables;
import resources.Strings;
import com.pelrivo.automotiveutils.utils.ChannelUtils;
import com.pelrivo.automotiveutils.utils.FetchChannelsTask;
import com.pelrivo.automotiveutils.utils.FetchSongInfoTask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.util.Pair;

import androidx.media.MediaBrowserServiceCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;

import text.StringUtils;

/**
 * Acts both as the player's listener, so onPlaybackStateChanged, onPlayerError and onMetadata
 * arrive here, and as the ChannelCallback that the fetch tasks report loaded channels and song
 * info to.
 */
public class KonsoleAutoService extends MediaBrowserServiceCompat implements Player.Listener, ChannelCallback {


    /**
     * Created in onCreate and set back to null in onDestroy and onTaskRemoved, so the helpers that
     * publish state check it for null before use.
     */
    private MediaSessionCompat mediaSession;
    /**
     * Stays null until initPlayer builds it and becomes null again after releasePlayer; most
     * session callbacks test it before seeking or pausing.
     */
    private ExoPlayer player = null;
    /**
     * Passed to the player in initPlayer together with the flag that makes the player manage audio
     * focus itself.
     */
    private final AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(2).setUsage(1).build();
    /**
     * Indexes every fetched channel by id, including nested children added by addChannelsToMap; a
     * LinkedHashMap keeps fetch order. It is cleared when a root load arrives and in onDone, after
     * which lookups by id return null.
     */
    private Map<String, Channel> channelMap;
    /**
     * Holds the siblings of the most recent load, always replaced by a fresh copy rather than
     * changed in place; createPlayQueue reads it when playback starts from a media id.
     */
    private List channelList = new ArrayList();
    /**
     * Set only by playStream once a stream has been handed to the player, and reset to null if
     * preparing fails; refresh, progress saving and every tracking event read it.
     */
    private Channel currentChannel = null;
    /**
     * Static so the static RetryPolicy can read it; setConfig swaps it for all instances. Retry
     * values are read on each load error and take effect at once, while enableAnalytics is read
     * only when initPlayer builds the player.
     */
    private static PlaybackConfig config = new PlaybackConfig();


    /**
     * Carries only message 0, which triggers a song-info refresh; every scheduling site removes
     * message 0 first, so at most one refresh is pending at a time.
     */
    private Handler idleHandler = null;
    /**
     * Registered for connectivity broadcasts in onCreate and unregistered in onDestroy.
     */
    private NetworkChangeReceiver networkReceiver = null;
    /**
     * Queue ids run from 0 to n-1 in list order, so an id also serves as the list index in
     * findNextChannel, findPreviousChannel and the end-of-stream advance.
     */
    private final List<MediaSessionCompat.QueueItem> queueItems = new ArrayList<>(); //contains the queue items of the playable channels

    /**
     * Set by the network receiver when connectivity drops during playback; onPlayerError reads it
     * and is the only place that clears it again.
     */
    private boolean playingBeforeNetworkLoss = false;
    /**
     * Armed by onPlayerError and consumed by the network receiver on reconnect; every explicit
     * user selection clears it so a later reconnect does not restart an old channel.
     */
    private boolean resumeAfterNetworkRestore = false;
    /**
     * Milliseconds, with -1 meaning "start fresh". It is written by pause, stop, seek and error
     * handling, and read on reconnect (only when above 0), by buildStreamBundle when not playing,
     * and by updatePlaybackState to treat buffering as seekable.
     */
    private long resumePosition;
    /**
     * One bundle that collects event fields across calls; listeners always receive a copy made
     * with new Bundle(eventExtras), so later changes do not alter events already sent. playStream
     * clears it at the start of each channel.
     */
    private final Bundle eventExtras = new Bundle();
    /**
     * Bound to the looper of the thread running onCreate; it drives the 10 second progress-save
     * loop and is nulled on destroy or task removal to end that loop.
     */
    private Handler progressHandler = null;
    /**
     * Attached to the player only when config.enableAnalytics is set at the time the player is
     * built.
     */
    private final EventLogger analyticsListener = new EventLogger("AUTO_EXOPLAYER");

    /**
     * Reacts to connectivity broadcasts. A drop only records whether the player was playing;
     * recovery happens later, because onPlayerError must first arm resumeAfterNetworkRestore.
     */
    class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                Log.d("KonsoleAutoService", "onReceive :: " + intent.getAction());
                // Counts a network that is still connecting as available, following checkNetwork.
                boolean isConnected = checkNetwork(context.getApplicationContext());
                Log.d("KonsoleAutoService", "isNetworkAvailable :: " + isConnected);
                if (!isConnected) {
                    // network lost: remember that the player was playing
                    if (player != null && player.isPlaying()) {
                        // Only the lost-while-playing case is recorded; a drop while paused leaves
                        // the flag as it was.
                        playingBeforeNetworkLoss = true;
                    }
                } else {
                    // network restored: resume if needed
                    if (resumeAfterNetworkRestore) {
                        resumeAfterNetworkRestore = false;
                        if (player != null && currentChannel != null) {
                            // Re-prepares the current channel from its URL without rebuilding the
                            // queue, which reloads a stream that failed while offline.
                            playStream(currentChannel.id, false);
                            // Runs after playStream, so it overrides any provider position that
                            // playStream sought to; for example, a position of 45000 captured in
                            // onPlayerError is resumed at 45000 ms.
                            if (resumePosition > 0) player.seekTo(resumePosition);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles message 0 on idleHandler: it starts a song-info fetch for the current channel and
     * then re-arms itself every 20 seconds.
     */
    class PeriodicRefreshCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            Context context = getApplicationContext();
            if (context instanceof ChannelProvider) {
                ChannelProvider channelProvider = (ChannelProvider) context;
                // Passes an empty pair, unlike onMetadata, which passes title and artist parsed
                // from ICY data.
                Pair songInfoParts = new Pair<>(null, null);
                new FetchSongInfoTask(KonsoleAutoService.this, channelProvider, songInfoParts, currentChannel).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); //RUN TASK
            }


            //Repeat task...
            if (currentChannel != null && !currentChannel.skipSongInfoRefresh) {
                // The loop continues only while the current channel allows refreshes; onPause,
                // onStop and onPlayerError stop it by removing message 0.
                idleHandler.removeMessages(0);
                // Later runs come every 20 s, while the first run after a play request is queued
                // by the session callbacks with a 2 s delay.
                idleHandler.sendEmptyMessageDelayed(0, 20000L); //Call handler again with delay of xx seconds
            }
            // Returning true marks the message as handled, so the handler does not pass it on.
            return true; //Message handled
        }
    }

    /**
     * Replaces the default retry timing with values read from the static config on every call, so
     * one fixed delay applies to each failed attempt; for example, the defaults wait 3000 ms
     * between tries and allow at least 5 retries.
     */
    static class RetryPolicy extends DefaultLoadErrorHandlingPolicy {

        public RetryPolicy() {
            super();
        }

        @Override
        public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
            // The same delay is returned whatever the error or attempt number.
            return config.retryDelayMs;
        }

        @Override
        public int getMinimumLoadableRetryCount(int dataType) {
            // Applied to every data type alike.
            return config.minRetryCount;
        }
    }

    /*----- other -----*/
    private MediaMetadataCompat.Builder metadataBuilder = null;
    /**
     * Holds the last song info sent to the session; updateMetadata compares against it with
     * isSameAs to drop repeated updates.
     */
    private SongInfo lastMetadata = null;
    /**
     * Handles transport controls from media clients; onCreate registers it on the session. Each
     * play path cancels a pending network resume, saves the outgoing channel's position when
     * restoring is on, and schedules a refresh.
     */
    private final MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onCustomAction(String action, Bundle extras) {
            super.onCustomAction(action, extras);
            Log.d("KonsoleAutoService", "onCustomAction :: " + action);

            // These action ids match the custom actions that updatePlaybackState builds for
            // seekable media.
            if (StringUtils.equals(action, "rewind")) {
                onRewind();
            } else if (StringUtils.equals(action, "fast_forward")) {
                onFastForward();
            }
        }

        @Override
        public void onFastForward() {
            super.onFastForward();
            Log.d("KonsoleAutoService", "onFastForward");
            if (player == null) return;
            // Seeking is ignored for live or unseekable items; seekByOffset keeps the target
            // inside the stream.
            if (player.isCurrentMediaItemSeekable()) {
                seekByOffset(player, config.seekForwardMs);
                if (config.eventListener != null) {
                    // The position is read after the seek, so the event reports where playback
                    // landed.
                    eventExtras.putLong("position", player.getCurrentPosition());
                    eventExtras.putSerializable("trackingData", currentChannel.trackingData);
                    config.eventListener.onPlayerSeekForward(currentChannel.trackingId, new Bundle(eventExtras));
                }
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            Log.d("KonsoleAutoService", "onPause");
            // Recording the position first lets buildStreamBundle report where the pause happened
            // while the player is not playing.
            pausePlayback();
            if (idleHandler != null) {
                // Stops the 20 s refresh loop while paused; onPlay starts it again.
                idleHandler.removeMessages(0);
            }
        }

        @Override
        public void onPlay() {
            super.onPlay();
            Log.d("KonsoleAutoService", "onPlay");
            // Clears any old position; resumeStream sets it again if the player is already ready.
            resumePosition = -1;
            resumeStream();
            if (currentChannel != null && !currentChannel.skipSongInfoRefresh) {
                idleHandler.removeMessages(0);
                // The first refresh runs 2 s after play; the callback then repeats every 20 s.
                idleHandler.sendEmptyMessageDelayed(0, 2000L);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            Log.d("KonsoleAutoService", "onPlayFromMediaId :: " + mediaId);
            // An explicit selection replaces any resume that a reconnect would otherwise trigger.
            resumeAfterNetworkRestore = false;


            // Saves the channel being left before playStream replaces currentChannel; live
            // channels have no position worth keeping.
            if (currentChannel != null && config.restorePosition && currentChannel.type != Channel.ChannelType.LIVE) {
                //Set persistent playback position
                ChannelProvider provider = (ChannelProvider) getApplicationContext();
                // Relies on the application class implementing ChannelProvider.
                provider.setPositionPlaybackState(buildStreamBundle(false));
            }


            resumePosition = -1;
            // The only path that passes true, so selecting from the browse tree builds the queue
            // from channelList, the level last loaded by onLoadChildren or onEpisodesLoaded.
            playStream(mediaId, true);
            if (currentChannel != null && !currentChannel.skipSongInfoRefresh) {
                idleHandler.removeMessages(0);
                idleHandler.sendEmptyMessageDelayed(0, 2000L);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            super.onPlayFromSearch(query, extras);
            Log.d("KonsoleAutoService", "onPlayFromSearch :: " + query);
            // The search works only on channels already in the cache; nothing is fetched here.
            Log.d("KonsoleAutoService", "onPlayFromSearch :: ChannelMap Size = " + channelMap.size());

            //Search in the in-memory channel cache
            List channels = new ArrayList<>(channelMap.values());
            // ChannelUtils.filterVisible narrows the cached channels, and an empty result ends in
            // the no-result error state.
            List playableChannels = ChannelUtils.filterVisible(channels);
            Log.d("KonsoleAutoService", "onPlayFromSearch :: PlayableChannels Size = " + playableChannels.size());

            if (playableChannels.isEmpty()) {//No Channels - what can we do
                updateErrorState(getString(Strings.searchNoResult));
                return;
            }

            String safeQuery = query != null ? query.trim() : "";
            Channel firstMatch = null;
            // A blank query or the literal "false" plays the first playable channel; for example,
            // "  " trims to "" and picks index 0.
            if (safeQuery.isEmpty() || StringUtils.equals(safeQuery, "false")) {//No query - play the first entry
                firstMatch = (Channel) playableChannels.get(0);
            } else {
                //Match the channel by the search query
                firstMatch = ChannelUtils.findBestMatch(playableChannels, safeQuery);
            }


            //Try to play the found channel
            if (firstMatch != null) {
                // A match that is a group has no stream, so it is reported as no result instead of
                // being played.
                if (firstMatch.isGroup) {
                    Log.e("KonsoleAutoService", "Matched Channel is not Playable!");
                    updateErrorState(getString(Strings.searchNoResult));
                } else {
                    Log.d("KonsoleAutoService", "onPlayFromSearch :: Matched Channel = " + firstMatch.title);
                    resumeAfterNetworkRestore = false;
                    // Playback from search runs without a queue, so getCurrentQueueItemId returns
                    // -1 and skip actions are not advertised.
                    queueItems.clear();

                    if (currentChannel != null && config.restorePosition && currentChannel.type != Channel.ChannelType.LIVE) {
                        //Set persistent playback position
                        ChannelProvider provider = (ChannelProvider) getApplicationContext();
                        provider.setPositionPlaybackState(buildStreamBundle(false));
                    }

                    resumePosition = -1;
                    playStream(firstMatch.id, false);
                    // Unlike the other play paths, this one checks idleHandler for null before
                    // scheduling the refresh.
                    if (idleHandler != null && currentChannel != null && !currentChannel.skipSongInfoRefresh) {
                        idleHandler.removeMessages(0);
                        idleHandler.sendEmptyMessageDelayed(0, 2000L);
                    }
                }
            } else {
                Log.e("KonsoleAutoService", "No search match found!");
                updateErrorState(getString(Strings.searchNoResult));
            }
        }

        // The three prepare hooks only defer to the base class, so preparing ahead of play does
        // nothing here.
        @Override
        public void onPrepare() {
            super.onPrepare();
        }

        @Override
        public void onPrepareFromSearch(String query, Bundle extras) {
            super.onPrepareFromSearch(query, extras);
        }

        @Override
        public void onPrepareFromUri(Uri uri, Bundle extras) {
            super.onPrepareFromUri(uri, extras);
        }

        @Override
        public void onRewind() {
            super.onRewind();
            Log.d("KonsoleAutoService", "onRewind");
            if (player == null) return;
            if (player.isCurrentMediaItemSeekable()) {
                // The same helper as fast forward with a negative offset; it clamps at 0.
                seekByOffset(player, -config.seekRewindMs);
                if (config.eventListener != null) {
                    eventExtras.putLong("position", player.getCurrentPosition());
                    eventExtras.putSerializable("trackingData", currentChannel.trackingData);
                    config.eventListener.onPlayerSeekRewind(currentChannel.trackingId, new Bundle(eventExtras));
                }
            }
        }

        @Override
        public void onSeekTo(long pos) {
            Log.d("KonsoleAutoService", "onSeekTo: " + pos);
            super.onSeekTo(pos);
            if (player == null) return;
            if (player.isCurrentMediaItemSeekable()) {
                // Kept as the resume point, so buildStreamBundle reports it while paused.
                resumePosition = pos;
                player.seekTo(pos);
                // Publishes the playing state right after the seek, which also refreshes position
                // and custom actions.
                updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
                if (config.eventListener != null) {
                    eventExtras.putLong("position", player.getCurrentPosition());
                    eventExtras.putSerializable("trackingData", currentChannel.trackingData);
                    config.eventListener.onPlayerSeekEvent(currentChannel.trackingId, pos, new Bundle(eventExtras));
                }
            }
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            Log.d("KonsoleAutoService", "onSkipToNext");

            resumeAfterNetworkRestore = false;

            // Wraps from the last queue item to the first; with no queue, or one of a single item,
            // it returns null and nothing changes.
            Channel nextChannel = findNextChannel();
            if (nextChannel != null) {
                // Saves the outgoing channel before playStream switches currentChannel.
                if (config.restorePosition && currentChannel.type != Channel.ChannelType.LIVE) {
                    //Set persistent playback position
                    ChannelProvider provider = (ChannelProvider) getApplicationContext();
                    provider.setPositionPlaybackState(buildStreamBundle(false));
                }

                resumePosition = -1;
                playStream(nextChannel.id, false);

                if (config.eventListener != null) {
                    // Read after playStream, so the event carries the new channel's tracking id
                    // and a position near its start.
                    eventExtras.putLong("position", player.getCurrentPosition());
                    eventExtras.putSerializable("trackingData", currentChannel.trackingData);
                    config.eventListener.onPlayerSkipToNext(currentChannel.trackingId, new Bundle(eventExtras));
                }
            }
            // Scheduled even when no next channel was found, as long as the current one allows
            // refreshes.
            if (currentChannel != null && !currentChannel.skipSongInfoRefresh) {
                idleHandler.removeMessages(0);
                idleHandler.sendEmptyMessageDelayed(0, 2000L);
            }
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            Log.d("KonsoleAutoService", "onSkipToPrevious");

            resumeAfterNetworkRestore = false;
            // Wraps from the first item to the last, mirroring findNextChannel.
            Channel previousChannel = findPreviousChannel();
            if (previousChannel != null) {
                if (config.restorePosition && currentChannel.type != Channel.ChannelType.LIVE) {
                    //Set persistent playback position
                    ChannelProvider provider = (ChannelProvider) getApplicationContext();
                    provider.setPositionPlaybackState(buildStreamBundle(false));
                }

                resumePosition = -1;
                playStream(previousChannel.id, false);
                if (config.eventListener != null) {
                    eventExtras.putLong("position", player.getCurrentPosition());
                    eventExtras.putSerializable("trackingData", currentChannel.trackingData);
                    config.eventListener.onPlayerSkipToPrevious(currentChannel.trackingId, new Bundle(eventExtras));
                }
            }
            if (currentChannel != null && !currentChannel.skipSongInfoRefresh) {
                idleHandler.removeMessages(0);
                idleHandler.sendEmptyMessageDelayed(0, 2000L);
            }
        }

        @Override
        public void onSkipToQueueItem(long queueId) {
            super.onSkipToQueueItem(queueId);
            Log.d("KonsoleAutoService", "onSkipToQueueItem :: " + queueId);

            // Saves the outgoing position before the queue lookup.
            if (config.restorePosition && currentChannel.type != Channel.ChannelType.LIVE) {
                //Set persistent playback position
                ChannelProvider provider = (ChannelProvider) getApplicationContext();
                provider.setPositionPlaybackState(buildStreamBundle(false));
            }

            // Finds the item by queue id; an id not in the queue plays nothing.
            for (MediaSessionCompat.QueueItem item : queueItems) {
                if (queueId == item.getQueueId()) {
                    resumePosition = -1;
                    resumeAfterNetworkRestore = false;
                    playStream(item.getDescription().getMediaId(), false);
                    break;
                }
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            Log.d("KonsoleAutoService", "onStop");
            // stopPlayer also clears the media items, so a later onPlay finds the player not ready
            // and restarts the channel through playStream.
            stopPlayer();
            idleHandler.removeMessages(0);
            // Deactivating the session here pairs with playStream activating it on the next start.
            mediaSession.setActive(false);
        }
    };
    /**
     * Saves the position of a playing non-live channel every 10 seconds, then always reschedules
     * itself, so the loop runs until the handler's callbacks are removed in onDestroy or
     * onTaskRemoved.
     */
    private final Runnable saveProgressTask = () -> {
        Log.d("KonsoleAutoService", "run() -> Save Progress Runnable");
        Context context = getApplicationContext();
        if (context == null) return;

        // Only a channel that is actually playing is saved, so a paused channel keeps the value
        // saved by the pause transition.
        if (currentChannel != null && player.isPlaying()) {
            if (currentChannel != null && currentChannel.type != Channel.ChannelType.LIVE) {
                //Set persistent playback position
                ChannelProvider provider = (ChannelProvider) context;
                provider.setPositionPlaybackState(buildStreamBundle(false));
            }
        }
        //Do not interfere with queue

        //Callback from the runnable
        scheduleProgressSave();
    };

    /*-----------------------------------------------------------------Player-----------------------------------------------------------------*/
    private void initPlayer() {
        // Builds the player only once; later calls change nothing while a player exists.
        if (player == null) {
            Context context = getApplicationContext();
            ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(context);

            //Data source, with custom user agent if provided
            DefaultDataSource.Factory mediaDataFactory = new DefaultDataSource.Factory(context);
            // The user agent comes from the application only when it implements ChannelProvider.
            if (context instanceof ChannelProvider) {
                String customUserAgent = ((ChannelProvider) context).customUserAgent();
                // A custom user agent is applied only when the provider returns a non-empty one;
                // otherwise the default data source is kept.
                if (StringUtils.isNotEmpty(customUserAgent)) {
                    DefaultHttpDataSource.Factory userAgentFactory = new DefaultHttpDataSource.Factory();
                    userAgentFactory.setUserAgent(customUserAgent);
                    mediaDataFactory = new DefaultDataSource.Factory(context, userAgentFactory);
                }
            }
            // Every media item goes through this factory, which carries the chosen data source and
            // the RetryPolicy set on the next step.
            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(mediaDataFactory);
            //Set Retry Policy
            mediaSourceFactory.setLoadErrorHandlingPolicy(new RetryPolicy());
            playerBuilder.setMediaSourceFactory(mediaSourceFactory);

            //Build player
            player = playerBuilder.build();
            // Holds a wake lock of the given mode while playing.
            player.setWakeMode(1);
            player.setHandleAudioBecomingNoisy(true);
            // Registers this service for the state, error and metadata callbacks handled below.
            player.addListener(this);
            player.setAudioAttributes(audioAttributes, true); //Sets audio attributes and handle focus
            // The logger is removed first, so it is registered only once.
            if (config.enableAnalytics) {
                player.removeAnalyticsListener(analyticsListener);
                player.addAnalyticsListener(analyticsListener);
            }
        }
    }

    /**
     * Returns null for an empty id or an id missing from the cache, for example after onDone has
     * cleared it.
     */
    private Channel findChannel(String channelId) {
        if (StringUtils.isEmpty(channelId)) return null;
        return channelMap.get(channelId);
    }

    /**
     * Gives the queue id of the current channel, or -1 when there is no current channel, the queue
     * has fewer than two items, or the channel is not in it. For example, with queue [A, B, C]
     * playing B it returns 1.
     */
    private long getCurrentQueueItemId() {
        if (currentChannel != null) {
            long queueSize = queueItems.size();
            if (queueSize > 1) { //else no queue
                for (MediaSessionCompat.QueueItem item : queueItems) {
                    if (StringUtils.equals(item.getDescription().getMediaId(), currentChannel.id)) {
                        return item.getQueueId();
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Builds the description shared by browse items and queue items: id, optional title and
     * subtitle, an icon, and content-style hints for groups.
     */
    private MediaDescriptionCompat buildDescription(Channel channel, Context context, ChannelProvider channelProvider) {
        MediaDescriptionCompat.Builder descBuilder = new MediaDescriptionCompat.Builder()
                .setMediaId(channel.id);
        if (StringUtils.isNotEmpty(channel.title)) descBuilder.setTitle(channel.title);
        if (StringUtils.isNotEmpty(channel.subtitle)) descBuilder.setSubtitle(channel.subtitle);

        // An empty or http image is resolved by the provider; any other value is treated as a
        // drawable name in this package, so "ic_news" becomes a getIdentifier lookup.
        if (!StringUtils.isNotEmpty(channel.imageUrl) || channel.imageUrl.startsWith("http")) {
            Uri iconUri = channelProvider.getIconUriForChannel(context, channel);
            // Uri.EMPTY from the provider means "no URI", and the provider's bitmap is used
            // instead.
            if (iconUri.equals(Uri.EMPTY)) {
                Bitmap bitmap = channelProvider.getBitmapForChannel(context, channel);
                descBuilder.setIconBitmap(bitmap);
            } else {
                descBuilder.setIconUri(iconUri);
            }
        } else {
            //not http => load from drawable resources
            Context currentContext = getApplicationContext();
            if (currentContext != null && currentContext.getResources() != null) {
                Resources resources = currentContext.getResources();
                int resourceId = resources.getIdentifier(channel.imageUrl, "drawable", currentContext.getPackageName());
                // An id of 0 means no drawable has that name, and the item gets no icon.
                if (resourceId != 0) { //found
                    Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId);
                    if (bitmap != null) descBuilder.setIconBitmap(bitmap);
                }
            }
        }
        // Only groups carry style extras; a contentStyle of 0 selects the default pair of hints,
        // and any other value is used for both browsable and playable children.
        if (channel.isGroup) { //is group
            Bundle extras = new Bundle();
            if (channel.contentStyle == 0) {
                extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1);
                extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 2);
            } else {
                extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", channel.contentStyle);
                extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", channel.contentStyle);
            }
            descBuilder.setExtras(extras); //Group style
        }

        return descBuilder.build();
    }

    /**
     * Uses the current queue id as a list index and wraps around; for example, with 4 items and
     * index 3 the next index is 0, and an index of -1 returns null.
     */
    private Channel findNextChannel() {
        long queueId = getCurrentQueueItemId();
        //select next, after the last select the first
        int index = (int) queueId;
        if (index >= 0) {
            int nextIndex = index == queueItems.size() - 1 ? 0 : index + 1;
            MediaSessionCompat.QueueItem nextItem = queueItems.get(nextIndex);
            if (nextItem != null) {
                String nextMediaId = nextItem.getDescription().getMediaId();
                // The lookup returns null if the map was cleared after the queue was built.
                return channelMap.get(nextMediaId);
            }
        }
        return null;
    }

    /**
     * Reports the user's intent to play, which can be true while buffering; without a player it is
     * false.
     */
    private boolean isPlayWhenReady() {
        //true if the user wants playback
        if (player == null) return false;
        return player.getPlayWhenReady();
    }

    /**
     * Composes the session's action mask. For example, a three-item queue playing its second item
     * on a non-seekable stream gives play/pause, skip to queue item, previous and next.
     */
    private long buildPlaybackActions(boolean isSeekable) {
        long baseActions = PlaybackStateCompat.ACTION_PLAY_PAUSE;
        if (queueItems.size() >= 1) baseActions |= PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM;
        int currentQueueId = (int) getCurrentQueueItemId();
        // Previous and next are offered only when the current channel sits in a queue of at least
        // two items.
        if (currentQueueId != -1) baseActions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        if (isSeekable) baseActions |= PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_REWIND;
        return baseActions;
    }

    //Main player state getter
    private int getPlaybackState() {
        // Gives -1 when there is no player; handlePlayerState returns early in that case anyway.
        if (player == null) return -1;
        return player.getPlaybackState();
    }

    /**
     * Uses the queue id as an index; index 0 wraps to the last item, and -1 returns null.
     */
    private Channel findPreviousChannel() {
        long queueId = getCurrentQueueItemId();
        //select previous, before the first select the last
        int index = (int) queueId;
        if (index >= 0) {
            int prevIndex = index == 0 ? queueItems.size() - 1 : index - 1;
            MediaSessionCompat.QueueItem prevItem = queueItems.get(prevIndex);
            if (prevItem != null) {
                String prevMediaId = prevItem.getDescription().getMediaId();
                return channelMap.get(prevMediaId);
            }
        }
        return null;
    }

    /**
     * Packs the state the provider saves: the live position while playing, otherwise
     * resumePosition (which may be -1), the player's duration, the completion flag and the
     * channel. It needs both player and currentChannel to be set.
     */
    private Bundle buildStreamBundle(boolean isComplete) {
        Bundle streamBundle = new Bundle();
        if (player.isPlaying()) {
            streamBundle.putLong("position", player.getCurrentPosition());
        } else {
            streamBundle.putLong("position", resumePosition);
        }
        Log.d("KonsoleAutoService", "getStreamBundle: " + currentChannel.type);
        streamBundle.putLong("duration", player.getDuration());
        // True only when handlePlayerState sees the stream end.
        streamBundle.putBoolean("channelComplete", isComplete);
        streamBundle.putSerializable("channel", currentChannel);
        return streamBundle;
    }

    /**
     * Uses the legacy active-network query; a missing ConnectivityManager counts as offline.
     */
    private boolean checkNetwork(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager == null) return false;
        NetworkInfo netInfo = connManager.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

    /**
     * Keeps the position so a later save or resume knows where the pause happened.
     */
    private void pausePlayback() {
        if (player != null) {
            resumePosition = player.getCurrentPosition();
            player.pause();
        }
    }

    /**
     * Starts a channel: it looks up the id, prepares its URL, optionally rebuilds the queue,
     * plays, seeks to any saved position, fills the tracking extras, activates the session and
     * publishes metadata. Unknown ids, groups and channels without a URL return early and leave
     * currentChannel unchanged.
     */
    private void playStream(String channelId, boolean createQueue) {
        Log.d("KonsoleAutoService", "playStream :: " + channelId);
        eventExtras.clear();
        Channel channel = findChannel(channelId);
        if (channel == null || channel.isGroup || StringUtils.isEmpty(channel.streamUrl))
            return; //not found or no channel url - or is group

        // Assigned before preparing; a failed prepare resets it to null, so the previous channel
        // is not kept either.
        currentChannel = channel;
        boolean streamPrepared = prepareStream(currentChannel.streamUrl);
        if (!streamPrepared) {
            currentChannel = null;
            eventExtras.clear();
            return;
        }

        // Forces updateMetadata to build fresh metadata for the new channel.
        metadataBuilder = null; //reset so the metadata gets rebuilt

        // With false the existing queue is kept, which lets skip and auto-advance move within it.
        if (createQueue) createPlayQueue(channelList);

        //All good
        player.play();
        // Seeks after play() to the position the provider stored for this channel.
        if (config.restorePosition) {
            ChannelProvider provider = (ChannelProvider) getApplicationContext();
            player.seekTo(provider.getPositionOfEpisode(currentChannel));
        }

        // Initial tracking values; the buffering and ready events later replace duration, position
        // and isLive with real figures.
        if (config.eventListener != null) {
            eventExtras.putString("channelId", currentChannel.id);
            eventExtras.putLong("duration", -1);
            eventExtras.putLong("position", 0);
            eventExtras.putBoolean("isLive", false);
            // Sends a copy made with the Channel copy constructor, not the cached object.
            eventExtras.putSerializable("channelObj", new Channel(currentChannel));
        }
        // Activating the session makes it the target of media buttons and clients until onStop or
        // destroy.
        mediaSession.setActive(true);
        // Shows the channel's own fields until stream metadata or a song-info fetch replaces them.
        updateMetadata(new SongInfo.SongInfoBuilder()
                .setTitle(channel.title).setArtist(channel.subtitle).setImagePath(channel.imageUrl)
                .setDescription(channel.description).setChannel(channel).build());
    }

    /**
     * Returning true only means the item was handed to the player; load failures arrive later
     * through onPlayerError.
     */
    private boolean prepareStream(String streamUrl) {
        if (player == null || StringUtils.isEmpty(streamUrl)) {
            return false;
        }
        MediaItem mediaItem = MediaItem.fromUri(streamUrl);
        player.setMediaItem(mediaItem);
        player.prepare();
        return true;
    }

    /**
     * Detaches the listener first so stopping and releasing the player do not feed state changes
     * back into handlePlayerState.
     */
    private void releasePlayer() {
        if (player != null) {
            player.removeListener(this);
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
        }
        // Set to null in every case, so a later initPlayer builds a new player.
        player = null;
    }

    //Handle player state changes - Main state method
    private void handlePlayerState(boolean playWhenReady, int playbackState) {
        // Events can still arrive after the player is released; they are ignored then.
        if (player == null) return;
        Log.d("KonsoleAutoService", "onPlayerStateChanged :: " + playbackState + "  -> playWhenReady :: " + playWhenReady);
        // Maps each ExoPlayer state to a session state and the matching tracking event, saving the
        // position on the transitions that restoring needs.
        switch (playbackState) {
            case Player.STATE_IDLE:
                // For errors of that type the session keeps the error state set by onPlayerError
                // instead of also getting a stop report.
                if (player.getPlayerError() != null && player.getPlayerError().type == 0) {
                    break; //special that indicates the player is in error and silently switches to the idle state
                }

                // Reached after stopPlayer and at other idle transitions without that kind of
                // error.
                updatePlaybackState(PlaybackStateCompat.STATE_STOPPED);
                if (config.eventListener != null && currentChannel != null) {
                    eventExtras.putLong("position", resumePosition);
                    eventExtras.putSerializable("trackingData", currentChannel.trackingData);
                    config.eventListener.onPlayerStopEvent(currentChannel.trackingId, new Bundle(eventExtras));
                }

                // Saves where the idle state was reached, for non-live channels.
                if (config.restorePosition && currentChannel != null && currentChannel.type != Channel.ChannelType.LIVE) {
                    //Set persistent playback position
                    ChannelProvider provider = (ChannelProvider) getApplicationContext();
                    provider.setPositionPlaybackState(buildStreamBundle(false));
                }
                break;
            case Player.STATE_BUFFERING:
                // resumePosition above 0 makes updatePlaybackState offer seek actions while
                // buffering.
                updatePlaybackState(PlaybackStateCompat.STATE_BUFFERING);
                if (config.eventListener != null && currentChannel != null) {
                    eventExtras.putString("channelId", currentChannel.id);
                    eventExtras.putLong("duration", -1);
                    eventExtras.putLong("position", 0);
                    eventExtras.putBoolean("isLive", false);
                    eventExtras.putSerializable("trackingData", currentChannel.trackingData);
                    config.eventListener.onPlayerBufferEvent(currentChannel.trackingId, new Bundle(eventExtras));
                }
                break;
            // The extras are refreshed here for both outcomes, so start and pause events carry
            // real duration and position.
            case Player.STATE_READY:
                if (config.eventListener != null) {
                    long duration = player.getDuration();
                    // A negative duration, which means the length is unknown, is reported as -1.
                    eventExtras.putLong("duration", duration >= 0 ? duration : -1);
                    eventExtras.putLong("position", player.getCurrentPosition());
                    eventExtras.putBoolean("isLive", player.isCurrentMediaItemLive());
                }
                // Ready with play intent is reported as playing; ready without it is paused.
                if (playWhenReady) { //ready and playing
                    updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
                    if (config.eventListener != null && currentChannel != null) {
                        eventExtras.putSerializable("trackingData", currentChannel.trackingData);
                        config.eventListener.onPlayerStartEvent(currentChannel.trackingId, new Bundle(eventExtras));
                    }

                    if (config.restorePosition && currentChannel != null && currentChannel.type != Channel.ChannelType.LIVE) {
                        //Set persistent playback position
                        ChannelProvider provider = (ChannelProvider) getApplicationContext();
                        provider.setPositionPlaybackState(buildStreamBundle(false));
                    }
                } else { //ready and NOT playing
                    // Reached when the user pauses, since onPlayWhenReadyChanged feeds the new
                    // intent in while the state stays ready.
                    updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
                    if (config.eventListener != null && currentChannel != null) {
                        eventExtras.putSerializable("trackingData", currentChannel.trackingData);
                        config.eventListener.onPlayerPauseEvent(currentChannel.trackingId, new Bundle(eventExtras));
                    }

                    if (config.restorePosition && currentChannel != null && currentChannel.type != Channel.ChannelType.LIVE) {
                        //Set persistent playback position
                        ChannelProvider provider = (ChannelProvider) getApplicationContext();
                        provider.setPositionPlaybackState(buildStreamBundle(false));
                    }
                }
                break;
            case Player.STATE_ENDED:
                // An ended stream is shown as stopped in the session.
                updatePlaybackState(PlaybackStateCompat.STATE_STOPPED);
                if (config.eventListener != null && currentChannel != null) {
                    eventExtras.putLong("position", player.getCurrentPosition());
                    eventExtras.putSerializable("trackingData", currentChannel.trackingData);
                    config.eventListener.onPlayerEndedEvent(currentChannel.trackingId, new Bundle(eventExtras));
                }

                // This runs before the next item is started, so currentChannel is still the one
                // that ended.
                if (config.restorePosition && currentChannel != null && currentChannel.type != Channel.ChannelType.LIVE) {
                    //Reset persistent playback position
                    ChannelProvider provider = (ChannelProvider) getApplicationContext();
                    provider.setPositionPlaybackState(buildStreamBundle(true));
                }
                // Advances without wrapping, unlike skip next. For a three-item queue: id 1 starts
                // item 2, id 2 stops there, and -1 (current not in the queue) starts item 0.
                int currentQueueId = (int) getCurrentQueueItemId();
                if (currentQueueId < (queueItems.size() - 1) && queueItems.size() > 1) {//Start next item
                    MediaSessionCompat.QueueItem nextItem = queueItems.get(currentQueueId + 1);
                    if (nextItem != null) playStream(nextItem.getDescription().getMediaId(), false);
                }
                break;
            // Any other state value is published as none.
            default:
                updatePlaybackState(PlaybackStateCompat.STATE_NONE);
                break;
        }
    }

    /**
     * Continues in place when the player is ready; otherwise, for example after stop, an error or
     * the end, it replays the current channel from its start, where playStream may seek to a saved
     * position.
     */
    private void resumeStream() {
        if (player != null) {
            int playbackState = player.getPlaybackState();
            Log.d("KonsoleAutoService", "resumeStream :: " + playbackState);
            if (playbackState == Player.STATE_READY) {
                resumePosition = player.getCurrentPosition();
                player.play();
            } else {
                //play from beginning
                if (currentChannel != null) playStream(currentChannel.id, false);
            }
        }
    }

    /**
     * A null config restores the defaults; the change applies to all later reads of the static
     * field.
     */
    public static void setConfig(PlaybackConfig config) {
        KonsoleAutoService.config = config != null ? config : new PlaybackConfig();
    }

    /**
     * Publishes an error with an unknown position and no actions, and leaves the player as it is.
     */
    private void updateErrorState(String errorMessage) {
        Log.d("KonsoleAutoService", "setMediaSessionErrorPlaybackState :: " + errorMessage);
        if (mediaSession == null) return;

        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_ERROR, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f);
        stateBuilder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, errorMessage);
        mediaSession.setPlaybackState(stateBuilder.build());
    }

    /**
     * Publishes title, artist, description, artwork and duration to the session, skipping info
     * equal to what was last sent.
     */
    private void updateMetadata(SongInfo songInfo) {
        Log.d("KonsoleAutoService", "setMediaSessionMetadata :: " + songInfo);
        if (mediaSession == null || player == null) return;
        // isSameAs decides what counts as a duplicate, so identical info from repeated state
        // updates is dropped here.
        if (lastMetadata != null && lastMetadata.isSameAs(songInfo)) {
            Log.w("KonsoleAutoService", "Current MediaSession Metadata already up to date!");
            return;
        }
        lastMetadata = songInfo; //set new

        String imagePath = songInfo.imagePath;
        Context context = getApplicationContext();
        Bitmap artworkBitmap = null;
        Uri iconUri = null;
        // An http path becomes an artwork URI, any other non-empty path a drawable name, and an
        // empty path falls back to the provider for the current channel.
        if (!StringUtils.isEmpty(imagePath)) { //get using file path
            if (imagePath.startsWith("http")) { //http
                iconUri = Uri.parse(imagePath);
            } else { //drawable
                if (context != null && context.getResources() != null) {
                    Resources resources = context.getResources();
                    int resourceId = resources.getIdentifier(imagePath, "drawable", context.getPackageName());
                    if (resourceId != 0) { //found
                        artworkBitmap = BitmapFactory.decodeResource(resources, resourceId);
                    }
                }
            }
        } else { //load from the channel provider
            if (context instanceof ChannelProvider) {
                ChannelProvider channelProvider = (ChannelProvider) context;
                // Resolves art for currentChannel, not the channel carried in songInfo.
                iconUri = channelProvider.getIconUriForChannel(getApplicationContext(), currentChannel);
                if (iconUri.equals(Uri.EMPTY)) {
                    iconUri = null;
                    artworkBitmap = channelProvider.getBitmapForChannel(context, currentChannel);
                }
            }
        }

        if (metadataBuilder == null) metadataBuilder = new MediaMetadataCompat.Builder();
        // A new builder each time, so no field from earlier metadata carries over.
        metadataBuilder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, songInfo.title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, songInfo.title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, songInfo.artist)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, songInfo.artist);
        // Shown only when the channel has a description and the text differs from the title.
        if (StringUtils.isNotBlank(currentChannel.description) && !StringUtils.equals(songInfo.description, songInfo.title)) {
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, songInfo.description);
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, songInfo.description);
        }

        // A URI is preferred; otherwise the bitmap, which may be null, is stored.
        if (iconUri != null && StringUtils.isNotEmpty(iconUri.toString())) {
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, iconUri.toString());
        } else {
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, artworkBitmap);
        }

        // A duration is shown only for seekable, non-live items; others get -1.
        if (player.isCurrentMediaItemSeekable() && !player.isCurrentMediaItemLive()) {
            metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player.getDuration());
        } else {
            metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1);
        }

        mediaSession.setMetadata(metadataBuilder.build());
    }

    /**
     * Publishes the session's state, position, actions, custom seek actions, active queue item and
     * queue, then refreshes metadata for playing and paused states.
     */
    private void updatePlaybackState(int state) {
        Log.d("KonsoleAutoService", "setMediaSessionPlaybackState :: " + state);
        if (mediaSession == null) return;

        long position = PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
        // A position is sent only for playing or paused non-live items with a known length; an
        // unknown duration is negative and fails the test.
        if ((state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED) && player != null && !player.isCurrentMediaItemLive() && player.getDuration() >= 0) {
            position = player.getCurrentPosition();
        }

        //Update custom action based on new playback state
        boolean isSeekable = false;
        List customActionList = new ArrayList<>();
        // Seek actions apply to playing or paused seekable non-live media, and to buffering only
        // when resumePosition is above 0, as it is after a seek or resume.
        if (((state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED) || (state == PlaybackStateCompat.STATE_BUFFERING && resumePosition > 0)) && player != null && player.isCurrentMediaItemSeekable() && !player.isCurrentMediaItemLive()) {
            isSeekable = true;
            int fwdIconVal = Drawables.fastForward;
            int rwdIconVal = Drawables.rewind;
            // Numbered icons are used only when both steps are equal and 10 or 30 seconds; for
            // example, 15000 ms for both uses the plain icons.
            if (config.seekRewindMs == config.seekForwardMs) {
                if (config.seekForwardMs == 10000L) {
                    fwdIconVal = Drawables.fastForward10;
                    rwdIconVal = Drawables.rewind10;
                } else if (config.seekForwardMs == 30000L) {
                    fwdIconVal = Drawables.fastForward30;
                    rwdIconVal = Drawables.rewind30;
                }
            }
            //Actions are re-created on every state update
            PlaybackStateCompat.CustomAction rewindAction = new PlaybackStateCompat.CustomAction.Builder("rewind", "zur\u00fcck", rwdIconVal).build();
            // The ids here are the ones onCustomAction compares against.
            customActionList.add(rewindAction);
            PlaybackStateCompat.CustomAction forwardAction = new PlaybackStateCompat.CustomAction.Builder("fast_forward", "vor", fwdIconVal).build();
            customActionList.add(forwardAction);
        }

        //Next, previous and play/pause actions
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                .setState(state, position, 1.0f)
                .setActions(buildPlaybackActions(isSeekable))
                .setActiveQueueItemId(getCurrentQueueItemId());

        // Errors get a generic message and code; an HTTP source failure adds a hint line.
        if (state == PlaybackStateCompat.STATE_ERROR) {
            String errorMessage = getString(Strings.playbackError);
            int errorCode = PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR;

            //Additional differentiation
            if (player.getPlayerError() != null && player.getPlayerError().type == 0) {
                // Needs a player error of that type whose source exception is an HTTP data source
                // failure.
                if (player.getPlayerError().getSourceException() instanceof HttpDataSource.HttpDataSourceException) {
                    errorMessage += '\n' + getString(Strings.sourceErrorHint);
                }
            }


            stateBuilder.setErrorMessage(errorCode, errorMessage);
        }

        //Finally, add additional custom actions
        for (Object action : customActionList) {
            stateBuilder.addCustomAction((PlaybackStateCompat.CustomAction) action);
        }

        // The state is replaced as a whole each time, so actions missing from this call disappear
        // from clients.
        mediaSession.setPlaybackState(stateBuilder.build());

        // The queue and its title are republished with every state; an empty queue sends null.
        if (queueItems.size() > 0) {
            mediaSession.setQueue(queueItems);
            mediaSession.setQueueTitle(getString(Strings.queueTitle));
        } else {
            mediaSession.setQueue(null); //remove queue title item
        }

        //Also refresh meta data
        if (currentChannel != null && (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED)) {
            // Republishing the channel's own fields keeps metadata current after a state change.
            updateMetadata(new SongInfo.SongInfoBuilder()
                    .setTitle(currentChannel.title).setArtist(currentChannel.subtitle).setImagePath(currentChannel.imageUrl)
                    .setDescription(currentChannel.description).setChannel(currentChannel).build());
        }
    }

    /**
     * Queues the next run of saveProgressTask 10 s out; once progressHandler is null the chain
     * ends.
     */
    private void scheduleProgressSave() {
        if (progressHandler != null) {
            progressHandler.postDelayed(saveProgressTask, 10000);
        }
    }

    /**
     * Clears the media items after stopping, so the player cannot resume without a new prepare.
     */
    private void stopPlayer() {
        if (player != null) {
            resumePosition = player.getCurrentPosition();
            player.stop();
            player.clearMediaItems();
        }
    }

    /**
     * Walks the tree depth-first; an id seen again replaces the earlier entry.
     */
    private void addChannelsToMap(Map<String, Channel> channelMap, List<Channel> channels) {
        for (Channel channel : channels) {
            channelMap.put(channel.id, channel);

            //also cache the children
            List children = channel.children;
            // Children are added right after their parent.
            if (children != null && children.size() > 0) {
                addChannelsToMap(channelMap, channel.children);
            }
        }
    }

    /**
     * Builds browse items, marking groups browsable and all else playable; a null or empty list
     * gives an empty result.
     */
    private List buildMediaItems(Context context, ChannelProvider channelProvider, List<Channel> channels) {
        List items = new ArrayList<>();
        if (channels != null && channels.size() > 0) {
            for (Channel channel : channels) {
                int flags = channel.isGroup ? MediaBrowserCompat.MediaItem.FLAG_BROWSABLE : MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;
                MediaDescriptionCompat description = buildDescription(channel, context, channelProvider);
                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, flags);
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Rebuilds the queue from playable channels only; ids count only added items, so [A, group G,
     * B] gives A id 0 and B id 1.
     */
    private void createPlayQueue(List<Channel> channels) {
        Log.d("KonsoleAutoService", "createPlayQueueItemsList :: Channels Size = " + channels.size());

        Context context = getApplicationContext();
        // Without a provider the old queue stays as it was.
        if (!(context instanceof ChannelProvider)) {
            return;
        }
        ChannelProvider channelProvider = (ChannelProvider) context;
        queueItems.clear();

        long index = 0L;
        for (Channel channel : channels) {
            if (channel == null || channel.isGroup) continue; //skip empty and not playable entries

            MediaDescriptionCompat description = buildDescription(channel, context, channelProvider);
            MediaSessionCompat.QueueItem queueItem = new MediaSessionCompat.QueueItem(description, index); //actual item builder
            queueItems.add(queueItem);
            index++;
        }

        Log.d("KonsoleAutoService", "createPlayQueueItemsList :: Queue Size = " + queueItems.size());
    }

    /**
     * Clamps the target to the stream; for example, from 5000 ms with -10000 it goes to 0, and
     * from 58000 with +10000 on a 60000 ms stream it stops at 60000.
     */
    private void seekByOffset(ExoPlayer player, long offsetMs) {
        long currentPosition = player.getCurrentPosition(); //current position in milliseconds
        long seekToPosition = currentPosition + offsetMs;

        long duration = player.getDuration();
        // When the player reports this unset value, the target is only floored at zero.
        if (duration != -9223372036854775807L) { //duration is known
            seekToPosition = Math.min(seekToPosition, duration);
        }

        seekToPosition = Math.max(seekToPosition, 0);
        player.seekTo(seekToPosition);

        Log.d("KonsoleAutoService", "seekToOffset :: " + seekToPosition);
        // Records the landing point as the resume position.
        resumePosition = seekToPosition;
    }

    /*------------------------------------------------------------Callbacks------------------------------------------------------------*/
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets a root; none is refused here.
        Log.d("KonsoleAutoService", "onGetRoot :: " + rootHints);
        Bundle extras = new Bundle();
        // Declares content-style support, turns off search and recent hints, and sets list hints
        // for the root level.
        extras.putBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED", true);
        extras.putBoolean("android.media.browse.SEARCH_SUPPORTED", false);
        extras.putBoolean("android.service.media.extra.RECENT", false);

        extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1);
        extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1);

        // A request for recent playback gets a separate root; onLoadChildren finds no channel with
        // that id and returns an empty list.
        if (rootHints != null && rootHints.getBoolean("android.service.media.extra.RECENT")) { //Playback resumption request
            return new BrowserRoot("@empty@", extras);
        } else {
            return new BrowserRoot("/", extras);
        }
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Results must be sent or the result detached before this method returns.
        Log.d("KonsoleAutoService", "onLoadChildren :: " + parentId);
        Context context = getApplicationContext();
        // A null result tells the client that nothing can be loaded.
        if (!(context instanceof ChannelProvider)) {
            result.sendResult(null);
            return; //invalid context or class not implemented
        }
        ChannelProvider channelProvider = (ChannelProvider) context;
        List items = new ArrayList<>();

        // The root is always refetched in the background, and the task sends the result later
        // through result::sendResult.
        if (StringUtils.equals(parentId, "/")) {
            result.detach(); //detach so we can run a task
            FetchChannelsTask task = new FetchChannelsTask(KonsoleAutoService.this, channelProvider, result::sendResult);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return;
        }

        // Unknown ids and non-group channels answer at once with an empty list.
        Channel channel = channelMap.get(parentId);
        if (channel == null || !channel.isGroup) { //Not found or not a group
            result.sendResult(items);
            return;
        }

        List itemList = channel.children;
        // Groups whose children are not cached yet are fetched for that parent.
        if (itemList == null || itemList.size() <= 0) { //fetch channels
            result.detach(); //detach so we can run a task
            FetchChannelsTask task = new FetchChannelsTask(KonsoleAutoService.this, channelProvider, result::sendResult, channel);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            items.addAll(buildMediaItems(this, channelProvider, channel.children)); //(re-)create children of cached item
            // Makes this level the source of the next queue that onPlayFromMediaId builds.
            channelList = new ArrayList(channel.children); //copy
            result.sendResult(items);
        }
    }

    @Override
    public void onCreate() {
        // Resets all shared state before creating the session and player.
        super.onCreate();
        Log.d("KonsoleAutoService", "onCreate");

        // This handler runs progress saves on the thread that calls onCreate.
        progressHandler = new Handler();
        channelMap = new LinkedHashMap<>();
        channelList = new ArrayList();
        currentChannel = null;
        lastMetadata = null;
        metadataBuilder = null;

        //Init Media Session
        mediaSession = new MediaSessionCompat(this, "KonsoleAutoService");
        // Publishing the token lets browser clients connect to the session.
        setSessionToken(mediaSession.getSessionToken());
        mediaSession.setCallback(sessionCallback);
        // Publishes an initial empty state before the player exists; updatePlaybackState tolerates
        // a null player.
        updatePlaybackState(PlaybackStateCompat.STATE_NONE);

        //Init player
        initPlayer();

        //Register broadcast receiver for network changes
        networkReceiver = new NetworkChangeReceiver();
        // Subscribes to the broadcast action for connectivity changes.
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, intentFilter);

        //init handler and start saveProgressTask...
        idleHandler = new Handler(new PeriodicRefreshCallback());

        //Extras reset
        eventExtras.clear();
        // The save loop starts only if restoring is on when the service is created; turning it on
        // later does not start it.
        if (config.restorePosition) scheduleProgressSave();
    }

    @Override
    public void onDestroy() { //called when service is no longer used or no listener is binded: e.g. app is closing
        // Releases the receiver, player, session and handlers and clears all caches.
        super.onDestroy();
        Log.d("KonsoleAutoService", "onDestroy");

        // Unregisters only if onCreate registered the receiver.
        if (networkReceiver != null) unregisterReceiver(networkReceiver);

        networkReceiver = null;
        // Stops and releases the player, then sets the field to null.
        releasePlayer();
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
        }
        mediaSession = null;

        // Pending refreshes are dropped before the handler is discarded.
        if (idleHandler != null) {
            idleHandler.removeMessages(0);
            idleHandler = null;
        }

        if (queueItems != null) queueItems.clear();

        if (channelList != null) channelList.clear();

        if (channelMap != null) channelMap.clear();

        currentChannel = null;
        lastMetadata = null;
        metadataBuilder = null;
        eventExtras.clear();

        // Removes the pending saveProgressTask so it does not run after destruction.
        if (progressHandler != null) progressHandler.removeCallbacksAndMessages(null);
        progressHandler = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) { //Triggered (if service exists) when calling startService, startForegroundService
        // Uses the base behaviour; no intent extras are read here.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Releases the player and session when the app's task is removed, without unregistering
        // the receiver.
        super.onTaskRemoved(rootIntent);
        //The user dismissed the app from the recent tasks.
        releasePlayer(); //Release the player so that it stops buffering data.
        // Later updates see a null session and return early.
        if (mediaSession != null) mediaSession.release();
        mediaSession = null;
        currentChannel = null;

        // Ends the progress-save loop.
        if (progressHandler != null) progressHandler.removeCallbacksAndMessages(null);
        progressHandler = null;
    }

    /*----------------Asynchronous fetch tasks listener interface methods----------------*/
    @Override // Async Task methods
    public void onEpisodesLoaded(String parentId, List channels) {
        // Adds to the existing cache without clearing it, and makes these channels the current
        // sibling list.
        channelList = new ArrayList(channels);
        addChannelsToMap(channelMap, channels); //Cache all fetched channels
    }

    @Override
    public void onChannelsLoaded(List channels) {
        // A root load replaces the whole cache.
        channelMap.clear(); //Reset
        channelList = new ArrayList(channels);
        addChannelsToMap(channelMap, channelList); //Cache all fetched channels
    }

    @Override
    public void onStationSelected(SongInfo songInfo) { //updates the session metadata
        // Song info is applied only while the session is active and a player exists.
        if (mediaSession != null && mediaSession.isActive() && player != null) {
            updateMetadata(songInfo);
        }
    }

    @Override
    public void onDone() {
        // Empties the cache; later lookups by id return null until a new load arrives.
        channelMap.clear(); //Remove all cached channels
    }

    /*----------------Player state listener methods----------------*/
    @Override
    public void onPlayerError(PlaybackException error) {
        // Logs the error name and message before recovery and reporting.
        Log.e("KonsoleAutoService", "onPlayerError :: " + error.getMessage() + " errorCode " + error.getErrorCodeName());

        // A network resume needs both the config flag and a drop seen while playing; it keeps the
        // position so the reconnect can seek back.
        if (config.resumeOnError && playingBeforeNetworkLoss) {
            resumeAfterNetworkRestore = true;
            playingBeforeNetworkLoss = false;
            resumePosition = player.getCurrentPosition();
        }

        // Publishes the error state, with an HTTP hint for source failures.
        updatePlaybackState(PlaybackStateCompat.STATE_ERROR);
        // Stops song-info refreshes while in error.
        idleHandler.removeMessages(0);

        if (config.eventListener != null) {
            long duration = player.getDuration();
            eventExtras.putLong("duration", duration >= 0 ? duration : -1);
            eventExtras.putLong("position", player.getCurrentPosition());
            eventExtras.putBoolean("isLive", player.isCurrentMediaItemLive());
            eventExtras.putSerializable("trackingData", currentChannel.trackingData);
            config.eventListener.onPlayerErrorEvent(currentChannel.trackingId, error.getMessage(), new Bundle(eventExtras));
        }

        // For this error code the current channel is restarted at once from its URL.
        if (error.errorCode == 1002 && player != null && currentChannel != null && !currentChannel.isGroup) { //BehindLiveWindowException
            playStream(currentChannel.id, false);
        }
    }

    @Override
    public void onMetadata(Metadata metadata) { //triggered when metadata of a media item is known.
        // Each ICY entry starts a song-info fetch and a metadata event.
        if (metadata.length() > 0) {
            for (int i = 0; i < metadata.length(); i++) { //possible multiple entries
                Metadata.Entry entry = metadata.get(i);
                if (entry instanceof IcyInfo) {
                    IcyInfo icyInfo = (IcyInfo) entry;
                    Log.d("KonsoleAutoService", "ICY Metadata :: title " + icyInfo.title);
                    // An empty title stops the whole method, so later entries are skipped.
                    if (StringUtils.isEmpty(icyInfo.title)) return;

                    //Extract song information from ICY data, additional fetch cover art
                    Context context = getApplicationContext();
                    if (context instanceof ChannelProvider) {
                        ChannelProvider channelProvider = (ChannelProvider) context;
                        // "Artist - Title" becomes the pair (Title, Artist); for "A - B - C" the
                        // pair is (B, A); a title that is only dashes, such as "-", splits to no
                        // parts and gives an empty pair.
                        String[] titleParts = icyInfo.title.trim().split("-");
                        Pair songInfoParts = null;
                        if (titleParts.length >= 2) {
                            songInfoParts = new Pair<>(titleParts[1].trim(), titleParts[0].trim());
                        } else if (titleParts.length == 1) {
                            songInfoParts = new Pair<>(titleParts[0].trim(), "");
                        } else {
                            songInfoParts = new Pair<>("", "");
                        }
                        //Run task asynchronously
                        new FetchSongInfoTask(KonsoleAutoService.this, channelProvider, songInfoParts, currentChannel).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        // The event carries the raw ICY title and URL as a pair.
                        if (config.eventListener != null) {
                            long duration = player.getDuration();
                            eventExtras.putLong("duration", duration < 0 ? -1 : duration);
                            eventExtras.putBoolean("isLive", player.isCurrentMediaItemLive());
                            eventExtras.putLong("position", player.getCurrentPosition());
                            eventExtras.putSerializable("trackingData", currentChannel.trackingData);
                            config.eventListener.onPlayerMetadataEvent(currentChannel.trackingId, new Pair<>(icyInfo.title, icyInfo.url), new Bundle(eventExtras));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        //DO NOTHING
    }

    /**
     * Sends changes in play intent through the same state handler, so pausing while ready shows as
     * paused.
     */
    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        handlePlayerState(playWhenReady, getPlaybackState());
    }

    /**
     * Pairs the new state with the player's current play intent.
     */
    @Override
    public void onPlaybackStateChanged(int playbackState) {
        handlePlayerState(isPlayWhenReady(), playbackState);
    }

    /**
     * Options read from the static field; the constructors are private, so instances come from the
     * builder or from the defaults.
     */
    public static class PlaybackConfig {
        public int minRetryCount = 5;
        public long retryDelayMs = 3000;
        public boolean resumeOnError = true;
        public PlayerEventListener eventListener = null;
        public boolean restorePosition = false;
        public long seekForwardMs = 10000L;
        public long seekRewindMs = 10000L;
        public boolean enableAnalytics = false;

        /**
         * Leaves every field at its declared default.
         */
        private PlaybackConfig() {

        }

        /**
         * Used by the builder after it has checked the values.
         */
        private PlaybackConfig(int minRetryCount, long retryDelayMs, boolean resumeOnError, PlayerEventListener eventListener, long seekForwardMs, long seekRewindMs, boolean restorePosition, boolean enableAnalytics) {
            this.minRetryCount = minRetryCount;
            this.retryDelayMs = retryDelayMs;
            this.resumeOnError = resumeOnError;
            this.eventListener = eventListener;
            this.seekForwardMs = seekForwardMs;
            this.seekRewindMs = seekRewindMs;
            this.restorePosition = restorePosition;
            this.enableAnalytics = enableAnalytics;
        }

        /**
         * Collects options with the same defaults as PlaybackConfig; checks happen in build.
         */
        public static class PlaybackConfigBuilder {
            int minRetryCount = 5;
            long retryDelayMs = 3000;
            boolean resumeOnError = true;
            long seekForwardMs = 10000L;
            long seekRewindMs = 10000L;
            boolean restorePosition = false;
            PlayerEventListener eventListener = null;
            boolean enableAnalytics = false;

            /**
             * Replaces values out of range with defaults before building; for example, a retry
             * delay of 500 becomes 3000 while 501 stays, and a retry count of 0 becomes 5. The
             * builder's own fields change too.
             */
            public PlaybackConfig build() {
                if (minRetryCount <= 0) minRetryCount = 5;
                if (retryDelayMs <= 500L) retryDelayMs = 3000;
                if (seekForwardMs <= 0) seekForwardMs = 10000L;
                if (seekRewindMs <= 0) seekRewindMs = 10000L;
                return new PlaybackConfig(minRetryCount, retryDelayMs, resumeOnError, eventListener, seekForwardMs, seekRewindMs, restorePosition, enableAnalytics);
            }

            /**
             * A null listener turns off tracking events.
             */
            public PlaybackConfigBuilder setEventListener(PlayerEventListener listener) {
                this.eventListener = listener;
                return this;
            }

            /**
             * Stored as given; build replaces values of 0 or less.
             */
            public PlaybackConfigBuilder setMinRetryCount(int minRetryCount) {
                this.minRetryCount = minRetryCount;
                return this;
            }

            /**
             * Stored as given; build replaces values of 500 ms or less.
             */
            public PlaybackConfigBuilder setRetryDelayMs(long delayMs) {
                this.retryDelayMs = delayMs;
                return this;
            }

            /**
             * Decides whether onPlayerError arms a resume after a network drop.
             */
            public PlaybackConfigBuilder setResumeOnError(boolean resumeOnError) {
                this.resumeOnError = resumeOnError;
                return this;
            }
        }
    }

}
