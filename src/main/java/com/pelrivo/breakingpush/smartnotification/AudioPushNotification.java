/*
 * Posts a compact notification whose single icon toggles playback of the audio at the replay URL.
 * getSmallView builds and caches the layout with a play icon. playAudio registers this object with
 * the shared player, starts playback and swaps in a stop icon, while stopAudio and the stop,
 * completion and error callbacks restore the play icon and re-post. Each of these edits the cached
 * mSmallView, so getSmallView must have run before any of them.
 */
package com.pelrivo.breakingpush.smartnotification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.net.Uri;
import android.widget.RemoteViews;

import com.pelrivo.breakingpush.NotificationType;
import com.pelrivo.breakingpush.ResourceIds;
import com.pelrivo.breakingpush.mediaplayer.NotificationPlayerNew;

import text.StringUtils;

public class AudioPushNotification extends SmartNotification implements NotificationPlayerNew.PlayerListener {

	private static final String TAG = AudioPushNotification.class.getSimpleName();


	/**
	 * Declared here, so it hides any inherited title; the small view shows this value.
	 */
	private String title;
	/**
	 * URL handed to the player by playAudio.
	 */
	private String replay;

	/**
	 * Passes null push data to the parent, so every value this class shows comes from the
	 * arguments; pushAudio is set only when push is non-empty.
	 */
	public AudioPushNotification(Context context, int notificationId, String title, String push, String replay) {
		super(context, notificationId, null);
		this.title = title;
		this.replay = replay;

		if(StringUtils.isNotEmpty(push)) {
			pushAudio = Uri.parse(push);
		}

		NotificationPlayerNew.getInstance(context).init(context);
	}

	@Override
	public NotificationType getType() {
		return NotificationType.AUDIO;
	}

	/**
	 * Only the small view is built here; this returns whatever mBigView holds, and nothing in this
	 * class assigns it.
	 */
	@Override
	RemoteViews getBigView() {
		return mBigView;
	}

	@Override
	RemoteViews getSmallView() {
		// Built once; later state changes edit this cached view in place.
		if(mSmallView == null){
			mSmallView = new RemoteViews(context.getPackageName(), ResourceIds.layout.audio_push_notification_small);

			// Title - Set even if empty
			mSmallView.setTextViewText(ResourceIds.id.live_record_notification_title, title);

			// Set on click pending intents
			Intent playAudioIntent = new Intent(context, SmartNotificationActionReceiver.class);
			// The action joins name and id with an underscore, e.g. PLAY_AUDIO_42, unlike the dot
			// that AudioNotification uses; the id keeps intents of different notifications
			// distinct.
			playAudioIntent.setAction(NotificationEventInternal.PLAY_AUDIO.name() + "_" + notificationId);
			playAudioIntent.putExtra("id", notificationId);

			PendingIntent playAudioPendingIntent = PendingIntent.getBroadcast(context, getRandomRequestCode(), playAudioIntent, pendingIntentFlags);
			mSmallView.setImageViewResource(ResourceIds.id.live_record_notification_icon, ResourceIds.drawable.audio_button);
			mSmallView.setOnClickPendingIntent(ResourceIds.id.live_record_notification_icon, playAudioPendingIntent);
		}

		return mSmallView;
	}

	/**
	 * Reports details for every instance, whatever its content.
	 */
	@Override
	boolean hasDetails() {
		return true;
	}

	@Override
	public void onStreamStart() {

	}

	/**
	 * Unregisters and returns the icon to play; the completion and error callbacks below do the
	 * same.
	 */
	@Override
	public void onStreamStop() {
        NotificationPlayerNew.getInstance(context).unregisterListener(this);

		Intent playAudioIntent = new Intent(context, SmartNotificationActionReceiver.class);
		playAudioIntent.setAction(NotificationEventInternal.PLAY_AUDIO.name() + "_" + notificationId);
		playAudioIntent.putExtra("id", notificationId);

		PendingIntent playAudioPendingIntent = PendingIntent.getBroadcast(context, getRandomRequestCode(), playAudioIntent, pendingIntentFlags);
		mSmallView.setImageViewResource(ResourceIds.id.live_record_notification_icon, ResourceIds.drawable.audio_button);
		mSmallView.setOnClickPendingIntent(ResourceIds.id.live_record_notification_icon, playAudioPendingIntent);

		SmartNotificationManager.getInstance(context).notify(context, this);
	}

	@Override
	public void onStreamPause() {

	}


	@Override
	public void onStreamComplete() {
        NotificationPlayerNew.getInstance(context).unregisterListener(this);

		Intent playAudioIntent = new Intent(context, SmartNotificationActionReceiver.class);
		playAudioIntent.setAction(NotificationEventInternal.PLAY_AUDIO.name() + "_" + notificationId);
		playAudioIntent.putExtra("id", notificationId);

		PendingIntent playAudioPendingIntent = PendingIntent.getBroadcast(context, getRandomRequestCode(), playAudioIntent, pendingIntentFlags);
		mSmallView.setImageViewResource(ResourceIds.id.live_record_notification_icon, ResourceIds.drawable.audio_button);
		mSmallView.setOnClickPendingIntent(ResourceIds.id.live_record_notification_icon, playAudioPendingIntent);

		SmartNotificationManager.getInstance(context).notify(context, this);
	}

	@Override
	public void onStreamError(Exception er) {
        NotificationPlayerNew.getInstance(context).unregisterListener(this);

		Intent playAudioIntent = new Intent(context, SmartNotificationActionReceiver.class);
		playAudioIntent.setAction(NotificationEventInternal.PLAY_AUDIO.name() + "_" + notificationId);
		playAudioIntent.putExtra("id", notificationId);

		PendingIntent playAudioPendingIntent = PendingIntent.getBroadcast(context, getRandomRequestCode(), playAudioIntent, pendingIntentFlags);
		mSmallView.setImageViewResource(ResourceIds.id.live_record_notification_icon, ResourceIds.drawable.audio_button);
		mSmallView.setOnClickPendingIntent(ResourceIds.id.live_record_notification_icon, playAudioPendingIntent);

		SmartNotificationManager.getInstance(context).notify(context, this);
	}

	@Override
	public void onAudioTrackCreated(AudioTrack audioTrack) {

	}

	@Override
	public void onStreamBuffering() {

	}

	@Override
	public void onMetaDataUpdate(String key, String value) {

	}

	/**
	 * Registers before starting, so this instance is already listening when playback begins; the
	 * listener argument to play is null here, whereas AudioNotification passes itself.
	 */
	public void playAudio(){
		NotificationPlayerNew.getInstance(context).registerListener(this);
        NotificationPlayerNew.getInstance(context).play(replay, null);

		Intent stopAudioIntent = new Intent(context, SmartNotificationActionReceiver.class);
		stopAudioIntent.setAction(NotificationEventInternal.STOP_AUDIO.name() + "_" + notificationId);
		stopAudioIntent.putExtra("id", notificationId);

		PendingIntent stopAudioPendingIntent = PendingIntent.getBroadcast(context, getRandomRequestCode(), stopAudioIntent, pendingIntentFlags);
		mSmallView.setImageViewResource(ResourceIds.id.live_record_notification_icon, ResourceIds.drawable.ic_title_audio_stop);
		mSmallView.setOnClickPendingIntent(ResourceIds.id.live_record_notification_icon, stopAudioPendingIntent);

		SmartNotificationManager.getInstance(context).notify(context, this);
	}

	/**
	 * Stops the player for this instance and restores the play control at once, without waiting
	 * for a callback; this method does not unregister, onStreamStop does.
	 */
	public void stopAudio(){
        NotificationPlayerNew.getInstance(context).stop(this);

		Intent playAudioIntent = new Intent(context, SmartNotificationActionReceiver.class);
		playAudioIntent.setAction(NotificationEventInternal.PLAY_AUDIO.name() + "_" + notificationId);
		playAudioIntent.putExtra("id", notificationId);

		PendingIntent playAudioPendingIntent = PendingIntent.getBroadcast(context, getRandomRequestCode(), playAudioIntent, pendingIntentFlags);
		mSmallView.setImageViewResource(ResourceIds.id.live_record_notification_icon, ResourceIds.drawable.audio_button);
		mSmallView.setOnClickPendingIntent(ResourceIds.id.live_record_notification_icon, playAudioPendingIntent);

		SmartNotificationManager.getInstance(context).notify(context, this);
	}
}
