package com.pelrivo.android.saw.library.mediaplayer.builder;

import android.content.Context;
import android.util.Log;

import com.pelrivo.android.library.util.SettingsHelper;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.R;
import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.android.saw.library.mediaplayer.data.MediaObject;
import com.pelrivo.android.saw.library.mediaplayer.data.PlayableDataObject;
import com.pelrivo.android.saw.library.mediaplayer.notification.MediaNotification;
import com.pelrivo.android.saw.library.mediaplayer.notification.receiver.MediaActionReceiver;
import com.pelrivo.android.saw.library.mediaplayer.state.PlayerState;
import com.pelrivo.android.saw.library.mediaplayer.state.StreamType;
import com.pelrivo.android.saw.library.protocal.SeekAndSave;
import com.pelrivo.android.saw.library.util.ChannelHelper;
import com.pelrivo.android.saw.library.util.tracking.cpd.CPDHelper;
import com.pelrivo.media.library.service.ExoPlayerService;

/**
 * Media Player builder for actual player configuration.
 * Uses a fluent interface.
 */
public class PlayerBuilder {

	private static final String TAG = PlayerBuilder.class.getSimpleName();
	private PlayableDataObject playableDataObject;
	private PlayerState state = PlayerState.UNSET;
	private boolean playing = false;
	/* r e g i s t r a t i o n */
	private static MediaNotification notification;

    /**
     * Fills the VAST URL template from resources by replacing each bracketed placeholder. A
     * placeholder missing from the template is simply left unchanged.
     */
    private String getRMSIVASTUrl(Context context)
    {
        String baseUrl = context.getString(R.string.rmsi_vast_url);
        baseUrl = baseUrl.replace(RMSI_PARAMETER_ZONE, context.getString(R.string.rmsi_vast_zone_parameter));
        baseUrl = baseUrl.replace(RMSI_PARAMETER_SESSION, Application.getInstance().getRMSISessionId());
        baseUrl = baseUrl.replace(RMSI_PARAMETER_LISTENER, Application.getInstance().getRMSIListenerId());
        // Current time in milliseconds, so every request URL differs and cached responses are not
        // reused.
        baseUrl = baseUrl.replace(RMSI_PARAMETER_CACHE, String.valueOf(System.currentTimeMillis()));

        Log.d(TAG, "VAST-URL: " + baseUrl);
        return baseUrl;
    }
	/* r e g i s t r a t i o n */
    private final String RMSI_PARAMETER_ZONE = "[ZONE-ID]";
    private final String RMSI_PARAMETER_LISTENER = "[LISTENER-ID]";
    private final String RMSI_PARAMETER_SESSION = "[SESSION-ID]";
    private final String RMSI_PARAMETER_CACHE = "[CASHE]";

	/* c o n f i g u r a t i o n */

	/**
	 * Methode für das Setzen vom PlayableDataObject.
	 * @param playableDataObject
	 * @return
	 */
	public PlayerBuilder dataObject(PlayableDataObject playableDataObject) {
		this.playableDataObject = playableDataObject;

		return this;
	}

	/**
	 * Ermittelt aus der aktuellen Schrittzeit des Streams die letzte Position im
	 * Stream, die spaeter fuer das Wiederherstellen der letzten Position
	 * benoetigt wird.
	 * 
	 * @return
	 */
	public int getLastPosition() {
		// Only objects that implement SeekAndSave carry a saved position. All other objects start
		// at 0.
		if (playableDataObject instanceof SeekAndSave) {
			int pos = ((SeekAndSave) playableDataObject).getPosition();
			// fuer das Abspielen an letzter Position muss die Laenge groesser
			// sein, als die Position
			if (pos >= ((SeekAndSave) playableDataObject).getDuration()) {
				return 0;
			}

			return pos;
		}

		return 0;
	}

    private ExoPlayerService.NotificationInfo getNotifactionInfos(Context context) {
        return null;
    }

	/**
	 * Ermittelt ein MediaInfo Object fuer die Ausgabe des Streams.
	 * 
	 * @return {@link ExoPlayerService.MediaInfo}
	 */
	public ExoPlayerService.MediaInfo getMediaInfo(Context context) {
        // Stays null if anything below throws, so callers must handle a null result.
        ExoPlayerService.MediaInfo mediaInfo = null;

		try {
			String streamUrl, userAgent;

			// stream URL
			streamUrl = playableDataObject.getLink();

			// The URL is decorated for tracking only when tracking is enabled and the channel is
			// one of these three. Otherwise the raw link is used.
			if (SettingsHelper.getBoolean(context, "TRACKING_ENABLED") && (ChannelHelper.isSAW(context) || ChannelHelper.isMusikWelt(context) || ChannelHelper.isRockland(context)))
				streamUrl = CPDHelper.decorateURL(context, streamUrl, playableDataObject.getStreamKey());

			int lastPostition = getLastPosition();
			// user agent
			userAgent = "";

			ExoPlayerService.MediaInfo.MediaInfoBuilder builder = new ExoPlayerService.MediaInfo.MediaInfoBuilder(streamUrl, userAgent);

			// MediaObject for notification
			builder.setSourceOptions(new MediaObject(playableDataObject.getTitle(), playableDataObject.getSubTitle(), playableDataObject.getLink()));
			builder.setCustomNotification(Player.notification().with(context).buildNotification());

			// only non-live streams are seekable
			builder.setSeekable(playableDataObject.type() != StreamType.LIVE);

			// getLastPosition is taken to be in seconds and scaled to milliseconds, e.g. 90
			// becomes 90000. A very large value would overflow int.
			builder.setStartPosition(lastPostition * 1000);

			builder.setLiveEnabled(true);
			// class name of notification receiver

			builder.setServiceClass(MediaActionReceiver.class);
			// Notification metadata is read from the shared MediaNotification instance, not from
			// playableDataObject, so it shows whatever that instance currently holds.
			builder.setMetadata(new ExoPlayerService.TrackMetadata(MediaNotification.getInstance().getContentTitle(), MediaNotification.getInstance().getContentText(), null, MediaNotification.getInstance().getLargeIcon(), MediaNotification.getInstance().getLargeIcon(), true));

			// Only podcasts get playlist controls.
			if (playableDataObject.type() == StreamType.PODCAST) {
				builder.setPlaylistControls(true);
			}

			mediaInfo = builder.build();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return mediaInfo;
	}

	/**
	 * Methode für den Abruf des aktuellen PlayerStates.
	 * @return Liefert den aktuellen PlayerState.
	 */
	public PlayerState getState() {
		return state;
	}

	/**
	 * Liefert einen boolean welcher anzeigt, ob der player gerade spielt.
	 * @return True wenn der player spielt, sonst false.
	 */
	public boolean isPlaying() {
		return playing;
	}

	/**
	 * Methode welche im Player verwalten wird.
	 * @return Liefert Instanz des MediaNotification Objects zurück.
	 */
	public MediaNotification notification() {
		return notification;
	}

	/**
	 * Zurückstellen des States auf 'UNSET' and playing auf 'FALSE' um Player neu
	 * zu starten.
	 * @return
	 */
	public PlayerBuilder reset() {
		state = PlayerState.UNSET;
		playing = false;

		return this;
	}

	/**
	 * Methode um den player auf 'playing' zu setzen.
	 * @param playing
	 */
	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	/**
	 * Methode um den Status auf Preparet oder dergleichen zu setzen.
	 * @param state
	 * @return
	 */
	public PlayerBuilder setState(PlayerState state) {
		this.state = state;

		return this;
	}

	/**
	 * Methode um den player state abzufragen.
	 * @return
	 */
	public PlayerState state() {
		return state;
	}

	/**
	 * Methode um den stream Type zu prüfen.
	 * @return
	 */
	public StreamType type() {
		// Throws NullPointerException if dataObject was never set. The same holds for url.
		return playableDataObject.type();
	}

	/**
	 * Methode um den URL Link des Streams abzufragen.
	 * @return Gibt den URL Link des Streams zurueck.
	 */
	public String url() {
		return playableDataObject.getLink();
	}
	
	/**
	 * Methode um das zurzeit laufende Stream Objekt abzufragen.
	 * @return {@link PlayableDataObject}
	 */
	public PlayableDataObject dataObject() {
		return playableDataObject;
	}


	/**
	 * Writes a static field, so the notification is shared by every PlayerBuilder instance.
	 */
	public PlayerBuilder notification(MediaNotification notification) {
		PlayerBuilder.notification = notification;

		return this;
	}
}
