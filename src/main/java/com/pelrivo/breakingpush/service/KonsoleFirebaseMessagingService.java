/*
 * Receives FCM messages and token updates. Each message is logged. Then, on the main thread, a
 * notification is built from its data payload, but only when notifications are enabled for the app
 * and the device is subscribed to at least one channel; otherwise the message is dropped with a
 * log entry. New tokens are passed straight to BreakingPush.
 */
package com.pelrivo.breakingpush.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.ConfigurationManager;
import com.pelrivo.breakingpush.smartnotification.SmartNotificationManager;
import com.pelrivo.breakingpush.utils.PushLog;

import java.util.List;

/**
 * Konsole Firebase messaging service
 *
 */
public class KonsoleFirebaseMessagingService extends FirebaseMessagingService {
	
	protected static String TAG = "KonsoleFirebaseMessagingService";

	@Override
	public void onMessageReceived(final RemoteMessage remoteMessage) {
		PushLog.d(BreakingPush.TAG,"onMessageReceived - From: " + remoteMessage.getFrom());

		if (remoteMessage.getData().size() > 0) {
			PushLog.d(BreakingPush.TAG, "onMessageReceived - Message data payload: " + remoteMessage.getData());
		}

		if (remoteMessage.getNotification() != null) {
			PushLog.d(TAG, "onMessageReceived - Message Notification Body: " + remoteMessage.getNotification().getBody());
		}

		// Build the notification on the main thread
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Runs after onMessageReceived has returned; remoteMessage is final, so the
				// runnable can still read its data here.
				Context context = getApplicationContext();
				BreakingPush.getInstance().setContext(context);
				SmartNotificationManager.getInstance(context);
				if (!SmartNotificationManager.getInstance(context).areNotificationsEnabled(context)) {
					PushLog.e(TAG, "Notifications are disabled for this app!");
					return;
				}
				List<String> channelIDs = ConfigurationManager.getInstance().getAllSubscribedChannels();
				// An empty subscription list means the payload is discarded even though the
				// notification check passed.
				if(channelIDs.size() > 0) {
					SmartNotificationManager.getInstance(context).createNotificationFromData(context,remoteMessage.getData(),-1);
				}else {
					PushLog.w(TAG,"onMessageReceived - Message received but ignored because device is not subscribed to any channel");
				}
			}
		});

	}

	/**
	 * Called when the FCM token is updated; forwards the new token to BreakingPush.
	 */
	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		// Forwards the refreshed token after the base class has handled it.
		BreakingPush.getInstance().onTokenRefresh(token);
	}
}
