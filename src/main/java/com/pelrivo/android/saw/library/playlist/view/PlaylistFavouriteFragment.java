/*
 * Shows the stored "favourite" playlist entries as a list, or an empty-list message when there are
 * none. onCreate builds the item list and its adapter once. onCreateView binds them to the
 * inflated ListView and fills the list. onVisibilityChange refills it each time the fragment
 * becomes visible and has a view, and reports the current tab to tracking. displayFavourites uses
 * listView and emptyList, which are assigned only in onCreateView, so it can run only after the
 * view exists.
 */
package com.pelrivo.android.saw.library.playlist.view;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.navigation.FragmentDataReceiver;

import com.pelrivo.android.library.adpater.ViewTypesListAdapter;
import com.pelrivo.android.library.listitem.IListItem;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.R;
import com.pelrivo.android.saw.library.activity.MainActivityBase;
import com.pelrivo.android.saw.library.listitem.ListItemType;
import com.pelrivo.android.saw.library.playlist.data.PlaylistDataObject;
import com.pelrivo.android.saw.library.util.TrackingHelper;

import java.util.ArrayList;
import java.util.List;

public class PlaylistFavouriteFragment extends Fragment implements FragmentDataReceiver {

	private static String TAG = PlaylistFavouriteFragment.class.getCanonicalName();

	private ViewTypesListAdapter listAdapter;
	private ListView listView;
	/**
	 * The adapter holds this same list instance, so it is changed in place and the adapter is
	 * notified rather than the list being replaced.
	 */
	private List<IListItem> listItems;
	private TextView emptyList;


    public void displayFavourites () {
        // Clearing first keeps repeated calls, such as one per visibility change, from piling up
        // duplicate rows.
        listItems.clear();

        Log.v(TAG, "displayFavourites - getting today's playlist");
        List<PlaylistDataObject> todaysPlaylistDataObjects = Application.getDataManager().getData("favourite", PlaylistDataObject.class);

        // A null result and an empty result both lead to the empty-list message.
        if (null != todaysPlaylistDataObjects && todaysPlaylistDataObjects.size() > 0 ) {
            listView.setVisibility(View.VISIBLE);
            emptyList.setVisibility(View.GONE);
            
            for(PlaylistDataObject dataObject : todaysPlaylistDataObjects) {
                // Each row is given this fragment as its third argument, alongside the inflater
                // and its data object.
                listItems.add(new FavouritelistItem(getActivity().getLayoutInflater(), dataObject, this));
            }
            listAdapter.notifyDataSetChanged();

        } else {
        	listView.setVisibility(View.GONE);
        	emptyList.setVisibility(View.VISIBLE);
        }
    }

	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		listItems = new ArrayList<IListItem>();
		// The adapter is told how many view types exist, taken as the count of values in the
		// ListItemType.SINGLE_ITEM_TYPE_LIST enum.
		listAdapter = new ViewTypesListAdapter(
		        ListItemType.SINGLE_ITEM_TYPE_LIST.values().length,
		        listItems);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_favourites, container, false);
		
		listView = (ListView) view.findViewById(R.id.list_view);
		emptyList = (TextView) view.findViewById(R.id.empty_list);
		listView.setAdapter(listAdapter);	
		listView.setDivider(null);
		
		// The list is filled here for the first display, because onVisibilityChange skips the
		// refill while getView() is still null.
		displayFavourites();
			
		return view;
	}
		
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}	
	
	@Override
	public void onVisibilityChange(boolean isVisible) {
		
		// getView() is null before onCreateView has returned, and displayFavourites would then
		// touch unassigned views.
		if (isVisible && (null != getView())) {
			displayFavourites();
		}

        // Tracking runs on every visible change, even when there is no view yet to refresh.
        if(isVisible) {
            String tabTag = ((MainActivityBase) getActivity()).getTabManagerHelper()
                    .tabManager.getCurrentTabName();
            // The title of the tab's config row, or an empty string when there is none.
            String tabTitle = ((MainActivityBase) getActivity()).getTabManagerHelper().getTabTitle(tabTag);
            TrackingHelper.getInstance(getContext()).trackScreen(getContext(), tabTag, tabTitle);
            TrackingHelper.getInstance(getContext()).trackPageLoad1PlusX(getContext(), "app-content", tabTag);
        }
	}

}
