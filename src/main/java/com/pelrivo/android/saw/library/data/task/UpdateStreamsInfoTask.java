/*
 * Fetches stream playlist info from a URL on a background thread and delivers it as a map to a
 * listener on the UI thread. doInBackground sends an HTTP POST, parses the response body as JSON
 * and returns its "d" array. onPostExecute turns each element of that array into a PlaylistEntry
 * keyed by stream key, then calls the listener, passing null when the request, the parsing or the
 * "d" lookup failed.
 */
package com.pelrivo.android.saw.library.data.task;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateStreamsInfoTask extends AsyncTask<Void, Void, JSONArray> {

    private static final String TAG = UpdateStreamsInfoTask.class.getSimpleName();

    private String url;
    /**
     * onPostExecute calls this listener without checking it, so it must be non-null.
     */
    private OnStreamInfoUpdatedListener onStreamInfoUpdatedListener;

    public UpdateStreamsInfoTask(String url, OnStreamInfoUpdatedListener onStreamInfoUpdatedListener) {
        this.url = url;
        this.onStreamInfoUpdatedListener = onStreamInfoUpdatedListener;
    }

    @Override
    protected JSONArray doInBackground(Void... params) {

        try {
            final HttpClient client = new DefaultHttpClient();
            // The POST carries no body or parameters.
            final HttpPost responseGet = new HttpPost(this.url);

            final HttpResponse response = client.execute(responseGet);
            final String webContent = EntityUtils.toString(response.getEntity());

            final JSONObject jsonObject = new JSONObject(webContent);

            if (jsonObject.has("d")) {
                return jsonObject.getJSONArray("d");
            } else {
                return null;
            }

        } catch (IOException e) {
            // Errors are only logged; the final return null then tells onPostExecute that there is
            // no playlist.
            Log.e(TAG, "can't get data from url: " + this.url, e);
        } catch (JSONException e) {
            Log.e(TAG, "can't parse json data from url: "+this.url, e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(JSONArray jsonArray) {
        super.onPostExecute(jsonArray);

        // Stays null when doInBackground returned null, so the listener can tell a failed fetch
        // (null) from an empty "d" array (an empty map).
        Map<String, PlaylistEntry> playlist = null;

        if (jsonArray != null) {
            playlist = new HashMap<String, PlaylistEntry>();

            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // Missing fields default to "" rather than null.
                    String streamKey = "";
                    String title = "";
                    String artist = "";
                    String coverURL = "";
                    String start = "";

                    if (jsonObject.has("streamkey")) {
                        streamKey = jsonObject.getString("streamkey");
                    }

                    if (jsonObject.has("title")) {
                        title = jsonObject.getString("title");
                    }

                    if (jsonObject.has("artist")) {
                        artist = jsonObject.getString("artist");
                    }

                    if (jsonObject.has("coverurl")) {
                        coverURL = jsonObject.getString("coverurl");
                    }

                    if(jsonObject.has("dt_start")) {
                        start = jsonObject.getString("dt_start");
                    }

                    // A later element with the same stream key replaces the earlier one, and
                    // elements without "streamkey" all share the key "". For example, keys "a",
                    // "a" and "b" give a two-entry map.
                    playlist.put(streamKey, new PlaylistEntry(streamKey, title, artist, coverURL, start));
                } catch (JSONException e) {
                    // A malformed element is skipped, and the loop goes on with the next index.
                    Log.e(TAG, "cant read entry for index: "+i);
                }
            }
        }

        this.onStreamInfoUpdatedListener.onPlaylistLoaded(playlist);
    }

    public interface OnStreamInfoUpdatedListener {
        public void onPlaylistLoaded(Map<String, PlaylistEntry> currentPlayLists);
    }

    public static class PlaylistEntry {

        public String streamKey;
        public String title;
        public String artist;
        public String coverURL;
        public String start;

        public PlaylistEntry(String streamKey, String title, String artist, String coverURL, String start) {
            this.streamKey = streamKey;
            this.title = title;
            this.artist = artist;
            this.coverURL = coverURL;
            this.start = start;
        }

        @Override
        public boolean equals(Object o) {
            if(!(o instanceof PlaylistEntry)) {
                return false;
            }

            if(o == this) {
                return true;
            }

            PlaylistEntry entry = (PlaylistEntry) o;

            // Equality uses only streamKey, the same value as the map key above.
            return new EqualsBuilder().append(this.streamKey, entry.streamKey).isEquals();
        }

        @Override
        public int hashCode() {
            // HashCodeBuilder needs odd seed and multiplier values; hashing only streamKey keeps
            // this consistent with equals.
            return new HashCodeBuilder(11, 31).append(streamKey).toHashCode();
        }

        @Override
        public String toString() {
            return "[" + streamKey + "] " + artist + ": " + title;
        }
    }
}
