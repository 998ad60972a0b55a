/*
 * Loads a channel list off the main thread and hands it to a media browser. doInBackground reads
 * channels either directly from the provider or from a JSON endpoint. onPostExecute turns them
 * into MediaBrowserCompat items, reports the channels to the Context's ChannelCallback and passes
 * the items to the listener. With no parent channel the task loads the top level; with one, it
 * loads that channel's sub-channels and reports them as its episodes.
 */
package com.pelrivo.automotiveutils.utils;

import app.model.Channel;
import app.stream.ChannelCallback;
import app.stream.ChannelProvider;
import media.BrowserService.ChannelListener2;
import model.ChannelDto;
import text.StringUtils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchChannelsTask extends AsyncTask<String, Integer, List<Channel>> {

    private final static String LOG_TAG = "FetchChannelsTask";

    private final Context context;
    private final ChannelProvider provider;
    private final ChannelCallback callback;
    private final ChannelListener2 listener;
    private final OkHttpClient client;
    /**
     * Parent channel whose children are loaded, or null for the top-level list. It also decides
     * which callback method deliverChannels calls.
     */
    private final Channel channel;

    public FetchChannelsTask(Context context, ChannelProvider provider,  ChannelListener2 listener) {
        this(context, provider, listener, null);
    }

    public FetchChannelsTask(
            Context context,
            ChannelProvider provider,
            ChannelListener2 listener,
            Channel channel) {
        this.context = context;
        this.provider = provider;
        this.listener = listener;
        // The context must implement ChannelCallback, otherwise this cast throws
        // ClassCastException while the task is being built.
        this.callback = (ChannelCallback) context;
        this.channel = channel;
        // Connects and reads give up after 3 seconds and writes after 5. A slow endpoint therefore
        // makes the fetch fail quickly and deliver no channels.
        client = new OkHttpClient.Builder()
                .connectTimeout(3000, TimeUnit.MILLISECONDS)
                .readTimeout(3000, TimeUnit.MILLISECONDS)
                .writeTimeout(5000, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * Builds one MediaItem per channel, in list order, with the channel id as media id. Title and
     * subtitle are set only when non-empty.
     */
    private List<MediaBrowserCompat.MediaItem> buildMediaItems(
            Context context,
            ChannelProvider provider,
            List<Channel> channels) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        for (Channel channel : channels) {
            MediaDescriptionCompat.Builder descriptionBuilder = new MediaDescriptionCompat.Builder()
                    .setMediaId(channel.id);
            if (StringUtils.isNotEmpty(channel.title)) {
                descriptionBuilder.setTitle(channel.title);
            }
            if (StringUtils.isNotEmpty(channel.subtitle)) {
                descriptionBuilder.setSubtitle(channel.subtitle);
            }

            // A non-empty iconName not starting with "http" is taken as a drawable name in the app
            // package and decoded to a bitmap. The lookup uses this.context's application context,
            // not the parameter. If no drawable matches, getIdentifier gives 0 and the item has no
            // icon.
            if(StringUtils.isNotEmpty(channel.iconName) && !channel.iconName.startsWith("http")){
                Context ctx = this.context.getApplicationContext();
                if(ctx!=null && ctx.getResources()!=null){
                    Resources res= ctx.getResources();
                    int resId = res.getIdentifier(channel.iconName, "drawable", ctx.getPackageName());
                    if(resId != 0){
                        Bitmap icon = BitmapFactory.decodeResource(res, resId);
                        descriptionBuilder.setIconBitmap(icon);
                    }
                }
            }
            else{
                // Empty or URL-style icon names go to the provider. A real URI is passed through
                // for the browser to load, while Uri.EMPTY means the provider supplies a bitmap
                // instead.
                Uri iconUri = provider.getIconUriForChannel(context, channel);
                if(iconUri.equals(Uri.EMPTY)){
                    Bitmap bitmap = provider.getBitmapForChannel(context, channel);
                    descriptionBuilder.setIconBitmap(bitmap);
                }else{
                    descriptionBuilder.setIconUri(iconUri);
                }
            }

            // Channels default to playable. Groups are switched to browsable, so the browser opens
            // them instead of playing them.
            int mediaFlag = MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;
            if (channel.isGroup) {
                Bundle extras;
                extras = new Bundle();
                // style 0 means default: browsable items as list (1), playable items as grid (2)
                if(channel.contentStyle == 0){
                    extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1);
                    extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 2);
                }
                else{
                    // Any non-zero style is applied to both browsable and playable children.
                    extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", channel.contentStyle);
                    extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", channel.contentStyle);
                }

                descriptionBuilder.setExtras(extras);
                mediaFlag = MediaBrowserCompat.MediaItem.FLAG_BROWSABLE;
            }

            MediaDescriptionCompat description = descriptionBuilder.build();
            MediaBrowserCompat.MediaItem mediaItem = new MediaBrowserCompat.MediaItem(description, mediaFlag);
            mediaItems.add(mediaItem);
        }

        return mediaItems;
    }

    private List<Channel> fetchStreamChannels(Context context, ChannelProvider provider) {
        Log.d(LOG_TAG, "getStreamChannels");
        // Without an endpoint URL the provider supplies channels locally, returning sub-channels
        // when a parent was given. The remote path below requests the same URL whether or not a
        // parent is set.
        final String urlStr = provider.getUrlForStreamChannels(context);
        if(StringUtils.isEmpty(urlStr)){
            return this.channel == null
                    ? provider.getChannels(context)
                    : provider.getSubChannels(context, this.channel);
        }
        final Request request = new Request.Builder()
                .url(urlStr)
                .build();
        try {
            final Response response = client.newCall(request).execute();
            // A failed HTTP status, an empty body, an empty "data" array or any IO or JSON error
            // all return null, which deliverChannels treats as no channels.
            if (!response.isSuccessful()) {
                return null;
            }
            String jsonStr = response.body().string();
            if (StringUtils.isEmpty(jsonStr)) {
                return null;
            }

            List<Channel> channels = new ArrayList<>();
            /**
             * Check if channels need custom serialization
             */
            if(provider.needCustomSerializationForChannels()){
                channels.addAll(provider.getChannelsFromResponse(jsonStr));
            }else{
                final JSONObject json = new JSONObject(jsonStr);
                if (json.has("data")) {
                    JSONArray array = json.getJSONArray("data");
                    if (array.length() <= 0) {
                        return null;
                    }

                    Gson gson = new Gson();
                    Type type = new TypeToken<List<ChannelDto>>() {
                    }.getType();
                    List<ChannelDto> values = gson.fromJson(array.toString(), type);
                    for (ChannelDto value : values) {
                        Channel channel = new Channel();
                        // The DTO id fills both id and key, and every remote channel is marked
                        // non-group, so all of them become playable items.
                        channel.id = channel.key = value.id;
                        channel.title = value.details.title;
                        channel.subtitle = value.details.subtitle;
                        channel.description = value.details.description;
                        channel.iconName = value.details.iconName;
                        channel.isGroup = false;
                        channels.add(channel);
                    }
                }
            }
            return channels;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected List<Channel> loadChannels(String... strings) {
        return fetchStreamChannels(context, provider);
    }

    /**
     * Runs on the main thread after doInBackground. When there are channels, the callback is told
     * first (onChannelsLoaded at top level, onEpisodesLoaded for a parent) and then the listener
     * receives the items. When there are none, the listener receives null and only a top-level
     * load reports onDone.
     */
    protected void deliverChannels(List<Channel> channels) {
        // AsyncTask's own onPostExecute is empty, so this call has no effect on the result.
        super.onPostExecute(channels);
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        if (channels != null && channels.size() > 0) {
            mediaItems.addAll(buildMediaItems(this.context, this.provider, channels));
            if (this.channel == null) {
                this.callback.onChannelsLoaded(channels);
            } else {
                this.callback.onEpisodesLoaded(this.channel.id, channels);
            }
            this.listener.onMediaItems(mediaItems);
        } else {
            this.listener.onMediaItems(null);
            if (this.channel == null) {
                this.callback.onDone();
            }
        }
    }

    @Override
    protected List<Channel> doInBackground(String... strings) {
        return loadChannels(strings);
    }

    @Override
    protected void onPostExecute(List<Channel> channels) {
        deliverChannels(channels);
    }
}
