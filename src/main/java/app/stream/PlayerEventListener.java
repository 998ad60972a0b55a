package app.stream;

import android.os.Bundle;
import android.util.Pair;

/**
 * Player events, each keyed by contentId with an extras Bundle; PlayerEventDispatcher has no-op
 * dispatchers for start, metadata, buffer, pause, ended, skip and seek.
 */
public interface PlayerEventListener {
    void onPlayerStartEvent(String contentId, Bundle extras);
    void onPlayerPauseEvent(String contentId, Bundle extras);
    void onPlayerStopEvent(String contentId, Bundle extras);
    void onPlayerErrorEvent(String contentId, String error, Bundle extras);
    void onPlayerSeekEvent(String contentId, long position, Bundle extras);
    void onPlayerEndedEvent(String contentId, Bundle extras);
    void onPlayerMetadataEvent(String contentId, Pair metadata, Bundle extras);
    void onPlayerSkipToNext(String contentId, Bundle extras);
    void onPlayerSkipToPrevious(String contentId, Bundle extras);
    void onPlayerBufferEvent(String contentId, Bundle extras);
    void onPlayerSeekForward(String contentId, Bundle extras);
    void onPlayerSeekRewind(String contentId, Bundle extras);
}
