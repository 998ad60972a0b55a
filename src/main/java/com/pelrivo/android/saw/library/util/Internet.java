/*
 * Tracks whether the device has a network connection and tells registered listeners. The
 * connection state and the listener list are static, so every receiver instance and caller shares
 * them. onReceive recomputes the state on each broadcast and notifies all listeners. addListener
 * registers a listener and reports the state at once when it is already known. check() stores its
 * result in the shared state, while isConnected() and isConnectedViaWiFi() only query.
 */
package com.pelrivo.android.saw.library.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * تحديد الاتصال بالأنترنت
 * هل يوجد إتصال أم لا؟
 */
public class Internet extends BroadcastReceiver {

    /**
     * Null means the state is not yet known, and notifyState sends nothing while it stays null.
     */
    protected static Boolean isConnected = null;

    private static final String TAG = Internet.class.getSimpleName();


    /**
     * check if there is connection or not
     *
     * @return true if there is connection else false
     */
    public static boolean check(Context context) {
        // Caches the result so a later addListener can report it to the new listener right away.
        return isConnected = Internet.isConnected(context);
    }


    /**
     * check if there is connection or not
     *
     * @return true if there is connection else false
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null) {
            // A network that is still connecting already counts as connected here.
            return info.isConnectedOrConnecting();
        }
        return false;
    }

    public static boolean isConnectedViaWiFi(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null) {
            // True only when the active network is Wi-Fi; no active network gives false.
            return (info.getType() == ConnectivityManager.TYPE_WIFI);
        }
        return false;
    }

    protected static List<NetworkStateReceiverListener> listeners = new ArrayList<>();



    public static void addListener(NetworkStateReceiverListener listener) {
        // A duplicate is not added twice but still receives the current state, and nothing is sent
        // while the state is unknown.
        if (listeners.contains(listener)) {
            Log.d(TAG, "listener already added " + listener.getClass().getSimpleName() + ", will only notify the current state.");
        } else {
            listeners.add(listener);
        }
        notifyState(listener);
    }



    public void removeListener(NetworkStateReceiverListener listener) {
        // Removes from the shared static list, so the removal applies to every receiver instance.
        listeners.remove(listener);
    }


    private static void notifyState(NetworkStateReceiverListener listener) {
        if (isConnected == null || listener == null) {
            return;
        }

        if (isConnected) {
            listener.networkAvailable();
        } else {
            listener.networkUnavailable();
        }
    }

    private void notifyStateToAll() {
        // Iterates over a copy so that callbacks can add or remove listeners without a
        // ConcurrentModificationException.
        for (NetworkStateReceiverListener listener : new ArrayList<NetworkStateReceiverListener>(listeners)) {
            notifyState(listener);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Internet Connection is Not present
            isConnected = false;
            // Only the Wi-Fi and mobile types set true, and an active network of any other type
            // leaves false. isConnected(), by contrast, checks the connection status rather than
            // the type.
            NetworkInfo ni = connManager.getActiveNetworkInfo();
            if (ni != null) {
                if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                    isConnected = true;
                }
                if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
                    isConnected = true;
                }
            }

            notifyStateToAll();

        } catch (Exception e) {
            // On an exception the error is logged, and listeners hear nothing from this broadcast.
            Log.e(getClass().getSimpleName(), "got an error onReceive: \n", e);
        }
    }

    public interface NetworkStateReceiverListener {
        public void networkAvailable();

        public void networkUnavailable();
    }

}
