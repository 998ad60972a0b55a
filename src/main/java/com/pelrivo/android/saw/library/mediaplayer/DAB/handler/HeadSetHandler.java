/*
 * Keeps headset listeners in one list shared by all instances and tells them when the plugged
 * state changes, but only while the device is supported.
 */
package com.pelrivo.android.saw.library.mediaplayer.DAB.handler;

import android.content.Context;
import android.util.Log;

import com.pelrivo.android.saw.library.mediaplayer.DAB.listener.HeadSetListener;

import java.util.ArrayList;

public abstract class HeadSetHandler extends DMBDefaults {
    public static final String TAG = HeadSetHandler.class.getSimpleName();
    /**
     * Static, so registrations are shared across every handler instance; register refuses
     * duplicates.
     */
    private static ArrayList<HeadSetListener> headSetListeners = new ArrayList<>();

    public HeadSetHandler(Context context) {
        super(context);
    }

    protected void notifyOnHeadSetPlugged() {
        // Each listener is called inside its own try, so an exception from one is logged and the
        // rest still run.
        for (HeadSetListener listener : headSetListeners) {
            try {
                listener.onHeadSetPlugged();
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    protected void notifyOnHeadSetUnplugged() {
        for (HeadSetListener listener : headSetListeners) {
            try {
                listener.onHeadSetUnplugged();
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    public void registerForHeadSetPlug(HeadSetListener listener) {
        if (!headSetListeners.contains(listener)) headSetListeners.add(listener);
        // A new listener learns the current state at once; an unsupported device always reads as
        // unplugged here.
        if (headSetPlugged && isSupported)
            listener.onHeadSetPlugged();
        else listener.onHeadSetUnplugged();
    }

    @Override
    public void setHeadSetPlugged(boolean headSetPlugged) {
        this.headSetPlugged = headSetPlugged;
        // The state is stored even when unsupported, but listeners are notified only while
        // supported.
        if (isSupported) if (headSetPlugged) {
            notifyOnHeadSetPlugged();
        } else {
            notifyOnHeadSetUnplugged();
        }
    }

    public boolean unregisterForHeadSetPlug(HeadSetListener listener) {
        if (headSetListeners.contains(listener)) {
            headSetListeners.remove(listener);
            return true;
        }
        return false;
    }
}
