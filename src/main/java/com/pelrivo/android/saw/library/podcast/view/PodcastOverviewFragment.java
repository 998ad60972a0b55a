/*
 * Lists the podcasts of the podcast group and opens a podcast's detail page when a row is tapped.
 * The adapter and its backing row list are created once in onCreate and outlive view re-creation;
 * onCreateView attaches them to the ListView. While resumed, the fragment is registered with the
 * data manager for the group and rebuilds its rows on resume and when a refresh brings new data.
 * It unregisters on pause. Visibility changes report the current tab to tracking.
 */
package com.pelrivo.android.saw.library.podcast.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.navigation.FragmentDataReceiver;

import com.pelrivo.android.library.adpater.ViewTypesListAdapter;
import com.pelrivo.android.library.data.DataContainer;
import com.pelrivo.android.library.data.DataManager;
import com.pelrivo.android.library.listitem.IListItem;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.activity.MainActivityBase;
import com.pelrivo.android.saw.library.listitem.ListItemType;
import com.pelrivo.android.saw.library.mediaplayer.data.PodcastDataObject;
import com.pelrivo.android.saw.library.util.TrackingHelper;

import java.util.ArrayList;
import java.util.List;

public class PodcastOverviewFragment extends Fragment implements DataManager.IDataListener<PodcastDataObject>, FragmentDataReceiver {

	private static String TAG = "PodcastOverviewFragment";

	/**
	 * The adapter's backing list; rows are cleared and re-added in place, and then the adapter is
	 * notified.
	 */
	private List<IListItem> listItems;
	private ViewTypesListAdapter listAdapter;
	/**
	 * Kept in the same order as listItems, so a clicked position maps straight to its podcast.
	 */
	private List<PodcastDataObject> podcastList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		listItems = new ArrayList<IListItem>();
		listAdapter = new ViewTypesListAdapter(ListItemType.SINGLE_ITEM_TYPE_LIST.values().length, listItems);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(ResourceIds.layout.fragment_podcast_overview, container, false);
		podcastList = Application.getDataManager().getData("podcast_group", "podcast_group", null, PodcastDataObject.class);
		
		((ListView) view.findViewById(ResourceIds.id.list_view)).setAdapter(listAdapter);
		((ListView) view.findViewById(ResourceIds.id.list_view)).setDivider(null);
		((ListView) view.findViewById(ResourceIds.id.list_view)).setOnItemClickListener(onPodcastClickListener);
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pairs with the unregister in onPause, so refreshes only arrive while the fragment is
		// resumed.
		Application.getDataManager().registerForData(this, "podcast_group", true);
		displayPodcasts();
	}

	@Override
	public void onPause() {
		super.onPause();
		Application.getDataManager().unregisterForData(this, "podcast_group");
	}
	
	@Override
	public void onVisibilityChange(boolean isVisible) {
		if (isVisible){
			String tabKey = ((MainActivityBase) getActivity()).getTabManagerHelper().tabManager.getCurrentTabName();
			// The title of the first matching configuration row, or an empty string when there is none.
			String tabTitle = ((MainActivityBase) getActivity()).getTabManagerHelper().getTabTitle(tabKey);
			
			TrackingHelper.getInstance(getContext()).trackScreen(getContext(), tabKey, tabTitle);
			TrackingHelper.getInstance(getContext()).trackPageLoad1PlusX(getContext(), "app-content", "podcasts");
		}
	}

	@Override
	public void onDataRefresh(final String group, final DataContainer<PodcastDataObject> container) {
		// A refresh can arrive after the view is gone, and then there is nothing to post to.
		// Posting runs the rebuild on the view's message queue, the UI thread.
		if (getView() == null) {
			return;
		}
		getView().post(new Runnable() {
			@Override
			public void run() {
				// Rebuilds only for data marked NEW or when no rows exist yet; other states keep
				// the current rows.
				if (container != null && (DataContainer.DataState.NEW.equals(container.getDataState()) || listItems.isEmpty())) {
					displayPodcasts();
				}
			}
		});
	}
	
	private void displayPodcasts() {
		listItems.clear();
		
		podcastList = Application.getDataManager().getData("podcast_group", "podcast_group", null, PodcastDataObject.class);
		if (podcastList != null) {
			for (int i = 0; i < podcastList.size(); i++) {				
				// The first row gets the top border and the last row the bottom border. With three
				// podcasts, row 0 has only the top, row 2 only the bottom and row 1 neither; a
				// single podcast gets both.
				listItems.add(new PodcastListItem(getActivity().getLayoutInflater(), podcastList.get(i),  (i == 0), (i == podcastList.size() - 1 ? true : false)));
			}
		}
		listAdapter.notifyDataSetChanged();
	}
	
	AdapterView.OnItemClickListener onPodcastClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes podcastList directly, which relies on one row per podcast in
            // the same order.
            PodcastDataObject podcastDO = podcastList.get(position);
			((MainActivityBase)getActivity()).getTabManagerHelper().tabManager.show(PodcastDetailFragment.class)
	        			.setData(podcastDO)
	        			.commit();
        }
    };
}
