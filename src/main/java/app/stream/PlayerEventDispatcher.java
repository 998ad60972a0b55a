/*
 * Static handlers that each take a PlayerEventListener together with a content id and extras.
 * Every method body is empty, so each call ignores the listener and has no effect. Nine events are
 * covered: start, metadata, buffer, pause, ended, skip to next or previous, and seek forward or
 * rewind.
 */
package app.stream;

import android.os.Bundle;
import android.util.Pair;

/**
 * Default no-op handlers for PlayerEventListener events.
 */
public abstract class PlayerEventDispatcher {

    public static void dispatchStartEvent(PlayerEventListener listener, String contentId, Bundle extras) { }

    /**
     * metadata is a raw android.util.Pair, so the types of its elements are not checked.
     */
    public static void dispatchMetadataEvent(PlayerEventListener listener, String contentId, Pair metadata, Bundle extras) { }

    public static void dispatchBufferEvent(PlayerEventListener listener, String contentId, Bundle extras) { }

    public static void dispatchPauseEvent(PlayerEventListener listener, String contentId, Bundle extras) { }

    public static void dispatchEndedEvent(PlayerEventListener listener, String contentId, Bundle extras) { }

    public static void dispatchSkipToNext(PlayerEventListener listener, String contentId, Bundle extras) { }

    public static void dispatchSkipToPrevious(PlayerEventListener listener, String contentId, Bundle extras) { }

    public static void dispatchSeekForward(PlayerEventListener listener, String contentId, Bundle extras) { }

    public static void dispatchSeekRewind(PlayerEventListener listener, String contentId, Bundle extras) { }
}
