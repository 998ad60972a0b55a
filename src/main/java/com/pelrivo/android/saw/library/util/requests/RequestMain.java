/*
 * Sends three kinds of REST request, each through a fresh Retrofit adapter and API proxy built
 * inside the method, so no state is shared between calls. The active-song request hands its result
 * straight to the caller's callback. The playlist request adds an Accept header and cache headers
 * that depend on connectivity, then broadcasts the outcome on the default EventBus as a
 * PlaylistEvent, with a null response on failure. The like request does not report its outcome to
 * the caller.
 */
package com.pelrivo.android.saw.library.util.requests;

import de.greenrobot.event.EventBus;

import datetime.DateProvider;

import android.util.Log;

import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.util.Internet;
import com.pelrivo.android.saw.library.util.requests.activeSong.api.ActiveSongAPI;
import com.pelrivo.android.saw.library.util.requests.activeSong.response.ActiveSongResponse;
import com.pelrivo.android.saw.library.util.requests.playlist.api.PlaylistAPI;
import com.pelrivo.android.saw.library.util.requests.playlist.event.PlaylistEvent;
import com.pelrivo.android.saw.library.util.requests.playlist.response.PlaylistResponse;
import com.pelrivo.android.saw.library.util.requests.playlist.response.ServerResponse;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RequestMain {

    /**
     * Requests the active song from the given endpoint.
     *
     * @param callback  The callback to deal with the response.
     */
    public static void getActiveSong(final String streamEndpoint, final Callback<ActiveSongResponse> callback) {
        // This adapter has no request interceptor, so only Retrofit's default headers are sent.
        final RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(streamEndpoint)
                .build();

        final ActiveSongAPI activeSongAPI = restAdapter.create(ActiveSongAPI.class);
        // Logging disabled
        restAdapter.setLogLevel(RestAdapter.LogLevel.NONE);

        // Because a Callback is passed, Retrofit 1 runs the call asynchronously and this method
        // returns at once.
        activeSongAPI.getSong(callback);
    }

    /**
     * Request playlist data for a given date. The result is posted as a {@link PlaylistEvent}.
     *
     * @param playlistEndpoint   Endpoint for getting the playlist data.
     * @param date  A {@link DateProvider} to get the corresponding playlist for.
     */
    public static void getPlaylistDataByDate(String playlistEndpoint, final DateProvider date, String playlistLocale) {
        // The date becomes a four-digit year, a two-digit month and a two-digit day joined by
        // hyphens, which is the form passed to the feed as its day parameter.
        final String dateFormated = date.format("yyyy-MM-dd");


        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(playlistEndpoint)
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        // The interceptor runs for every request from this adapter, so
                        // connectivity is checked at send time, not when the adapter is built.
                        request.addHeader("Accept", "application/json;versions=1");
                        // Online, a cached copy up to 60 seconds old may be reused; offline, only
                        // a cached copy is accepted, up to 86400 seconds (60 × 60 × 24) stale.
                        if (Internet.isConnected(Application.getInstance())) {
                            int maxAge = 60; // read from cache for 1 minute
                            request.addHeader("Cache-Control", "public, max-age=" + maxAge);
                        } else {
                            int maxStale = 60 * 60 * 24; // tolerate 1-day stale
                            request.addHeader("Cache-Control", "public, only-if-cached, max-stale=" + maxStale);
                        }
                    }
                })
                .build();
        final PlaylistAPI playlistAPI = restAdapter.create(PlaylistAPI.class);
        // Unlike the other two requests, playlist traffic is logged in full.
        restAdapter.setLogLevel(RestAdapter.LogLevel.FULL);

        playlistAPI.getFeedByDay(dateFormated, playlistLocale, new Callback<PlaylistResponse>() {
            @Override
            public void success(PlaylistResponse playlistResponse, Response response) {
                Log.e("RequestMain", "getPlaylistData success: " + response.getUrl());
                // The requested date travels with the response so subscribers can tell which day's
                // playlist arrived.
                EventBus.getDefault().post(new PlaylistEvent(playlistResponse, date));
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e("RequestMain", "getPlaylistData", error);
                // Post a request failure event without data
                EventBus.getDefault().post(new PlaylistEvent(null, date));
            }
        });
    }

    /**
     * Sends a like for one song in one playlist. Both callbacks are empty, so the caller learns
     * nothing about success or failure.
     */
    public static void sendPlaylistLike(final String streamEndpoint, String songId, String playlistId) {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(streamEndpoint)
                .build();

        PlaylistAPI playlistAPI = restAdapter.create(PlaylistAPI.class);
        restAdapter.setLogLevel(RestAdapter.LogLevel.NONE);

        playlistAPI.sendPlaylistLike(songId, playlistId, new Callback<ServerResponse>() {
            @Override
            public void success(ServerResponse serverResponse, Response response) { }

            @Override
            public void failure(RetrofitError error) { }
        });
    }
}
