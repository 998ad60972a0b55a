/*
 * Builds the collapsed and expanded RemoteViews of a video push and wires taps on the icon,
 * thumbnail and text to a player deep link under this app's package. The constructor reads the
 * title, message, image URL and video URL from the push data map. Each view getter builds its
 * layout once and caches it in the inherited field. Building the big view starts a background
 * thumbnail download; when it finishes, the bitmap goes into the cached big view and the
 * notification is posted again through SmartNotificationManager. On Android 12 or later with a
 * target SDK of 12 or higher, a tap opens the player activity directly; otherwise it sends a
 * broadcast to SmartNotificationActionReceiver, and performAction opens PLAY_VIDEO links.
 */
package com.pelrivo.breakingpush.smartnotification;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.NotificationType;
import com.pelrivo.breakingpush.R;
import com.pelrivo.breakingpush.utils.ImageUtils;
import com.pelrivo.breakingpush.utils.PushLog;

import java.util.Map;

import text.StringUtils;

public class VideoNotification extends SmartNotification {

    private final String title;
    private final String imageURL;
    private final String videoURL;
    private final String playerDeepLink;

    public VideoNotification(Context context,
                             int notificationId,
                             Map<String, String> content) {
        super(context, notificationId, content);

        title = content.get(NotificationConstants.DATA_KEY_TITLE);
        // message is inherited rather than declared here, so it is assigned after super instead of
        // being final.
        message = content.get(NotificationConstants.DATA_KEY_MESSAGE);
        imageURL = content.get(NotificationConstants.DATA_KEY_IMAGE_URL);
        videoURL = content.get(NotificationConstants.DATA_KEY_VIDEO_URL);

        String deepLink = "app://" + context.getApplicationContext().getPackageName() + "/videoplayer.fullscreen";
        playerDeepLink = deepLink;
    }

    @Override
    public NotificationType getType() {
        return NotificationType.VIDEO;
    }

    @Override
    boolean hasDetails() {
        // A push with only a title and message reports no details; an image URL or either button
        // label is enough.
        boolean hasDetails = StringUtils.isNotEmpty(imageURL) ||
                StringUtils.isNotEmpty(btn1Text) ||
                StringUtils.isNotEmpty(btn2Text);

        return hasDetails;
    }

    @Override
    RemoteViews getBigView() {
        // Returns null while showDetails is off. Otherwise the first call builds the view and
        // later calls return the cached one, so later changes to title, time or buttons only show
        // if mBigView is built again.
        if (showDetails) {
            if (mBigView == null) {
                mBigView = new RemoteViews(context.getPackageName(), R.layout.video_notification_big);
                mBigView.setTextViewText(R.id.video_notification_title, title);
                if (StringUtils.isNotEmpty(title)) {
                    mBigView.setTextViewText(R.id.notification_title, title);
                } else {
                    mBigView.setViewVisibility(R.id.notification_title, View.GONE);
                }
                // With no message, the title moves into the message slot and the separate title
                // line is hidden, so the title is not shown twice.
                if (StringUtils.isEmpty(message)) {
                    mBigView.setViewVisibility(R.id.notification_title, View.GONE);
                    mBigView.setTextViewText(R.id.notification_message, title);
                } else {
                    mBigView.setTextViewText(R.id.notification_message, message);
                }

                // The running-task count goes up here and comes down in the task's onPostExecute,
                // so the two calls must stay paired.
                increamentRunningTasks();
                // The thumbnail arrives after this method returns, so the first notify shows the
                // big view without it and a second notify adds it.
                new putVideoThumbnailTask().execute();

                // A null result means no activity resolves the deep link, and the play icon and
                // image are then left without their own click target.
                PendingIntent pomePendingIntent = getPlayVideoPendingIntent();
                if(pomePendingIntent != null) {
                    mBigView.setOnClickPendingIntent(R.id.video_play_icon, pomePendingIntent);
                    mBigView.setOnClickPendingIntent(R.id.video_notification_big_image, pomePendingIntent);
                }


                if (showTime) {
                    mBigView.setViewVisibility(R.id.notification_time, View.VISIBLE);
                    mBigView.setTextViewText(R.id.notification_time, time);
                } else {
                    mBigView.setViewVisibility(R.id.notification_time, View.GONE);
                }

                // A button is shown only when both its label and its reference are non-empty;
                // otherwise it is hidden.
                if (StringUtils.isNotEmpty(btn1Text) && StringUtils.isNotEmpty(btn1Ref)) {
                    mBigView.setTextViewText(R.id.notification_button_one, btn1Text);
                    PendingIntent pendingIntentOne = getPendingIntentForButtonRef(btn1Ref);
                    mBigView.setOnClickPendingIntent(R.id.notification_button_one, pendingIntentOne);
                } else {
                    mBigView.setViewVisibility(R.id.notification_button_one, View.GONE);
                }
                if (StringUtils.isNotEmpty(btn2Text) && StringUtils.isNotEmpty(btn2Ref)) {
                    mBigView.setTextViewText(R.id.notification_button_two, btn2Text);
                    PendingIntent pendingIntentTwo = getPendingIntentForButtonRef(btn2Ref);
                    mBigView.setOnClickPendingIntent(R.id.notification_button_two, pendingIntentTwo);
                } else {
                    mBigView.setViewVisibility(R.id.notification_button_two, View.GONE);
                }
            }
        } else {
            return null;
        }
        return mBigView;
    }

    @Override
    RemoteViews getSmallView() {
        // Built once and cached; unlike the big view it does not depend on showDetails and never
        // loads the thumbnail.
        if (mSmallView == null) {
            mSmallView = new RemoteViews(context.getPackageName(), R.layout.video_notification_small);
            mSmallView.setTextViewText(R.id.video_notification_title, title);

            // With an empty message the message view keeps whatever text the layout declares.
            if(StringUtils.isNotEmpty(message)) {
                mSmallView.setTextViewText(R.id.video_notification_message, message);
            }

            if (showTime) {
                mSmallView.setViewVisibility(R.id.notification_time, View.VISIBLE);
                mSmallView.setTextViewText(R.id.notification_time, time);
            } else {
                mSmallView.setViewVisibility(R.id.notification_time, View.GONE);
            }

            PendingIntent pomePendingIntent = getPlayVideoPendingIntent();
            if(pomePendingIntent != null) {
                mSmallView.setOnClickPendingIntent(R.id.video_notification_icon, pomePendingIntent);
                mSmallView.setOnClickPendingIntent(R.id.textContent, pomePendingIntent);
                mSmallView.setOnClickPendingIntent(R.id.video_notification_title_image, pomePendingIntent);
            }
        }
        return mSmallView;
    }

    /**
     * Lets the thumbnail task read the image URL of its outer instance.
     */
    static String getImageURL(VideoNotification n) {
        return n.imageURL;
    }

    /**
     * Downloads the thumbnail off the main thread and applies it in onPostExecute on the main
     * thread; the URL comes from the outer instance, not from the execute arguments.
     */
    private class putVideoThumbnailTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... url) {
            // A failed or empty download yields null, which is passed on to onPostExecute.
            return ImageUtils.fetchNotificationImage(getImageURL(VideoNotification.this));
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            decreamentRunningTasks();
            // The bitmap is applied only to a big view that has already been built. The whole
            // notification is then posted again, because a RemoteViews change only appears once
            // the notification is re-posted.
            if (mBigView != null) {
                mBigView.setImageViewBitmap(R.id.video_notification_big_image, result);
                SmartNotificationManager.getInstance(context).notify(context, VideoNotification.this);
            }
        }
    }

    /**
     * Returns the PendingIntent for the play targets, or null when no activity anywhere resolves
     * the deep link.
     */
    private PendingIntent getPlayVideoPendingIntent() {
        Intent playVideoIntent = new Intent(Intent.ACTION_VIEW);
        playVideoIntent.setData(Uri.parse(playerDeepLink));
        // This first lookup has no package set, so a handler in any installed app counts.
        ComponentName component = playVideoIntent.resolveActivity(context.getPackageManager());
        if(component == null) {
            PushLog.w(TAG, "No Activity resolves to DeepLink ::" + playVideoIntent + " Launching Content Intent instead!");
            return null;
        }

        // Apps targeting Android 12 on Android 12 or later cannot start an activity from a
        // receiver reached by a notification tap. On those devices the activity intent is
        // therefore handed to the system directly.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && BreakingPush.getInstance().getAppTargetSdk()>=Build.VERSION_CODES.S) {
            playVideoIntent = new Intent(Intent.ACTION_VIEW);
            playVideoIntent.setData(Uri.parse(playerDeepLink));
            // The extras stay in this app when it handles the link itself.
            playVideoIntent.setPackage(context.getPackageName());
            // If this app has no matching activity, the package restriction is dropped and the
            // system picks any handler, as the first lookup found one.
            if (playVideoIntent.resolveActivity(context.getPackageManager()) == null) {
                playVideoIntent.setPackage(null);
            }

            playVideoIntent.putExtra(BreakingPush.EXTRA_KEY_PUSH_ID, serverID);
            playVideoIntent.putExtra(BreakingPush.EXTRA_KEY_TITLE, title);
            playVideoIntent.putExtra(BreakingPush.EXTRA_KEY_MESSAGE, message);
            playVideoIntent.putExtra("videoURL", videoURL);
            playVideoIntent.putExtra("payload", getPayloadData());
            playVideoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent playVideoPendingIntent = PendingIntent.getActivity(context, getRandomRequestCode(), playVideoIntent, pendingIntentFlags);
            if (playVideoPendingIntent == null) {
                PushLog.w(TAG, "No PlayVideo Intent available, open Content Intent instead!");
            }
            return playVideoPendingIntent;
        } else {
            playVideoIntent = new Intent(context, SmartNotificationActionReceiver.class);
            // Putting the notification id in the action keeps the intents of two notifications
            // from comparing equal and sharing one PendingIntent.
            playVideoIntent.setAction("PLAY_VIDEO." + notificationId);
            playVideoIntent.putExtra("id", notificationId);
            playVideoIntent.putExtra("action_data", playerDeepLink);
            PendingIntent playVideoPendingIntent = PendingIntent.getBroadcast(context, getRandomRequestCode(), playVideoIntent, pendingIntentFlags);
            return playVideoPendingIntent;
        }
    }

    /**
     * Handles PLAY_VIDEO with a non-empty link by opening the link and removing the notification.
     * Any other event, or an empty link, goes to the superclass.
     */
    @Override
    void performAction(NotificationEventInternal notificationEvent, String actionData) {
        if (notificationEvent == NotificationEventInternal.PLAY_VIDEO && StringUtils.isNotEmpty(actionData)) {

            try {
                // Unlike the Android 12 path, this intent sets no package and carries no push id
                // extra.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(actionData));


                intent.putExtra(BreakingPush.EXTRA_KEY_TITLE, title);
                intent.putExtra(BreakingPush.EXTRA_KEY_MESSAGE, message);
                intent.putExtra("videoURL", videoURL);
                intent.putExtra("payload", getPayloadData());

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                // Removal runs only after startActivity returns. When no activity is found, the
                // notification stays and the exception is printed.
                SmartNotificationManager.getInstance(context).remove(context, notificationId);
            } catch (ActivityNotFoundException anfe) {
                anfe.printStackTrace();
            }
        } else {
            super.performAction(notificationEvent, actionData);
        }
    }

}
