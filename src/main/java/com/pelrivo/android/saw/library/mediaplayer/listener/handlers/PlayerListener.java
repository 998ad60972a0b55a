/*
 * Forwards ExoPlayerService callbacks into the Player singleton. Most events read the current data
 * object from the player's builder and pass it to the Player's notify methods, which fan out to
 * the listeners registered there. Pause, stop, completion and error all end in onStop, which
 * clears the playing flag, sends the stop notification and, for partial or news streams, asks the
 * Player to restore its previous state. Media-session next and previous are acted on only for
 * podcast episodes, and the class keeps no playback state of its own.
 */
package com.pelrivo.android.saw.library.mediaplayer.listener.handlers;

import android.content.Context;
import android.media.AudioTrack;
import android.util.Log;

import com.google.android.exoplayer2.MediaItem;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.android.saw.library.mediaplayer.data.PlayableDataObject;
import com.pelrivo.android.saw.library.mediaplayer.data.PodcastEpisodeDataObject;
import com.pelrivo.android.saw.library.mediaplayer.data.StreamDataObject;
import com.pelrivo.android.saw.library.mediaplayer.notification.MediaNotification;
import com.pelrivo.android.saw.library.mediaplayer.state.StreamType;
import com.pelrivo.android.saw.library.protocal.Seekable;
import com.pelrivo.media.library.service.ExoPlayerService;

public class PlayerListener implements ExoPlayerService.StreamListener {
	private static final String TAG = PlayerListener.class.getSimpleName();

	public PlayerListener() {
	}

	/**
	 * Maps LIVE and NEWS to "Livestream" and PODCAST to the episode title, when the object is a
	 * PodcastEpisodeDataObject. Every other case returns "".
	 */
	private String getCurrentStreamTitle() {
		String result = "";

		final PlayableDataObject dataObject = Player.getInstance().dataObject();
		switch (dataObject.type()) {
		case LIVE:
			result = "Livestream";
			break;
		case PODCAST:
			if (dataObject instanceof PodcastEpisodeDataObject) {
				result = ((PodcastEpisodeDataObject) dataObject).getTitle();
			}
			break;
		case NEWS:
			result = "Livestream";
			break;
		default:
			break;
		}

		return result;
	}

	private void onStop(final boolean completed) {
		// Any exception is logged and swallowed, so a failure here never propagates back into the
		// service callback.
		try {
			final PlayableDataObject dataObject = Player.getInstance().builder().dataObject();
			Player.getInstance().builder().setPlaying(false);
			// Listeners are notified before any state restore, so they see the object that
			// actually stopped.
			Player.getInstance().notifyOnStop(dataObject, completed);

			// partial and news streams hand back to the previous player state
			if (dataObject.type() == StreamType.PARTIAL || dataObject.type() == StreamType.NEWS) {
				Player.getInstance().restorePreviousState();
			}
		} catch (final Exception e) {
			Log.w(TAG, e);
		}
	}

	public void onAudioTrackCreated(AudioTrack mAudioTrack) {
		Log.v(TAG,"onAudioTrackCreated");
	}

	@Override
	public void onMediaSessionPlayNext() {
		Log.d(TAG, "onMediaSessionPlayNext");
		final PlayableDataObject dataObject = Player.getInstance().dataObject();
		final Context context = Application.getInstance().getAppContext();
		// Without an application context, next and previous do nothing.
		if (context != null) {
			if (dataObject instanceof PodcastEpisodeDataObject) {
				((PodcastEpisodeDataObject) Player.getInstance().dataObject()).playNext(context);
			}
		}
	}

	@Override
	public void onMediaSessionPlayPrev() {
		Log.d(TAG, "onMediaSessionPlayPrev");
		final PlayableDataObject dataObject = Player.getInstance().dataObject();
		final Context context = Application.getInstance().getAppContext();
		if (context != null) {
			if (dataObject instanceof PodcastEpisodeDataObject) {
				((PodcastEpisodeDataObject) Player.getInstance().dataObject()).playPrevious(context);
			}
		}
	}

	@Override
	public void onMediaItemTransition(MediaItem mediaItem, ExoPlayerService.MediaInfo updatedMediaInfos) {
		Log.v(TAG,"onMediaItemTransition");
	}

	public void onMetaDataUpdate(String key, String value) {
		Log.v(TAG,"onMetaDataUpdate - Key: " + key + " value: " + value);
	}

	@Override
	public void onStreamBuffering() {
		Log.v(TAG,"onStreamBuffering");
		final PlayableDataObject dataObject = Player.getInstance().builder().dataObject();
		// Passing true tells buffering listeners that loading has started, and onStreamStart later
		// clears it with false.
		Player.getInstance().notifyOnBuffering(dataObject, true);
	}

	@Override
	public void onStreamComplete() {
		Log.v(TAG,"onStreamComplete");
		// completed=true makes notifyOnStop save the full duration as the position for SeekAndSave
		// objects.
		onStop(true);
		MediaNotification.getInstance().update();
	}

	@Override
	public void onStreamError(Exception e) {
		// The player is stopped and reset before onStop tells listeners about the stop.
		Player.getInstance().stop();
		Player.getInstance().reset();

		onStop(false);
		MediaNotification.getInstance().update();
		Log.e(TAG,"onStreamError: " + e.getMessage());
	}

	@Override
	public void onStreamPause() {
		Log.v(TAG,"onStreamPause");
		onStop(false);
	}

	@Override
	public void onStreamStart() {
		try {
			final PlayableDataObject dataObject = Player.getInstance().builder().dataObject();

			// The playing flag is set before listeners are notified, so listeners that query it
			// see playback as running. Sending buffering=false ends any indicator started by
			// onStreamBuffering.
			Player.getInstance().builder().setPlaying(true);
			Player.getInstance().notifyOnBuffering(dataObject, false);
			Player.getInstance().notifyOnStart(dataObject);

			if (dataObject instanceof Seekable) {
				Seekable playableDataObject = (Seekable) dataObject;
				// The service duration is in milliseconds and is saved in seconds; for example,
				// 125000 ms is stored as 125.
				playableDataObject.saveDuration((int) Player.getInstance().getService().getDuration() / 1000);
			}

			Log.v(TAG,"onStreamStart");
		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}

	@Override
	public void onStreamStop() {
		Log.v(TAG,"onStreamStop");
		if (Player.getInstance() != null && Player.getInstance().dataObject() != null) {
			// For a live stream the ad-completed flag is reset on stop, before the usual stop
			// handling.
			if (Player.getInstance().dataObject().type() == StreamType.LIVE) {
				StreamDataObject streamdata = (StreamDataObject)Player.getInstance().dataObject();
				streamdata.setAdCompleted(false);
			}
		}

		onStop(false);
	}
}
