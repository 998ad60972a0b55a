/*
 * Shows the "stream" data objects from the app's DataManager in a three-column grid and tracks the
 * screen when the tab becomes visible. The fragment listens for "stream" data only between
 * onResume and onPause, and it reloads the whole list on resume and on qualifying refresh
 * callbacks. onCreate must run before onCreateView, and both before onResume, because
 * displayRadioStreams needs the list and the adapter to exist.
 */
package com.pelrivo.android.saw.library.radio.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.navigation.FragmentDataReceiver;

import com.pelrivo.android.library.data.DataContainer;
import com.pelrivo.android.library.data.DataManager;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.activity.MainActivityBase;
import com.pelrivo.android.saw.library.data.TabConfigDataObject;
import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.android.saw.library.mediaplayer.data.StreamDataObject;
import com.pelrivo.android.saw.library.util.ChannelHelper;
import com.pelrivo.android.saw.library.util.StreamAdapter;
import com.pelrivo.android.saw.library.util.TrackingHelper;

import java.util.ArrayList;
import java.util.List;

public class RadioFragment extends Fragment implements DataManager.IDataListener<StreamDataObject>, FragmentDataReceiver {

	private List<StreamDataObject> radioList;
	private StreamAdapter adapter;

	/**
	 * Replaces the list contents rather than merging, so streams that are no longer in the data
	 * manager drop out, then tells the adapter to redraw.
	 */
	private void displayRadioStreams() {
		radioList.clear();
		radioList.addAll(Application.getDataManager().getData("stream", StreamDataObject.class));
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		radioList = new ArrayList<>();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		final View layout = inflater.inflate(ResourceIds.layout.fragment_radio, container, false);
		adapter = new StreamAdapter(getActivity().getLayoutInflater(), true);

		RecyclerView listView = (RecyclerView) layout.findViewById(ResourceIds.id.radio_recycle_view);
		// The title and the divider are hidden when ChannelHelper.isMusikWelt returns true and
		// shown otherwise.
		layout.findViewById(ResourceIds.id.radio_title).setVisibility(ChannelHelper.isMusikWelt(getActivity()) ? View.GONE : View.VISIBLE);
		layout.findViewById(ResourceIds.id.radio_divider).setVisibility(ChannelHelper.isMusikWelt(getActivity()) ? View.GONE : View.VISIBLE);
		listView.setAdapter(adapter);
		final GridLayoutManager gridLayoutMan = new GridLayoutManager(getContext(), 3);
		listView.setLayoutManager(gridLayoutMan);

		return layout;
	}

	@Override
	public void onDataRefresh(final String dataKey, final DataContainer<StreamDataObject> dataContainer) {
		// A refresh can arrive after the view is destroyed; it is dropped then, since there is
		// nothing to post to.
		if (getView() == null) {
			return;
		}

		// Posting to the view's queue moves the reload onto the UI thread, where the list and the
		// adapter can be touched.
		getView().post(new Runnable() {
			@Override
			public void run() {
				if (dataContainer != null) {
					// A null container is ignored. A refresh that is not NEW reloads only when
					// nothing is shown yet: with 5 streams listed it is skipped, but with an empty
					// list it fills the grid.
					if (DataContainer.DataState.NEW.equals(dataContainer.getDataState()) || radioList.isEmpty()) {
						 displayRadioStreams();
					}
				}
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		Application.getDataManager().unregisterForData(this, "stream");
	}

	@Override
	public void onResume() {
		super.onResume();
		// The immediate display fills the grid from current data without waiting for the first
		// callback.
		Application.getDataManager().registerForData(this, "stream", true);
		displayRadioStreams();
	}

	@Override
	public void onVisibilityChange(boolean isVisibleToUser) {
		// This runs on every visibility change, hidden or shown, but only for that channel check
		// and while the player holds a data object.
		if (getActivity() != null && ChannelHelper.isMusikWelt(getActivity()) && Player.getInstance().dataObject() != null) {
			((MainActivityBase)getActivity()).updateLayout(Player.getInstance().dataObject().getKey());
		}

		if (isVisibleToUser) {
			String tabType = ((MainActivityBase)getActivity()).getTabManagerHelper().tabManager.getCurrentTabName();
			// single quotes are doubled so the key stays inside the SQL string literal
			List<TabConfigDataObject> tabConfigs = Application.getDataManager().getDataByRawQuery("db", "SELECT * FROM " +
					"data" + " WHERE typ='tabconfig' AND k1='" + String.valueOf(tabType).replace("'", "''") + "'", TabConfigDataObject.class);
			// The first matching tab config supplies the title; no match leaves the tracked title
			// empty.
			TabConfigDataObject currentConfig = tabConfigs.isEmpty() ? null : tabConfigs.get(0);
			String tabTitle = (currentConfig != null) ? currentConfig.getTitle() : "";
			TrackingHelper.getInstance(getContext()).trackScreen(getContext(), tabType, tabTitle);
			TrackingHelper.getInstance(getContext()).trackPageLoad1PlusX(getContext(), "app-content", "streams");
		}
	}
}
