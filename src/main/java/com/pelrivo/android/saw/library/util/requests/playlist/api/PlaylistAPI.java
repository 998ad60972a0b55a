/*
 * Retrofit interface for the playlist server. Each call is asynchronous and delivers its result
 * through the Callback.
 */
package com.pelrivo.android.saw.library.util.requests.playlist.api;

import com.pelrivo.android.saw.library.util.requests.playlist.response.PlaylistResponse;
import com.pelrivo.android.saw.library.util.requests.playlist.response.ServerResponse;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

/**
 * The playlist server: the songs of one day (yyyy-MM-dd) on one channel, and song likes.
 */
public interface PlaylistAPI {

    /**
     * Sends date and channel as URL query parameters of the GET.
     */
    @GET("/get-playlist-day.php")
    void getFeedByDay(@Query("date") String date, @Query("channel") String channel, Callback<PlaylistResponse> callback);

    /**
     * FormUrlEncoded turns the two Field values into a form-encoded body for the POST.
     */
    @FormUrlEncoded
    @POST("/send-playlist-like.php")
    void sendPlaylistLike(@Field("song_id") String songId, @Field("playlist_id") String playlistId, Callback<ServerResponse> callback);
}
