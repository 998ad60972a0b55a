/*
 * Translates Dmb status events into calls on the single DMBPlayerEvent given to the constructor
 * and records the last raw event code. Only the service-OK and set-channel-error codes reach the
 * listener. The auto-search error is only logged, and other codes are only recorded. onEvent does
 * not use the listener list inherited from EventCallbackRegister.
 */
package com.pelrivo.android.saw.library.mediaplayer.DAB.callback.handler;

import android.util.Log;

import com.pelrivo.android.saw.library.mediaplayer.DAB.listener.DMBPlayerEvent;
import com.lge.broadcast.tdmb.Dmb;

public class EventCallback extends EventCallbackRegister implements Dmb.EventCallback {
    private static final String TAG = EventCallback.class.getSimpleName();

    public final int DMB_SRV_OK = 0x801;
    public final int DMB_SRV_INFO_UPDATE = 0x811;
    public final int DMB_PLAY_READY_SRV = 0x812;

    public final int DMB_ERROR_SET_CHANNEL = 0xC01;
    public final int DMB_ERROR_SET_AUTO_SEARCHING = 0xC0D;
    public final int DMB_ERROR_RECEVIE_CHANNEL_SI = 0xC0E;

    /**
     * It must be non-null, since the two forwarded codes call it without a check.
     */
    private final DMBPlayerEvent listener;
    private int eventCode;

    public int getEventCode() {
        return eventCode;
    }

    public EventCallback(DMBPlayerEvent listener) {

        this.listener = listener;
    }

    @Override
    public void onEvent(int event, Dmb dmb) {
        Log.i(TAG, "EventCallback, event = " + event);
        // The code is stored before the switch, so getEventCode reflects every event, including
        // unhandled ones.
        this.eventCode = event;
        switch (event) {
            case DMB_SRV_OK:
                Log.i(TAG, "DMB_SRV_OK");
                // Preparation is cleared before start or error is reported, on both forwarded
                // codes.
                listener.onDABPrepare(false);
                listener.onDABStart();
                break;
            case DMB_ERROR_SET_CHANNEL:
                Log.i(TAG, "DMB_ERROR_SET_CHANNEL");
                listener.onDABPrepare(false);
                listener.onDABError();
                break;
            case DMB_ERROR_SET_AUTO_SEARCHING:
                Log.i(TAG, "DMB_ERROR_SET_AUTO_SEARCHING");
                break;
        }

    }
}
