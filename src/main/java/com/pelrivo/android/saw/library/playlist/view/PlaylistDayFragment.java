/*
 * Shows one day's playlist for one channel, with a spinner while loading, favourite marks and ad
 * rows between songs. The host passes the date, channel title and channel name through onSetData.
 * requestPlaylistData then builds the URL from config and starts the request through RequestMain.
 * onEvent takes PlaylistEvents from the default EventBus, which this fragment joins only while
 * visible, and uses only those for currentDate. A null response ends in an error dialog; otherwise
 * displayPlaylistForPast rebuilds the rows on the UI thread and finishUpdate swaps the spinner for
 * the list.
 */
package com.pelrivo.android.saw.library.playlist.view;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import app.navigation.DataReceiver;
import app.navigation.FragmentDataReceiver;

import text.StringUtils;
import de.greenrobot.event.EventBus;
import datetime.DateProvider;

import com.pelrivo.android.library.adpater.ViewTypesListAdapter;
import com.pelrivo.android.library.data.ConfigDataObject;
import com.pelrivo.android.library.listitem.IListItem;
import com.pelrivo.android.library.util.DataHelper;
import com.pelrivo.android.library.util.DialogHelper;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.activity.MainActivityBase;
import com.pelrivo.android.saw.library.listitem.AdlistListItem;
import com.pelrivo.android.saw.library.listitem.ListItemType;
import com.pelrivo.android.saw.library.playlist.data.PlaylistDataObject;
import com.pelrivo.android.saw.library.util.ChannelHelper;
import com.pelrivo.android.saw.library.util.Date;
import com.pelrivo.android.saw.library.util.TrackingHelper;
import com.pelrivo.android.saw.library.util.requests.RequestMain;
import com.pelrivo.android.saw.library.util.requests.playlist.event.PlaylistEvent;
import com.pelrivo.android.saw.library.util.requests.playlist.response.PlaylistDataResponse;

import java.util.ArrayList;
import java.util.List;

public class PlaylistDayFragment extends Fragment implements DataReceiver, FragmentDataReceiver {
    private static String TAG = PlaylistDayFragment.class.getName();
    private DateProvider currentDate;
    private String channelName;
    private String channelTitle;

    private ViewTypesListAdapter listAdapter;
    private List<IListItem> listItems;
    private ListView listView;

    private ProgressBar progressBar;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listItems = new ArrayList<>();
        listAdapter = new ViewTypesListAdapter(ListItemType.SINGLE_ITEM_TYPE_LIST.values().length, listItems);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIds.layout.fragment_playlist_day, container, false);

        listView = (ListView) view.findViewById(ResourceIds.id.list_view);
        listView.setAdapter(listAdapter);
        listView.setDivider(null);

        return view;
    }

    public void onEvent(final PlaylistEvent playlistEvent) {
        // currentDate has to be set before events arrive, because it is compared first. Events for
        // other dates are dropped, so a response for another day cannot overwrite this list.
        if(currentDate.equals(playlistEvent.requestDate)) {
            Log.v(TAG, "onEvent - requestDate: " + playlistEvent.requestDate);
            if(playlistEvent.playlistResponse == null) {
                showError();
            } else {
                displayPlaylistForPast(playlistEvent.playlistResponse.getData());
            }
        }

    }

    @Override
    public void onSetData(Object...data) {
        // The array order is fixed: date, then channel title, then channel name. The title goes
        // with the request and with page-load tracking; the name is used for the header and for
        // screen tracking.
        currentDate = (DateProvider) data[0];
        channelTitle = (String) data[1];
        channelName = (String) data[2];
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = view.findViewById(ResourceIds.id.playlist_progress);

        // The request comes after the progressBar lookup because prepareUpdate and finishUpdate
        // both use it.
        requestPlaylistData();
    }

    @Override
    public void onVisibilityChange(boolean isVisible) {
        if(isVisible && getActivity() != null) {
            // The fragment registers on every show and unregisters on every hide, so
            // PlaylistEvents reach it only while it is visible, and the day is fetched again each
            // time it is shown.
            EventBus.getDefault().register(this);
           if(currentDate != null && channelName != null) {
               TrackingHelper.getInstance(getContext()).trackScreen(getContext(),
                       ((MainActivityBase)getActivity()).getTabManagerHelper().tabManager.getCurrentTabName() +
                               "::detail" + "::" + channelName
                               + "::detail" + "::" + Date.getFormattedTimeForPlaylistDaySwitcher(currentDate),
                               StringUtils.isNotEmpty(channelName) && !"null".equalsIgnoreCase(channelName)? "Playlist - " + channelName : "");
           }
            requestPlaylistData();

            if(currentDate != null && channelTitle != null) {
                TrackingHelper.getInstance(getContext()).trackPageLoad1PlusX(getContext(), "playlist-" + channelTitle,
                        Date.getFormattedDateForTracking(currentDate));
            }

            try {
                // The header is left unchanged when the name is empty or the literal "null". The
                // "Playlist - " prefix is added only when ChannelHelper.isMusikWelt returns true.
                if (StringUtils.isNotEmpty(channelName) && !"null".equalsIgnoreCase(channelName)) {
                    ((MainActivityBase) getActivity()).setHeaderTitle((ChannelHelper.isMusikWelt(getContext()) ? "Playlist - " : "") + channelName);
                }
            } catch (Exception e) {
               com.pelrivo.android.library.util.Log.e(TAG, e.getMessage());
            }
        } else {
            try {
                // An exception from unregistering is logged and does not escape the visibility
                // callback.
                EventBus.getDefault().unregister(this);
            } catch (Exception e) {
                Log.w(TAG, "onVisibilityChange - exception:", e);
            }
        }
    }

    private void showError() {
        // finishUpdate runs first, so the spinner is hidden and the list is shown before the
        // dialog appears.
        finishUpdate();

        String title = getString(ResourceIds.string.playlist_dialog_title);
        String message = getString(ResourceIds.string.playlist_dialog_message_data_retrieve_error);

        DialogHelper.showInfoDialog(getActivity(), title, message, null);
    }

    private void displayPlaylistForPast(final List<PlaylistDataResponse> playlistData) {
        // Favourites are loaded on the calling thread, and each row's PlaylistDataObject checks
        // them by "tid" to set its favourite flag. A result that arrives after the fragment is
        // detached is dropped.
        List<PlaylistDataObject> currentFavourites = Application.getDataManager().getData("favourite", PlaylistDataObject.class);
        if(getActivity() == null)
            return;

        getActivity().runOnUiThread(() -> {
            Log.v(TAG, "displayPlaylistForPast - ResponseSize: " + playlistData.size());
            // The rows are cleared and rebuilt inside the UI-thread block, so the adapter's list
            // changes only on the UI thread.
            listItems.clear();

            for (int i = 0; i < playlistData.size(); i++) {
                listItems.add(new PlaylistItem(getActivity().getLayoutInflater(), new PlaylistDataObject(playlistData.get(i), currentFavourites), i == 0, i == playlistData.size() - 1));

                // add an ad after the fifth entry, or after the last one in shorter lists
                if (!ChannelHelper.isEgoFM(getActivity()) && StringUtils.isNotEmpty(getString(ResourceIds.string.playlistAdUnitID))) {
                    // Worked cases: 8 rows give one ad after index 4, and 3 rows give one ad after
                    // index 2. With 5 rows both tests hold at index 4, but the single condition
                    // still adds just one ad. An empty list adds none.
                    if (i == 4 || (playlistData.size() < 5 && i == playlistData.size() - 1)) {
                        listItems.add(new AdlistListItem(getActivity()));
                    }
                }
            }

            // An empty response still reaches finishUpdate, which leaves the list visible but
            // empty.
            finishUpdate();
        });

    }

    private void finishUpdate() {
        Log.v(TAG, "started finishUpdate");

        listAdapter.notifyDataSetChanged();
        listView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Reads the "k2" value of the config entry named by key, and lets DataHelper fall back to the
     * given string resource.
     */
    private String getConfigDataFor(String key, @StringRes int fallbackJsonId) {
        return DataHelper.getDataValueWithFallbackFromResource(getActivity(),
                Application.getDataManager().getSingleData("config", key, null, ConfigDataObject.class), "k2", fallbackJsonId);

    }

    private void prepareUpdate() {
        Log.v(TAG, "started prepareUpdate");

        // Clears the rows and shows the spinner; the adapter is notified later, in finishUpdate.
        listItems.clear();
        listView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    protected void requestPlaylistData() {
        // Without a date the spinner is not shown, but the request is still built and sent.
        if(currentDate != null) {
            prepareUpdate();
        }

        int configRequestFallback = ResourceIds.string.fallback_empty;
        String requestUrl = getConfigDataFor("config_playlistDayUrl", configRequestFallback);
        // An empty URL shows the error dialog and sends no request.
        if(requestUrl.isEmpty()) {
            showError();
            return;
        }

        // When the template holds "{para}", both that placeholder and the "/get-playlist-day.php?"
        // path are replaced by the fallback_empty string. Without the placeholder, the URL is used
        // as configured.
        if (requestUrl.contains("{para}")) {
             requestUrl = requestUrl.replace("{para}", getString(configRequestFallback)).replace("/get-playlist-day.php?", getString(configRequestFallback));
        }
        RequestMain.getPlaylistDataByDate(requestUrl, currentDate, channelTitle);
    }
}
