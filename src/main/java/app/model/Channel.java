package app.model;

import java.io.Serializable;
import java.util.List;

/**
 * A stream, podcast episode or group of channels, as the channel provider hands it to the player
 * and to Android Auto.
 */
public class Channel implements Serializable {

    public enum ChannelType {
        LIVE,
        EPISODE
    }

    public String id;
    public String key;
    public String title;
    public String subtitle;
    public String name;
    public String description;
    public String station;
    /** Drawable name, or an address starting with "http". */
    public String iconName;
    public String imageUrl;
    public String streamUrl;
    /** A live stream unless the provider marks it as an episode. */
    public ChannelType type = ChannelType.LIVE;
    /** A group holds children and is browsed, not played. */
    public boolean isGroup;
    public List<Channel> children;
    /** Content-style hint for Android Auto; 0 means the default style. */
    public int contentStyle;
    public boolean isEnabled;
    public boolean skipSongInfoRefresh;
    public String trackingId;
    public Serializable trackingData;
    /** The app's own object behind the channel, such as a podcast episode. */
    public Object data;

    /**
     * Every field starts null, false or 0, except type, which starts as LIVE.
     */
    public Channel() {
    }

    /**
     * Copies field by field, so children, trackingData and data are shared, not cloned: changing
     * one channel's child list changes the copy's too.
     */
    public Channel(Channel other) {
        id = other.id;
        key = other.key;
        title = other.title;
        subtitle = other.subtitle;
        name = other.name;
        description = other.description;
        station = other.station;
        iconName = other.iconName;
        imageUrl = other.imageUrl;
        streamUrl = other.streamUrl;
        type = other.type;
        isGroup = other.isGroup;
        children = other.children;
        contentStyle = other.contentStyle;
        isEnabled = other.isEnabled;
        skipSongInfoRefresh = other.skipSongInfoRefresh;
        trackingId = other.trackingId;
        trackingData = other.trackingData;
        data = other.data;
    }
}
