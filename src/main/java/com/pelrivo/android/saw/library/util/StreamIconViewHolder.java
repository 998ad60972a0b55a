/*
 * Holds the icon, title and card views of one stream row. They are looked up by id once, when the
 * holder is created from whichever row layout the adapter inflated, so each bind reuses them.
 */
package com.pelrivo.android.saw.library.util;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrivo.android.saw.library.ResourceIds;

public class StreamIconViewHolder extends RecyclerView.ViewHolder {
    public ImageView icon;
    public TextView title;
    public CardView cardView;
    StreamIconViewHolder(View view) {
        super(view);
        icon = (ImageView) view.findViewById(ResourceIds.id.stream_listitem_icon);
        title = (TextView) view.findViewById(ResourceIds.id.stream_listitem_title);
        cardView = (CardView) view.findViewById(ResourceIds.id.stream_listitem_card);
    }
}
