/*
 * Renders one song row of a playlist, showing its title, artist and start time, with optional top
 * and bottom borders. getView reuses a recycled row when it carries a view holder as its tag, and
 * otherwise inflates a new row and tags it. The row and border colour is the foreground colour
 * that the resource helper returns for the key of the player's current data object. When that
 * lookup cannot run or throws, the colour stays 0 and the row background is not set.
 */
package com.pelrivo.android.saw.library.playlist.view;

import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelrivo.android.library.listitem.IListItem;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.R;
import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.android.saw.library.playlist.data.PlaylistDataObject;

public class PlaylistItem implements IListItem {
    private static final String TAG = PlaylistItem.class.getSimpleName();
    private PlaylistDataObject playlistDataObject;
    private LayoutInflater inflater;
    private boolean showTopBorder,showBottomBorder;

    public PlaylistItem(LayoutInflater inflater, PlaylistDataObject ad, boolean showTopBorder, boolean showBottomBorder) {
        this.inflater = inflater;
        this.playlistDataObject = ad;

        this.showTopBorder=showTopBorder;
        this.showBottomBorder=showBottomBorder;
    }

    @Override
    public View getView(View convertView, int position) {

        PlaylistViewHolder holder;

        // A recycled view without a tag was not built by this class, so it is replaced by a fresh
        // inflation instead of being cast.
        if(null != convertView && null != convertView.getTag()) {

            holder = (PlaylistViewHolder) convertView.getTag();

        } else {

            // The row is inflated without a parent, and the adapter's ListView attaches it.
            convertView = inflater.inflate(R.layout.listitem_playlist_song, null);

            holder = new PlaylistViewHolder();
            holder.tv_songTitle = (TextView)convertView.findViewById(R.id.playlist_item_song_title);
            holder.tv_artist = (TextView)convertView.findViewById(R.id.playlist_item_artist);
            holder.tv_time = (TextView)convertView.findViewById(R.id.playlist_item_time);

            convertView.setTag(holder);
        }

        // 0 stands for "no colour found" and is checked before the background is set.
        int listItemColor=0;
        try {
            // Each link is checked in turn, so a missing helper, player, data object or key leaves
            // the colour at 0 instead of throwing.
            if (Application.getResourceHelper() != null &&
                    Player.getInstance() != null &&
                    Player.getInstance().dataObject() != null &&
                    Player.getInstance().dataObject().getKey() != null)
                listItemColor = Application.getResourceHelper()
                        .getForegroundColor(inflater.getContext(), Player.getInstance().dataObject().getKey());
        }catch (Exception e){
            // Any exception from the colour lookup is logged, and the row is drawn with the colour
            // still 0.
            Log.e(TAG, e.getMessage());
        }

        if(listItemColor != 0) {
            convertView.findViewById(R.id.playlist_song_listitem_container).setBackgroundColor(listItemColor);
        }

        View topBorder= convertView.findViewById(R.id.playlist_song_listitem_top_border);
        if(showTopBorder){
            topBorder.setVisibility(View.VISIBLE);
            ((GradientDrawable)topBorder.getBackground()).setColor(listItemColor);
        }else{
            topBorder.setVisibility(View.GONE);
        }

        View bottomBorder= convertView.findViewById(R.id.playlist_song_listitem_bottom_border);
        if(showBottomBorder){
            bottomBorder.setVisibility(View.VISIBLE);
            ((GradientDrawable)bottomBorder.getBackground()).setColor(listItemColor);
        }else{
            bottomBorder.setVisibility(View.GONE);
        }

        holder.tv_songTitle.setText(playlistDataObject.getTitle());
        holder.tv_artist.setText(playlistDataObject.getArtist());
        holder.tv_time.setText(playlistDataObject.getStart());


        return convertView;
    }


    @Override
    public int getViewType() {
        // Every row reports view type 0, the only type this item uses.
        return 0;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * The holder caches the three text views, so a reused row skips the findViewById lookups.
     */
    public class PlaylistViewHolder {
        TextView tv_songTitle;
        TextView tv_artist;
        TextView tv_time;
    }

}
