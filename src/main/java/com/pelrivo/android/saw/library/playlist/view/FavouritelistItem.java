/*
 * Shows one saved favourite as a list row with title, artist and a favourite icon whose selected
 * state follows isFavourite, and removes that favourite when the icon is tapped. The data object
 * and the owning PlaylistFavouriteFragment are fixed at construction, so a click always acts on
 * the entry this item was built for.
 */
package com.pelrivo.android.saw.library.playlist.view;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelrivo.android.library.listitem.IListItem;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.playlist.data.PlaylistDataObject;

public class FavouritelistItem implements IListItem {
    private LayoutInflater inflater;
    private PlaylistDataObject favouriteDataObject;
    private PlaylistFavouriteFragment parent;

    public FavouritelistItem(LayoutInflater inflater, PlaylistDataObject favouriteDataObject, PlaylistFavouriteFragment parent) {
        this.inflater = inflater;
        this.favouriteDataObject = favouriteDataObject;
        this.parent = parent;
    }

    @Override
    public View getView(View view, int position) {
        if (view == null) {
            // A recycled row passed in by the adapter is rebound in place; only a null view is
            // inflated, without a parent.
            view = inflater.inflate(ResourceIds.layout.listitem_favourite_song, null);
        }

        ((TextView) view.findViewById(ResourceIds.id.favourite_list_item_song_title)).setText(favouriteDataObject.getTitle());
        ((TextView) view.findViewById(ResourceIds.id.favourite_list_item_artist)).setText(favouriteDataObject.getArtist());
        (view.findViewById(ResourceIds.id.favourite_list_item_favourite)).setSelected(favouriteDataObject.isFavourite());
        (view.findViewById(ResourceIds.id.favourite_list_item_favourite)).setOnClickListener(onFavouriteClick);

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

    View.OnClickListener onFavouriteClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Deletes the entry from the "favourite" store, then has the fragment rebuild its list
            // so the removed row disappears.
            Application.getDataManager().deleteData("favourite", favouriteDataObject);
            parent.displayFavourites();
        }
    };

}
