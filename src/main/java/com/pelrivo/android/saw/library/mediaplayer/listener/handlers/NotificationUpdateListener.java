/*
 * Keeps the shared MediaNotification in step with playback by calling update when the stream
 * pauses or stops. Every other callback has an empty body, so start, completion, errors,
 * buffering, metadata and media-session events leave the notification as it is.
 */
package com.pelrivo.android.saw.library.mediaplayer.listener.handlers;

import android.media.AudioTrack;

import com.google.android.exoplayer2.MediaItem;
import com.pelrivo.android.saw.library.mediaplayer.notification.MediaNotification;
import com.pelrivo.media.library.service.ExoPlayerService;

public class NotificationUpdateListener implements ExoPlayerService.StreamListener {

	@Override
	public void onStreamPause() {
		// Pause and stop both trigger a redraw, so the notification is refreshed once playback
		// leaves the playing state.
		MediaNotification.getInstance().update();
	}

	@Override
	public void onStreamStop() {
		MediaNotification.getInstance().update();
	}

	@Override
	public void onStreamStart() {

	}

	public void onAudioTrackCreated(AudioTrack mAudioTrack) {

	}

	@Override
	public void onStreamComplete() {

	}

	@Override
	public void onStreamError(Exception e) {

	}

	@Override
	public void onStreamBuffering() {

	}

	public void onMetaDataUpdate(String key, String value) {

	}

	@Override
	public void onMediaSessionPlayNext() {

	}

	@Override
	public void onMediaSessionPlayPrev() {

	}

	@Override
	public void onMediaItemTransition(MediaItem mediaItem, ExoPlayerService.MediaInfo updatedMediaInfos) {

	}

}
