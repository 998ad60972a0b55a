/*
 * Text notification whose expanded view is built from a layout and filled with title, message,
 * time, an optional image button, HTML long text, two action buttons and a details toggle. The
 * view is built once and cached in mBigView; it is null while details are hidden or there is
 * nothing to show. Remote icon and button images are counted with increamentRunningTasks and
 * loaded by async tasks. Clicks reach SmartNotificationActionReceiver as broadcasts whose action
 * is the event name plus "." plus the notification id, with the id also in an extra.
 */
package com.pelrivo.breakingpush.smartnotification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;

import com.pelrivo.breakingpush.NotificationType;
import com.pelrivo.breakingpush.ResourceIds;
import com.pelrivo.breakingpush.utils.PushLog;

import java.util.Map;

import text.StringUtils;

public class TextOnlyNotification extends SmartNotification {
    private static final String TAG = "TextOnlyNotification";
    private String bigText;

    public TextOnlyNotification(Context context, int id, Map<String, String> data) {
        super(context, id, data);
        // bigText may be null; hasDetails treats null as empty, and getBigView substitutes ""
        // before parsing it.
        bigText = data.get(NotificationConstants.DATA_KEY_TEXT_LONG);
    }

    @Override
    RemoteViews getBigView() {

        if (!showDetails || !hasDetails()) {
            return null;
        }

        // Built only on the first call; later calls return the same object, even if fields have
        // changed since.
        if (mBigView == null) {
            Resources res = context.getResources();
            String packageName = context.getPackageName();
            int layoutID = ResourceIds.layout.text_only_notification_big;
            if (StringUtils.isNotEmpty(customBigViewLayout)) {
                PushLog.v(TAG, "Custom big view layout set : " + customBigViewLayout);
                // getIdentifier returns 0 for an unknown name, so a missing custom layout falls
                // back to the default one.
                layoutID = res.getIdentifier(customBigViewLayout, "layout", context.getPackageName());
                if (layoutID <= 0) {
                    PushLog.w(TAG, "Could not find big view custom layout. Using default layout for");
                    layoutID = ResourceIds.layout.text_only_notification_big;
                }
            }
            mBigView = new RemoteViews(packageName, layoutID);

            if (StringUtils.isNotEmpty(iconURL)) {
                // A value starting with "http" is fetched by a task. Any other value is looked up
                // as a drawable name, and an unknown name leaves the layout's own image.
                if (iconURL.startsWith("http")) {
                    // The pending download is counted before its task starts.
                    increamentRunningTasks();
                    new putIconTask().execute();
                } else {
                    int id_image_icon = res.getIdentifier(iconURL, "drawable", packageName);
                    if (id_image_icon > 0) {
                        mBigView.setImageViewResource(ResourceIds.id.notification_icon, id_image_icon);
                    }
                }
            }

            if (StringUtils.isNotEmpty(title)) {
                mBigView.setTextViewText(ResourceIds.id.notification_title, title);
            }
            else {
                mBigView.setViewVisibility(ResourceIds.id.notification_title, View.GONE);
            }
            mBigView.setTextViewText(ResourceIds.id.notification_message, message);

            if (showTime) {
                mBigView.setViewVisibility(ResourceIds.id.notification_time, View.VISIBLE);
                mBigView.setTextViewText(ResourceIds.id.notification_time, time);
            } else {
                mBigView.setViewVisibility(ResourceIds.id.notification_time, View.GONE);
            }

            if (showImageButton) {
                if (StringUtils.isNotEmpty(imageButtonResource)) {
                    if (imageButtonResource.startsWith("http")) {
                        increamentRunningTasks();
                        new putImageButton().execute();
                    } else {
                        int id_image_button = res.getIdentifier(imageButtonResource, "drawable", packageName);
                        if (id_image_button > 0) {
                            mBigView.setImageViewResource(ResourceIds.id.image_button, id_image_button);
                        }
                    }
                }

                Intent onClickImageButtonIntent = new Intent(context, SmartNotificationActionReceiver.class);
                // Putting the id into the action keeps intents for different notifications
                // distinct under Intent.filterEquals, e.g. "IMAGE_BUTTON_CLICK.42" versus
                // "IMAGE_BUTTON_CLICK.43", so their PendingIntents do not collide.
                onClickImageButtonIntent.setAction(NotificationEventInternal.IMAGE_BUTTON_CLICK.name() + "." +notificationId);
                onClickImageButtonIntent.putExtra(SmartNotificationManager.EXTRA_ACTION_DATA, imageButtonData);
                onClickImageButtonIntent.putExtra(SmartNotificationManager.EXTRA_KEY_ID, notificationId);
                PendingIntent onClickImageButtonPendingIntent = PendingIntent.getBroadcast(context, getRandomRequestCode(), onClickImageButtonIntent, pendingIntentFlags);
                mBigView.setOnClickPendingIntent(ResourceIds.id.image_button, onClickImageButtonPendingIntent);
            } else {
                mBigView.setViewVisibility(ResourceIds.id.image_button, View.GONE);
            }

            // Html.fromHtml renders markup such as bold or links in the long text; null becomes an
            // empty string.
            mBigView.setTextViewText(ResourceIds.id.text_only_notification_big_text, Html.fromHtml(bigText != null ? bigText : ""));

            // A button is shown only when both its text and ref are non-empty. hasDetails checks
            // the text alone, so a button with text but no ref still counts as a detail while
            // staying hidden here.
            if (StringUtils.isNotEmpty(btn1Text) && StringUtils.isNotEmpty(btn1Ref)) {
                mBigView.setTextViewText(ResourceIds.id.notification_button_one, btn1Text);
                PendingIntent pendingIntent = getPendingIntentForButtonRef(btn1Ref);
                mBigView.setOnClickPendingIntent(ResourceIds.id.notification_button_one, pendingIntent);
            } else {
                mBigView.setViewVisibility(ResourceIds.id.notification_button_one, View.GONE);
            }

            if (StringUtils.isNotEmpty(btn2Text) && StringUtils.isNotEmpty(btn2Ref)) {
                mBigView.setTextViewText(ResourceIds.id.notification_button_two, btn2Text);
                PendingIntent pendingIntent = getPendingIntentForButtonRef(btn2Ref);
                mBigView.setOnClickPendingIntent(ResourceIds.id.notification_button_two, pendingIntent);
            } else {
                mBigView.setViewVisibility(ResourceIds.id.notification_button_two, View.GONE);
            }

            // The toggle sends HIDE_DETAILS for this id through the same receiver.
            if (toggleDetails) {
                mBigView.setViewVisibility(ResourceIds.id.notification_detail_toggle, View.VISIBLE);
                Intent hideDetailsIntent = new Intent(context, SmartNotificationActionReceiver.class);
                hideDetailsIntent.setAction(NotificationEventInternal.HIDE_DETAILS.name() + "." + notificationId);
                hideDetailsIntent.putExtra(SmartNotificationManager.EXTRA_KEY_ID, notificationId);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, getRandomRequestCode(), hideDetailsIntent, pendingIntentFlags);
                mBigView.setOnClickPendingIntent(ResourceIds.id.notification_detail_toggle, pendingIntent);
            } else {
                mBigView.setViewVisibility(ResourceIds.id.notification_detail_toggle, View.GONE);
            }
        }
        return mBigView;
    }

    @Override
    public NotificationType getType() {
        return NotificationType.TEXT;
    }

    @Override
    boolean hasDetails() {
        // Example: bigText null and btn1Text "Read" gives true, so getBigView builds the expanded
        // view when showDetails is set.
        return StringUtils.isNotEmpty(bigText) || StringUtils.isNotEmpty(btn1Text) || StringUtils.isNotEmpty(btn2Text);
    }
}
