/*
 * Receives FCM messages and offers each one to every registered listener, posting a notification
 * built by the subclass only when no listener consumes it. New tokens are passed on to the
 * subclass through onNewFCMToken. The listener list exists only once onCreate has run, so
 * registering listeners and receiving messages depend on that call coming first.
 */
package com.pelrivo.android.library.play_services.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelrivo.android.library.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Service responsible for handling FCM messages.
 */
public abstract class KonsoleFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * A fixed id means each new notification replaces the one this service showed before instead
     * of stacking.
     */
    public static final int NOTIFICATION_ID = 101;

    private static final String TAG = KonsoleFirebaseMessagingService.class.getSimpleName();
    private NotificationManager mNotificationManager;

    protected abstract Notification getNotification(final RemoteMessage message);

    private void sendNotification(final RemoteMessage message) {
        Notification notification = this.getNotification(message);
        // A subclass returns null from getNotification to suppress the notification for this
        // message.
        if (null == notification) {
            Log.i(TAG, "do not send notification as retrieved as null from app");
            return;
        }
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    public interface KonsoleFirebaseMessagingListener {
        /**
         * Indicates if the message is consumed by the listener. If true, a Android push message will not be send.
         * @param remoteMessage the received message
         * @return true if message is consumed
         */
        boolean onMessageReceived(final RemoteMessage remoteMessage);
    }

    private List<KonsoleFirebaseMessagingListener> fcmMessageListeners = null;

    @Override
    public void onCreate() {
        Log.v(TAG,"enter onCreate");
        super.onCreate();
        // The list is null until this line, so registerListener or onMessageReceived called
        // earlier would fail.
        fcmMessageListeners	= new ArrayList<KonsoleFirebaseMessagingListener>();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if(null != remoteMessage) {
            Log.d(TAG, "Received: " + remoteMessage.toString());
            boolean handled = false;
            for(KonsoleFirebaseMessagingListener listener : fcmMessageListeners) {
                // Using |= instead of a short-circuit OR means every listener still sees the
                // message after one has consumed it; with results true then false, both run and
                // handled ends true.
                handled |= listener.onMessageReceived(remoteMessage);
            }
            if(!handled)
                sendNotification(remoteMessage);
        }
    }

    protected abstract void onNewFCMToken(String token);

    @Override
    public void onNewToken(String token){
        // The base handling runs first, then the subclass hook gets the same token.
        super.onNewToken(token);
        onNewFCMToken(token);
    }

    public void registerListener(final KonsoleFirebaseMessagingListener listener) {
        Log.d(TAG, "registerListener: "+listener);
        fcmMessageListeners.add(listener);
    }

    public void unregisterListener(final KonsoleFirebaseMessagingListener listener) {
        Log.v(TAG, "unregisterListener "+listener);
        // This removes only the first equal entry, so a listener registered twice stays registered
        // once.
        fcmMessageListeners.remove(listener);
    }
}
