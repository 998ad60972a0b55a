package com.pelrivo.android.saw.library.mediaplayer.DAB.listener;

/**
 * Called once a scan step (one frequency or a whole scan) has its result.
 */
public interface ResultListener {
    void onResult();
}
