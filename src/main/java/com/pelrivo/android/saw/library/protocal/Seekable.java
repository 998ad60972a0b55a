package com.pelrivo.android.saw.library.protocal;

/**
 * An item with a position and a duration, both in seconds.
 */
public interface Seekable {
    int getPosition();

    int getDuration();

    /**
     * The duration is in seconds, the same unit getDuration returns.
     */
    void saveDuration(int duration);
}
