/*
 * Receives broadcasts and passes the headset plug state on to the CallbackHandler given at
 * construction.
 */
package com.pelrivo.android.saw.library.mediaplayer.DAB.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelrivo.android.saw.library.mediaplayer.DAB.handler.CallbackHandler;

/**
 * Hands ACTION_HEADSET_PLUG to the DAB player: the headset is its antenna, state 1 means plugged.
 */
public class HeadsetIntentReceiver extends BroadcastReceiver {
    private final CallbackHandler handler;

    public HeadsetIntentReceiver(CallbackHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored; a missing state extra reads as 0, so it counts as unplugged,
        // as does any value but 1.
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()))
            handler.setHeadSetPlugged(intent.getIntExtra("state", 0) == 1);
    }
}
