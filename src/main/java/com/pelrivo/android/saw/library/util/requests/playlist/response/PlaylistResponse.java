package com.pelrivo.android.saw.library.util.requests.playlist.response;

import java.util.List;

/**
 * The songs of a playlist day: {"data": [PlaylistDataResponse...]}.
 */
public class PlaylistResponse {

    /**
     * null, not empty, when the answer has no "data" key.
     */
    private List<PlaylistDataResponse> data;

    public List<PlaylistDataResponse> getData() {
        return data;
    }
}
