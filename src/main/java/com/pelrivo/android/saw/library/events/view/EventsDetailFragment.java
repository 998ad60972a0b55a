/*
 * Shows one event's title, details, image and date-time, and lets the user share the title and
 * details. The event arrives through onSetData, either before or after the view exists. Both
 * onCreateView and onSetData call displayNews, so whichever runs second fills the views. Becoming
 * visible with an event set sends screen and page-load tracking keyed on the event id.
 */
package com.pelrivo.android.saw.library.events.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.navigation.DataReceiver;
import app.navigation.FragmentDataReceiver;

import com.pelrivo.android.library.util.ShareHelper;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.activity.MainActivityBase;
import com.pelrivo.android.saw.library.events.data.EventsDataObject;
import com.pelrivo.android.saw.library.util.TrackingHelper;
import com.squareup.picasso.Picasso;

public class EventsDetailFragment extends Fragment implements DataReceiver, FragmentDataReceiver {

    private static String TAG = EventsDetailFragment.class.getName();
    /**
     * Set only by onSetData and null until then. Every use checks for null first.
     */
    private EventsDataObject eventDataObject;
    TextView title;
    TextView details;
    TextView dateTime;
    ImageView image;

    /**
     * forces the view with the given data
     */
    void displayNews() {
        // The check lets onCreateView run before any event has been supplied; the views then stay
        // as inflated.
        if (eventDataObject != null) {
            title.setText(eventDataObject.getTitle());
            details.setText(eventDataObject.getDetails());
            String imageUrl = eventDataObject.getImageUrl();
            // An empty URL is turned into null before loading. A null or non-empty URL is passed
            // on unchanged.
            Picasso.get().load(imageUrl != null && imageUrl.isEmpty() ? null : imageUrl).fit().into(image);
            dateTime.setText(eventDataObject.getDateTime());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(ResourceIds.layout.fragment_events_details, container, false);
        // The views must be bound before displayNews runs, because it writes into these fields.
        title = (TextView) view.findViewById(ResourceIds.id.events_details_title);
        details = (TextView) view.findViewById(ResourceIds.id.events_details_details);
        dateTime = (TextView) view.findViewById(ResourceIds.id.events_details_date_time);
        image = (ImageView) view.findViewById(ResourceIds.id.events_details_image);
        view.findViewById(ResourceIds.id.events_details_share_btn).setBackgroundResource(Application.getResourceHelper().getShareIcon());
        view.findViewById(ResourceIds.id.events_details_share_btn).setOnClickListener(onShareClick);
        // displays news data
        displayNews();
        return view;
    }

    @Override
    public void onSetData(Object... payloads) {
        // The first payload must be an EventsDataObject; EventsFragment passes the selected list
        // entry here.
        eventDataObject = (EventsDataObject) payloads[0];
        // only update the view, if it is already initialized
        if (getView() != null) {
            displayNews();
        }
    }

    @Override
    public void onVisibilityChange(boolean visible) {
        if (visible && eventDataObject != null) {
            // The screen name joins the current tab name and the event id, e.g. tab "events" and
            // id "42" give "events::detail::42".
            TrackingHelper.getInstance(getContext()).trackScreen(getContext(), ((MainActivityBase)getActivity()).getTabManagerHelper().tabManager.getCurrentTabName()+"::detail::"+eventDataObject.getId(), "");
            TrackingHelper.getInstance(getContext()).trackPageLoad1PlusX(getContext(),
                    "event-content", eventDataObject.getId());
        }
    }

    View.OnClickListener onShareClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The share click does nothing until onSetData has supplied an item.
            if (eventDataObject != null) {
                ShareHelper.shareIt(getActivity(), new ShareHelper.ShareDTO(eventDataObject.getTitle(), eventDataObject.getDetails()));
            }
        }
    };
}
