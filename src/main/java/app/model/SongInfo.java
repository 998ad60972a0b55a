/*
 * Holds what plays on a channel, built only through SongInfoBuilder. Each setter stores one field
 * and returns the builder for chaining, and build hands the builder to the private constructor,
 * which copies its current values into final fields. isSameAs compares what is shown and ignores
 * station and channel.
 */
package app.model;

import java.util.Objects;

/**
 * What is playing on a channel: title, artist, description and artwork.
 */
public class SongInfo {

    public final String title;
    public final String artist;
    public final String description;
    public final String imagePath;
    public final String station;
    public final Channel channel;

    /**
     * Copies the values at build time, so later setter calls on the builder do not change this
     * instance; fields never set stay null.
     */
    private SongInfo(SongInfoBuilder builder) {
        title = builder.title;
        artist = builder.artist;
        description = builder.description;
        imagePath = builder.imagePath;
        station = builder.station;
        channel = builder.channel;
    }

    /**
     * True when other shows the same song: title, artist, description and artwork are equal.
     */
    public boolean isSameAs(SongInfo other) {
        // Objects.equals counts two nulls as equal, so two infos with no title, artist,
        // description or artwork match, while a null other gives false. The same song on another
        // station or channel also matches.
        return other != null && Objects.equals(title, other.title) && Objects.equals(artist, other.artist)
                && Objects.equals(description, other.description) && Objects.equals(imagePath, other.imagePath);
    }

    @Override
    public String toString() {
        return "SongInfo(title=" + title + ", artist=" + artist + ", station=" + station + ")";
    }

    public static class SongInfoBuilder {
        private String title;
        private String artist;
        private String description;
        private String imagePath;
        private String station;
        private Channel channel;

        public SongInfoBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public SongInfoBuilder setArtist(String artist) {
            this.artist = artist;
            return this;
        }

        public SongInfoBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public SongInfoBuilder setImagePath(String imagePath) {
            this.imagePath = imagePath;
            return this;
        }

        public SongInfoBuilder setStation(String station) {
            this.station = station;
            return this;
        }

        public SongInfoBuilder setChannel(Channel channel) {
            this.channel = channel;
            return this;
        }

        public SongInfo build() {
            return new SongInfo(this);
        }
    }
}
