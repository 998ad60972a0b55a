/*
 * Builds the expanded view of an article-style push from its data map: long HTML text, an image
 * downloaded in the background with an optional placeholder, an optional play overlay for a video,
 * up to two buttons, an image button and a detail toggle. The view is built on the first
 * getBigView call and cached in mBigView. Image downloads count as running tasks, and a successful
 * one updates that cached view and re-posts the notification. A PLAY_VIDEO action with a video URL
 * opens the video; all other cases go to SmartNotification.
 */
package com.pelrivo.breakingpush.smartnotification;

import text.StringUtils;

import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.pelrivo.breakingpush.ConfigurationManager;
import com.pelrivo.breakingpush.NotificationType;
import com.pelrivo.breakingpush.ResourceIds;
import com.pelrivo.breakingpush.mediaplayer.NotificationPlayerNew;
import com.pelrivo.breakingpush.utils.ImageUtils;
import com.pelrivo.breakingpush.utils.PushLog;

import java.util.Map;

/**
 * The type Article notification.
 */
public class ArticleNotification extends SmartNotification {
	private static final String TAG = "ArticleNotification";
	private String bigText;
	private String imageURL;
	/**
	 * Drawable name shown in the image slot until the downloaded bitmap replaces it.
	 */
	private String imagePlaceholderRes;
	/**
	 * Used only when an image URL is also present, because the play overlay is wired only inside
	 * the image branch.
	 */
	private String videoURL;

	/**
	 * Instantiates a new Article notification.
	 *
	 * @param context the context
	 * @param nid the nid
	 * @param data the data
	 */
	public ArticleNotification(Context context, int nid, Map<String,String> data) {
		super(context, nid,data);

		// Absent keys leave these fields null; every later check goes through isNotEmpty, so null
		// and empty are treated alike.
		this.bigText= data.get(NotificationConstants.DATA_KEY_TEXT_LONG);
		this.imageURL= data.get(NotificationConstants.DATA_KEY_IMAGE_URL);
		this.videoURL= data.get(NotificationConstants.DATA_KEY_VIDEO_URL);
		this.imagePlaceholderRes = ConfigurationManager.getImagePlaceholderResource();

		// The sound player is set up only when the payload carries a non-empty alert sound value.
		if(data.containsKey(NotificationConstants.DATA_KEY_ALERT_SOUND) && StringUtils.isNotEmpty(data.get(NotificationConstants.DATA_KEY_ALERT_SOUND))){
			NotificationPlayerNew.getInstance(context).init(context);
		}
	}

	@Override
	public NotificationType getType(){
		return NotificationType.ARTICLE;
	}

	@Override
	boolean hasDetails() {
		// A button text counts here even when its ref is empty, although getBigView then hides
		// that button.
		return StringUtils.isNotEmpty(this.bigText) ||
				StringUtils.isNotEmpty(this.imageURL) ||
				StringUtils.isNotEmpty(this.btn1Text) ||
				StringUtils.isNotEmpty(this.btn2Text);
	}

	@Override
	RemoteViews getBigView() {
		// Returns null when details are switched off or there is nothing extra to show, for
		// example a payload with only a title and a message.
		if(this.showDetails && hasDetails()) {
			// Built only on the first call. Later calls return the same cached view, which the
			// background tasks also write into.
			if(this.mBigView == null){
				int resourceId;

				if (StringUtils.isNotEmpty(customBigViewLayout)) {
					PushLog.v(TAG,"Custom big view layout set : " + customBigViewLayout);
					resourceId = context.getResources().getIdentifier(customBigViewLayout, "layout", context.getPackageName());
					// getIdentifier returns 0 for an unknown name, so a misspelt custom layout
					// name falls back to the default layout.
					if (resourceId <= 0) {
						PushLog.w(TAG,"Could not find big view custom layout. Using default layout for");
						resourceId = ResourceIds.layout.article_notification_big;
					}
				} else {
					resourceId = ResourceIds.layout.article_notification_big;
				}

				this.mBigView = new RemoteViews(context.getPackageName(), resourceId);

				if (StringUtils.isNotEmpty(iconURL)) {
					// A value starting with "http" (which also matches "https") is downloaded. Any
					// other value is looked up as a drawable name and skipped if no drawable has
					// that name.
					if(iconURL.startsWith("http")) {
						this.increamentRunningTasks();
						new SmartNotification.putIconTask().execute();
					} else {
						int res_id 	= context.getResources().getIdentifier(iconURL, "drawable", context.getPackageName());
						if(res_id > 0) {
							this.mBigView.setImageViewResource(ResourceIds.id.notification_icon, res_id);
						}
					}
				}

				if(StringUtils.isNotEmpty(this.title)) {
					this.mBigView.setTextViewText(ResourceIds.id.notification_title, this.title);
				} else {
					this.mBigView.setViewVisibility(ResourceIds.id.notification_title, View.GONE);
				}

				this.mBigView.setTextViewText(ResourceIds.id.notification_message, this.message);

				if(this.showTime){
				    this.mBigView.setViewVisibility(ResourceIds.id.notification_time,View.VISIBLE);
					this.mBigView.setTextViewText(ResourceIds.id.notification_time, this.time);
				} else {
					this.mBigView.setViewVisibility(ResourceIds.id.notification_time,View.GONE);
				}

				if(showImageButton) {
					if(StringUtils.isNotEmpty(imageButtonResource)) {
						if(imageButtonResource.startsWith("http")) {
							this.increamentRunningTasks();
							new putImageButton().execute();
						} else {
							int res_id 	= context.getResources().getIdentifier(imageButtonResource, "drawable", context.getPackageName());
							if(res_id > 0) {
								this.mBigView.setImageViewResource(ResourceIds.id.image_button, res_id);
							}
						}
					}

					Intent intent = new Intent(context, SmartNotificationActionReceiver.class);
					// The notification ID is part of the action string, so the intents of
					// different notifications do not match one another. The receiver also gets the
					// ID and the action data as extras.
					intent.setAction(NotificationEventInternal.IMAGE_BUTTON_CLICK.name() +  "." + this.notificationId);
					intent.putExtra("action_data", imageButtonData);
					intent.putExtra("id", this.notificationId);
					PendingIntent pIntent = PendingIntent.getBroadcast(context, getRandomRequestCode(), intent, pendingIntentFlags);
					this.mBigView.setOnClickPendingIntent(ResourceIds.id.image_button, pIntent);
				} else {
					this.mBigView.setViewVisibility(ResourceIds.id.image_button,View.GONE);
				}

				if(StringUtils.isNotEmpty(this.bigText)) {
					this.mBigView.setTextViewText(ResourceIds.id.article_notification_article_text, Html.fromHtml(this.bigText));
				} else {
					this.mBigView.setViewVisibility(ResourceIds.id.article_notification_article_text, View.GONE);
				}

				if(StringUtils.isNotEmpty(this.imageURL)) {
					PushLog.d(TAG,"Loading Image with Async Task :: " + getId());
					this.increamentRunningTasks();
					// The placeholder set below shows until onPostExecute swaps in the downloaded
					// bitmap.
					new putImageTask().execute();

					// The play overlay appears only when both an image URL and a video URL are
					// present; a video URL alone adds no control to the view.
					if(StringUtils.isNotEmpty(this.videoURL)){
						this.mBigView.setViewVisibility(ResourceIds.id.article_notification_overlay_play_button, View.VISIBLE);
						Intent intent = new Intent(context, SmartNotificationActionReceiver.class);
						intent.setAction(NotificationEventInternal.PLAY_VIDEO.name() + "." + this.notificationId);
						intent.putExtra("action_data", videoURL);
						intent.putExtra("id", this.notificationId);
						PendingIntent pIntent = PendingIntent.getBroadcast(context, getRandomRequestCode(), intent, pendingIntentFlags);
						this.mBigView.setOnClickPendingIntent(ResourceIds.id.article_notification_overlay_play_button, pIntent);
					}

					int layoutVisibility = View.VISIBLE;
					int res_id;
					// Example: with no placeholder name, or a name that resolves to no drawable,
					// layoutVisibility becomes GONE and the image area stays hidden until a
					// successful download makes it visible.
					if(StringUtils.isNotEmpty(this.imagePlaceholderRes) && (res_id = context.getResources().getIdentifier(this.imagePlaceholderRes, "drawable", context.getPackageName())) > 0) {
						this.mBigView.setImageViewResource(ResourceIds.id.article_notification_image, res_id);
						this.mBigView.setViewVisibility(ResourceIds.id.article_notification_image, View.VISIBLE);
					} else {
						layoutVisibility = View.GONE;
					}
					try {
						// Any exception here is printed and ignored, so the rest of the view still
						// gets built.
						this.mBigView.setViewVisibility(ResourceIds.id.article_notification_layout, layoutVisibility);
					} catch (Exception e){
						e.printStackTrace();
					}
				} else {
					this.mBigView.setViewVisibility(ResourceIds.id.article_notification_image, View.GONE);
				}

				// A button appears only when it has both a text and a ref; otherwise it is hidden.
				if(StringUtils.isNotEmpty(this.btn1Text) && StringUtils.isNotEmpty(this.btn1Ref)) {
					this.mBigView.setTextViewText(ResourceIds.id.notification_button_one, this.btn1Text);
					PendingIntent pIntent = getPendingIntentForButtonRef(this.btn1Ref);
					this.mBigView.setOnClickPendingIntent(ResourceIds.id.notification_button_one, pIntent);
				} else {
					this.mBigView.setViewVisibility(ResourceIds.id.notification_button_one, View.GONE);
				}

				if(StringUtils.isNotEmpty(this.btn2Text) && StringUtils.isNotEmpty(this.btn2Ref)) {
					this.mBigView.setTextViewText(ResourceIds.id.notification_button_two, this.btn2Text);
					PendingIntent pIntent = getPendingIntentForButtonRef(this.btn2Ref);
					this.mBigView.setOnClickPendingIntent(ResourceIds.id.notification_button_two, pIntent);
				} else {
					this.mBigView.setViewVisibility(ResourceIds.id.notification_button_two, View.GONE);
				}

				// With toggleDetails on, tapping the toggle sends HIDE_DETAILS for this
				// notification; otherwise the toggle is removed.
				if(this.toggleDetails){
					Intent intent = new Intent(context, SmartNotificationActionReceiver.class);
					intent.setAction(NotificationEventInternal.HIDE_DETAILS.name() + "." + this.notificationId);
					intent.putExtra("id", this.notificationId);
					PendingIntent pIntent = PendingIntent.getBroadcast(context, getRandomRequestCode(), intent, pendingIntentFlags);
					this.mBigView.setOnClickPendingIntent(ResourceIds.id.notification_detail_toggle, pIntent);
				} else {
					this.mBigView.setViewVisibility(ResourceIds.id.notification_detail_toggle,View.GONE);
				}
			}
			return mBigView;
		} else {
			return null;
		}
	}

	/**
	 * Downloads imageURL off the main thread and applies it in onPostExecute on the main thread.
	 * The running-task count drops on success and failure alike. Only a non-null bitmap updates
	 * the cached view, reveals the image layout and re-posts the notification so the change is
	 * shown. On failure the view keeps its placeholder or stays hidden.
	 */
	protected class putImageTask extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... strings) {
			Bitmap bitmap = ImageUtils.fetchNotificationImage(ArticleNotification.this.imageURL);
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {

			if(bitmap == null) {
				PushLog.e(TAG, "Notification Image Loading failed");
			}

			ArticleNotification.this.decreamentRunningTasks();
			if(mBigView != null) {
				if(bitmap != null) {
					mBigView.setImageViewBitmap(ResourceIds.id.article_notification_image, bitmap);
					try {
						mBigView.setViewVisibility(ResourceIds.id.article_notification_layout, View.VISIBLE);
					}catch(Exception e){
						e.printStackTrace();
					}
					SmartNotificationManager.getInstance(ArticleNotification.this.context).notify(ArticleNotification.this.context,ArticleNotification.this);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.pelrivo.breakingpush.smartnotification.SmartNotification#performAction(com.pelrivo.breakingpush.smartnotification.NotificationEventInternal, java.lang.String)
	 */
    @Override
    void performAction(NotificationEventInternal actiontype, String actionData) {
        
        // A locked screen only triggers a toast; the video is still opened with ACTION_VIEW. The
        // new-task flag lets startActivity work when this context is not an Activity. A PLAY_VIDEO
        // action with an empty video URL goes to the base class.
        if(actiontype == NotificationEventInternal.PLAY_VIDEO && StringUtils.isNotEmpty(this.videoURL)){
			KeyguardManager myKM = (KeyguardManager) this.context.getSystemService(Context.KEYGUARD_SERVICE);
			if( myKM.isKeyguardLocked()) {
				Toast.makeText(context, "Please unlock the phone to view the video",Toast.LENGTH_LONG).show();
				// it is locked
			}
            Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(this.videoURL));
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            in.putExtra("force_fullscreen", true);
            this.context.startActivity(in);
            return;
        }

		super.performAction(actiontype, actionData);
    }

}
