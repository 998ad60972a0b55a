/*
 * Shows an expandable push notification that can stream an audio clip from a URL, with text, an
 * image and a play/stop control in its big view. The constructor reads the text, audio and image
 * URLs from the push data and prepares the shared player, and getBigView builds the RemoteViews
 * once and caches it in mBigView. Taps arrive as NotificationEventInternal events in
 * performAction, which starts or stops the player, passing this object. The player's callbacks
 * then drive a main-thread tick that redraws elapsed time and progress each second, until a stop,
 * completion or error resets the control to play and unregisters this listener.
 */
package com.pelrivo.breakingpush.smartnotification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;

import com.pelrivo.breakingpush.ConfigurationManager;
import com.pelrivo.breakingpush.NotificationType;
import com.pelrivo.breakingpush.ResourceIds;
import com.pelrivo.breakingpush.mediaplayer.NotificationPlayerNew;
import com.pelrivo.breakingpush.utils.PushLog;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import text.StringUtils;

/**
 * Notification with audio.
 */
public class AudioNotification extends SmartNotification implements NotificationPlayerNew.PlayerListener{

	private static final String TAG = AudioNotification.class.getSimpleName();

	/**
	 * Long text for the big view, rendered as HTML; together with imageURL it decides hasDetails.
	 */
	private String audioText;
	private String audioURL;
	private String imageURL;
	/**
	 * Drawable resource name shown in the image slot while the image downloads; it is looked up by
	 * name, so a name with no matching drawable leaves the slot hidden.
	 */
	private String imagePlaceholderRes;

	/**
	 * Track length in milliseconds, read from the player at stream start; it caps the progress
	 * ticks and is the maximum of the progress bar.
	 */
	private long audioDuration;

	/**
	 * Elapsed time in milliseconds, counted from one-second ticks rather than read from the
	 * player; it is reset to 0 on start and on stop.
	 */
	private long audioProgress;
	
	// Advances the displayed progress once per second while playing
	private Handler audioProgressHandler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			// The check comes before the increment, so the last tick can overshoot: with a
			// duration of 2500 ms progress goes 1000, 2000, 3000 and then stops rescheduling.
			// Message code 1 is the only one used, and removeMessages(1) elsewhere cancels it.
			if(audioProgress < audioDuration){
				audioProgress += 1000;
				updateNotification();
				// Reschedules itself; the chain ends only when progress reaches the duration or
				// removeMessages(1) is called.
				audioProgressHandler.sendEmptyMessageDelayed(1, 1000);
			}
		}
	};

	/**
	 * Map.get gives null for absent keys, so each of the three fields may be null. The shared
	 * player is initialised here, before any play request can arrive.
	 */
	public AudioNotification(Context context, int notificationId, Map<String, String> pushJSONObject) {
		super(context, notificationId, pushJSONObject);
		audioText = pushJSONObject.get(NotificationConstants.DATA_KEY_TEXT_LONG);
		audioURL = pushJSONObject.get(NotificationConstants.DATA_KEY_AUDIO_URL);
		imageURL = pushJSONObject.get(NotificationConstants.DATA_KEY_IMAGE_URL);
		
		imagePlaceholderRes = ConfigurationManager.getImagePlaceholderResource();
		
        NotificationPlayerNew.getInstance(context).init(context);

	}

	/**
	 * Formats audioProgress as mm:ss, e.g. 75000 ms gives 75 s and so 01:15; minutes are not
	 * wrapped into hours, so 3700 s shows as 61:40. A fixed locale keeps the output independent of
	 * device settings.
	 */
	private String getTime(){
		String time;
		
		int timeInSeconds = (int)audioProgress/1000;
		int minutes = timeInSeconds / 60;
		int seconds = timeInSeconds % 60;

		time = String.format(Locale.GERMAN, "%02d:%02d", minutes, seconds);
		
		return time;
	}
	
	@Override
	public NotificationType getType() {
		return NotificationType.AUDIO;
	}

	/**
	 * Returns null unless details are enabled and there is text or an image. The view is built
	 * only on the first call and cached in mBigView; later state changes are applied to that same
	 * object by updateNotification, resetNotification and the image task, not by rebuilding it.
	 */
	@Override
	RemoteViews getBigView() {

        if(showDetails && hasDetails()) {
			if (mBigView == null) {
				int bigViewLayoutRes = 0;
				if (StringUtils.isNotEmpty(customBigViewLayout)) {
					PushLog.v(TAG, "Custom big view layout set : " +customBigViewLayout);
					// Custom layout for big view is set
					bigViewLayoutRes = context.getResources().getIdentifier(customBigViewLayout, "layout", context.getPackageName());
					// getIdentifier returns 0 when the name has no layout, so a misspelled custom
					// layout falls back to the default one instead of failing.
					if (bigViewLayoutRes <= 0) {
						PushLog.w(TAG, "Could not find big view custom layout. Using default layout for");
						bigViewLayoutRes = ResourceIds.layout.audio_notification_big;
					}
				} else {
					// Use default layout
					bigViewLayoutRes = ResourceIds.layout.audio_notification_big;
				}
				mBigView = new RemoteViews(context.getPackageName(), bigViewLayoutRes);


				// Icon
				if (StringUtils.isNotEmpty(iconURL)) {
					// A remote icon is fetched by a background task that patches the view later; a
					// local name with no matching drawable leaves the layout's own icon.
					if (iconURL.startsWith("http")) {
						increamentRunningTasks();
						new putIconTask().execute();
					} else {
						int icon = context.getResources().getIdentifier(iconURL, "drawable", context.getPackageName());
						if (icon > 0) {
							mBigView.setImageViewResource(ResourceIds.id.notification_icon, icon);
						}
					}
				}

				// Title
				if (StringUtils.isNotEmpty(title)) {
					mBigView.setTextViewText(ResourceIds.id.notification_title, title);
				} else {
					mBigView.setViewVisibility(ResourceIds.id.notification_title, View.GONE);
				}

				// Message
				mBigView.setTextViewText(ResourceIds.id.notification_message, message);

				// Time
				if (showTime) {
					mBigView.setViewVisibility(ResourceIds.id.notification_time, View.VISIBLE);
					mBigView.setTextViewText(ResourceIds.id.notification_time, time);
				} else {
					mBigView.setViewVisibility(ResourceIds.id.notification_time, View.GONE);
				}


				// Image button
				if (showImageButton) {
					if (StringUtils.isNotEmpty(imageButtonResource)) {
						if (imageButtonResource.startsWith("http")) {
							// Download image button image
							increamentRunningTasks();
							new putImageButton().execute();
						} else {
							int button_icon = context.getResources().getIdentifier(imageButtonResource, "drawable", context.getPackageName());
							if (button_icon > 0) {
								mBigView.setImageViewResource(ResourceIds.id.image_button, button_icon);
							}
						}
					}
					Intent imageButtonIntent = new Intent(context, SmartNotificationActionReceiver.class);
					// Putting the id in the action gives each notification's intents a distinct
					// action, e.g. IMAGE_BUTTON_CLICK.42, so Android does not treat them as the
					// same PendingIntent.
					imageButtonIntent.setAction(NotificationEventInternal.IMAGE_BUTTON_CLICK.name() + "." + notificationId);
					imageButtonIntent.putExtra("action_data", imageButtonData);
					imageButtonIntent.putExtra("id", notificationId);

					PendingIntent imageButtonPendingIntent = PendingIntent.getBroadcast(context, getRandomRequestCode(), imageButtonIntent, pendingIntentFlags);
					mBigView.setOnClickPendingIntent(ResourceIds.id.image_button, imageButtonPendingIntent);
				} else {
					mBigView.setViewVisibility(ResourceIds.id.image_button, View.GONE);
				}						

				// SET AUDIO NOTIFICATION SPECIFIC FIELDS
		        //****************************************
				// Audio text
				if(StringUtils.isNotEmpty(audioText)){
					mBigView.setTextViewText(ResourceIds.id.audio_notification_text, Html.fromHtml(audioText));		
				}

				else{
					mBigView.setViewVisibility(ResourceIds.id.audio_notification_text, View.GONE);
				}

				// Whether the audio is playing
				if(NotificationPlayerNew.getInstance(context).isPlaying(this)){
					// If is playing, display STOP button
					mBigView.setImageViewResource(ResourceIds.id.audio_notification_audio_control, ResourceIds.drawable.ic_breakingpush_player_control_stop);
					// The first control drawn reflects whether the shared player is playing for
					// this notification when the view is built.
					Intent stopAudioIntent = new Intent(context, SmartNotificationActionReceiver.class);
					stopAudioIntent.setAction(NotificationEventInternal.STOP_AUDIO.name() + "." + notificationId);
					stopAudioIntent.putExtra("id", notificationId);

					PendingIntent stopAudioPendingIntent = PendingIntent.getBroadcast(context, getRandomRequestCode(), stopAudioIntent, pendingIntentFlags);
					mBigView.setOnClickPendingIntent(ResourceIds.id.audio_notification_audio_control, stopAudioPendingIntent);
				}

				else{
					// If else, display PLAY button
					mBigView.setImageViewResource(ResourceIds.id.audio_notification_audio_control, ResourceIds.drawable.ic_breakingpush_player_control_play);

					Intent playAudioIntent = new Intent(context, SmartNotificationActionReceiver.class);
					playAudioIntent.setAction(NotificationEventInternal.PLAY_AUDIO.name() + "." + notificationId);
					playAudioIntent.putExtra("id", notificationId);

					PendingIntent playAudioPendingIntent = PendingIntent.getBroadcast(context, getRandomRequestCode(), playAudioIntent, pendingIntentFlags);
					mBigView.setOnClickPendingIntent(ResourceIds.id.audio_notification_audio_control, playAudioPendingIntent);
				}


				//Audio image
				if(StringUtils.isNotEmpty(imageURL)){
					// Counted as a running task before it starts; putImageTask decrements the
					// count in onPostExecute whether or not the download succeeds.
					increamentRunningTasks();
					new putImageTask().execute();
					
					// Lets display a placeholder, if the image is taking too long
					mBigView.setViewVisibility(ResourceIds.id.audio_notification_image, View.GONE);
					// The slot stays hidden unless the configured placeholder name resolves to a
					// drawable.
					if(StringUtils.isNotEmpty(imagePlaceholderRes)){
						// Use placeholder resource
						int placeholderImageResource = context.getResources().getIdentifier(imagePlaceholderRes, "drawable", context.getPackageName());
						if(placeholderImageResource > 0){
							mBigView.setViewVisibility(ResourceIds.id.audio_notification_image, View.VISIBLE);
							mBigView.setImageViewResource(ResourceIds.id.audio_notification_image, placeholderImageResource);
						}
					}
				}
				// Hide audio image if none set
				else{
					mBigView.setViewVisibility(ResourceIds.id.audio_notification_image, View.GONE);
				}

				// Set expand/hide toggle
				if(toggleDetails){
					Intent hideDetailsIntent = new Intent(context, SmartNotificationActionReceiver.class);
					hideDetailsIntent.setAction(NotificationEventInternal.HIDE_DETAILS.name() + "." + notificationId);
					hideDetailsIntent.putExtra("id", notificationId);

					PendingIntent hideDetailsPendingIntent = PendingIntent.getBroadcast(context, getRandomRequestCode(), hideDetailsIntent, pendingIntentFlags);
					mBigView.setOnClickPendingIntent(ResourceIds.id.notification_detail_toggle, hideDetailsPendingIntent);
				}
				else{
					mBigView.setViewVisibility(ResourceIds.id.notification_detail_toggle, View.GONE);
				}
			}
			return mBigView;
		}

		else{
			// No big view
			return null;
		}
	}

	/**
	 * True when there is long text or an image URL; getBigView, resetNotification and
	 * updateNotification draw the big view only in that case.
	 */
	@Override
	boolean hasDetails() {
		if(StringUtils.isNotEmpty(audioText) || StringUtils.isNotEmpty(imageURL)){
			return true;
		}
		
		else{
			return false;
		}
	}

	/**
	 * PLAY_AUDIO and STOP_AUDIO are handled here and return without reaching super; isPlaying is
	 * set at once, and the player callbacks set it again when the stream actually starts or stops.
	 */
	@Override
	void performAction(NotificationEventInternal event, String pushActionData) {
		
		if(event == NotificationEventInternal.PLAY_AUDIO){
			// Play audio track
			NotificationPlayerNew.getInstance(context).play(audioURL, this);	
			isPlaying = true;
			return;
		}
		else if(event == NotificationEventInternal.STOP_AUDIO){
			//Stop audio
			NotificationPlayerNew.getInstance(context).stop(this);
			isPlaying = false;
			return;
		}
		else if(event == NotificationEventInternal.DELETE || 
				(event == NotificationEventInternal.NOTIFICATION_CLICK && StringUtils.isNotEmpty(deepLink))){
			// If notification is swiped or is clicked on notification with deep link, stop audio as well
			audioProgressHandler.removeMessages(1);
			// The tick is cancelled first so no more redraws follow a dismissal; unlike the two
			// branches above, this one falls through so super still handles the delete or click.
			NotificationPlayerNew.getInstance(context).stopNoEvent(this);
			
		}
			
		super.performAction(event, pushActionData);
	}

	/**
	 * Runs when playback begins: takes the duration from the player, restarts progress at 0,
	 * redraws with the STOP control and starts the one-second tick.
	 */
	@Override
	public void onStreamStart() {
				
		// Reset progress 
		audioDuration = NotificationPlayerNew.getInstance(context).getDuration();
        audioProgress = 0;
		
		updateNotification();

		// The first tick is delayed by a second, so the time reads 00:00 for the first second of
		// playback.
		audioProgressHandler.sendEmptyMessageDelayed(1, 1000);
        isPlaying = true;
	}

	/**
	 * Stop, completion and error all end the same way, through onStreamStopInternal.
	 */
	@Override
	public void onStreamStop() {
		onStreamStopInternal();
        isPlaying = false;
    }

	
	@Override
	public void onStreamComplete() {
		onStreamStopInternal();
        isPlaying = false;
   	}

	@Override
	public void onStreamError(Exception er) {
		onStreamStopInternal();
        isPlaying = false;
	}

	@Override
	public void onAudioTrackCreated(AudioTrack audioTrack) {
		
	}

	/**
	 * Pause only clears the flag; the progress tick and the listener registration are left as they
	 * are.
	 */
	@Override
	public void onStreamPause() {
		isPlaying = false;
	}


	@Override
	public void onStreamBuffering() {

	}

	@Override
	public void onMetaDataUpdate(String key, String value) {

	}

	/**
	 * Cancels the tick, zeroes progress, redraws the idle state and then detaches this object from
	 * the player with unregisterListener.
	 */
	private void onStreamStopInternal(){
		audioProgressHandler.removeMessages(1);
        audioProgress = 0;

		// Runs after audioProgress is set to 0, so the control shows 00:00 and an empty bar.
		resetNotification();
		
		NotificationPlayerNew.getInstance(context).unregisterListener(this);

	}
	
	/**
	 * Puts the big view back to idle: time and bar from the current fields, the PLAY icon and a
	 * fresh play intent. It re-posts the notification even when there is no big view, and it
	 * expects getBigView to have built mBigView whenever details are shown.
	 */
	public void resetNotification(){
		Intent playAudioIntent = new Intent(context, SmartNotificationActionReceiver.class);
		playAudioIntent.setAction(NotificationEventInternal.PLAY_AUDIO.name() + "." + notificationId);
		playAudioIntent.putExtra("id", notificationId);

		PendingIntent playAudioPendingIntent = PendingIntent.getBroadcast(
				context, getRandomRequestCode(), playAudioIntent, pendingIntentFlags); 
		
		
		if(showDetails && hasDetails()){
			mBigView.setTextViewText(ResourceIds.id.audio_notification_audio_time, getTime());
			mBigView.setProgressBar(ResourceIds.id.audio_notification_audio_progress, (int)audioDuration, (int)audioProgress, false);
			mBigView.setImageViewResource(ResourceIds.id.audio_notification_audio_control, ResourceIds.drawable.ic_breakingpush_player_control_play);
			mBigView.setOnClickPendingIntent(ResourceIds.id.audio_notification_audio_control, playAudioPendingIntent);
		}
		
		SmartNotificationManager.getInstance(context).notify(context, this);
	}
	
	/**
	 * Redraws time, progress and the STOP control only while the player reports it is playing for
	 * this notification; otherwise nothing is posted, so a tick that arrives after a stop changes
	 * nothing.
	 */
	public void updateNotification(){
		if(NotificationPlayerNew.getInstance(context).isPlaying(this)){
			Intent stopAudioIntent = new Intent(context, SmartNotificationActionReceiver.class);
			stopAudioIntent.setAction(NotificationEventInternal.STOP_AUDIO.name() + "." + notificationId);
			stopAudioIntent.putExtra("id", notificationId);
			
			PendingIntent stopAudioPendingIntent = PendingIntent.getBroadcast(
					context, getRandomRequestCode(), stopAudioIntent, pendingIntentFlags); 
			
			if(showDetails && hasDetails()){
				mBigView.setTextViewText(ResourceIds.id.audio_notification_audio_time, getTime());
				mBigView.setProgressBar(ResourceIds.id.audio_notification_audio_progress, (int)audioDuration, (int)audioProgress, false);
				mBigView.setImageViewResource(ResourceIds.id.audio_notification_audio_control, ResourceIds.drawable.ic_breakingpush_player_control_stop);
				mBigView.setOnClickPendingIntent(ResourceIds.id.audio_notification_audio_control, stopAudioPendingIntent);
			}
			
			SmartNotificationManager.getInstance(context).notify(context, this);
		}
		
	}
	
	/**
	 * Downloads imageURL off the main thread, because Picasso's synchronous get() blocks and must
	 * not run on the main thread; the arguments passed to execute are ignored.
	 */
	protected class putImageTask extends AsyncTask<String, Void, Bitmap> {

		protected Bitmap doInBackground(String... urls) {
			Bitmap imageBitmap = null;
			
			try {
				imageBitmap = Picasso.get().load(imageURL).get();
			} catch (IOException e1) {
				e1.printStackTrace();
				
			}

			return imageBitmap;
		}

		// once the image is downloaded, associates it to the
		// imageView
		protected void onPostExecute(Bitmap imageBitmap) {
			decreamentRunningTasks();

			// If the big view was never built, only the task count changes; otherwise the
			// notification is re-posted even when there is no bitmap.
			if(mBigView != null){

				if(imageBitmap != null){
					mBigView.setViewVisibility(ResourceIds.id.audio_notification_image, View.VISIBLE);
					mBigView.setImageViewBitmap(ResourceIds.id.audio_notification_image, imageBitmap);
				}

                SmartNotificationManager.getInstance(context).notify(context, AudioNotification.this);
			}

		}
	}
}
