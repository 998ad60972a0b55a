/*
 * Contract for a channel source: it parses channels from a raw response string and lists channels,
 * stream channels and sub-channels for a context. It also builds the song-info and stream-channel
 * URLs, supplies icons, bitmaps and episode positions per channel, and names the metadata keys
 * used for title, artist and cover. Lists and maps are raw types, so their element types are not
 * checked here.
 */
package app.stream;

import android.content.Context;
import android.os.Bundle;

import app.model.Channel;

import java.util.List;
import java.util.Map;

public interface ChannelProvider {
    // Parses channels from a raw response
    List getChannelsFromResponse(String response);

    // Discovery
    List getChannels(Context context);
    List getStreamChannels(Context context);
    String getSongInfoURLWithQueryParams(Context context,
                                         Map stationIdParts);
    List getSubChannels(Context context, Channel parentChannel);
    String getUrlForStreamChannels(Context context);

    // Metadata responses
    boolean interceptStreamMetadataResponse();

    // Playback state
    void setPositionPlaybackState(Bundle extras);

    // Custom metadata
    Map customMetadata(String response, Channel channel);

    // User agent
    String customUserAgent();

    // Serialization flag
    boolean needCustomSerializationForChannels();

    // Icons, episode position and metadata keys
    android.net.Uri getIconUriForChannel(android.content.Context context, Channel channel);
    android.graphics.Bitmap getBitmapForChannel(android.content.Context context, Channel channel);
    long getPositionOfEpisode(Channel episode);
    /**
     * These key names are returned by each implementation, so callers cannot assume fixed metadata
     * keys.
     */
    String getMetadataCoverKey();
    String getMetadataArtistKey();
    String getMetadataTitleKey();
}
