package com.pelrivo.android.saw.library.util.requests.playlist.response;

import java.util.Map;

/**
 * One song of a playlist day: its id "i" and its "values" (k1 artist, k2 title, st start time,
 * tid title id, cover).
 */
public class PlaylistDataResponse {

    /**
     * Field names follow the JSON keys, so renaming them breaks parsing.
     */
    private String i;
    private Map<String, String> values;

    public String getI() {
        return i;
    }

    public Map<String, String> getValues() {
        return values;
    }
}
