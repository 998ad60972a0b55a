/*
 * Shows the entries the data manager holds for dataView as a list, adding an ad item after the
 * fifth entry, or after the last one when there are fewer than five. onCreateView creates the item
 * list and adapter. onResume and onVisibilityChange register with the data manager and rebuild the
 * list, while onStop and hiding unregister. Data callbacks are moved onto the UI thread and
 * rebuild the list only for new data or an empty list. Becoming visible also picks dataView from
 * the current tab name and reports the screen through TrackingHelper.
 */
package com.pelrivo.android.saw.library.traffic.view;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.navigation.FragmentDataReceiver;

import com.pelrivo.android.library.adpater.ViewTypesListAdapter;
import com.pelrivo.android.library.data.BaseDataObject;
import com.pelrivo.android.library.data.DataContainer;
import com.pelrivo.android.library.data.DataManager;
import com.pelrivo.android.library.listitem.IListItem;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.activity.MainActivityBase;
import com.pelrivo.android.saw.library.data.TabConfigDataObject;
import com.pelrivo.android.saw.library.listitem.AdlistListItem;
import com.pelrivo.android.saw.library.listitem.ListItemType;
import com.pelrivo.android.saw.library.traffic.data.TrafficDataObject;
import com.pelrivo.android.saw.library.util.ChannelHelper;
import com.pelrivo.android.saw.library.util.TrackingHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Traffic fragment for displaying all current traffic events
 */
public class TrafficFragment extends ListFragment implements DataManager.IDataListener<TrafficDataObject>, FragmentDataReceiver {

    private static final String TAG = TrafficFragment.class.getSimpleName();

    private ViewTypesListAdapter mListAdapter;
    private List<IListItem> mListItems;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Stays null until onVisibilityChange(true) sets it to "streaker" or "traffic", so an onResume
     * before that registers and queries with null.
     */
    private String dataView = null;

    @Override
    public void onListItemClick(ListView theListView, View theView, int thePosition, long theId) {

    }

    /**
     * Checks the data manager for possible data to be displayed;
     * presents a single list item if no traffic events are available.
     */
    private void displayTrafficList() {
        // Clears and refills the list the adapter was given in onCreateView, so mListItems must
        // already exist; onVisibilityChange therefore calls this only once getView() is non-null.
        mListItems.clear();
        List<TrafficDataObject> aTrafficDataObjects = Application.getDataManager().getData(dataView, TrafficDataObject.class);
        if (aTrafficDataObjects == null || aTrafficDataObjects.isEmpty()) {
            Log.i(TAG, "displayTrafficList: trafficDataObjects == null ");
            // The placeholder is the only row, so it draws both borders; unless the ChannelHelper
            // check is true, one ad item with flag false follows it.
            TrafficDataObject noData = new TrafficDataObject(new BaseDataObject());
            noData.setMessage("Keine Meldungen");
            mListItems.add(new TrafficListItem(getActivity().getLayoutInflater(), noData, true, true));
            if (!ChannelHelper.isEgoFM(getActivity()))
                mListItems.add(new AdlistListItem(getActivity(), false));
        } else {
            for (int i = 0; i < aTrafficDataObjects.size(); i++) {
                // add data items
                mListItems.add(new TrafficListItem(getActivity().getLayoutInflater(), aTrafficDataObjects.get(i), i == 0, i == aTrafficDataObjects.size() - 1));
                // check if add point after fire list items is needed
                if (!ChannelHelper.isEgoFM(getActivity())) {
                    // Places one ad item per list, after index 4, or after the last entry when
                    // there are fewer than five. With 8 entries the ad follows the 5th and gets
                    // true (size > 5). With 3 entries it follows the 3rd and gets false. With
                    // exactly 5, both conditions meet at index 4 and the flag is false.
                    if (i == 4 || (aTrafficDataObjects.size() < 5 && i == aTrafficDataObjects.size() - 1)) { // item bei index 4 (unterm 5. Element)
                        // add ad point item
                        mListItems.add(new AdlistListItem(getActivity(), aTrafficDataObjects.size() > 5));
                    }
                }
            }
        }
        // The adapter is told only after all rows are added, so one rebuild gives one refresh.
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Register for databases listen events
     *
     * @param shouldRegister boolean to switch register or unregister
     */
    private void registerForData(boolean shouldRegister) {
        Log.v(TAG, "registerForData - shouldRegister:" + shouldRegister + " dataView:" + dataView);
        if (shouldRegister) {
            Application.getDataManager().registerForData(this, dataView, true);
        } else {
            Application.getDataManager().unregisterForData(this, dataView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater theInflater, ViewGroup theContainer, Bundle theSavedInstanceState) {
        View aView = theInflater.inflate(ResourceIds.layout.fragment_traffic, theContainer, false);
        mListItems = new ArrayList<>();
        // The adapter gets the count of ListItemType.SINGLE_ITEM_TYPE_LIST values as its number of
        // view types. Later updates change mListItems in place rather than replacing it.
        mListAdapter = new ViewTypesListAdapter(ListItemType.SINGLE_ITEM_TYPE_LIST.values().length, mListItems);
        setListAdapter(mListAdapter);
        Log.v(TAG, "onCreateView");
        return aView;
    }

    @Override
    public void onDataRefresh(String dataName, final DataContainer<TrafficDataObject> data) {
        // Without an activity there is no UI thread to post to, so the update is dropped.
        if (getActivity() == null) {
            return;
        }
        // Rebuilds only when the container is marked NEW, or when nothing is shown yet, for
        // example after hiding cleared the list; unchanged data causes no redraw.
        getActivity().runOnUiThread(() -> {
            if ((data != null && DataContainer.DataState.NEW.equals(data.getDataState()))
                    || (mListItems != null && mListItems.isEmpty()))
                displayTrafficList();
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers for dataView, then draws what the data manager already holds without waiting
        // for a callback.
        registerForData(true);
        displayTrafficList();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onResume.
        registerForData(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // no divider between list items
        getListView().setDividerHeight(0);
        getListView().setDivider(null);
    }

    @Override
    public void onVisibilityChange(boolean isVisible) {
        Log.v(TAG, "onVisibilityChange - isVisible:" + isVisible);
        if(isVisible){
            // Casts the host to MainActivityBase. A current tab named "streaker" keeps that name
            // as dataView, and any other tab maps to "traffic".
            MainActivityBase activity = (MainActivityBase) getActivity();
            String currentKey = activity.getTabManagerHelper().tabManager.getCurrentTabName();
            dataView = currentKey.equals("streaker") ? "streaker" : "traffic";
            // check if view already created
            if (getView() != null) {
                registerForData(true);
                displayTrafficList();
            }
            List<TabConfigDataObject> currentTab = Application.getDataManager().getDataByRawQuery("db", "SELECT * FROM data WHERE typ='tabconfig' AND k1='" + currentKey + "'", TabConfigDataObject.class);
            // With no matching tab config row the section is empty.
            String currentSection = !currentTab.isEmpty() ? currentTab.get(0).getTitle() : "";

            // Tracking runs on every show, even when the view is not created yet and no list is
            // drawn.
            TrackingHelper.getInstance(getContext()).trackScreen(getContext(), dataView, currentSection);
            TrackingHelper.getInstance(getContext()).trackPageLoad1PlusX(getContext(), "app-content", dataView);
        } else {
            // Hiding empties the list, so the next onDataRefresh rebuilds whatever its data state.
            mListItems.clear();
            registerForData(false);
        }
    }
}
