/*
 * Runs one ExoPlayer instance inside an Android bound service and plays the item a client sets
 * with setCurrentMediaInfos before calling play, building an SS, DASH, HLS or plain extractor
 * source from its URL. Clients bind through LocalBinder and register ExoPlayerListener and
 * ExoVideoPlayerListener callbacks. Player events pass through onPlayerStateChanged, which drops
 * repeats and turns the rest into stream start, pause, buffering and completion callbacks and a
 * foreground notification. mCurrentMediaInfos holds the requested item and mPlayingMediaInfos the
 * one last handed to the player; playAudio compares them to decide between resuming with a seek
 * and reloading. Audio focus changes pause, stop, duck or resume playback, and HTTP open or read
 * failures are retried five seconds apart, up to ten times, before being reported as errors.
 */
package com.pelrivo.android.library.service;

import utils.StringUtils;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.DebugTextViewHelper;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.pelrivo.android.library.data.BaseDataObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The service registers itself as the player's event and video listener and as the audio focus
 * listener, so all of those callbacks land on this one object and share its fields.
 */
@Deprecated
public class ExoPlayerService extends Service implements ExoPlayer.EventListener, DefaultDrmSessionManager.EventListener,
		AudioManager.OnAudioFocusChangeListener, SimpleExoPlayer.VideoListener {
	
	private static final String TAG = "ExoPlayerService";
	
	private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();

	/**
	 * tryReconnect increments the counter before comparing it with this limit using <=, so
	 * attempts 1 through 10 schedule a retry and the 11th failure reports onStreamError and resets
	 * the counter to 0.
	 */
	private static final int MAX_RECONNECT_TRY_COUNT = 10;
	public static final int RENDERER_COUNT = 4;

	public static final int TYPE_VIDEO = 0;
	public static final int TYPE_AUDIO = 1;
	public static final int TYPE_TEXT = 2;
	public static final int TYPE_METADATA = 3;

	private static final int RENDERER_BUILDING_STATE_IDLE = 1;
	private static final int RENDERER_BUILDING_STATE_BUILDING = 2;
	private static final int RENDERER_BUILDING_STATE_BUILT = 3;

	private int rendererBuildingState;
	/**
	 * Handler passed to every media source for event delivery; onCreate creates one and
	 * createExoPlayer replaces it each time a new player is built, so it belongs to the thread
	 * that created the current player.
	 */
	private Handler mainHandler;

	/**
	 * Delay in milliseconds before a scheduled retry; with the ten-try limit, at least about fifty
	 * seconds of retry waits pass before an error reaches the listeners.
	 */
	private static final int RECONNECT_TRY_DELAY = 5 * 1000;

	/**
	 * Null until createExoPlayer runs and set back to null by releasePlayer, which is why most
	 * public methods check it before use.
	 */
	private SimpleExoPlayer player;
	private DefaultBandwidthMeter bandwidthMeter;
	/**
	 * Built with the instance bandwidth meter so that media data transfers feed the adaptive track
	 * selection; SS and DASH manifests are loaded through a separate factory that has no meter.
	 */
	private DataSource.Factory mediaDataSourceFactory;
	/**
	 * True means the next preparePlayer must build a new media source and call prepare; it is set
	 * when a player is created, on stop, on playback end and on every player error.
	 */
	private boolean playerNeedsPrepare;
	private Uri contentUri;
	private String contentId;
	private String provider;
	/**
	 * The last state passed to reportPlayerStateChange; the initial playback state 0 matches none
	 * of the Player.STATE_ constants, so the first real state callback is always reported.
	 */
	private boolean lastReportedPlayWhenReady;
	private int lastReportedPlaybackState;
	/**
	 * Counts consecutive reconnect attempts; reset to 0 when playback reaches READY with
	 * playWhenReady, and when the limit is exceeded.
	 */
	private int reconnectTryCount;
	private Format videoFormat;
	private DebugTextViewHelper debugViewHelper;
	/**
	 * Both locks are set by aquireLocks and cleared by releaseLocks, which expects both to be
	 * held.
	 */
	private WifiManager.WifiLock wifiLock;
	private PowerManager.WakeLock wakeLock;

	/**
	 * Callbacks come from reportPlayerStateChange, tryReconnect, onPlayerError, pause and stop;
	 * only onStreamStart is posted to the main looper, the rest run on whatever thread raised the
	 * event.
	 */
	public interface ExoPlayerListener{

	    /**
	     * should be called as soon as the stream is ready
	     */
		void onStreamStart();

		/**
		 * should be called as soon as the stream was stopped
		 */
		void onStreamStop();

		/**
		 * should be called as soon as the stream was paused (= stopped, but position is kept)
		 */
		void onStreamPause();

		/**
		 * Called on entering the player's buffering state and also before each scheduled reconnect
		 * attempt.
		 */
		void onStreamBuffering();

		/**
		 * should be called if there is an un-handled error while loading/streaming the audio
		 *
		 * @param e the exception which causes the error
		 */
		void onStreamError(Exception e);

	    /**
	     * should be called, if the stream is loaded till it's end (stop called automatically)
	     */
	    void onStreamComplete();


		void onMetaDataUpdate(String artist, String title);

		void onAudioTrackCreated(AudioTrack streamingTrack);
	}

	/**
	 * Describes one playable item; needsSeek decides whether the item can be resumed at
	 * startPosition (pause, seek, resume in READY) or is treated as a stream that is stopped and
	 * reloaded, and startPosition is rewritten by the service on pause, release and reconnect.
	 */
	public static class MediaInfos{

		/**
		 * Only the url is required; every other field keeps its Java default (false, 0 or null)
		 * unless set.
		 */
		public static class Builder{
			private String url;
			private boolean needsSeek;
			private BaseDataObject mediaObject;
			private int startPosition;
			private boolean isLocal = false;
			private NotifactionInfos notifactionInfos;
			private boolean playInBackground;
			private SimpleExoPlayerView playerView;
			private Notification customNotification;

			public Builder(String url) {
				this.url = url;
			}

			/**
			 * Throws IllegalStateException when StringUtils.isEmpty reports the url as empty, so a
			 * built MediaInfos always carries a url.
			 */
			public MediaInfos build(){
				if(StringUtils.isEmpty(url)){
					throw new IllegalStateException("url must be set");
				}
				return new MediaInfos(this);
			}

			public Builder customNotification(Notification customNotification) {
				this.customNotification = customNotification;
				return this;
			}

			public Builder isLocal(boolean isLocal) {
				this.isLocal = isLocal;
				return this;
			}

			public Builder mediaObject(BaseDataObject mediaObject) {
				this.mediaObject = mediaObject;
				return this;
			}

			/**
			 * Enables seek(), makes preparePlayer jump to startPosition, lets playAudio resume a
			 * READY player with the same url instead of reloading, and makes focus loss pause
			 * rather than stop.
			 */
			public Builder needsSeek(boolean needsSeek) {
				this.needsSeek = needsSeek;
				return this;
			}

			public Builder notifactionInfos(NotifactionInfos notifactionInfos) {
				this.notifactionInfos = notifactionInfos;
				return this;
			}

			@Deprecated
			public Builder playInBackground(boolean playInBackground) {
				this.playInBackground = playInBackground;
				return this;
			}

			/**
			 * Position in milliseconds handed to player.seekTo; when the duration is known it is
			 * clamped to it, e.g. start 200000 with duration 180000 seeks to 180000.
			 */
			public Builder startPosition(int startPosition) {
				this.startPosition = startPosition;
				return this;
			}

			/**
			 * prepare attaches the player to this view before loading, so video renders into it.
			 */
			public Builder videoPlayerView(SimpleExoPlayerView playerView) {
				this.playerView = playerView;
				return this;
			}
		}

		private String url;
		private boolean needsSeek;
		private BaseDataObject mediaObject;
		private int startPosition;
		private boolean isLocal;
		private NotifactionInfos notifactionInfos;
		private boolean playInBackground;
		private SimpleExoPlayerView playerView;
		private Notification customNotification;

		/**
		 * Copies every builder field as it stands; the url check happens only in Builder.build,
		 * not here.
		 */
		public MediaInfos(Builder builder) {

			this.url = builder.url;
			this.mediaObject = builder.mediaObject;
			this.needsSeek = builder.needsSeek;
			this.startPosition = builder.startPosition;
			this.notifactionInfos = builder.notifactionInfos;
			this.playInBackground = builder.playInBackground;
			this.isLocal = builder.isLocal;

			this.playerView = builder.playerView;

			this.customNotification = builder.customNotification;
		}

		public Notification getCustomNotification() {
			return customNotification;
		}

		public BaseDataObject getMediaObject() {
			return mediaObject;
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

		public SimpleExoPlayerView getView() {
			return playerView;
		}

		public boolean isLocal() {
			return isLocal;
		}

		public boolean needsSeek() {
			return needsSeek;
		}

		public boolean playInBackground() {
			return playInBackground;
		}

		public void setCustomNotification(Notification customNotification) {
			this.customNotification = customNotification;
		}

		/**
		 * tryReconnect stores the failing position here so the retry resumes where playback broke.
		 */
		public void setStartPosition(int startPosition) {
			this.startPosition = startPosition;
		}

		@Override
		public String toString() {
			// Used in the service's debug log lines to identify the item.
			return url + " | " + needsSeek + " | " + mediaObject;
		}

	}

	/**
	 * Holds the data startForeground uses to build a notification when no custom one is set;
	 * smallIcon also serves as that notification's id.
	 */
	public static class NotifactionInfos<T extends Activity>{

		public static class Builder<T extends Activity>{

			private int smallIcon;
			private Bitmap largeIcon;
			private String title;
			private String text;
			private Class targetIntentClass;

			/**
			 * Title and text are required arguments; smallIcon stays 0 and the other fields null
			 * unless set.
			 */
			public Builder(String title, String text) {
				this.title = title;
				this.text = text;
			}

			public NotifactionInfos build(){
				return new NotifactionInfos(this);
			}

			public Builder largeIcon(Bitmap logo) {
				largeIcon = logo;
				return this;
			}

			public Builder smallIcon(int smallIcon) {
				this.smallIcon = smallIcon;
				return this;
			}

			/**
			 * Activity class launched when the notification is tapped.
			 */
			public Builder targetIntentClass(Class<T> targetIntentClass) {
				this.targetIntentClass = targetIntentClass;
				return this;
			}
		}

		private int smallIcon;
		private Bitmap largeIcon;
		private String title;
		private String text;
		private Class<T> targetIntentClass;

		public NotifactionInfos(Builder builder) {
			this.title = builder.title;
			this.text = builder.text;
			this.smallIcon = builder.smallIcon;
			this.largeIcon = builder.largeIcon;
			this.targetIntentClass = builder.targetIntentClass;

		}

		/**
		 * Delegates with a null large icon, so startForeground skips setting one.
		 */
		public NotifactionInfos(int smallIcon, String title, String text, Class targetIntentClass) {
            this(smallIcon, null, title, text, targetIntentClass);
		}

		public NotifactionInfos(int smallIcon, Bitmap largeIcon, String title, String text, Class targetIntentClass) {
			this.smallIcon = smallIcon;
			this.largeIcon = largeIcon;
			this.title = title;
			this.text = text;
			this.targetIntentClass = targetIntentClass;

		}
	}
	
	/**
	 * Used to Bind from your Activity to the ExoPlayerService
	 */
	public class LocalBinder extends Binder {
		
		/**
		 * Returns the running service instance itself, so a client bound in the same process calls
		 * its methods directly.
		 */
		public ExoPlayerService getService() {
			return ExoPlayerService.this;
		}
	}

	/**
	 * Receives the player's video callbacks, forwarded by onVideoSizeChanged and
	 * onRenderedFirstFrame.
	 */
	public interface ExoVideoPlayerListener {
		void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
		void onRenderedFirstFrame();
	}

	/**
	 * Copy-on-write so the forwarding loops can iterate without copying while listeners register
	 * or unregister; mExoPlayerListeners is a plain ArrayList, so its loops copy it first.
	 */
	private CopyOnWriteArrayList<ExoVideoPlayerListener> listeners;

	/**
	 * Notification id used only for MediaInfos.customNotification; getCustomNotificationId exposes
	 * it so a client can update that same notification.
	 */
	private static int customNotificationId = 1;
	/**
	 * Item requested by the client; it is not loaded until play, and playAudio compares it with
	 * mPlayingMediaInfos, which stop resets to null.
	 */
	private MediaInfos mCurrentMediaInfos;
	private List<ExoPlayerService.ExoPlayerListener> mExoPlayerListeners;
    private MediaInfos mPlayingMediaInfos=null;
	/**
	 * True when a transient focus loss interrupted READY playback; the next AUDIOFOCUS_GAIN
	 * restarts playback, and hideNotification keeps focus while it is set.
	 */
	private boolean mWasPlayingWhenTransientLoss;
	/**
	 * Set when ducking lowered the music stream volume so the next gain raises it again by one
	 * step.
	 */
	private boolean mVolumeWasLowered;


	private AudioManager mAudioManager;
	private AudioTrack mCurrentAudioTrack;


	// Binder given to clients
	private final IBinder mBinder = new LocalBinder();

    // retries preparing the player after a reconnectable stream error
    Handler retryHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Every retry asks to play when ready, whatever playWhenReady was before the error;
            // returning false leaves the message otherwise unhandled.
            preparePlayer(true);
            return false;
        }
    });
    private String contentType;

    /**
     * Holds a high-performance Wi-Fi lock and a partial wake lock so the network and CPU keep
     * running with the screen off; each call creates fresh lock objects.
     */
    private void aquireLocks() {
		Context context = getApplicationContext();
		wifiLock = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, ExoPlayerService.class.getSimpleName());
		wifiLock.acquire();
		wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ExoPlayerService.class.getSimpleName());
		wakeLock.acquire();
	}

	/**
	 * With true, the instance meter is given to both the default factory and its HTTP delegate;
	 * with false, null is passed so manifest downloads do not affect the bandwidth estimate.
	 * DefaultDataSourceFactory handles local and content URIs itself and hands network URIs to the
	 * HTTP factory.
	 */
	private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
		return new DefaultDataSourceFactory(this, useBandwidthMeter ? bandwidthMeter : null,
				buildHttpDataSourceFactory(useBandwidthMeter ? bandwidthMeter : null));
	}

	/**
	 * The user agent is built from the app and the system http.agent property; the last argument
	 * allows redirects that switch between http and https.
	 */
	public HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter){
		String userAgent = Util.getUserAgent(this, System.getProperty("http.agent"));
		return new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter,
				DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
				DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true);
	}

	/**
	 * The type comes from the file extension of the last path segment, so a query string does not
	 * affect it: ".../live/master.m3u8" gives HLS, ".../song.mp3" falls to TYPE_OTHER and the
	 * extractor source, and a URL with no path uses TYPE_OTHER directly.
	 */
	private MediaSource buildMediaSource(Uri uri) {
		int type = StringUtils.isNotEmpty(uri.getLastPathSegment()) ? Util.inferContentType(uri.getLastPathSegment()) : Util.TYPE_OTHER;
		switch (type) {
		case Util.TYPE_SS:
			// SS and DASH manifests use a meter-less factory while their chunks go through
			// mediaDataSourceFactory.
			return new SsMediaSource(uri, buildDataSourceFactory(false),
					new DefaultSsChunkSource.Factory(mediaDataSourceFactory), mainHandler, null);
		case Util.TYPE_DASH:
			return new DashMediaSource(uri, buildDataSourceFactory(false),
					new DefaultDashChunkSource.Factory(mediaDataSourceFactory), mainHandler, null);
		case Util.TYPE_HLS:
			return new HlsMediaSource(uri, mediaDataSourceFactory, mainHandler, null);
		case Util.TYPE_OTHER:
			return new ExtractorMediaSource(uri, mediaDataSourceFactory, new DefaultExtractorsFactory(), mainHandler,
					null);
		default: {
			throw new IllegalStateException("Unsupported type: " + type);
		}
		}
	}

	/**
	 * Does nothing while a player exists; otherwise builds a new handler, bandwidth meter and data
	 * source factory, an adaptive track selector driven by that meter, and a player that allows
	 * extension renderers, then registers this service for its events.
	 */
	private void createExoPlayer() {
		if (player == null) {
		    mainHandler = new Handler();

		    // Measures bandwidth during playback.
			bandwidthMeter = new DefaultBandwidthMeter();
		    // Produces DataSource instances through which media data is loaded.
            mediaDataSourceFactory = buildDataSourceFactory(true);
            TrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(bandwidthMeter);
            TrackSelector trackSelector =
                new DefaultTrackSelector(videoTrackSelectionFactory);
            LoadControl loadControl = new DefaultLoadControl();

            player = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(this, null,
                    DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON), trackSelector);
            player.addListener(this);
            player.setVideoListener(this);

			// A new player has no source yet, so the next preparePlayer must call prepare.
			playerNeedsPrepare = true;
		}
	}

	public static int getCustomNotificationId() {
		return customNotificationId;
	}

	/**
	 * Focus is kept while a transient loss is pending because abandoning it would stop the
	 * AUDIOFOCUS_GAIN callback that resumes playback; stopForeground(true) also removes the
	 * notification.
	 */
	private void hideNotification() {
		if (!mWasPlayingWhenTransientLoss) {
	        mAudioManager.abandonAudioFocus(this);
        }
		stopForeground(true);
	}

	// Internal logic

	private void maybeReportPlayerState(boolean playWhenReady, int playbackState) {
		if (lastReportedPlayWhenReady != playWhenReady || lastReportedPlaybackState != playbackState) {
			reportPlayerStateChange(playWhenReady, playbackState);
			lastReportedPlayWhenReady = playWhenReady;
			lastReportedPlaybackState = playbackState;
		}
	}

	/**
	 * Chooses by current state: IDLE prepares with the existing playerNeedsPrepare flag, BUFFERING
	 * and ENDED rewind and force a fresh source, and READY either resumes the same seekable item
	 * or reloads.
	 */
	private void playAudio(boolean playWhenReady) {
        Log.d(TAG, "called playAudio: " + mCurrentMediaInfos + " (" + player.getPlaybackState() + ")");

		switch (player.getPlaybackState()) {
			case Player.STATE_IDLE:
				preparePlayer(playWhenReady);
				break;
			case Player.STATE_BUFFERING:
                Log.i(TAG, "called playInternal in playing state => call stop, set state to playStart after stopping and return");
                player.seekTo(0);
                playerNeedsPrepare = true;
                preparePlayer(playWhenReady);
				break;
			case Player.STATE_READY:
                // Example: current url "a.mp3" with needsSeek and playing url "A.MP3" compare
                // equal ignoring case, so the player resumes; any other url, needsSeek false or a
                // null side reloads from the start.
                if(mCurrentMediaInfos == null || mPlayingMediaInfos == null
                        || !(mCurrentMediaInfos.needsSeek && mCurrentMediaInfos.url.equalsIgnoreCase(mPlayingMediaInfos.url))){
                    player.seekTo(0);
                    playerNeedsPrepare = true;
                    preparePlayer(playWhenReady);
                } else {
                    //seek only supported by mediaPlayers having media infos set...
                    if(mCurrentMediaInfos.startPosition != player.getCurrentPosition()){
                        try {
                            // With duration 180000 and startPosition 200000 this seeks to 180000;
                            // with unknown duration (0) the raw 200000 is used, and a failing seek
                            // stops the player.
                            player.seekTo(getDuration() > 0 ? Math.min(getDuration(), mCurrentMediaInfos.startPosition) : mCurrentMediaInfos.startPosition);
                        } catch (Exception e) {
                            player.stop();
                            Log.d(TAG, "seekTo out of bounds");
                        }
                    }
                    // Without focus, playWhenReady and mPlayingMediaInfos stay unchanged.
                    if (requestAudioFocus()) {
                        player.setPlayWhenReady(playWhenReady);
                        mPlayingMediaInfos = mCurrentMediaInfos;
                    }
                }
			    break;
			case Player.STATE_ENDED:
                Log.i(TAG, "called playInternal in playing state => call stop, set state to playStart after stopping and return");
                player.seekTo(0);
                playerNeedsPrepare = true;
                preparePlayer(playWhenReady);
			    break;
			default:
				Log.i(TAG, "playInternal called in state '" + player.getPlaybackState() + "' => do nothing");
		}
	}

	/**
	 * Shared entry point for play, focus regain and the media play button; it needs current media
	 * infos and recreates the player after a release.
	 */
	private void playStart(boolean playWhenReady) {
        if (mCurrentMediaInfos == null) {
			Log.e(TAG, "called playStart without mCurrentMediaInfos => return");
			return;
		}
		createExoPlayer();
		playAudio(playWhenReady);
	}

    /**
     * Without audio focus or current media infos it leaves the player untouched. Otherwise it
     * loads a new source only when playerNeedsPrepare is set, seeks for seekable items, applies
     * playWhenReady and records the item as playing.
     */
    private void preparePlayer(boolean playWhenReady) {
		createExoPlayer();
        if(mCurrentMediaInfos != null){
			Log.d(TAG, "called preparePlayer: " + mCurrentMediaInfos + " (" + player.getPlaybackState() + ")");
        } else {
	        Log.d(TAG, "called preparePlayer: " + null + " (" + player.getPlaybackState() + ")");
        }
        //TODO:solve different handling when mCurrentMediaInfos == null...
        if (requestAudioFocus() && mCurrentMediaInfos != null) {
			if (playerNeedsPrepare) {
				prepare();
				// Cleared after loading so a later call on the same source only seeks and toggles
				// playback.
				playerNeedsPrepare = false;
			}
			// Right after prepare the player is not yet IDLE but the duration is usually unknown,
			// so getDuration gives 0 and the unclamped startPosition is used.
			if (mCurrentMediaInfos.needsSeek) {
				try {
					player.seekTo((getDuration() > 0 ? Math.min(getDuration(), mCurrentMediaInfos.startPosition) : mCurrentMediaInfos.startPosition));
				} catch (Exception e) {
					player.stop();
					Log.d(TAG, "seekTo out of bounds");
				}
			}

			player.setPlayWhenReady(playWhenReady);
        mPlayingMediaInfos = mCurrentMediaInfos;
	}
    }

	/**
	 * Expects both locks to have been acquired by aquireLocks; the fields are nulled after
	 * release.
	 */
	private void releaseLocks() {
		wakeLock.release();
		wakeLock = null;
		wifiLock.release();
		wifiLock = null;
	}

	/**
	 * releases player and internal resources as much as possible in order to free it for other usages;
	 * the player will not be able to play anything until it will be prepare()'d again.
	 */
	private void releasePlayer() {
		// The current position is saved into the media infos before release so a later play of a
		// seekable item resumes there; the next createExoPlayer builds a new player.
		if (player != null) {
			debugViewHelper = null;
            if(mCurrentMediaInfos != null){
				mCurrentMediaInfos.startPosition = (int) player.getCurrentPosition();
        }
			player.release();
			player = null;
        }
    }

    private void reportPlayerStateChange(boolean playWhenReady, int playbackState) {
        // The list is copied so a listener may unregister during dispatch without a
        // ConcurrentModificationException.
        List<ExoPlayerListener> listeners = new ArrayList<ExoPlayerListener>(mExoPlayerListeners);
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                Log.d(TAG, "entered player state STATE_BUFFERING");
                for (ExoPlayerListener listener : listeners) {
                    listener.onStreamBuffering();
                }
                break;
            // Stops and rewinds so the next play reloads from the start, then reports completion
            // and removes the notification.
            case Player.STATE_ENDED:
                Log.d(TAG, "entered player state STATE_ENDED");
                player.stop();
                player.seekTo(0);
                playerNeedsPrepare = true;
                for (ExoPlayerListener listener : listeners) {
                    listener.onStreamComplete();
                }
                hideNotification();
                break;
            // Nothing is reported for IDLE; stop() notifies listeners itself.
            case Player.STATE_IDLE:
                Log.d(TAG, "entered player state STATE_IDLE");
                break;
            // Reaching READY with playWhenReady counts as recovery, so the retry limit applies per
            // outage.
            case Player.STATE_READY:
                Log.d(TAG, "entered player state STATE_READY with playWhenReady " + playWhenReady);
                if (playWhenReady) {
                    reconnectTryCount = 0;

                    // onStreamStart is posted to the main looper, so it runs after this callback
                    // returns, and the listener list is copied again at that time.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            List<ExoPlayerListener> listeners = new ArrayList<ExoPlayerListener>(mExoPlayerListeners);
                            for (ExoPlayerListener listener : listeners) {
                            listener.onStreamStart();
                        }
                    }
                    });
                    startForeground();
                } else {
                    // A READY player that is not set to play reports a pause right away, on the
                    // calling thread.
                    for (ExoPlayerListener listener : listeners) {
                    listener.onStreamPause();
                }
                }
                break;
            default:
                break;

        }
    }

	/**
	 * Asks for permanent music-stream focus on every call; any result other than granted counts as
	 * a refusal.
	 */
	private boolean requestAudioFocus()	{
        int res = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if(res != AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
            Log.w(TAG, "can't start stream/audio as we can't get the audio focus");
            return false;
        }

        return true;
	}

	/**
	 * Prefers the custom notification with customNotificationId, otherwise builds one from
	 * NotifactionInfos, otherwise only logs and the service stays in the background. It reads
	 * mCurrentMediaInfos without a null check, so it expects current media infos.
	 */
	private void startForeground(){
        if (mCurrentMediaInfos.customNotification != null) {
			startForeground(customNotificationId, mCurrentMediaInfos.customNotification);
	   }else if (mCurrentMediaInfos.notifactionInfos != null) {

			// The builder takes its icon, title and text values from notifactionInfos.
			NotificationCompat.Builder builder =
				new NotificationCompat.Builder(this)
				.N(mCurrentMediaInfos.notifactionInfos.smallIcon)
				.v(mCurrentMediaInfos.notifactionInfos.title)
				.u(mCurrentMediaInfos.notifactionInfos.text);

	       // The large icon is passed only when one was supplied.
	       if (mCurrentMediaInfos.notifactionInfos.largeIcon != null) {
	           builder.E(mCurrentMediaInfos.notifactionInfos.largeIcon);
	       }

			Intent intent = new Intent(this, mCurrentMediaInfos.notifactionInfos.targetIntentClass);
			// Request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse and update the
			// same PendingIntent.
			PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

			builder.t(resultPendingIntent);

			// The small icon resource id doubles as the notification id; startForeground requires
			// a non-zero id, so smallIcon must be set.
			startForeground(mCurrentMediaInfos.notifactionInfos.smallIcon, builder.c());
        } else {
            Log.e(TAG, "Neither CustomNotification nor NotificationInfo set -> " +
                    "Could not start as Foreground Service");
        }
	}

    /**
     * @param e thrown exception to check if reconnecting is useful
     * @return true, if the exception is reconnectable
     */
    private boolean tryReconnect(Exception e) {
        // The counter rises on every call, before the exception type is checked.
        reconnectTryCount++;
        // For seekable items the failing position is saved so the retry resumes there; a position
        // of 0 keeps the earlier start position.
        if(getCurrentMediaInfos() != null && getCurrentMediaInfos().needsSeek){
            try {
                long currentPosition = player.getCurrentPosition();
                if (currentPosition > 0 && getCurrentMediaInfos() != null) {
                    getCurrentMediaInfos().setStartPosition((int) currentPosition);
            }
            } catch (Exception ignore) {
                //seems a lot better => just do not save the last position
                Log.e(TAG, ignore.getMessage());
        }
        }

        if (e instanceof HttpDataSource.HttpDataSourceException){
            int type = ((HttpDataSource.HttpDataSourceException) e).type;
            // Only open and read failures are retried; other HTTP failure types return false so
            // onPlayerError reports them.
            if (type == HttpDataSource.HttpDataSourceException.TYPE_OPEN || type == HttpDataSource.HttpDataSourceException.TYPE_READ) {
                if (reconnectTryCount <= MAX_RECONNECT_TRY_COUNT) {
                    Log.d(TAG, "tryReconnect - reconnectTryCount:" + reconnectTryCount);
                    List<ExoPlayerListener> listeners = new ArrayList<ExoPlayerListener>(mExoPlayerListeners);
                    for (ExoPlayerListener exoPlayerListener : listeners) {
                        exoPlayerListener.onStreamBuffering();
                    }
                    // What 1 means here is that isBuffering(), stop(), pause() and onDestroy() look
                    // up and remove this same 'what' value, so all of them must agree on it.
                    retryHandler.sendEmptyMessageDelayed(1, RECONNECT_TRY_DELAY);
                    return true;
                } else {
                    reconnectTryCount = 0;
                    List<ExoPlayerListener> listeners = new ArrayList<ExoPlayerListener>(mExoPlayerListeners);
                    for (ExoPlayerListener exoPlayerListener : listeners) {
                        exoPlayerListener.onStreamError(e);
                    }
                    // Returns true after reporting so onPlayerError does not report the same error
                    // a second time.
                    return true;
                }
            }
        }
        return false;
    }

    /* ***************************************************************************
     * *************************** public methods ********************************
     * ******************************************************************************
     */

	public MediaInfos getCurrentMediaInfos() {
	    return mCurrentMediaInfos;
	}

	/**
	 * Returns 0 when there are no media infos, no player, or the player is IDLE.
	 */
	public long getCurrentPosition() {
		if (mCurrentMediaInfos == null || this.player == null || this.player.getPlaybackState() == Player.STATE_IDLE) {
			return 0;
		}
        return player.getCurrentPosition();
	}

	/**
	 * Math.max turns an unknown, negative player duration into 0, and callers treat 0 as unknown
	 * and skip clamping.
	 */
	public long getDuration() {
		if (mCurrentMediaInfos == null || this.player == null || this.player.getPlaybackState() == Player.STATE_IDLE) {
			return 0;
	    }

		return Math.max(0, player.getDuration());
		}

	public Handler getMainHandler() {
		return mainHandler;
	}

	/**
	 * -1 marks a missing player and differs from every Player.STATE_ value.
	 */
	public int getPlaybackState() {
		return player == null ? -1 : player.getPlaybackState();
		}

	public MediaInfos getPlayingMediaInfos() {
		return mPlayingMediaInfos;
	};

	/**
	 * Reports 1f, full volume, while no player exists.
	 */
	public float getVolume() {
		return player != null ? player.getVolume() : 1f;
	}

	/**
	 * @return true if current url is not the same as the one which is currently playing
	 */
	public boolean hasMediaInfosChanged(){
		Log.d(TAG, "hasMediaInfosChanged: " + mCurrentMediaInfos + ", " + mPlayingMediaInfos);
		if(mCurrentMediaInfos == null && mPlayingMediaInfos == null){
			return false;
		} else if(mCurrentMediaInfos == null){
			return true;
		} else if(mPlayingMediaInfos == null){
			return true;
		}
        Log.d(TAG, "hasMediaInfosChanged: " + mCurrentMediaInfos.url + ", " + mPlayingMediaInfos.url + " = "
			+ mCurrentMediaInfos.url.equals(mPlayingMediaInfos.url));
        return !mCurrentMediaInfos.url.equals(mPlayingMediaInfos.url);
	}

	/**
	 * get the player's info if it's currently loading/preparing data
	 * this is also the case, if the player is waiting for a retry (see {@link #tryReconnect(Exception)})
	 *
	 * @return true if the player is the "buffering..."-state
	 */
	public boolean isBuffering() {
		// Also true while a reconnect message is pending, even though the player may sit IDLE
		// after the error.
		return player != null
				&& (player.getPlaybackState() == Player.STATE_BUFFERING
						|| retryHandler.hasMessages(1)); //TODO: 1 is a very strange magic number
	}

	/**
	 * get the player's info whether it currently plays audio or not.
	 *
	 * @return true if the player's state is 'playing'
	 */
	public boolean isPlaying() {
		// Playing means READY with playWhenReady set; a paused player is READY but not playing.
		return player != null
				&& player.getPlaybackState() == Player.STATE_READY
				&& player.getPlayWhenReady();
	}

	/**
	 * Gain resumes playback interrupted by a transient loss or raises the music stream one step
	 * after ducking. Permanent loss pauses seekable items and stops others; transient loss does
	 * the same and remembers whether playback was READY.
	 */
	@Override
		public void onAudioFocusChange(int focusChange) {
	        Log.d(TAG, "onAudioFocusChange: " + focusChange);
	        switch (focusChange) {
	            case AudioManager.AUDIOFOCUS_GAIN:
	                if (mWasPlayingWhenTransientLoss) {
	                    Log.d(TAG, "gain audio focus after transient loss => playStart again");
	                    mWasPlayingWhenTransientLoss = false;
	                    playStart(true);
	                } else if (mVolumeWasLowered) {
	                    Log.d(TAG, "gain audio focus after transient loss with duck => increase volume");
	                    mVolumeWasLowered = false;
	                    // This changes the device's music stream volume, not the player's own
	                    // volume set by setVolume.
	                    mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
	                } else {
	                    Log.d(TAG, "gain audio focus with no transient loss or lowered volume => do nothing");
	                }
	                break;
	            case AudioManager.AUDIOFOCUS_LOSS:
	                Log.d(TAG, "lost audio focus => stop");
	                if (getPlayingMediaInfos() != null && getPlayingMediaInfos().needsSeek) {
                    pause();
	                } else {
                    stop();
	                }
	                break;
	            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
	                if (player != null) {
	                    Log.d(TAG, "transient loss of audio focus => pause");
	                    // Set before pause or stop runs because hideNotification checks it to
	                    // decide whether to keep audio focus for the coming gain.
	                    mWasPlayingWhenTransientLoss = player.getPlaybackState() == Player.STATE_READY;
			    if(getPlayingMediaInfos() != null && getPlayingMediaInfos().needsSeek){
			        pause();
			    }else{
	                stop();
	            }
	        }
	                break;
	            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
	                // Ducking applies only while READY and lowers the stream one step, matching
	                // the single step raised on gain.
	                if (player != null && player.getPlaybackState() == Player.STATE_READY) {
	                    Log.d(TAG, "transient loss of audio focus with duck => lower volume");
	                    mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
	                    mVolumeWasLowered = true;
	                }
	                break;
	        }
		}

		@Override
		public IBinder onBind(Intent intent) {
			// Every bind gets the same binder instance.
			return mBinder;
		}

		@Override
		public void onCreate() {
			Log.d(TAG, "ExoPlayerService created");

	        mExoPlayerListeners = new ArrayList<ExoPlayerListener>();
			mAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

            listeners = new CopyOnWriteArrayList<>();
			mainHandler = new Handler();

	        createExoPlayer();
		}

		@Override
		public void onDestroy() {
			Log.d(TAG, "enter onDestroy()");
	        if (player != null) {
				if (player.getPlaybackState() == Player.STATE_READY) {
					stop();
		        }

				releasePlayer();
		    }
			retryHandler.removeMessages(1);
			mAudioManager.abandonAudioFocus(this);
	    }

		/**
		 * The DRM callbacks only log.
		 */
		public void onDrmKeysLoaded() {
			Log.d(TAG, "drmKeysLoaded");
		}

		public void onDrmKeysRemoved() {
			Log.d(TAG, "drmKeysRemoved");
		}

		public void onDrmKeysRestored() {
			Log.d(TAG, "drmKeysRestored");
		}

		public void onDrmSessionManagerError(Exception drmSessionManagerError) {
			Log.e(TAG, "onDrmSessionManagerError [drmSessionManagerError]", drmSessionManagerError);
		}

		@Override
		public void onLoadingChanged(boolean isLoading) {
			// Do nothing.
		}
		
		@Override
		public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
			// Speed and pitch are logged with two decimals, e.g. "[speed=1.00, pitch=1.00]".
			Log.d(TAG, "playbackParameters " + String.format("[speed=%.2f, pitch=%.2f]",
					playbackParameters.speed, playbackParameters.pitch));
		}
		
		/**
		 * Marks the player for a fresh source, then sends HTTP data source causes through
		 * tryReconnect and reports every other error, or an unhandled HTTP one, to the listeners.
		 * A retried error later runs preparePlayer(true) through retryHandler.
		 */
		public void onPlayerError(ExoPlaybackException error) {
            playerNeedsPrepare = true;

            if (!(error.getCause() instanceof HttpDataSource.HttpDataSourceException) || !tryReconnect((Exception) error.getCause())) {
                List<ExoPlayerListener> listeners = new ArrayList<ExoPlayerListener>(mExoPlayerListeners);
                for (ExoPlayerListener exoPlayerListener : listeners) {
                    exoPlayerListener.onStreamError(error);
                }
			}
	}

		@Override
		public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
			// All state changes pass through the repeat filter before listeners see them.
			maybeReportPlayerState(playWhenReady, playbackState);
		}

    public void onRenderedFirstFrame() {
        // The copy-on-write list is iterated directly.
        for (ExoVideoPlayerListener exoPlayerListener : listeners) {
            exoPlayerListener.onRenderedFirstFrame();
        }
    }

		@Override
		public void onRepeatModeChanged(int repeatMode) {
			// Do nothing.
	}

		@Override
		public void onPositionDiscontinuity(int reason) {

		}

		/**
		 * Handles media button intents only: PLAY starts playback, PAUSE calls stop rather than
		 * pause, and other keys are ignored. The key event extra is read without a null check, so
		 * such intents must carry one.
		 */
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			if(intent != null && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())){
				KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				if(KeyEvent.KEYCODE_MEDIA_PLAY == keyEvent.getKeyCode()){
					Log.d(TAG, "onStartCommand => playStart");
	            playStart(true);
				}else if(KeyEvent.KEYCODE_MEDIA_PAUSE == keyEvent.getKeyCode()){
					Log.d(TAG, "onStartCommand => pause");
	            stop();
				}
			}

			return super.onStartCommand(intent, flags, startId);
		}

		@Override
		public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
			// Do nothing.
		}

		@Override
		public void onSeekProcessed() {

		}

		@Override
		public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
			// Do nothing.
		}

	public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // Forwards the player's video size change unchanged to every registered video listener.
        for (ExoVideoPlayerListener exoPlayerListener : listeners) {
            exoPlayerListener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
		}

		/**
		 * Clearing playWhenReady keeps the source loaded and the state READY, so a later play of
		 * the same seekable item resumes through playAudio's seek branch. It cancels any pending
		 * retry, saves the position and notifies listeners directly.
		 */
		public void pause() {
			if (player != null) {
				if (mCurrentMediaInfos != null) {
					Log.d(TAG, "called stop: " + mCurrentMediaInfos + " (" + player.getPlaybackState() + ")");
				} else {
					Log.d(TAG, "called preparePlayer: " + null + " (" + player.getPlaybackState() + ")");
				}

				// The IDLE check only logs; the steps below still run.
				if (player.getPlaybackState() == Player.STATE_IDLE) {
					Log.i(TAG, "stop called in state '" + player.getPlaybackState() + "' => do nothing");
				}
				if (player != null) {
					Log.d(TAG, "called stop while playing with MediaPlayer => set state to READY & playWhenReady to false");
					player.setPlayWhenReady(false);
					retryHandler.removeMessages(1);
					if (mCurrentMediaInfos != null) {
						mCurrentMediaInfos.startPosition = (int) player.getCurrentPosition();
					}
					for (ExoPlayerListener listener : new ArrayList<ExoPlayerListener>(mExoPlayerListeners)) {
						listener.onStreamPause();
                    }
					hideNotification();
				}
			}
		}

		/**
		 * Starts playback as soon as the player is ready.
		 */
		public void play() {
			playStart(true);
		}

	public void onTimelineChanged(Timeline timeline, Object manifest) {

	}

		/**
		 * Passing false loads and seeks without starting playback.
		 */
		public void play(boolean playWhenReady) {
			playStart(playWhenReady);
		}

		/**
		 * Attaches the player to the item's view before loading so video renders there; it
		 * dereferences the current media infos and the player, so both must exist.
		 */
		public void prepare() {
			if(getCurrentMediaInfos() != null && getCurrentMediaInfos().getView() != null){
				getCurrentMediaInfos().getView().setPlayer(player);
			}
			MediaSource mediaSource = buildMediaSource(Uri.parse(getCurrentMediaInfos().getUrl()));
			player.prepare(mediaSource);
		}

	    public void registerListener(ExoPlayerService.ExoPlayerListener inPlayerListener) {
			Log.d(TAG, "registerListener: " + inPlayerListener);
	        // No duplicate check: a listener added twice receives every callback twice.
	        mExoPlayerListeners.add(inPlayerListener);
	    }

		public void registerVideoListener(ExoVideoPlayerListener exoVideoPlayerListener) {
			Log.d(TAG, "registerListener: " + exoVideoPlayerListener);
			listeners.add(exoVideoPlayerListener);
		}

	/**
	 * @param relative if true, the new position will be the sum of the current position + the milliseconds;
	 *                 if false, the new position will be only the milliseconds
	 * @param milliseconds time to seek by if relative == true, otherwise the position to seek to
	 * @throws IllegalStateException if the current media infos do not support seeking
	 */
	public void seek(boolean relative, int milliseconds) {
        if(mCurrentMediaInfos != null && !mCurrentMediaInfos.needsSeek){
            throw new IllegalStateException("seek is only supported, if 'needsSeek' in media infos is set to true");
        }

		if (isPlaying()) {
			Log.d(TAG, "seek " + (relative ? "by " : "to ") + milliseconds + " milliseconds");
            if(getDuration() > 0){
				long newPosition = (relative ? player.getCurrentPosition() + milliseconds : milliseconds);
				player.seekTo(Math.min(newPosition, getDuration()));
	        }else {
			    try {
				        player.seekTo(relative ? player.getCurrentPosition() + milliseconds : milliseconds);
			    } catch (Exception ignore) {
					player.stop();
				    Log.d(TAG, "seekTo out of bounds");
                }
			}
		} else {
			Log.w(TAG, "android MediaPlayer supports seek only while playing/prepared/completed");
		}
	}

	/**
	 * Only stores the item; it is loaded by the next play call.
	 */
	public void setCurrentMediaInfos(ExoPlayerService.MediaInfos inInfos) {
	    mCurrentMediaInfos = inInfos;
	}

	/**
	 * Sets the player's own volume; without a player the value is not kept.
	 */
	public void setVolume(float inVolume) {
		if(player != null){
			player.setVolume(inVolume);
	    }
	}

		/**
		 * Cancels any pending retry, stops and rewinds, marks the player for a fresh source and
		 * clears mPlayingMediaInfos, so hasMediaInfosChanged returns true and the next play
		 * reloads; listeners then get onStreamStop and the notification is removed.
		 */
		public void stop() {
			if (player != null) {
				Log.d(TAG, "called stop: " + mCurrentMediaInfos + " (" + player.getPlaybackState() + ")");
				retryHandler.removeMessages(1);

				// The IDLE check only logs; the stop steps below still run.
				if (player.getPlaybackState() == Player.STATE_IDLE) {
					Log.i(TAG, "stop called in state '" + player.getPlaybackState() + "' => do nothing");
				}
				if (player != null) {
					Log.d(TAG, "called stop while playing with MediaPlayer => set state to IDLE");
					player.stop();
					player.seekTo(0);
					playerNeedsPrepare = true;
                    mPlayingMediaInfos = null;
					for (ExoPlayerListener exoPlayerListener : new ArrayList<ExoPlayerListener>(mExoPlayerListeners)) {
						exoPlayerListener.onStreamStop();
	        }
			hideNotification();
		}
	}
		}

	    public void unregisterListener(ExoPlayerService.ExoPlayerListener inPlayerListener) {
			Log.v(TAG, "unregisterListener " + inPlayerListener);
	        // Removes one occurrence, so a listener registered twice still receives callbacks
	        // once.
	        mExoPlayerListeners.remove(inPlayerListener);
	    }

		public void unregisterVideoListener(ExoVideoPlayerListener exoVideoPlayerListener) {
			Log.v(TAG, "unregisterListener " + exoVideoPlayerListener);
			// Removes the listener from the copy-on-write list, so a dispatch already iterating it
			// still reaches that listener this one time.
			listeners.remove(exoVideoPlayerListener);
	    }
	}
