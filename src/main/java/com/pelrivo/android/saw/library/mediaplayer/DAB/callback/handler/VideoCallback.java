package com.pelrivo.android.saw.library.mediaplayer.DAB.callback.handler;

import android.util.Log;

import com.lge.broadcast.tdmb.Dmb;

/**
 * Video decode reports of the tuner; radio has no picture, so they are only logged.
 */
public class VideoCallback implements Dmb.VideoCallback {
    private static final String TAG = VideoCallback.class.getSimpleName();

    @Override
    public void onVideo(int decodeMode, int err, Dmb tdmb) {
        // Uses android.util.Log directly, so Log.logOnOff doesn't silence it. err is only logged
        // here.
        Log.v(TAG, "onVideo, decodeMode = " + decodeMode + ", err = " + err);
    }
}
