package com.pelrivo.android.saw.library.util;

/**
 * Told by AudioRecordHelper when its recorder and player start and stop.
 */
public interface AudioRecordListener {
    /**
     * Two pairs of callbacks: one pair for the recorder and one for the player.
     */
    void onRecorderStarted();

    void onRecorderStopped();

    void onPlayerStarted();

    void onPlayerStopped();
}
