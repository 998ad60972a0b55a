package app.stream;

import android.os.Bundle;

import app.model.Channel;

import java.util.List;
import java.util.Map;

/**
 * Default implementations for the ChannelProvider interface methods.
 */
public abstract class ChannelDefaults {

    /**
     * Load stream channels. Default delegates to provider.
     */
    public static List loadStreamChannels(ChannelProvider provider,
                                          android.content.Context context) {
        // Delegates to getStreamChannels on the provider, with no caching or filtering.
        return provider.getStreamChannels(context);
    }

    /**
     * Default metadata: no custom metadata.
     */
    public static Map getCustomMetadata(ChannelProvider provider, String response, Channel channel) {
        // Returns null rather than an empty map, so a caller must handle null.
        return null;
    }

    /**
     * Default: no custom user agent.
     */
    public static String getCustomUserAgent(ChannelProvider provider) {
        // Null means no custom user agent.
        return null;
    }

    /**
     * Default: don't intercept stream metadata responses.
     */
    public static boolean isStreamMetadataIntercepted(ChannelProvider provider) {
        return false;
    }

    /**
     * Default: no-op.
     */
    public static void setPlaybackState(ChannelProvider provider, Bundle extras) {
    }

    /**
     * Default: 0.
     */
    public static long getEpisodePosition(ChannelProvider provider, Channel channel) {
        // Returns 0 for every channel, whatever its state.
        return 0L;
    }

    /**
     * Default: standard metadata key names.
     */
    public static String getTitleKey(ChannelProvider provider) {
        // These key names are fixed and ignore the provider argument.
        return "title";
    }

    public static String getCoverKey(ChannelProvider provider) {
        return "cover";
    }

    public static String getArtistKey(ChannelProvider provider) {
        return "artist";
    }
}
