/*
 * Feeds a RecyclerView with the stream list held by the data manager, one icon card per stream.
 * The list is filled on construction, then replaced and fully rebound whenever the data manager
 * reports new stream data. It is also rebound when the player starts or stops a live stream, so
 * the highlight follows the current stream. Binding loads a remote picture, or else a bundled
 * drawable named after the stream key. In fragment mode each row also shows the stream name and
 * starts playback on click, and the data listener is dropped once the adapter is detached.
 */
package com.pelrivo.android.saw.library.util;

import text.StringUtils;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pelrivo.android.library.data.DataContainer;
import com.pelrivo.android.library.data.DataManager;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.activity.MainActivity;
import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.android.saw.library.mediaplayer.data.PlayableDataObject;
import com.pelrivo.android.saw.library.mediaplayer.data.StreamDataObject;
import com.pelrivo.android.saw.library.mediaplayer.listener.interfaces.OnStreamStart;
import com.pelrivo.android.saw.library.mediaplayer.listener.interfaces.OnStreamStop;
import com.pelrivo.android.saw.library.mediaplayer.state.StreamType;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class StreamAdapter extends RecyclerView.Adapter<StreamIconViewHolder> implements OnStreamStart,
        OnStreamStop, DataManager.IDataListener<StreamDataObject> {

    private static final String TAG = StreamAdapter.class.getSimpleName();

    private LayoutInflater inflater;
    private List<StreamDataObject> streamList;
    /**
     * Chooses between the overview row layout, which gets a title and click-to-play, and the plain
     * icon row.
     */
    private boolean inFragment;

    public StreamAdapter(LayoutInflater inflater) {
        this(inflater, false);
    }

    public StreamAdapter(LayoutInflater inflater, boolean inFragment) {
        this.inflater = inflater;
        this.inFragment = inFragment;
        this.streamList = new ArrayList<>();
        // These player callbacks drive onStreamStart and onStreamStopped below, which rebind the
        // rows so the highlight moves with the playing stream.
        Player.getInstance().registerForStreamStart(this, null);
        Player.getInstance().registerForStreamStop(this, null);
        // The stream list starts with the data already held and is refreshed through onDataRefresh.
        streamList.addAll(Application.getDataManager().getData("stream", null, StreamDataObject.class));
        Application.getDataManager().registerForData(this, "stream", true);
    }

    @Override
    public void onBindViewHolder(final StreamIconViewHolder holder, final int position) {
        final Context context = inflater.getContext();
        // Builds a drawable name from the key, e.g. key Radio-One gives icon_stream_radio_one.
        // getIdentifier returns 0 when no such drawable exists, and the icon branch below checks
        // for that.
        String imageName = "icon_stream_" + streamList.get(position).getKey().toLowerCase().replace("-", "_");
        int resourceId = context.getResources().getIdentifier(imageName, "drawable", inflater.getContext().getPackageName());
        StreamDataObject currentStream = Application.getInstance().getCurrentStreamDataObject();
        // The current stream is matched by key, not by object identity. With no current stream,
        // every row takes the plain branch.
        if (currentStream != null && currentStream.getKey().equals(streamList.get(position).getKey())) {
            holder.cardView.setBackgroundResource(ResourceIds.drawable.stream_adapter_card_bg);
            holder.cardView.setClipToPadding(true);
        } else {
            // Both resets are needed because a recycled holder may still carry the highlight
            // background from an earlier position.
            holder.cardView.setBackgroundResource(0);
            holder.cardView.setCardBackgroundColor(Color.TRANSPARENT);
        }
        // A non-empty remote picture wins over the bundled drawable. The fallback icon only shows
        // as a placeholder while Picasso loads.
        if (StringUtils.isNotEmpty(streamList.get(position).getPlayerPic())) {
            String img_url = streamList.get(position).getPlayerPic();
            int resourceIdFallback = Application.getResourceHelper().getFallbackStreamIcon(context);
            // On the channel for which isSAW holds, icons are drawn through the rounding
            // transformation; otherwise they load unchanged.
            if (ChannelHelper.isSAW(context)) {
                Picasso.get()
                        .load(img_url)
                        .transform(new RoundedImageTransformation(0.06f))
                        .placeholder(resourceIdFallback)
                        .into(holder.icon);
            } else {
                Picasso.get()
                        .load(img_url)
                        .placeholder(resourceIdFallback)
                        .into(holder.icon);
            }
        } else if (resourceId != 0) {
            // Reached when there is no remote picture but a bundled drawable matched the key name.
            // With neither, no image is requested for this row.
            int resourceIdFallback = Application.getResourceHelper().getFallbackStreamIcon(context);
            if (ChannelHelper.isSAW(context)) {
                Picasso.get()
                        .load(resourceId)
                        .transform(new RoundedImageTransformation(0.06f))
                        .placeholder(resourceIdFallback)
                        .into(holder.icon);
            } else {
                Picasso.get()
                        .load(resourceId)
                        .placeholder(resourceIdFallback)
                        .into(holder.icon);
            }

        }
        // Only the overview layout gets a visible title and a click listener that plays the stream
        // at this position.
        if (inFragment) {
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(streamList.get(position).getName());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    streamList.get(position).play(inflater.getContext());
                }
            });
        }
    }

    @Override
    public StreamIconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row layout follows inFragment, the same flag that decides in onBindViewHolder
        // whether a title and click action are set.
        if (inFragment) {
            return new StreamIconViewHolder(inflater.inflate(ResourceIds.layout.listitem_stream_overview, parent, false));
        }
        return new StreamIconViewHolder(inflater.inflate(ResourceIds.layout.listitem_stream, parent, false));
    }

    @Override
    public int getItemCount() {
        return streamList.size();
    }

    public StreamDataObject getStreamAt(int position) {
        // With 3 streams, position 3 or more yields null instead of reading past the end of the
        // list.
        if(streamList.size() > position)
            return streamList.get(position);
        return null;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Stops data refreshes for a list that is no longer shown; the registration was made in
        // the constructor.
        Application.getDataManager().unregisterForData(this, "stream");
    }

    /**
     * The passed container is not used; the list is re-read from the data manager, replaced, and
     * every row is rebound. Both steps are posted to the UI thread because RecyclerView requires
     * adapter data and its change notifications to happen there.
     */
    @Override
    public void onDataRefresh(String type, DataContainer<StreamDataObject> streams) {
        ((MainActivity) inflater.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                streamList.clear();
                streamList.addAll(Application.getDataManager().getData("stream", null, StreamDataObject.class));
                notifyDataSetChanged();
            }
        });

    }

    @Override
    public void onStreamStart(PlayableDataObject data) {
        // Other stream types leave the list untouched. For live ones, every row is rebound so the
        // highlight moves to the new current stream.
        if (data.type() == StreamType.LIVE) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void onStreamStopped(PlayableDataObject data, boolean completed) {
        // Same rule on stop, so the highlight is updated when a live stream ends.
        if (data.type() == StreamType.LIVE) {
            notifyDataSetChanged();
        }
    }
}
