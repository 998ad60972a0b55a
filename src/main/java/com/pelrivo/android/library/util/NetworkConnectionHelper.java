/*
 * Tracks connectivity in a static state value and forwards changes to registered listeners. Each
 * received broadcast recomputes the state from the active network and notifies every listener,
 * while checkState refreshes the same shared value on demand without notifying. The listener list
 * and state are static, so they are shared by every receiver instance and by the static helpers.
 */
package com.pelrivo.android.library.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper for network state
 * 
 */
public class NetworkConnectionHelper extends BroadcastReceiver {
    private static final String TAG = NetworkConnectionHelper.class.getSimpleName();

    /**
     * Shared by all receiver instances; addListener keeps each listener in it at most once.
     */
    protected static List<NetworkStateReceiverListener> listeners = new ArrayList<NetworkStateReceiverListener>();
    /**
     * Holds one of the constants below; 0 until the first checkState or broadcast.
     */
    protected static int connectionState = 0;
    
    public static int CONNECTED_VIA_WIFI= 2;
    public static int CONNECTED_VIA_MOBILE = 1;
    public static int CONNECTION_NOT_DETERMINED = 0;
    public static int NOT_CONNECTED = -1;

    /**
     * Duplicates are detected with equals through contains and are only logged.
     */
    public static void addListener(NetworkStateReceiverListener l) {
    	if (listeners.contains(l)) {
    		Log.d(TAG, "listener already added " + l.getClass().getSimpleName());
    	} else {
    		listeners.add(l);
    	}
    }
    
    /**
     * Updates the shared state so later notifications use it, but notifies no listener.
     */
    public static int checkState(Context context) {
    	connectionState = getConnectionState(context);
    	return connectionState;
    }

    /**
     * Wi-Fi gives 2 and mobile 1; no active network, or an active network of any other type, gives
     * -1.
     */
    private static int getConnectionState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        int state = NOT_CONNECTED; //no connection
        if  (networkInfo != null) {
            if  (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                state = CONNECTED_VIA_WIFI;
            }
            if  (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                state = CONNECTED_VIA_MOBILE;
            }
        }
        return state;
    }
    
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // Counts a network that is still connecting as connected, unlike the type checks below,
        // which look only at the active network's type.
        return networkInfo != null && 
               networkInfo.isConnectedOrConnecting();
    }
    
    public static boolean isConnectedViaMobile(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && 
                (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
    }
    
    public static boolean isConnectedViaWiFi(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && 
                (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Positive states call networkAvailable and negative ones networkUnavailable, while 0 only
     * logs. Exceptions from a listener are caught so the remaining listeners still get notified.
     */
    private static void notifyState(NetworkStateReceiverListener listener) {
        if(listener == null) return;
        if (connectionState > 0){
        	try {
        		listener.networkAvailable();
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        } else if (connectionState < 0) {
        	try {
        		listener.networkUnavailable();
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        } else {
        	Log.d(TAG, "Connection state not be determined");
        }
    }

    /**
     * Iterates a copy of the shared list, so a listener may add or remove itself during the
     * callback without affecting the notification of the remaining listeners.
     */
    private void notifyStateToAll() {
        for(NetworkStateReceiverListener listener : new ArrayList<NetworkStateReceiverListener>(listeners)) {
            notifyState(listener);
        }
    }

    public static void removeListener(NetworkStateReceiverListener l) {
        listeners.remove(l);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
        	connectionState = getConnectionState(context);
            notifyStateToAll();
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "got an error onReceive: \n", e);
        }
    }

    public interface NetworkStateReceiverListener {
        public void networkAvailable();
        public void networkUnavailable();
    }
}
