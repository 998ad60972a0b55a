/*
 * Lists seven days from DateProvider as dates to pick for a channel's playlist, and opens
 * PlaylistDayFragment for the day that is tapped. onSetData supplies the channel title and name.
 * The title goes to tracking, the name goes into the header, and both are passed on to the day
 * screen. The date rows are built only in onVisibilityChange, not in onCreateView, so the list
 * stays empty until the fragment is reported visible. A tapped row's position is used directly as
 * the DateProvider day offset, which matches because displayDates adds offsets 0 to 6 in order.
 */
package com.pelrivo.android.saw.library.playlist.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.navigation.DataReceiver;
import app.navigation.FragmentDataReceiver;

import text.StringUtils;
import datetime.DateProvider;

import com.pelrivo.android.library.adpater.ViewTypesListAdapter;
import com.pelrivo.android.library.listitem.IListItem;
import com.pelrivo.android.library.util.Log;
import com.pelrivo.android.saw.library.R;
import com.pelrivo.android.saw.library.activity.MainActivityBase;
import com.pelrivo.android.saw.library.listitem.ListItemType;
import com.pelrivo.android.saw.library.util.ChannelHelper;
import com.pelrivo.android.saw.library.util.TrackingHelper;

import java.util.ArrayList;
import java.util.List;

public class PlaylistFragment extends Fragment implements FragmentDataReceiver, DataReceiver {
	
	private static String TAG = PlaylistFragment.class.getCanonicalName();
	
	private ViewTypesListAdapter listAdapter;
	private List<IListItem> listItems;

	private String channelTitle;		//for tracking
	private String channelName;		//for header title

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
						
		listItems = new ArrayList<>();
		listAdapter = new ViewTypesListAdapter(
		        ListItemType.SINGLE_ITEM_TYPE_LIST.values().length,
		        listItems);
	}


	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The same ListView is looked up three times to attach the shared adapter, remove dividers
		// and set the date click handler.
		View view = inflater.inflate(R.layout.fragment_playlist, container, false);		
		((ListView) view.findViewById(R.id.list_view)).setAdapter(listAdapter);
		((ListView) view.findViewById(R.id.list_view)).setDivider(null);
		((ListView) view.findViewById(R.id.list_view)).setOnItemClickListener(onDateClicked());
		
		return view;
	}
		
	
	@Override
	public void onVisibilityChange(boolean visible) {
		// The activity check guards the MainActivityBase cast and the context use below once the
		// fragment is detached.
		if(visible && (null != this.getActivity())) {
            TrackingHelper.getInstance(this.getContext()).trackScreen(
                    this.getContext(),
                    ((MainActivityBase) this.getActivity()).getTabManagerHelper().tabManager.getCurrentTabName() + "::detail::date selection",
                    "Playlist - Datumsauswahl");

			// A failure while setting the header is only logged, so the date list and page-load
			// tracking still run.
			try {
				// The header is left unchanged when the name is empty or is the literal text
				// "null" in any letter case.
				if(StringUtils.isNotEmpty(channelName) && !("null".equalsIgnoreCase(channelName))) {
					((MainActivityBase) getActivity()).setHeaderTitle(
                            (ChannelHelper.isMusikWelt(this.getContext()) ? "Playlist - " : "")+channelName);
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
			
			displayDates();

            TrackingHelper.getInstance(this.getContext()).trackPageLoad1PlusX(
                    this.getContext(),
                    "playlist-content",
                    channelTitle);
		}
	}


	@Override
	public void onSetData(Object... data) {
		// The caller must pass at least two String values, title first and then name. Fewer values
		// throw ArrayIndexOutOfBoundsException, and non-String values throw ClassCastException.
		channelTitle = (String)data[0];
		channelName = (String)data[1];
	}


	private void displayDates() {
		
		listItems.clear();
		// For i from 0 to 6, DateProvider's day i is added, and the two flags mark the first row
		// (i == 0) and the last row (i == 6).
		for(int i = 0 ; i < 7; i++) {
			listItems.add(new PlaylistDateItem(this.getActivity().getLayoutInflater(), DateProvider.getInstance().getDay(i), i == 0, i == 6));
		}
		// The adapter is notified once, after all seven rows have been added.
		listAdapter.notifyDataSetChanged();				
	}
	
	
	private AdapterView.OnItemClickListener onDateClicked() {
        return new AdapterView.OnItemClickListener() {

			@Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                 // A click can arrive after the fragment has left its activity, and navigation is
                 // then skipped.
                 if (PlaylistFragment.this.getActivity() != null) {
                    ((MainActivityBase) PlaylistFragment.this.getActivity())
                            .getTabManagerHelper()
                            .tabManager
                            .show(
                                    PlaylistDayFragment.class)
                            .setData(DateProvider.getInstance().getDay(position), channelTitle, channelName).commit();
                }
            }
        };
	}
}
