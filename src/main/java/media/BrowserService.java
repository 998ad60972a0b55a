package media;

import android.support.v4.media.MediaBrowserCompat;

import java.util.List;

/**
 * Types of the media-browser service.
 */
public final class BrowserService {

    /**
     * Holds only nested types, so it is never instantiated.
     */
    private BrowserService() {
    }

    /**
     * Receives the media items of one loaded level of the browse tree, or null when it is empty.
     */
    public interface ChannelListener2 {
        void onMediaItems(List<MediaBrowserCompat.MediaItem> mediaItems);
    }
}
