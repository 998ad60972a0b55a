package com.pelrivo.android.saw.library.mediaplayer.DAB.listener;

/**
 * Told when the tuned DAB channel is found or lost.
 */
public interface ChannelListener {
    void onChannelFound();

    void onChannelLost();
}
