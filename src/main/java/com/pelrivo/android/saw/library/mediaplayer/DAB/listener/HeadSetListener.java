package com.pelrivo.android.saw.library.mediaplayer.DAB.listener;

/**
 * Told when the wired headset, the DAB antenna, is plugged in or out.
 */
public interface HeadSetListener {
    void onHeadSetPlugged();

    void onHeadSetUnplugged();
}
