/*
 * Maps Dmb signal events onto a ChannelListener. Code 257, logged as auto-channel OK, reports a
 * found channel, and any other code reports a lost one.
 */
package com.pelrivo.android.saw.library.mediaplayer.DAB.callback.handler;

import android.util.Log;

import com.pelrivo.android.saw.library.mediaplayer.DAB.listener.ChannelListener;
import com.lge.broadcast.tdmb.Dmb;

public class SignalCallback implements Dmb.SignalCallback {
    private static final String TAG = SignalCallback.class.getSimpleName();
    /**
     * It must be non-null, because onSignal calls it on every code.
     */
    private ChannelListener listener;

    public SignalCallback(ChannelListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSignal(int signal_type, Dmb dmbRef) {
        Log.v(TAG, "find->SignalCallback has received, lock = " + signal_type);
        if (signal_type == 257) {
            // getSignal(0) is called before the listener is notified, and its result is discarded.
            dmbRef.getSignal(0);
            Log.v(TAG, "TDMB_EVENT_SET_AUTOCH_OK");
            this.listener.onChannelFound();
        } else {
            Log.v(TAG, "TDMB_EVENT_ERR_SET_AUTOCH");
            this.listener.onChannelLost();
        }
    }
}
