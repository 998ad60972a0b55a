/*
 * Holds a title, artist and media URL for one playable item, set by the constructor and changeable
 * through setters, and meets SourceOptions with a log text that is always empty.
 */
package com.pelrivo.android.saw.library.mediaplayer.data;

import source.SourceOptions;

public class MediaObject implements SourceOptions{

    private String title, artist, mediaURL;


    public MediaObject(String title, String artist, String url) {
        this.title = title;
        this.artist = artist;
        this.mediaURL = url;
    }

    /**
     * Returns an empty log text whatever the fields hold.
     */
    @Override
    public String getLog() {
        return "";
    }

    public String getArtist() {
        return artist;
    }

    public String getMediaURL() {
        return mediaURL;
    }

    public String getTitle() {
        return title;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setMediaURL(String mediaURL) {
        this.mediaURL = mediaURL;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
