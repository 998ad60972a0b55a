package com.pelrivo.android.saw.library.mediaplayer.state;

/**
 * State of a PlayerBuilder: UNSET until the player was paused or stopped, then STREAM_IDEAL.
 */
public enum PlayerState {
    UNSET, STREAM_IDEAL
}
