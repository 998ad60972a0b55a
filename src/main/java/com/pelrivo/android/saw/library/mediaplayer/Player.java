/*
 * A static facade that binds to ExoPlayerService and hands out one shared PlayerFunction. bind()
 * only requests the binding. When the connection arrives, the service is stored in PlayerFunction,
 * the player and notification listeners are registered, and the media session token is set.
 * unbind() detaches the notification listener and unbinds only while a service is held.
 */
package com.pelrivo.android.saw.library.mediaplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.pelrivo.android.saw.library.mediaplayer.listener.handlers.NotificationUpdateListener;
import com.pelrivo.android.saw.library.mediaplayer.listener.handlers.PlayerListener;
import com.pelrivo.android.saw.library.mediaplayer.methods.PlayerFunction;
import com.pelrivo.android.saw.library.mediaplayer.notification.MediaNotification;
import com.pelrivo.media.library.service.ExoPlayerService;

public class Player {
    private static final String TAG = Player.class.getSimpleName();
    private static final Player instance = new Player();
    /**
     * servicebound turns true as soon as binding is requested, and isServiceConnected only when
     * the callback arrives. So a bound flag does not mean the service is usable yet.
     */
    static public boolean servicebound = false;
    static public boolean isServiceConnected = false;
    static private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.w(TAG, "service connected");
            isServiceConnected = true;
            Player.getInstance().service(((ExoPlayerService.LocalBinder) service).getService());
            // Unregistering first keeps repeated connections from adding PlayerListener twice.
            Player.getInstance().getService().unregisterListener(instance.listener);
            Player.getInstance().getService().registerListener(instance.listener);
            Player.getInstance().getService().registerListener(instance.notificationUpdateListener);
            Player.getInstance().setMediaSessionToken();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.w(TAG, "service disconnected");
            isServiceConnected = false;
            // Playback is stopped and then the reference is cleared. After that, getService() is
            // null and unbind() skips unbindService.
            Player.getInstance().getService().stop();
            Player.getInstance().service(null);
        }
    };
    private PlayerFunction function = new PlayerFunction();
    private PlayerListener listener = new PlayerListener();
    private NotificationUpdateListener notificationUpdateListener = new NotificationUpdateListener();

    private Player() {
    }

    public static void bind(Context context) {
        context.bindService(new Intent(context, ExoPlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        // It is set regardless of what bindService returns.
        servicebound = true;
    }

    public static void unbind(Context context) {
        if (Player.getInstance().getService() != null) {
            Player.getInstance().getService().unregisterListener(instance.notificationUpdateListener);
            context.unbindService(serviceConnection);
        }
        servicebound = false;
    }

    /**
     * The lock is on the private instance, and every call returns the same PlayerFunction.
     */
    public static PlayerFunction getInstance() {
        synchronized (Player.instance) {
            return Player.instance.function;
        }
    }

    public static MediaNotification notification() {
        return Player.getInstance().notification();
    }


}
