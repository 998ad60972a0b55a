/*
 * A started, sticky service that watches for the app's task being removed. When that happens it
 * sets a flag, cancels the media notification by its id and stops itself. onStartCommand clears
 * the flag again, and binding is not offered.
 */
package com.pelrivo.android.saw.library.mediaplayer;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.pelrivo.android.saw.library.mediaplayer.notification.MediaNotification;

public class PlayerWatcherService extends Service {

    public static boolean isTaskRemoved = false;

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        isTaskRemoved = false;
        // START_STICKY asks the system to recreate the service if it is killed. A recreation goes
        // through onStartCommand again and resets the flag.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        isTaskRemoved = true;
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses MediaNotification's own id so exactly that notification is removed.
        notificationManager.cancel(MediaNotification.getInstance().getNotficationID());
        try {
            Intent intent = new Intent(this, getClass());
            stopService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stopping runs before super, and any exception from stopService is printed rather than
        // thrown.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
