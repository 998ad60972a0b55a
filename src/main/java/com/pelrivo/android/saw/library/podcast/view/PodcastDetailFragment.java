/*
 * Shows one podcast as a list: a header row followed by its episodes. Tapping an episode starts it
 * playing. The podcast arrives through onSetData and must be set before the fragment resumes or
 * becomes visible, because registration reads its key. The fragment registers with the shared data
 * manager on resume and when shown, and unregisters on stop and when hidden. Before registering,
 * it creates a data config entry for the podcast's episodes if none exists. Data refreshes are
 * posted to the UI thread, where showItems rebuilds the shared item list and notifies the adapter.
 */
package com.pelrivo.android.saw.library.podcast.view;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.navigation.DataReceiver;
import app.navigation.FragmentDataReceiver;

import com.pelrivo.android.library.adpater.ViewTypesListAdapter;
import com.pelrivo.android.library.data.ConfigDataObject;
import com.pelrivo.android.library.data.DataConfig;
import com.pelrivo.android.library.data.DataContainer;
import com.pelrivo.android.library.data.DataManager;
import com.pelrivo.android.library.listitem.IListItem;
import com.pelrivo.android.library.util.DataHelper;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.activity.MainActivityBase;
import com.pelrivo.android.saw.library.data.update.processor.impl.PodcastEpisodeProcessor;
import com.pelrivo.android.saw.library.listitem.ListItemType;
import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.android.saw.library.mediaplayer.data.PlayableDataObject;
import com.pelrivo.android.saw.library.mediaplayer.data.PodcastDataObject;
import com.pelrivo.android.saw.library.mediaplayer.data.PodcastEpisodeDataObject;
import com.pelrivo.android.saw.library.mediaplayer.listener.interfaces.OnStreamStop;
import com.pelrivo.android.saw.library.util.TrackingHelper;

import java.util.ArrayList;
import java.util.List;

public class PodcastDetailFragment extends Fragment implements DataManager.IDataListener<PodcastDataObject>, DataReceiver, FragmentDataReceiver {
    private static String TAG = PodcastDetailFragment.class.getSimpleName();
    private PodcastDataObject podcastDO;
    /**
     * The adapter reads this list directly. It is changed in place and followed by
     * notifyDataSetChanged, so it must not be reassigned after onCreate.
     */
    private List<IListItem> listItems;
    private ViewTypesListAdapter listAdapter;
    /**
     * Holds the episodes from the last showItems call so the click listener can index them. It
     * stays null until items are first shown.
     */
    private List<PodcastEpisodeDataObject> podcastEpisodes;

    private void registerForEpisodes(boolean highPriority) {
        String key = "podcast_" + podcastDO.getKey();
        // if no data config entry exists for this podcast, create and add one
        if (Application.getDataManager().getDataConfigEntry(key) == null) {
            updateDataConfig(podcastDO.getKey());
        }
        // Episodes the podcast object already holds are listed at once, before the data manager
        // delivers anything.
        if (!podcastDO.getEpisodes().isEmpty()) {
            showItems();
        }
        Application.getDataManager().registerForData(this, key, highPriority);
    }

    private void unregisterForEpisodes() {
        String key = "podcast_" + podcastDO.getKey();
        Application.getDataManager().unregisterForData(this, key);
    }

    private void updateDataConfig(String id) {
        // The feed URL comes from the k2 value of the config_dataurl entry, with a resource string
        // as fallback. The {para} placeholder is expanded into a query template, and type and
        // subtype are filled in while {ver} is left in place. For id abc this gives
        // typ=podcast&subtyp=abc&ver={ver}.
        final String dataEntryId = "podcast_" + id;

        ConfigDataObject dataUrlConfig = Application.getDataManager().getSingleData("config", "config_dataurl", null, ConfigDataObject.class);
        String dataUrl = DataHelper.getDataValueWithFallbackFromResource(getActivity(), dataUrlConfig, "k2", ResourceIds.string.fallback_empty);
        dataUrl = dataUrl.replace("{para}", "typ={DATATYP}&subtyp={DATASUBTYP}&ver={ver}");
        dataUrl = dataUrl.replace("{DATATYP}", "podcast");
        dataUrl = dataUrl.replace("{DATASUBTYP}", id);

        // The processor is named by its fully qualified class name, built from its package and
        // simple name.
        final DataConfig.DataUpdateConfig dataUpdateConfig = Application.getDataManager().getDataConfig().newDataUpdateConfig(dataUrl, null, 2147483647L, 60L, PodcastEpisodeProcessor.class.getPackage().getName() + "." + PodcastEpisodeProcessor.class.getSimpleName(), null);
        dataUpdateConfig.setUpdateStrategy("schwarz");

        // The entry goes into the db store, is fetched over http as UTF-8 and is written by the
        // named writer class. The query below reads this podcast's rows in sort order.
        DataConfig.DataConfigEntry episodeContent = Application.getDataManager().getDataConfig().newDataConfigEntry(dataEntryId, "db", dataUpdateConfig, "http", "UTF-8", "com.pelrivo.android.library.data.writer.impl.DataWriter");

        // quotes in the id are doubled so it stays inside the SQL string literal
        String query = "SELECT * FROM data WHERE typ='podcast' AND subtyp='" + id.replace("'", "''") + "' ORDER BY sort";
        Application.getDataManager().addDataConfig(dataEntryId, episodeContent, query);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listItems = new ArrayList<>();
        // The adapter gets one view type per PODCAST_DETAIL_LIST value, so header rows and episode
        // rows each recycle their own views.
        listAdapter = new ViewTypesListAdapter(ListItemType.PODCAST_DETAIL_LIST.values().length, listItems);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIds.layout.fragment_podcast_details, container, false);

        ((ListView) view.findViewById(ResourceIds.id.list_view)).setAdapter(listAdapter);
        ((ListView) view.findViewById(ResourceIds.id.list_view)).setDivider(null);
        ((ListView) view.findViewById(ResourceIds.id.list_view)).setOnItemClickListener(onEpisodeClickListener);
        return view;
    }

	@Override
	public void onDataRefresh(final String key, final DataContainer<PodcastDataObject> dataContainer) {
		// A refresh can arrive after the view is destroyed, and then there is no view to post the
		// update to.
		if (getView() == null) {
			Log.i(TAG, "return in onDataRefresh as view is destroyed");
			return;
		}
		final boolean showNewItems = DataContainer.DataState.NEW.equals(dataContainer.getDataState()) || listItems.size() == 0;
		Log.i(TAG, "showitems " + showNewItems);
        // Posting to the view runs showItems on the UI thread. The list is rebuilt only for new
        // data or when nothing is shown yet, for example after hiding cleared it.
        getView().post(new Runnable() {
            @Override
            public void run() {
                if (DataContainer.DataState.NEW.equals(dataContainer.getDataState()) | listItems.size() == 0) {
                    showItems();
                }
            }
        });
	}

    @Override
    public void onResume() {
        super.onResume();
        registerForEpisodes(true);
    }

    @Override
    public void onSetData(Object... data) {
        // Only the first argument is used. It must be a PodcastDataObject, otherwise the cast
        // throws.
        podcastDO = (PodcastDataObject) data[0];
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterForEpisodes();
    }

    @Override
    public void onVisibilityChange(boolean visible) {
        if (visible) {
            registerForEpisodes(true);
            ((MainActivityBase) getActivity()).setHeaderTitle(((MainActivityBase) getActivity()).getTabManagerHelper().getTabTitle(((MainActivityBase) getActivity()).getTabManagerHelper().tabManager.getCurrentTabName()));
            // The tracked screen name is the current tab name, then ::detail::, then the podcast
            // id.
            if (podcastDO != null) {
                TrackingHelper.getInstance(getContext()).trackScreen(getContext(), ((MainActivityBase) getActivity()).getTabManagerHelper().tabManager.getCurrentTabName() + "::detail::" + podcastDO.getId(), "");
                TrackingHelper.getInstance(getContext()).trackPageLoad1PlusX(getContext(), "podcast-content", podcastDO.dataKey());
            }
        } else {
            // Clearing the items means the next refresh finds an empty list and rebuilds it.
            listItems.clear();
            unregisterForEpisodes();
        }
    }

    public void showItems() {
        // Row 0 is the header and episode i sits at row i + 1; the click listener depends on this.
        // The two booleans flag the first and last episode rows.
        listItems.clear();
        if (podcastDO != null) {
            listItems.add(new PodcastDetailsHeaderListItem(getActivity().getLayoutInflater(), podcastDO));
            podcastEpisodes = podcastDO.getEpisodes();
            for (int i = 0; i < podcastEpisodes.size(); ++i) {
                // Every episode takes the podcast's big image as its cover.
                podcastEpisodes.get(i).setCover(podcastDO.getBigImage());
                listItems.add(new PodcastEpisodeListItem(getActivity().getLayoutInflater(), podcastEpisodes.get(i), i == 0, i == podcastEpisodes.size() - 1));
            }
        }
        listAdapter.notifyDataSetChanged();
    }

    AdapterView.OnItemClickListener onEpisodeClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Position 0 is the header. With three episodes, rows 1 to 3 map to indexes 0 to 2,
            // and row 4 returns here because 3 < 4.
            if (position <= 0 || podcastEpisodes == null || podcastEpisodes.size() < position)
                return;
            final PodcastEpisodeDataObject episodeDataObject = podcastEpisodes.get(position - 1);
            // If something is already playing, the tapped episode starts only after that stream
            // reports it has stopped. The listener unregisters itself first so it fires only once.
            if (Player.getInstance().dataObject() != null && Player.getInstance().dataObject().isPlaying()) {
                OnStreamStop stopListener = new OnStreamStop() {
                    @Override
                    public void onStreamStopped(PlayableDataObject dataObject, boolean finished) {
                        Player.getInstance().unregisterForStreamStop(this);
                        episodeDataObject.play(getContext());
                    }
                };
                Player.getInstance().registerForStreamStop(stopListener, Player.getInstance().dataObject());
                Player.getInstance().dataObject().stop(true);
            } else {
                episodeDataObject.play(getContext());
            }
        }
    };
}
