/*
 * Builds an expanded notification showing one large article image, with up to two text buttons and
 * an optional image button. The constructor reads the image URL from the payload and a placeholder
 * drawable name from ConfigurationManager. getBigView builds and caches the RemoteViews on its
 * first call, shows the placeholder if it resolves, and starts putArticleImageTask. That task
 * fetches the bitmap off the main thread, puts it into the cached view and re-posts the
 * notification through SmartNotificationManager.
 */
package com.pelrivo.breakingpush.smartnotification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import com.pelrivo.breakingpush.ConfigurationManager;
import com.pelrivo.breakingpush.NotificationType;
import com.pelrivo.breakingpush.ResourceIds;
import com.pelrivo.breakingpush.mediaplayer.NotificationPlayerNew;
import com.pelrivo.breakingpush.utils.ImageUtils;
import com.pelrivo.breakingpush.utils.PushLog;

import java.util.Map;

import text.StringUtils;

public class ImageNotification extends SmartNotification{

	private static final String TAG = "ImageNotification";
	
	/**
	 * Remote image for the big picture slot; null when the payload lacks the key.
	 */
	private String imageURL;
	/**
	 * Drawable name shown in the big picture slot until a bitmap arrives; an empty or unresolvable
	 * name leaves the slot hidden.
	 */
	private String imagePlaceholderRes;
	
	public ImageNotification(Context context, int id, Map<String, String> data) {
		super(context, id, data);
		
		imageURL = data.get(NotificationConstants.DATA_KEY_IMAGE_URL);
		
		imagePlaceholderRes = ConfigurationManager.getImagePlaceholderResource();
		
		if (data.containsKey(NotificationConstants.DATA_KEY_ALERT_SOUND) && 
				StringUtils.isNotEmpty(data.get(NotificationConstants.DATA_KEY_ALERT_SOUND))){
			NotificationPlayerNew.getInstance(context).init(context);
		}
	}

	@Override
	public NotificationType getType()
	{
		return NotificationType.IMAGE;
	}
	
	/**
	 * The image URL or either button label is enough to build the expanded view. A notification
	 * with only buttons therefore still gets a big view, and its image slot stays hidden unless a
	 * placeholder or bitmap fills it.
	 */
	@Override
	boolean hasDetails() {
		return (StringUtils.isNotEmpty(imageURL) || StringUtils.isNotEmpty(btn1Text) || StringUtils
				.isNotEmpty(btn2Text));
	}

	/**
	 * Returns null unless details are enabled and hasDetails holds; otherwise the view is built
	 * once and the same cached instance is returned on later calls.
	 */
	@Override
	RemoteViews getBigView() {

		if (showDetails && hasDetails()) {

			if (mBigView == null) {
				
				int bigViewLayoutId = -1;

				if (StringUtils.isNotEmpty(customBigViewLayout)) {
					PushLog.v(TAG, "Custom big view layout set : "
							+ customBigViewLayout);
					bigViewLayoutId = context
							.getResources()
							.getIdentifier(customBigViewLayout, "layout",
									context.getPackageName());

					// getIdentifier yields 0 for a missing layout name, which falls back to the
					// default image layout.
					if (bigViewLayoutId <= 0) {
						PushLog.w(TAG,
								"Could not find big view custom layout. Using default layout for");
						bigViewLayoutId = ResourceIds.layout.image_notification_big;
					}
				} else {
					bigViewLayoutId = ResourceIds.layout.image_notification_big;
				}
				
				mBigView = new RemoteViews(context.getPackageName(),
						bigViewLayoutId);

				if (StringUtils.isNotEmpty(iconURL)) {

					if (iconURL.startsWith("http")) {
						increamentRunningTasks();
						new putIconTask().execute();
					} else {
						int iconResource = context.getResources()
								.getIdentifier(iconURL, "drawable",
										context.getPackageName());

						if (iconResource > 0) {
							mBigView.setImageViewResource(
									ResourceIds.id.notification_icon,
									iconResource);
						}
					}
				}

				if (StringUtils.isNotEmpty(title)) {
					mBigView.setTextViewText(ResourceIds.id.notification_title,
							title);
				} else {
					mBigView.setViewVisibility(
							ResourceIds.id.notification_title, View.GONE);
				}

				mBigView.setTextViewText(ResourceIds.id.notification_message,
						message);
				
				if (showTime) {
					mBigView.setViewVisibility(ResourceIds.id.notification_time,
							View.VISIBLE);
					mBigView.setTextViewText(ResourceIds.id.notification_time,
							time);
				} else {
					mBigView.setViewVisibility(ResourceIds.id.notification_time,
							View.GONE);
				}
				
				if (showImageButton) {

					if (StringUtils.isNotEmpty(imageButtonResource)) {
						if (imageButtonResource.startsWith("http")) {
							increamentRunningTasks();
							new putImageButton().execute();
						} else {
							int imageResource = context
									.getResources()
									.getIdentifier(imageButtonResource,
											"drawable",
											context.getPackageName());
							if (imageResource > 0) {
								mBigView.setImageViewResource(
										ResourceIds.id.image_button,
										imageResource);
							}
						}
					}

					Intent intent = new Intent(context, SmartNotificationActionReceiver.class);

					intent.setAction(NotificationEventInternal.IMAGE_BUTTON_CLICK
							.name() + "." + notificationId);
					intent.putExtra("action_data", imageButtonData);
					intent.putExtra("id", notificationId);
					PendingIntent pi = PendingIntent.getBroadcast(context,
							getRandomRequestCode(), intent,
							pendingIntentFlags);
					mBigView.setOnClickPendingIntent(
							ResourceIds.id.image_button, pi);

				} else {
					mBigView.setViewVisibility(ResourceIds.id.image_button,
							View.GONE);
				}

				// A button appears only when both its label and its reference are non-empty; a
				// label with no reference hides the button.
				if (StringUtils.isNotEmpty(btn1Text)
						&& StringUtils.isNotEmpty(btn1Ref)) {
					mBigView.setTextViewText(ResourceIds.id.notification_button_one,
							btn1Text);
					PendingIntent pi = getPendingIntentForButtonRef(btn1Ref);
					mBigView.setOnClickPendingIntent(
							ResourceIds.id.notification_button_one, pi);
				} else {
					mBigView.setViewVisibility(ResourceIds.id.notification_button_one,
							View.GONE);
				}

				if (StringUtils.isNotEmpty(btn2Text)
						&& StringUtils.isNotEmpty(btn2Ref)) {
					mBigView.setTextViewText(ResourceIds.id.notification_button_two,
							btn2Text);
					PendingIntent pi = getPendingIntentForButtonRef(btn2Ref);
					mBigView.setOnClickPendingIntent(
							ResourceIds.id.notification_button_two, pi);
				} else {
					mBigView.setViewVisibility(ResourceIds.id.notification_button_two,
							View.GONE);
				}

				// The fetch starts even when imageURL is empty; the counter raised here is lowered
				// in the task's onPostExecute.
				increamentRunningTasks();
				new putArticleImageTask().execute();
				
				// The image slot is hidden first and revealed only when the placeholder resolves
				// to a drawable. A name that is not found gives 0, and the slot stays hidden.
				mBigView.setViewVisibility(ResourceIds.id.image_notification_big_image, View.GONE);

				if (StringUtils.isNotEmpty(imagePlaceholderRes)) {
					int placeholderImageResource = context.getResources()
							.getIdentifier(imagePlaceholderRes, "drawable",
									context.getPackageName());
					if (placeholderImageResource > 0) {
						mBigView.setViewVisibility(
								ResourceIds.id.image_notification_big_image,
								View.VISIBLE);
						mBigView.setImageViewResource(
								ResourceIds.id.image_notification_big_image,
								placeholderImageResource);
					}
				}

				if (toggleDetails) {
					Intent intent = new Intent(context, SmartNotificationActionReceiver.class);
					intent.setAction(NotificationEventInternal.HIDE_DETAILS
							.name() + "." + notificationId);
					intent.putExtra("id", notificationId);
					PendingIntent pi = PendingIntent.getBroadcast(context,
							getRandomRequestCode(), intent,
							pendingIntentFlags);
					mBigView.setOnClickPendingIntent(
							ResourceIds.id.notification_detail_toggle, pi);
				} else {
					mBigView.setViewVisibility(
							ResourceIds.id.notification_detail_toggle,
							View.GONE);
				}
			}

			return mBigView;
		}
		return null;
	}
	
	/**
	 * Loads the article image through ImageUtils on a background thread and applies it to the
	 * cached view.
	 */
	private class putArticleImageTask extends AsyncTask<String, Void, Bitmap>
	{

		@Override
		protected Bitmap doInBackground(String... args)
		{
				return ImageUtils.fetchNotificationImage(getImageURL(ImageNotification.this));
		}

		@Override
		protected void onPostExecute(final Bitmap bitmap)
		{
			// The counter is lowered first, so the running-task count stays balanced whether or
			// not the view still exists.
			decreamentRunningTasks();
			if (mBigView != null)
			{
				// A null bitmap leaves the placeholder or the hidden slot as it was, but the
				// notification is still re-posted.
				if (bitmap != null)
				{
					mBigView.setViewVisibility(
							ResourceIds.id.image_notification_big_image,
							View.VISIBLE);
					mBigView.setImageViewBitmap(
							ResourceIds.id.image_notification_big_image, bitmap);
				}
				SmartNotificationManager.getInstance(context).notify(context,
						ImageNotification.this);
			}
		}
	}
	
	/**
	 * Static accessor the inner task uses to read the image URL of the given instance.
	 */
	static String getImageURL(ImageNotification notification)
	{
		return notification.imageURL;
	}
}
