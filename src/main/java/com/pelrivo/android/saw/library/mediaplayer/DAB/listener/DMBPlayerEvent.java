package com.pelrivo.android.saw.library.mediaplayer.DAB.listener;

/**
 * Told of the DAB player's state: preparing, started, stopped or failed.
 */
public interface DMBPlayerEvent {
    void onDABError();

    void onDABPrepare(boolean prepare);

    void onDABStart();

    void onDABStop();
}
