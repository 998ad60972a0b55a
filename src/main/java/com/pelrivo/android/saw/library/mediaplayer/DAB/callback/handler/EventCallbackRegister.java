/*
 * Keeps a list of DMBPlayerEvent listeners and fans start, stop and error notifications out to
 * them. Each listener call is wrapped, so an exception is logged and the remaining listeners are
 * still notified. Listeners are notified in registration order.
 */
package com.pelrivo.android.saw.library.mediaplayer.DAB.callback.handler;

import android.util.Log;

import com.pelrivo.android.saw.library.mediaplayer.DAB.listener.DMBPlayerEvent;

import java.util.ArrayList;

public class EventCallbackRegister {

    private static final String TAG = EventCallbackRegister.class.getSimpleName();

    protected ArrayList<DMBPlayerEvent> eventListeners = new ArrayList<DMBPlayerEvent>();

    protected void notifyOnDABStartListeners() {
        for (DMBPlayerEvent event : eventListeners) {
            try {
                event.onDABStart();
            }catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    protected void notifyOnDABStopListeners() {
        for (DMBPlayerEvent event : eventListeners) {
            try {
                event.onDABStop();
            }catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    protected void notifyOnDABErrorListeners() {
        for (DMBPlayerEvent event : eventListeners) {
            try {
                event.onDABError();
            }catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    public void registerForPlayerEvent(DMBPlayerEvent listener) {

        // contains uses equals, so registering the same listener twice keeps one entry.
        if (!eventListeners.contains(listener)) {
            eventListeners.add(listener);
        }
    }

    /**
     * Returns true only if the listener was present and removed.
     */
    public boolean unregisterForPlayerEvent(DMBPlayerEvent listener) {
        if (eventListeners.contains(listener)) {
            eventListeners.remove(listener);
            return true;
        }
        return false;
    }

}
