package com.pelrivo.android.saw.library.mediaplayer.state;

/**
 * Kind of the item the player plays: a live stream, a podcast episode or group, a news or partial
 * item (played in between, after which the previous item comes back) or a local file.
 */
public enum StreamType {
    LIVE, PODCAST, PODCAST_GROUP, NEWS, PARTIAL, LOCAL
}
