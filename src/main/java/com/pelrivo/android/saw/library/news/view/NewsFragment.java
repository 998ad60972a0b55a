/*
 * Lists the news items of the current tab, with ad rows placed between them. The fragment
 * registers with the DataManager for "news" or "musicnews" data on resume and whenever it becomes
 * visible, and it unregisters on stop or when hidden. onDataRefresh moves work to the view's queue
 * and rebuilds the rows with displayNews, which reads the data from the manager again. Clicking a
 * news row opens NewsDetailFragment through the tab manager with that item as its data. On the SAW
 * channel, a footer button opens a URL taken from a string resource.
 */
package com.pelrivo.android.saw.library.news.view;

import android.content.Intent;
import android.net.Uri;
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
import com.pelrivo.android.saw.library.listitem.AdlistListItem;
import com.pelrivo.android.saw.library.listitem.ListItemType;
import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.android.saw.library.news.data.NewsDataObject;
import com.pelrivo.android.saw.library.util.ChannelHelper;
import com.pelrivo.android.saw.library.util.TrackingHelper;

import java.util.ArrayList;
import java.util.List;

public class NewsFragment extends Fragment implements DataManager.IDataListener<NewsDataObject>
        , FragmentDataReceiver {


    private static String TAG = NewsFragment.class.getName();

    /**
     * Built in onCreate around the listItems instance itself, so clearing or filling listItems and
     * then calling notifyDataSetChanged updates the ListView.
     */
    private ViewTypesListAdapter listAdapter;

    private List<IListItem> listItems;
    /**
     * The list most recently read from the DataManager in displayNews.
     */
    private List<NewsDataObject> newsList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listItems = new ArrayList<IListItem>();
        // The adapter's view type count is the number of constants in
        // ListItemType.SINGLE_ITEM_TYPE_LIST.
        listAdapter = new ViewTypesListAdapter(ListItemType.SINGLE_ITEM_TYPE_LIST.values().length, listItems);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(ResourceIds.layout.fragment_news, container,false);

        if(ChannelHelper.isSAW(getContext())) {
            // The footer is added before setAdapter below, as ListView requires on older Android
            // versions.
            View showMoreButton = inflater.inflate(ResourceIds.layout.listitem_news_footer_view, null, false);
            ((ListView) v.findViewById(ResourceIds.id.list_view)).addFooterView(showMoreButton);
            showMoreButton.findViewById(ResourceIds.id.more_news_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Any exception from building or starting the VIEW intent, such as no app
                        // being able to open the URL, is printed and ignored.
                        Intent viewIntent =
                                new Intent("android.intent.action.VIEW",
                                        Uri.parse(getString(ResourceIds.string.news_footer_btn_url)));
                        startActivity(viewIntent);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        ((ListView) v.findViewById(ResourceIds.id.list_view)).setAdapter(listAdapter);
        ((ListView) v.findViewById(ResourceIds.id.list_view)).setDivider(null);

        ((ListView) v.findViewById(ResourceIds.id.list_view)).setOnItemClickListener(onNewsClickListener);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers first and then draws immediately from the data already held by the
        // DataManager.
        registerAndUnregisterForData(true);

        displayNews();
    }

    @Override
    public void onStop() {
        super.onStop();

        registerAndUnregisterForData(false);
    }

    private void registerAndUnregisterForData(boolean isRegister) {

        // Assumes the host activity is a MainActivityBase. Every tab except "news" maps to the
        // "musicnews" data type; for example a tab named "charts" registers for "musicnews".
        String actDataType = ((MainActivityBase)getActivity()).getTabManagerHelper().tabManager.getCurrentTabName();

        if (!actDataType.equals("news")) {
            actDataType = "musicnews";
        }

        if (isRegister) {
            Application.getDataManager().registerForData(this, actDataType, true);
        } else {
            Application.getDataManager().unregisterForData(this, actDataType);
            // Unregistering empties listItems, so the next onDataRefresh rebuilds the rows even if
            // the data state is not NEW.
            listItems.clear();
        }

    }

    /**
     * Reads the tab's data again from the DataManager and rebuilds listItems. It does nothing
     * except clear the rows while the fragment has no activity.
     */
    private void displayNews() {
        // loop through newsList and add to listItems
        this.listItems.clear();

        if (this.getActivity() != null) {

            boolean isNewsTab = ((MainActivityBase)getActivity()).getTabManagerHelper().tabManager.getCurrentTabName().equals("news");

            if(isNewsTab){
                newsList = Application.getDataManager().getData("news", "news", null, NewsDataObject.class);
            }else{
                newsList = Application.getDataManager().getData("musicnews", "musicnews", null, NewsDataObject.class);
            }

            if (newsList != null) {
                for (int i = 0; i < newsList.size(); i++) {
                    // On MusikWelt, items whose stream list lacks the player's current key are
                    // skipped, and items with no stream list are kept.
                    if(ChannelHelper.isMusikWelt(getActivity()) && !newsList.get(i).containsStreamKey(Player.getInstance().dataObject().getKey()))continue;

                    this.listItems.add(new NewsListItem(this.getActivity().getLayoutInflater(), newsList.get(i), isNewsTab));

                    // EgoFM gets no ad rows.
                    if(ChannelHelper.isEgoFM(getActivity()))continue;
                    // i indexes newsList, skipped items included. With 5 items, one ad follows
                    // item index 2. With 2 items, one ad follows index 1, the last item. With 3
                    // items the else-if keeps it to a single ad after index 2. If item 2 is
                    // filtered out, continue skips its ad.
                    if (i == 2) {
                        this.listItems.add(new AdlistListItem(getActivity(), false));
                    } else if (newsList.size() < 3 && i == (newsList.size() - 1)) {
                        this.listItems.add(new AdlistListItem(getActivity(), false));
                    }
                }
            }

            // Called only when an activity is attached; otherwise listItems was cleared without
            // notifying the adapter.
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDataRefresh(final String dataType, final DataContainer<NewsDataObject> data) {
        // Without a view there is nothing to redraw. The rebuild is posted so that displayNews
        // runs on the view's thread.
        if (this.getView() == null) return;

        this.getView().post(new Runnable() {

            @Override
            public void run() {

                if (data != null) {
                    // Rebuilds only for new data, or when the list is empty, for example right
                    // after unregistering.
                    if (DataContainer.DataState.NEW.equals(data.getDataState())
                            || listItems.isEmpty()) {

                        displayNews();
                    }
                }
            }
        });
    }

    AdapterView.OnItemClickListener onNewsClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            // The bounds check excludes the footer, whose position equals listItems.size(), and
            // the instanceof check excludes ad rows.
            if (position < listItems.size() && listItems.get(position) instanceof NewsListItem) {
                NewsDataObject item = ((NewsListItem) listItems.get(position)).getNewsDataObject();

                // open news-detail
                ((MainActivityBase) getActivity()).getTabManagerHelper().tabManager.show(NewsDetailFragment.class).setData(item).commit();
            }
        }
    };

    @Override
    public void onVisibilityChange( boolean isVisible) {

        if (isVisible && this.getActivity() != null) {
            String tabId = ((MainActivityBase)getActivity()).getTabManagerHelper().tabManager.getCurrentTabName();
            // quotes in the tab id are doubled so they stay inside the SQL literal
            List<TabConfigDataObject> tabConfigs = Application.getDataManager().getDataByRawQuery("db", "SELECT * FROM data" +
                            " WHERE typ='tabconfig' AND k1='" + String.valueOf(tabId).replace("'", "''") + "'", TabConfigDataObject.class);
            // The first matching tab config supplies the tracking title and tag. Without one, the
            // title is "" and the tag is "news".
            TabConfigDataObject dataObject = tabConfigs.isEmpty() ? null : tabConfigs.get(0);
            String tabName = dataObject != null ? dataObject.getTitle() : "";

            TrackingHelper.getInstance(getContext()).trackScreen(getContext(), tabId, tabName);

            TrackingHelper.getInstance(getContext()).trackPageLoad1PlusX(getContext(),  "app-content", dataObject != null ? dataObject.getTag() : "news");
            // Registers again on every visibility change to visible; the else branch unregisters
            // when the fragment is hidden.
            registerAndUnregisterForData(true);

            if (this.getView() != null) {
                displayNews();
            }

            if(ChannelHelper.isMusikWelt(getActivity())){
                try {
                    ((MainActivityBase)getActivity()).setHeaderTitle((ChannelHelper.isMusikWelt(getContext()) ? "Musiknews - " : "")  + Player.getInstance().dataObject().getName());
                }catch (Exception e){
                    com.pelrivo.android.library.util.Log.e(TAG, e.getMessage());
                }
            }

        } else {
            registerAndUnregisterForData(false);
        }
    }

}
