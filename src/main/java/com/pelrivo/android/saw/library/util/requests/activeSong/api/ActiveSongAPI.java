package com.pelrivo.android.saw.library.util.requests.activeSong.api;

import com.pelrivo.android.saw.library.util.requests.activeSong.response.ActiveSongResponse;

import retrofit.Callback;
import retrofit.http.GET;

/**
 * The song playing now on a stream endpoint.
 */
public interface ActiveSongAPI {

    /**
     * Asynchronous: the result arrives through the callback.
     */
    @GET("/")
    void getSong(Callback<ActiveSongResponse> callback);
}
