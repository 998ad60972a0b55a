package com.pelrivo.android.saw.library.mediaplayer.DAB.listener;

import com.pelrivo.android.saw.library.mediaplayer.DAB.type.DABChannel;

import java.util.ArrayList;

/**
 * Told of the channel scan: its progress, the channels found, or that none was found.
 */
public interface DMBChannelSignal {
    void onChannelSignalReceived(ArrayList<DABChannel> channels);

    void onChannelScanProgressChanged(boolean finished, int progress);

    void onChannelNotFound();
}
