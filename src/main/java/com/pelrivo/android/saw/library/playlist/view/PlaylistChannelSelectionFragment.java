/*
 * Lists the available radio streams and opens a PlaylistFragment for the one the user taps. The
 * rows are built only when the fragment becomes visible, from the "stream" data set, with one
 * PlaylistChannelSelectionItem per stream in the same order. Because of that order, a clicked
 * position indexes radioList directly. onCreate has to run before the other callbacks, since it
 * creates listItems and the adapter they use.
 */
package com.pelrivo.android.saw.library.playlist.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.navigation.FragmentDataReceiver;

import com.pelrivo.android.library.adpater.ViewTypesListAdapter;
import com.pelrivo.android.library.listitem.IListItem;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.activity.MainActivityBase;
import com.pelrivo.android.saw.library.listitem.ListItemType;
import com.pelrivo.android.saw.library.mediaplayer.data.StreamDataObject;
import com.pelrivo.android.saw.library.util.TrackingHelper;

import java.util.ArrayList;
import java.util.List;

public class PlaylistChannelSelectionFragment extends Fragment implements FragmentDataReceiver {
    private ViewTypesListAdapter listAdapter;
    private List<IListItem> listItems;

    /**
     * Kept from the last displayChannels call so the click listener can map a row position back to
     * its stream.
     */
    private List<StreamDataObject> radioList;

    private void displayChannels(){
        // Clearing first means each visibility change rebuilds the list instead of appending
        // duplicate rows.
        listItems.clear();

        radioList = Application.getDataManager().getData("stream", StreamDataObject.class);
        if(radioList != null && radioList.size() > 0) {
            for (int i = 0; i < radioList.size(); ++i) {
                // The first row gets a top border and the last row a bottom border; with a single
                // stream, that row gets both.
                listItems.add(new PlaylistChannelSelectionItem(getActivity().getLayoutInflater(), radioList.get(i).getName(), i == 0, i == radioList.size() - 1));
            }
        }

        listAdapter.notifyDataSetChanged();
    }

    private AdapterView.OnItemClickListener onChannelClicked() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Hands the shown PlaylistFragment the stream key, lower-cased and trimmed,
                // followed by the stream name. Clicks that arrive while the fragment is detached
                // from an activity are ignored.
                if(getActivity() != null) {
                    ((MainActivityBase) getActivity()).getTabManagerHelper().tabManager.show(PlaylistFragment.class)
                            .setData(radioList.get(position).getKey().toLowerCase().trim(), radioList.get(position).getName())
                            .commit();
                }
            }
        };
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listItems = new ArrayList<>();
        // The adapter is sized for every ListItemType.SINGLE_ITEM_TYPE_LIST value and shares
        // listItems, so later edits to that list appear after notifyDataSetChanged.
        listAdapter = new ViewTypesListAdapter(ListItemType.SINGLE_ITEM_TYPE_LIST.values().length, listItems);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIds.layout.fragment_playlist_channel_selection, container, false);

        ((ListView) view.findViewById(ResourceIds.id.list_view)).setAdapter(listAdapter);
        ((ListView) view.findViewById(ResourceIds.id.list_view)).setDivider(null);
        ((ListView) view.findViewById(ResourceIds.id.list_view)).setOnItemClickListener(onChannelClicked());

        return view;
    }

    @Override
    public void onVisibilityChange(boolean isVisible) {
        if(isVisible && getActivity() != null) {
            TrackingHelper.getInstance(getContext()).trackScreen(getContext(), ((MainActivityBase)getActivity()).getTabManagerHelper().tabManager.getCurrentTabName() + "::detail" + "::station selection", "Playlist - Senderauswahl");
            displayChannels();

            TrackingHelper.getInstance(getContext()).trackPageLoad1PlusX(getContext(), "app-content", "playlist");
        }
    }
}
