package com.pelrivo.android.saw.library.mediaplayer.DAB.callback.handler;

import android.util.Log;

import com.lge.broadcast.tdmb.Dmb;

/**
 * Audio decode reports of the tuner; they are only logged.
 */
public class AudioCallback implements Dmb.AudioCallback {
    private static final String TAG = AudioCallback.class.getSimpleName();

    @Override
    public void onAudio(int decodeMode, int err, Dmb tdmb) {
        // Uses android.util.Log directly, so Log.logOnOff doesn't silence it. err is only logged
        // here.
        Log.v(TAG, "onAudio, decodeMode = " + decodeMode + ", err = " + err);
    }
}
