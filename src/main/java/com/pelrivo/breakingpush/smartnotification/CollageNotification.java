/*
 * Builds an expanded collage notification from a push payload map: a main image plus three smaller
 * images, each with an optional title and deep link. The constructor copies the payload values
 * into fields and resolves the layout gravity. getBigView builds the RemoteViews once, caches it
 * in mBigView, fills in text and click intents, and starts a background task that downloads all
 * four bitmaps. When that task finishes, it writes the bitmaps into the cached view and asks
 * SmartNotificationManager to post the notification again, provided the view still exists. Taps on
 * the three smaller images come back through performAction, which opens the matching deep link or
 * defers to the superclass.
 */
package com.pelrivo.breakingpush.smartnotification;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import com.pelrivo.breakingpush.NotificationType;
import com.pelrivo.breakingpush.ResourceIds;
import com.pelrivo.breakingpush.mediaplayer.NotificationPlayerNew;
import com.pelrivo.breakingpush.smartnotification.utils.CollageGravity;
import com.pelrivo.breakingpush.utils.PushLog;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import text.StringUtils;

public class CollageNotification extends SmartNotification {

	private static final String TAG = "CollageNotification";

	/**
	 * Image URLs and titles are taken straight from the payload, so any of them is null when its
	 * key is absent; a null or empty title hides its text view in getBigView.
	 */
	private String mainImageURL;
	private String image1URL;
	private String image1Title;
	private String image2URL;
	private String image2Title;
	private String image3URL;
	private String image3Title;

	/**
	 * Deep links for the three smaller images, numbered like the image fields; an empty one makes
	 * the matching tap fall through to the superclass action.
	 */
	private String deepLink1;
	private String deepLink2;
	private String deepLink3;

	/**
	 * Selects which built-in big layout is used; the constructor assigns it on every path, so
	 * getBigView never switches on null.
	 */
	private CollageGravity gravity;

	public CollageNotification(Context context, int id,
			Map<String, String> data) {
		super(context, id, data);

		mainImageURL = data.get(NotificationConstants.DATA_KEY_IMAGE_URL);

		image1URL = data.get(NotificationConstants.DATA_KEY_COLLAGE_IMAGE1_URL);
		image1Title = data
				.get(NotificationConstants.DATA_KEY_COLLAGE_IMAGE1_TITLE);

		image2URL = data.get(NotificationConstants.DATA_KEY_COLLAGE_IMAGE2_URL);
		image2Title = data
				.get(NotificationConstants.DATA_KEY_COLLAGE_IMAGE2_TITLE);

		image3URL = data.get(NotificationConstants.DATA_KEY_COLLAGE_IMAGE3_URL);
		image3Title = data
				.get(NotificationConstants.DATA_KEY_COLLAGE_IMAGE3_TITLE);

		deepLink1 = data.get(NotificationConstants.DATA_KEY_DEEP_LINK1);
		deepLink2 = data.get(NotificationConstants.DATA_KEY_DEEP_LINK2);
		deepLink3 = data.get(NotificationConstants.DATA_KEY_DEEP_LINK3);

		// The notification player is prepared only when the payload carries a non-empty alert
		// sound value.
		if (data.containsKey(NotificationConstants.DATA_KEY_ALERT_SOUND)
				&& StringUtils.isNotEmpty(data
						.get(NotificationConstants.DATA_KEY_ALERT_SOUND))) {
			NotificationPlayerNew.getInstance(context).init(context);
		}

		// Gravity is matched case-insensitively: "left" becomes LEFT and selects the left layout.
		// An unknown value such as "middle" makes valueOf throw and falls back to BOTTOM, and a
		// missing or empty value also gives BOTTOM.
		if (StringUtils.isNotEmpty(data
				.get(NotificationConstants.DATA_KEY_COLLAGE_GRAVITY))) {
			try {
				gravity = CollageGravity.valueOf(data.get(
						NotificationConstants.DATA_KEY_COLLAGE_GRAVITY)
						.toUpperCase());
			} catch (Exception ex) {
				PushLog.w(TAG,
						"Wrong gravity parameter sent from server. Error:"
								+ ex.getMessage());
				gravity = CollageGravity.BOTTOM;
			}
		} else {
			gravity = CollageGravity.BOTTOM;
		}
	}

	@Override
	public NotificationType getType() {
		return NotificationType.COLLAGE;
	}

	/**
	 * Only the main image URL decides whether the expanded view exists; the three smaller image
	 * URLs are not checked here.
	 */
	@Override
	boolean hasDetails() {
		return StringUtils.isNotEmpty(mainImageURL);
	}

	/**
	 * Returns null unless details are shown and a main image URL exists. The view is built on the
	 * first call and the same instance is returned afterwards, so later field changes such as a
	 * new title do not reach it. The asynchronous image tasks write into this same cached
	 * instance.
	 */
	@Override
	RemoteViews getBigView() {
		if (showDetails && hasDetails()) {

			if (mBigView == null) {

				int bigViewLayoutId = -1;

				// A custom layout name is looked up at run time and ignores gravity. getIdentifier
				// returns 0 for an unknown name, which falls back to the generic collage layout,
				// not a gravity-specific one.
				if (StringUtils.isNotEmpty(customBigViewLayout)) {
					PushLog.v(TAG, "Custom big view layout set : "
							+ customBigViewLayout);
					bigViewLayoutId = context
							.getResources()
							.getIdentifier(customBigViewLayout, "layout",
									context.getPackageName());

					if (bigViewLayoutId <= 0) {
						PushLog.w(TAG,
								"Could not find big view custom layout. Using default layout for");
						bigViewLayoutId = ResourceIds.layout.collage_notification_big;
					}
				} else {
					// Without a custom layout, gravity picks one of four positioned layouts, and
					// any other value gets the bottom layout.
					switch (gravity) {
					case TOP:
						bigViewLayoutId = ResourceIds.layout.collage_notification_big_top;
						break;
					case BOTTOM:
						bigViewLayoutId = ResourceIds.layout.collage_notification_big_bottom;
						break;
					case LEFT:
						bigViewLayoutId = ResourceIds.layout.collage_notification_big_left;
						break;
					case RIGHT:
						bigViewLayoutId = ResourceIds.layout.collage_notification_big_right;
						break;
					default:
						bigViewLayoutId = ResourceIds.layout.collage_notification_big_bottom;
						break;
					}
				}

				mBigView = new RemoteViews(context.getPackageName(),
						bigViewLayoutId);

				// An icon given as an http or https URL is downloaded by putIconTask, counted as a
				// running task. Any other value is treated as a drawable name in this package and
				// is skipped if it does not resolve.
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

				// Each collage title is shown when present; otherwise its view is removed, so the
				// layout closes up around missing titles.
				if (StringUtils.isNotEmpty(image1Title)) {
					mBigView.setTextViewText(
							ResourceIds.id.collage_notification_image1_title,
							image1Title);
				} else {
					mBigView.setViewVisibility(
							ResourceIds.id.collage_notification_image1_title,
							View.GONE);
				}

				if (StringUtils.isNotEmpty(image2Title)) {
					mBigView.setTextViewText(
							ResourceIds.id.collage_notification_image2_title,
							image2Title);
				} else {
					mBigView.setViewVisibility(
							ResourceIds.id.collage_notification_image2_title,
							View.GONE);
				}

				if (StringUtils.isNotEmpty(image3Title)) {
					mBigView.setTextViewText(
							ResourceIds.id.collage_notification_image3_title,
							image3Title);
				} else {
					mBigView.setViewVisibility(
							ResourceIds.id.collage_notification_image3_title,
							View.GONE);
				}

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

					// The action embeds the notification id (for id 42, "IMAGE_BUTTON_CLICK.42").
					// Together with a random request code, this keeps the PendingIntent from
					// matching one built for another notification.
					Intent intent = new Intent(context,
							SmartNotificationActionReceiver.class);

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

				// All four images are fetched in one task; the counter raised here is lowered in
				// that task's onPostExecute.
				increamentRunningTasks();
				new putCollageImagesTask().execute();

				// Without toggleDetails the toggle control is removed; with it, tapping the
				// control broadcasts HIDE_DETAILS for this notification id.
				if (toggleDetails) {
					Intent intent = new Intent(context,
							SmartNotificationActionReceiver.class);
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

				// Each smaller image gets its own broadcast with a distinct event, which
				// performAction maps back to deepLink1, 2 or 3.
				Intent intent = new Intent(context,
						SmartNotificationActionReceiver.class);
				intent.setAction(NotificationEventInternal.COLLAGE_ARTICLE_ONE_CLICK
						.name() + "." + notificationId);
				intent.putExtra("id", notificationId);
				PendingIntent pi = PendingIntent.getBroadcast(context,
						getRandomRequestCode(), intent, pendingIntentFlags);
				mBigView.setOnClickPendingIntent(
						ResourceIds.id.collage_notification_image1, pi);

				intent = new Intent(context,
						SmartNotificationActionReceiver.class);
				intent.setAction(NotificationEventInternal.COLLAGE_ARTICLE_TWO_CLICK
						.name() + "." + notificationId);
				intent.putExtra("id", notificationId);
				pi = PendingIntent.getBroadcast(context, getRandomRequestCode(),
						intent, pendingIntentFlags);
				mBigView.setOnClickPendingIntent(
						ResourceIds.id.collage_notification_image2, pi);

				intent = new Intent(context,
						SmartNotificationActionReceiver.class);
				intent.setAction(NotificationEventInternal.COLLAGE_ARTICLE_THREE_CLICK
						.name() + "." + notificationId);
				intent.putExtra("id", notificationId);
				pi = PendingIntent.getBroadcast(context, getRandomRequestCode(),
						intent, pendingIntentFlags);
				mBigView.setOnClickPendingIntent(
						ResourceIds.id.collage_notification_image3, pi);
			}

			return mBigView;
		}
		return null;
	}

	/**
	 * Downloads the main image and then the three collage images on a background thread; list
	 * positions 0 to 3 are what onPostExecute maps to the four image views.
	 */
	private class putCollageImagesTask extends
			AsyncTask<String, Void, List<Bitmap>> {

		@Override
		protected List<Bitmap> doInBackground(String... args) {
			try {
				Picasso pi = Picasso.get();
				List<Bitmap> bitmaps = new ArrayList<Bitmap>();
				// Picasso's get() blocks until the bitmap is loaded, which is why this runs in
				// doInBackground. An IOException or IllegalArgumentException from any one load
				// drops the whole list, so either all four images are applied or none.
				bitmaps.add(0, pi.load(getMainImageURL(CollageNotification.this)).get());
				bitmaps.add(1,
						pi.load(getImage1URL(CollageNotification.this))
								.get());
				bitmaps.add(2,
						pi.load(getImage2URL(CollageNotification.this))
								.get());
				bitmaps.add(3,
						pi.load(getImage3URL(CollageNotification.this))
								.get());

				return bitmaps;
			} catch (IOException | IllegalArgumentException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<Bitmap> bitmaps) {
			// The counter is lowered before anything else, so it stays balanced even when the view
			// is gone or the download failed.
			decreamentRunningTasks();
			if (mBigView != null) {
				// bitmaps is null when loading one of the images failed
				if (bitmaps != null) {
					mBigView.setImageViewBitmap(
							ResourceIds.id.collage_notification_main_image,
							bitmaps.get(0));
					mBigView.setImageViewBitmap(
							ResourceIds.id.collage_notification_image1,
							bitmaps.get(1));
					mBigView.setImageViewBitmap(
							ResourceIds.id.collage_notification_image2,
							bitmaps.get(2));
					mBigView.setImageViewBitmap(
							ResourceIds.id.collage_notification_image3,
							bitmaps.get(3));
				}
				// Re-posts the notification so the updated cached view is shown. This happens even
				// when bitmaps is null, in which case the image views are left as they were.
				SmartNotificationManager.getInstance(context).notify(context,
						CollageNotification.this);
			}
		}
	}

	/**
	 * Static accessors the inner task uses to read the URL fields of the given instance.
	 */
	static String getMainImageURL(CollageNotification notification) {
		return notification.mainImageURL;
	}

	static String getImage1URL(CollageNotification notification) {
		return notification.image1URL;
	}

	static String getImage2URL(CollageNotification notification) {
		return notification.image2URL;
	}

	static String getImage3URL(CollageNotification notification) {
		return notification.image3URL;
	}

	/**
	 * Routes taps on the three smaller images to their deep links. A tap whose deep link is empty,
	 * and every other event, goes to the superclass handler.
	 */
	@Override
	void performAction(NotificationEventInternal event, String data) {
		if (event == NotificationEventInternal.COLLAGE_ARTICLE_ONE_CLICK
				&& StringUtils.isNotEmpty(deepLink1)) {
			openDeepLink(deepLink1);
		} else if (event == NotificationEventInternal.COLLAGE_ARTICLE_TWO_CLICK
				&& StringUtils.isNotEmpty(deepLink2)) {
			openDeepLink(deepLink2);
		} else if (event == NotificationEventInternal.COLLAGE_ARTICLE_THREE_CLICK
				&& StringUtils.isNotEmpty(deepLink3)) {
			openDeepLink(deepLink3);
		} else {
			super.performAction(event, data);
		}
	}

	/**
	 * Opens the link with an ACTION_VIEW intent; FLAG_ACTIVITY_NEW_TASK is required because
	 * context need not be an Activity. If no app handles the URI, the failure is logged and this
	 * app's own launch intent is started instead.
	 */
	private void openDeepLink(String deepLink) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(deepLink));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			PushLog.e(SmartNotificationManager.TAG,
					"Malformed DeepLink found - deepLink:"
							+ (StringUtils.isNotEmpty(this.deepLink) ? this.deepLink
									: "NO_DEEPLINK_FOUND") + " Error:"
							+ ex.getMessage());
			PackageManager pm = context.getPackageManager();
			Intent launchIntent = pm.getLaunchIntentForPackage(context
					.getPackageName());
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launchIntent);
		}
	}
}
