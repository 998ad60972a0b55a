/*
 * Builds one list row for an event: title, details, optional image, date-time and a share button.
 * EventsFragment creates one instance per event and hands it to its adapter. The adapter calls
 * getView with a recycled or null view, and the row is fully rewritten each time. The inflater
 * also provides the activity used for sharing.
 */
package com.pelrivo.android.saw.library.events.view;

import text.StringUtils;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrivo.android.library.listitem.IListItem;
import com.pelrivo.android.library.util.ShareHelper;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.activity.MainActivityBase;
import com.pelrivo.android.saw.library.events.data.EventsDataObject;
import com.squareup.picasso.Picasso;

public class EventsListItem implements IListItem {

    private LayoutInflater inflater;
    private EventsDataObject eventDataObject;

    public EventsListItem(LayoutInflater inflater, EventsDataObject eventDataObject) {
        this.inflater = inflater;
        this.eventDataObject = eventDataObject;
    }

    @Override
    public int getViewType() {
        // One view type only, which matches the type count given to the adapter.
        return 0;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public View getView(View convertView, int position) {
        if(convertView == null) {
            // A null parent is passed, so the row is inflated without a parent's layout
            // parameters.
            convertView = inflater.inflate(ResourceIds.layout.listitem_events, null);
        }
        ((TextView) convertView.findViewById(ResourceIds.id.events_listitem_title)).setText(eventDataObject.getTitle());
        ((TextView) convertView.findViewById(ResourceIds.id.events_listitem_details)).setText(eventDataObject.getDetails());
        // Rows without an image URL hide the image view, and no load starts for them.
        convertView.findViewById(ResourceIds.id.events_listitem_image).setVisibility(StringUtils.isNotEmpty(eventDataObject.getImageUrl()) ? View.VISIBLE : View.GONE);
        if(StringUtils.isNotEmpty(eventDataObject.getImageUrl())){
           // The fallback drawable is shown while the image loads and again if it fails.
           Picasso.get().load(eventDataObject.getImageUrl())
                    .placeholder(ResourceIds.drawable.fallback_events_image)
                    .error(ResourceIds.drawable.fallback_events_image)
                    .fit()
                    .into((ImageView)convertView.findViewById(ResourceIds.id.events_listitem_image));
        }
        convertView.findViewById(ResourceIds.id.events_listitem_date_time).setBackgroundResource(Application.getResourceHelper().getDateTimeIcon());
        convertView.findViewById(ResourceIds.id.events_listitem_share_btn).setBackgroundResource(Application.getResourceHelper().getShareIcon());
        ((TextView) convertView.findViewById(ResourceIds.id.events_listitem_date_time)).setText(eventDataObject.getDateTime());
        // Each row's listener is reset on every call, so a recycled view shares this item's event
        // rather than the one it showed before.
        convertView.findViewById(ResourceIds.id.events_listitem_share_btn).setOnClickListener(onShareClick);
        return convertView;
    }

    View.OnClickListener onShareClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cast needs the inflater to come from a MainActivityBase; EventsFragment passes
            // the activity's own inflater.
            ShareHelper.shareIt((MainActivityBase)inflater.getContext(), new ShareHelper.ShareDTO(eventDataObject.getTitle(), eventDataObject.getDetails()));
        }
    };
}
