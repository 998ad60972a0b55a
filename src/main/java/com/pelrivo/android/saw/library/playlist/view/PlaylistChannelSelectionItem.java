/*
 * Draws one channel-name row whose background and optional top and bottom borders take the
 * foreground colour of the stream the Player currently holds. The colour lookup is guarded: a
 * missing resource helper, player, data object or key, or any exception, leaves the colour at 0.
 */
package com.pelrivo.android.saw.library.playlist.view;

import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelrivo.android.library.listitem.IListItem;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.mediaplayer.Player;

public class PlaylistChannelSelectionItem implements IListItem {
    private static final String TAG = PlaylistChannelSelectionItem.class.getSimpleName();
    private LayoutInflater inflater;
    private String title;
    private boolean showTopBorder;
    private boolean showBottomBorder;

    public PlaylistChannelSelectionItem(LayoutInflater inflater, String title, boolean showTopBorder, boolean showBottomBorder) {
        this.inflater = inflater;
        this.title = title;
        this.showTopBorder = showTopBorder;
        this.showBottomBorder = showBottomBorder;
    }

    @Override
    public View getView(View view, int position) {
        // A recycled row from the adapter is reused; only a null view is inflated.
        if (view == null) {
            view = inflater.inflate(ResourceIds.layout.listitem_playlist_channel_selection, null);
        }

        // 0 means no colour was found. The && chain stops at the first null, so getForegroundColor
        // only runs once a key exists.
        int color = 0;
        try {
            if(Application.getResourceHelper() != null
                    && Player.getInstance() != null
                    && Player.getInstance().dataObject() != null
                    && Player.getInstance().dataObject().getKey() != null) {
                color = Application.getResourceHelper().getForegroundColor(inflater.getContext(), Player.getInstance().dataObject().getKey());
            }
        }catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        // The background is replaced only for a non-zero colour, so a recycled row keeps whatever
        // background it had before.
        if(color != 0) {
            view.findViewById(ResourceIds.id.playlist_channel_selection_listitem_container).setBackgroundColor(color);
        }

        View topBorder = view.findViewById(ResourceIds.id.playlist_channel_selection_listitem_top_border);

        // The border is tinted even when the colour is 0, which as an ARGB int is fully
        // transparent. The cast requires the border's background to be a GradientDrawable.
        if (showTopBorder) {
            topBorder.setVisibility(View.VISIBLE);
            ((GradientDrawable) topBorder.getBackground()).setColor(color);
        } else {
            topBorder.setVisibility(View.GONE);
        }

        View bottomBorder = view.findViewById(ResourceIds.id.playlist_channel_selection_listitem_bottom_border);

        if (showBottomBorder) {
            bottomBorder.setVisibility(View.VISIBLE);
            ((GradientDrawable) bottomBorder.getBackground()).setColor(color);
        } else {
            bottomBorder.setVisibility(View.GONE);
        }

        ((TextView) view.findViewById(ResourceIds.id.playlist_channel_selection_listitem_channel)).setText(title);
        return view;
    }

    @Override
    public int getViewType() {
        return 0;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

}
