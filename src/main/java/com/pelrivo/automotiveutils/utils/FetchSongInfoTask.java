/*
 * Fetches now-playing metadata for one channel on a background thread and reports it as a
 * SongInfo. fetchSongInfo sends the channel and a known title and artist to the provider's
 * song-info URL. It then reads title, artist and cover either from the provider's own parser or
 * from JSON keys, falling back to the known title and artist. On the main thread, deliverSongInfo
 * builds a SongInfo from the result and passes it to the Context's ChannelCallback.
 */
package com.pelrivo.automotiveutils.utils;

import app.model.Channel;
import app.model.SongInfo;
import app.stream.ChannelCallback;
import app.stream.ChannelProvider;
import text.StringUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchSongInfoTask extends AsyncTask<String, Integer, Map<String, String>> {

    private final static String LOG_TAG = "FetchSongInfoTask";

    private final Context context;
    private final ChannelProvider provider;
    private final ChannelCallback callback;
    private final Channel channel;
    /**
     * Holds the title in first and the artist in second. Both are sent with the request and reused
     * when the response lacks its own values.
     */
    private final Pair<String, String> titleAndArtist;
    private final OkHttpClient client;

    public FetchSongInfoTask(
            Context context,
            ChannelProvider provider,
            Pair<String, String> titleAndArtist,
            Channel channel
    ) {
        this.context = context;
        this.provider = provider;
        // As in the channel task, the context must implement ChannelCallback or construction
        // throws.
        this.callback = (ChannelCallback) context;
        // The task works on this copy, so the SongInfo it delivers holds the copy rather than the
        // caller's object.
        this.channel = new Channel(channel); // clone
        this.titleAndArtist = titleAndArtist;

        client = new OkHttpClient.Builder()
                .connectTimeout(3000, TimeUnit.MILLISECONDS)
                .readTimeout(3000, TimeUnit.MILLISECONDS)
                .writeTimeout(3000, TimeUnit.MILLISECONDS)
                .build();
    }

    private Map<String, String> fetchSongInfo(Context context, ChannelProvider provider) {
        Log.d(LOG_TAG, "getStreamInfo");
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("channelId", channel.id);
        queryParams.put("channelKey", channel.key);
        queryParams.put("title", titleAndArtist.first);
        queryParams.put("artist", titleAndArtist.second);
        // channel.type must be non-null, or this throws before any request is made.
        queryParams.put("streamType", channel.type.name());

        // The provider turns these parameters into the request URL. An empty result means no
        // lookup is made and nothing is delivered.
        String urlStr = provider.getSongInfoURLWithQueryParams(context, queryParams);
        if (StringUtils.isEmpty(urlStr)) {
            return null;
        }
        final Request request = new Request.Builder()
                .url(urlStr)
                .build();
        try {
            final Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                return null;
            }
            ResponseBody body = response.body();
            if(body == null){
                return null;
            }
            String jsonStr = body.string();
            if (StringUtils.isEmpty(jsonStr)) {
                return null;
            }
            Map<String, String> tags = new HashMap<>();

            /**
             * Check if provider wants to custom this functionality
             */
            if(provider.interceptStreamMetadataResponse()){
                Map<String, String> customMetadata = provider.customMetadata(jsonStr, new Channel(this.channel));
                if(customMetadata != null && !customMetadata.isEmpty()){
                    tags.putAll(customMetadata);
                    return tags;
                }
            }

            JSONObject json = new JSONObject(jsonStr);

            // Each field is looked up first under the provider's key, then under the long name,
            // then under the one-letter name, and only string values count. For example,
            // {"t":"Song"} with no provider key gives the title "Song".
            String title = null;
            String titleKey = provider.getMetadataTitleKey();
            if(StringUtils.isNotEmpty(titleKey) && json.has(titleKey) && (json.get(titleKey) instanceof String)) {
                title = json.getString(titleKey);
            }else if (json.has("title") && (json.get("title") instanceof String)) {
                title = json.getString("title");
            }else if(json.has("t") && (json.get("t") instanceof String)) {
                title = json.getString("t");
            }
            // An empty or missing title falls back to the one the task was given, so the map
            // always has a title entry.
            tags.put("title", StringUtils.isEmpty(title) ? this.titleAndArtist.first : title);
            String artist = null;
            String artistKey = provider.getMetadataArtistKey();
            if(StringUtils.isNotEmpty(artistKey) && json.has(artistKey) && (json.get(artistKey) instanceof String)) {
                artist = json.getString(artistKey);
            }
            else if (json.has("artist") && (json.get("artist") instanceof String)) {
                artist = json.getString("artist");
            }else if(json.has("a") && (json.get("a") instanceof String)) {
                artist = json.getString("a");
            }
            tags.put("artist", StringUtils.isEmpty(artist) ? this.titleAndArtist.second : artist);

            String cover = null;
            String coverKey = provider.getMetadataCoverKey();
            if(StringUtils.isNotEmpty(coverKey) && json.has(coverKey) && json.get(coverKey) instanceof String) {
                cover = json.getString(coverKey);
            }else if (json.has("cover") && json.get("cover") instanceof String) {
                cover = json.getString("cover");
            }else if(json.has("c") && json.get("c") instanceof String) {
                cover = json.getString("c");
            }
            // The cover has no fallback and may be stored as null.
            tags.put("cover", cover);

            return tags;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected Map<String, String> loadSongInfo(String... strings) {
        return fetchSongInfo(context, provider);
    }

    /**
     * Only a null result skips the callback, because every map returned above has at least one
     * entry. The SongInfo takes its station from the copied channel.
     */
    protected void deliverSongInfo(Map<String, String> tags) {
        super.onPostExecute(tags);
        if (tags != null && !tags.isEmpty()) {
            SongInfo songInfo = new SongInfo.SongInfoBuilder()
                    .setTitle(tags.get("title"))
                    .setArtist(tags.get("artist"))
                    .setImagePath(tags.get("cover"))
                    .setStation(this.channel.station)
                    .setChannel(this.channel)
                    .build();

            this.callback.onStationSelected(songInfo);
        }
    }

    @Override
    protected Map<String, String> doInBackground(String... strings) {
        return loadSongInfo(strings);
    }

    @Override
    protected void onPostExecute(Map<String, String> tags) {
        deliverSongInfo(tags);
    }
}
