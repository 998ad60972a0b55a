/*
 * Lists events read from the data manager under the "podcast_group"/"events" keys. Each tapped row
 * opens EventsDetailFragment through the activity's tab manager. The adapter and the listItems it
 * shows are created once in onCreate and then only cleared and refilled by displayNews. The
 * fragment registers for "events" refreshes while visible and unregisters when hidden, so refresh
 * callbacks reload the list only in that window.
 */
package com.pelrivo.android.saw.library.events.view;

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
import com.pelrivo.android.saw.library.data.TabConfigDataObject;
import com.pelrivo.android.saw.library.events.data.EventsDataObject;
import com.pelrivo.android.saw.library.listitem.ListItemType;
import com.pelrivo.android.saw.library.util.TrackingHelper;

import java.util.ArrayList;
import java.util.List;

public class EventsFragment extends Fragment implements DataManager.IDataListener<EventsDataObject>, FragmentDataReceiver {

    private static String TAG = EventsFragment.class.getName();
    /**
     * Owned by the adapter as well. It is refilled in place, never replaced, so the adapter keeps
     * seeing the current rows.
     */
    private List<IListItem> listItems;
    private ViewTypesListAdapter listAdapter;
    /**
     * Kept in the same order as listItems, so a clicked row index selects the matching event.
     */
    private List<EventsDataObject> eventsList;

    /**
     * forces the view with the data to be displayed
     */
    private void displayNews() {
        // Clearing first means a null result leaves an empty list rather than stale rows.
        listItems.clear();
        eventsList = Application.getDataManager().getData("podcast_group", "events", null, EventsDataObject.class);
        if(eventsList != null) {
            for (EventsDataObject newsDataObject : eventsList) {
                listItems.add(new EventsListItem(getActivity().getLayoutInflater(), newsDataObject));
            }
        }
        listAdapter.notifyDataSetChanged();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listItems = new ArrayList<>();
        // The view-type count is the number of SINGLE_ITEM_TYPE_LIST values; every EventsListItem
        // reports type 0.
        listAdapter = new ViewTypesListAdapter(ListItemType.SINGLE_ITEM_TYPE_LIST.values().length, listItems);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(ResourceIds.layout.fragment_events, container, false);
        // setup the list view
        ((ListView) view.findViewById(ResourceIds.id.list_view)).setAdapter(listAdapter);
        ((ListView) view.findViewById(ResourceIds.id.list_view)).setDivider(null);
        ((ListView) view.findViewById(ResourceIds.id.list_view)).setOnItemClickListener(onNewsClickListener);
        // displays news data
        displayNews();
        return view;
    }

    @Override
    public void onDataRefresh(String dataKey, final DataContainer<EventsDataObject> dataContainer) {
        // Without a view there is no list to update, and nothing can be posted to it.
        if(getView()==null){
            return;
        }
        // Posting runs the reload on the view's UI thread, where listItems and the adapter are
        // changed.
        getView().post(new Runnable() {
            @Override
            public void run() {
                // Reloads only for a NEW data state or while nothing is shown. A refresh in any
                // other state, with rows already listed, changes nothing.
                if(dataContainer!=null &&
                        (DataContainer.DataState.NEW.equals(dataContainer.getDataState()) ||
                                listItems.isEmpty())){
                    displayNews();
                }
            }
        });
    }

    @Override
    public void onVisibilityChange(boolean visible) {
        if (visible) {
            String tabId = ((MainActivityBase)getActivity()).getTabManagerHelper().tabManager.getCurrentTabName();
            // quotes are doubled so the tab id cannot break out of the SQL literal
            String escapedTabId = String.valueOf(tabId).replace("'", "''");
            List<TabConfigDataObject> tabConfigs = Application.getDataManager().getDataByRawQuery("db", "SELECT * FROM data WHERE typ='tabconfig' AND k1='"+escapedTabId+"'", TabConfigDataObject.class);
            // When several config rows match, the first is used.
            TabConfigDataObject tabConfigDataObject = tabConfigs.isEmpty() ? null : tabConfigs.get(0);
            // An empty title is used when no row matches.
            String tabTitle = tabConfigDataObject!=null?tabConfigDataObject.getTitle():"";
            TrackingHelper.getInstance(getContext()).trackScreen(getContext(), tabId, tabTitle);
            TrackingHelper.getInstance(getContext()).trackPageLoad1PlusX(getContext(),
                    "app-content", tabId);
            // Registering on each visible call pairs with the unregister below.
            Application.getDataManager().registerForData(this, "events", true);
            if (getView() != null) {
                // Reloads so a tab shown again picks up data that changed while it was hidden.
                displayNews();
            }

        } else {
            Application.getDataManager().unregisterForData(this, "events");
        }
    }


    AdapterView.OnItemClickListener onNewsClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {

            // The index is used directly, so it assumes the list view adds no header rows before
            // the events.
            EventsDataObject selected = eventsList.get(index);
            ((MainActivityBase) getActivity()).getTabManagerHelper().tabManager.show(EventsDetailFragment.class)
                    .setData(selected).commit();

        }
    };

}
