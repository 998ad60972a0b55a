/*
 * Draws one date row that shows day and date texts, which the Date helpers format from a
 * DateProvider. Like the channel rows, its background and optional borders use the foreground
 * colour of the Player's current stream key. The colour falls back to 0 whenever the helper,
 * player, data object or key is missing, or the lookup throws.
 */
package com.pelrivo.android.saw.library.playlist.view;

import datetime.DateProvider;

import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelrivo.android.library.listitem.IListItem;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.android.saw.library.util.Date;

public class PlaylistDateItem implements IListItem {
    private static final String TAG = PlaylistDateItem.class.getSimpleName();
    private LayoutInflater inflater;
    private DateProvider date;
    private boolean showTopBorder;
    private boolean showBottomBorder;

    public PlaylistDateItem(LayoutInflater inflater, DateProvider date, boolean showTopBorder, boolean showBottomBorder) {
        this.inflater = inflater;
        this.date = date;
        this.showTopBorder = showTopBorder;
        this.showBottomBorder = showBottomBorder;
    }

    @Override
    public View getView(View view, int position) {
        // Only a null view is inflated; a recycled row is rebound in place, and both texts are set
        // again on every call.
        if (view == null) {
            view = inflater.inflate(ResourceIds.layout.listitem_playlist_date, null);
        }

        // The colour stays 0 unless every object in the chain exists and getForegroundColor
        // returns normally. A thrown exception is logged and drawing continues.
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

        // A zero colour leaves the container's existing background untouched, including one left
        // on a recycled row.
        if(color != 0) {
            view.findViewById(ResourceIds.id.playlist_date_listitem_container).setBackgroundColor(color);
        }

        View topBorder = view.findViewById(ResourceIds.id.playlist_date_listitem_top_border);

        // Visible borders get the same colour, so a zero colour gives a transparent border. The
        // background has to be a GradientDrawable for the cast to succeed.
        if (showTopBorder) {
            topBorder.setVisibility(View.VISIBLE);
            ((GradientDrawable) topBorder.getBackground()).setColor(color);
        } else {
            topBorder.setVisibility(View.GONE);
        }

        View bottomBorder = view.findViewById(ResourceIds.id.playlist_date_listitem_bottom_border);

        if (showBottomBorder) {
            bottomBorder.setVisibility(View.VISIBLE);
            ((GradientDrawable) bottomBorder.getBackground()).setColor(color);
        } else {
            bottomBorder.setVisibility(View.GONE);
        }

        ((TextView) view.findViewById(ResourceIds.id.playlist_date_listitem_day)).setText(Date.getFormattedDayForPlaylistDaySwitcher(date));
        ((TextView) view.findViewById(ResourceIds.id.playlist_date_listitem_date)).setText(Date.getFormattedTimeForPlaylistDaySwitcher(date));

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
