/*
 * Immutable message posted on the event bus for one playlist request, carrying the response (null
 * when the request failed) and the date that was asked for.
 */
package com.pelrivo.android.saw.library.util.requests.playlist.event;

import datetime.DateProvider;

import com.pelrivo.android.saw.library.util.requests.playlist.response.PlaylistResponse;

public class PlaylistEvent {

    public final PlaylistResponse playlistResponse;
    public final DateProvider requestDate;

    public PlaylistEvent(PlaylistResponse playlistResponse, final DateProvider date) {
        this.playlistResponse = playlistResponse;
        this.requestDate = date;
    }
}
