/*
 * Builds the navigation drawer from the stored tab configuration. Each config row becomes a menu
 * view with a title and icon, and its view type decides whether it opens a fragment registered
 * with the TabNavigator, an external link, or a popup player toggle. Icons come from bundled
 * resources or from downloaded files. Missing files are queued and fetched on background threads,
 * and when the last download reports back, the menu is cleared and rebuilt so the files are used.
 * A fragment change listener closes the drawer and updates the header title and back button.
 */
package com.pelrivo.android.saw.library.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.navigation.FragmentChangeListener;
import app.navigation.Tab;
import app.navigation.TabNavigator;

import com.pelrivo.android.library.util.ImageLoader;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.activity.MainActivity;
import com.pelrivo.android.saw.library.data.TabConfigDataObject;
import com.pelrivo.android.saw.library.events.view.EventsFragment;
import com.pelrivo.android.saw.library.fragment.ImprintFragment;
import com.pelrivo.android.saw.library.fragment.ReporterFragment;
import com.pelrivo.android.saw.library.fragment.SettingsFragment;
import com.pelrivo.android.saw.library.fragment.WebviewWithControlsFragment;
import com.pelrivo.android.saw.library.news.view.NewsFragment;
import com.pelrivo.android.saw.library.playlist.view.PlaylistChannelSelectionFragment;
import com.pelrivo.android.saw.library.playlist.view.PlaylistFavouriteFragment;
import com.pelrivo.android.saw.library.playlist.view.PlaylistFragment;
import com.pelrivo.android.saw.library.podcast.view.PodcastOverviewFragment;
import com.pelrivo.android.saw.library.radio.view.RadioFragment;
import com.pelrivo.android.saw.library.social.view.SocialFragment;
import com.pelrivo.android.saw.library.traffic.view.TrafficFragment;
import com.pelrivo.android.saw.library.weather.view.WeatherFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TabManagerHelper {
    private static final String TAG = TabManagerHelper.class.getSimpleName();
    public static final String FRAGMENT_KEY_WEBSITE = "homepage";
    public static final String FRAGMENT_TYPE_MUSICNEWS = "musicnews";
    public static final String FRAGMENT_TYPE_EVENT = "events";
    public static final String FRAGMENT_TYPE_TRAFFIC = "traffic";
    public static final String FRAGMENT_TYPE_PODCAST = "podcast";
    public static final String FRAGMENT_TYPE_WEATHER = "weather";
    public static final String FRAGMENT_TYPE_STREAKER = "streaker";
    public static final String FRAGMENT_TYPE_PLAYER = "player";
    public static final String FRAGMENT_TYPE_REPORTER = "reporter";
    public static final String FRAGMENT_TYPE_PLAYLIST = "playlist";
    public static final String FRAGMENT_TYPE_FAVORITES = "favorites";
    public static final String FRAGMENT_TYPE_WEBVIEW = "webview";
    public static final String FRAGMENT_TYPE_NEWS = "news";
    public static final String FRAGMENT_TYPE_IMPRINT = "imprint";
    public static final String FRAGMENT_TYPE_SOCIAL = "social";
    public static final String FRAGMENT_TYPE_SETTINGS = "settings";
    /**
     * These two view types are kept private. In setupTabs, datalist opens the news fragment.
     */
    private static final String FRAGMENT_TYPE_DATALIST = "datalist";
    private static final String FRAGMENT_TYPE_ALARM = "alarm";
    private Context context;
    /**
     * URLs of icon files not yet on disk. getTabIcon collects them while setupTabs builds the
     * menu, and they are handed to loadTabIcons at the end.
     */
    private List<String> tabIconsToLoad = new ArrayList<>();
    /**
     * URLs whose download failed. getTabIcon skips them, so the rebuild after a download round
     * does not start the same failing download again. clearErrorImages empties this set to allow
     * retries.
     */
    private Set<String> tabIconsLoadFailure = new HashSet<>();
    public TabNavigator tabManager;
    private LinearLayout menuContainer;

    /**
     * Menu views of popup player toggles, kept so unselectCustomMenuItems can reset their selected
     * state.
     */
    private List<View> customMenuItems = new ArrayList<>();
    /**
     * Counts outstanding downloads. loadTabIcons sets it, and each success or error callback
     * decrements it.
     */
    private int numberOfTabIconsToLoad = 0;
    /**
     * While true, setupTabs does nothing, so the menu is not built again in the middle of a
     * download round.
     */
    private boolean currentlyLoadsTabIcons = false;

    /**
     * Set after the first setup that found tab configs. From then on, refreshTabManagerSetup
     * passes no listener, so the initialization callback fires only once.
     */
    private boolean isInitialized = false;


    // each time one tab icon download finishes we check if the downloading is finished
    private synchronized void checkNumberOfTabIcons() {
        // Synchronized because every download thread calls this. E.g. with 4 URLs, the fourth
        // callback drops the count from 1 to 0, ends the round and posts the rebuild to the UI
        // thread, since views may only change there.
        numberOfTabIconsToLoad--;
        if (numberOfTabIconsToLoad == 0) {
            currentlyLoadsTabIcons = false;
            // download of tab icons is finished, refresh TabManager to show downloaded images
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshTabManagerSetup();
                }
            });
        }
    }

    /**
     * Order matters: a StateListDrawable uses the first state set that matches, and the empty set
     * matches every state, so the selected entry must be added first.
     */
    private static StateListDrawable createSelectorDrawable(
            Drawable selected, Drawable unselected) {
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[] { android.R.attr.state_selected }, selected);
        selector.addState(new int[] {}, unselected);
        return selector;
    }

    /**
     * Builds a StateListDrawable from the selected and unselected tab icons (downloaded files or
     * bundled resources) to show different tab icons when the tab is selected or not
     *
     * @param tabConfig tab config
     * @return state list drawable tab icon
     */
    private StateListDrawable getTabIcon(TabConfigDataObject tabConfig) {
        String tag = tabConfig.getTag();
        Drawable selected;
        Drawable unselected;
        Resources res = context.getResources();

        // Configs with their own icons use downloaded files; all others use bundled resources
        // looked up by the tag.
        if (tabConfig.hasTabIcon()) {
            File unselectedFile = ImageLoader.getFile(this.context, tabConfig.getTabIconUnselected());
            File selectedFile = ImageLoader.getFile(this.context, tabConfig.getTabIconSelected());
            // A file already on disk is used directly. Otherwise its URL is queued for download,
            // and a bundled notification drawable is shown until the rebuild.
            if (unselectedFile.exists()) {
                unselected = Drawable.createFromPath(unselectedFile.getAbsolutePath());
            } else {
                if (!tabIconsLoadFailure.contains(tabConfig.getTabIconUnselected())) { // only add if it was not tried so far
                    tabIconsToLoad.add(tabConfig.getTabIconUnselected());
                }
                unselected = ContextCompat.getDrawable(context, res.getIdentifier("ic_" + "notification",
                        "drawable", context.getPackageName()));
            }
            if (selectedFile.exists()) {
                selected = Drawable.createFromPath(selectedFile.getAbsolutePath());
            } else {
                // Same failure check as for the unselected icon.
                if (!tabIconsLoadFailure.contains(tabConfig.getTabIconSelected())) {
                    tabIconsToLoad.add(tabConfig.getTabIconSelected());
                }
                selected = ContextCompat.getDrawable(context, res.getIdentifier("ic_" + "notification",
                        "drawable", context.getPackageName()));
            }
        } else {
            int idUnselected = Application.getResourceHelper().getTabUnselectedIcon(tag);
            int idSelected = Application.getResourceHelper().getTabSelectedIcon(tag);

            // Both ids must be non-zero. If either is 0, both drawables stay null and a warning is
            // logged.
            if (idSelected != 0 && idUnselected != 0) {
                selected = ContextCompat.getDrawable(this.context, idSelected);
                unselected = ContextCompat.getDrawable(this.context, idUnselected);
            } else {
                Log.w(TAG, "can't determine tab icon resource id for "
                        + tag + ": " + idSelected + "/" + idUnselected);
                selected = null;
                unselected = null;
            }
        }

        return createSelectorDrawable(selected, unselected);
    }

    /**
     * load tab icons from passed URLs
     *
     * @param iconUrls list of tab icon urls
     */
    private void loadTabIcons(List<String> iconUrls) {
        // The counter is set before any thread starts, so an early callback cannot reach zero
        // while later downloads are still pending. setupTabs only calls this with a non-empty
        // list.
        numberOfTabIconsToLoad = iconUrls.size();
        currentlyLoadsTabIcons = true;
        Thread imageLoader;
        for (String iconUrl : iconUrls) {
            // One thread per URL; each ImageLoader reports back through onImageLoadedListener.
            imageLoader = new Thread(new ImageLoader(context, iconUrl, false, onImageLoadedListener));
            imageLoader.start();
        }
    }

    /**
     * Success and failure both count down. Failures are also remembered so that getTabIcon will
     * not queue that URL again.
     */
    private ImageLoader.OnImageLoadedListener onImageLoadedListener = new ImageLoader.OnImageLoadedListener() {
        @Override
        public void onImageLoadError(String url) {
            tabIconsLoadFailure.add(url);
            checkNumberOfTabIcons();
        }

        @Override
        public void onImageLoaded(String filename) {
            checkNumberOfTabIcons();
        }
    };

    private View.OnClickListener onPlayerMenuItemClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Toggles selection. Only the switch to selected opens the popup player and closes the
            // drawer; a second click just unselects the row.
            view.setSelected(!view.isSelected());
            if (view.isSelected()) {
                ((MainActivity) context).getPopupPlayer().show();
                ((MainActivity) context).closeDrawer();
            }
        }
    };

    private FragmentChangeListener onFragmentChangeListener = new FragmentChangeListener() {
        @Override
        public void OnFragmentChanged(Class newFragment, Class oldFragment) {
            ((MainActivity) context).closeDrawer();
            // With no previous fragment, the current tab is at its root: the header shows that
            // tab's configured title and, unless isSAW holds, the back button is hidden. For
            // deeper fragments the back button is shown instead.
            if (!tabManager.hasPreviousFragment()) {
                // quotes are doubled so the key stays inside the SQL literal
                List<TabConfigDataObject> tabConfig = Application.getDataManager().getDataByRawQuery("db", "SELECT * FROM data WHERE typ='tabconfig' AND k1='" + String.valueOf(tabManager.getCurrentTabName()).replace("'", "''") + "'", TabConfigDataObject.class);
                if (tabConfig != null && !tabConfig.isEmpty()) {
                    ((MainActivity) context).setHeaderTitle(tabConfig.get(0).getTitle());
                }
                if (!ChannelHelper.isSAW(context.getApplicationContext()))
                    ((MainActivity) context).hideBackButton();
            } else {
                if (!ChannelHelper.isSAW(context.getApplicationContext()))
                    ((MainActivity) context).showBackButton();
            }
        }
    };

    public TabManagerHelper(Context context, TabNavigator tabManager, LinearLayout menuContainer) {
        this.context = context;
        this.tabManager = tabManager;
        this.menuContainer = menuContainer;
        // The listener is registered right away, but setupTabs must still be called to build the
        // menu.
        tabManager.setFragmentChangeListener(this.onFragmentChangeListener);
    }

    public void clearErrorImages() {
        // Lets the next setup queue icons whose earlier download failed.
        tabIconsLoadFailure.clear();
    }


    // click listener to open external weblinks on button click
    View.OnClickListener externalWebLinkClickLister(final String webUrl) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens webUrl with ACTION_VIEW, so the system picks the app that handles it.
                Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
                context.startActivity(browse);
            }
        };
    }

    public String getK1() {
        // Reads the reporter config object and returns its k1 value, or an empty string when none
        // is stored.
        List<TabConfigDataObject> tc = Application.getDataManager().getData("tabconfig", "config_reporter_object", null, TabConfigDataObject.class);
        if (tc != null && !tc.isEmpty())
            return tc.get(0).getValue("k1");
        return "";
    }

    public String getTabTitle(String tabConfig_k1) {
        // quotes are doubled so the key stays inside the SQL literal
        List<TabConfigDataObject> tc = Application.getDataManager().getDataByRawQuery("db", "SELECT * FROM data WHERE typ='tabconfig' AND k1='" + String.valueOf(tabConfig_k1).replace("'", "''") + "'", TabConfigDataObject.class);
        // Returns the title of the first matching config, or an empty string for an unknown key.
        if (tc != null && !tc.isEmpty())
            return tc.get(0).getTitle();
        return "";
    }

    /**
     * Callbacks for setupTabs: onInitilized once tab configs were found, onInitializedError when
     * the config list is empty.
     */
    public interface OnInitializedListener {
        void onInitilized();

        void onInitializedError();
    }

    private OnInitializedListener listener = null;

    public boolean isInitialized() {
        return isInitialized;
    }

    public void refreshTabManagerSetup(){
        // Removes the old menu views before setupTabs adds them again.
        if(menuContainer.getChildCount() > 0) menuContainer.removeAllViews();
        setupTabs(isInitialized ? null : listener);
    }

    public void setupTabs(OnInitializedListener listener) {
        // Stored even while a download round is active, so the rebuild that ends the round passes
        // it on again unless isInitialized is set by then.
        this.listener = listener;
        if (!currentlyLoadsTabIcons) {

            Class<? extends Fragment> tab;
            View customMenuItemView;
            Object customData = null;

            List<TabConfigDataObject> tabDataList = Application.getDataManager().getData("tabconfig", "tabconfig", null, TabConfigDataObject.class);

            LayoutInflater inflater = LayoutInflater.from(context);
            Log.i(TAG, "setupTab: " + tabDataList.size());
            // With an empty config and no listener, the code falls through: the loop adds nothing
            // and isInitialized keeps its value.
            if (tabDataList.size() == 0 && listener != null) {
                listener.onInitializedError();
                return;
            }
            String tabTag;
            // On the channel for which isRockland holds, playlist opens PlaylistFragment directly,
            // and the player entry becomes a popup toggle rather than a RadioFragment tab.
            boolean popupPlayerChannel = ChannelHelper.isRockland(context);
            for (TabConfigDataObject tabData : tabDataList) {
                // Reset for each row so that only a webview tab carries its config as a tag.
                customData = null;
                customMenuItemView = inflater.inflate(ResourceIds.layout.listitem_drawer, null, false);
                ImageView tabIcon = (ImageView) customMenuItemView.findViewById(ResourceIds.id.iv_iconDrawerItem);
                TextView tabTitle = (TextView) customMenuItemView.findViewById(ResourceIds.id.tv_textDrawerItem);
                tabTitle.setText(tabData.getTitle());

                // set tab icons programmatically
                StateListDrawable icon = getTabIcon(tabData);
                if (icon != null) {
                    tabIcon.setImageDrawable(icon);
                }
                // The view joins the menu before its type is checked. Rows skipped below,
                // including unknown types, still appear, and unknown types get no click action
                // here.
                menuContainer.addView(customMenuItemView);
                tabTag = tabData.getTag();
                String type = tabData.getViewType();
                Log.i(TAG, "setupTab: " + tabTag);

                if (FRAGMENT_TYPE_PLAYLIST.equals(type)) {
                    tab = popupPlayerChannel ? PlaylistFragment.class : PlaylistChannelSelectionFragment.class;
                } else if (TabManagerHelper.FRAGMENT_TYPE_FAVORITES.equals(type)) {
                    tab = PlaylistFavouriteFragment.class;
                } else if (TabManagerHelper.FRAGMENT_TYPE_DATALIST.equals(type)) { // show news
                    tab = NewsFragment.class;
                } else if (TabManagerHelper.FRAGMENT_TYPE_EVENT.equals(type)) { // shows events
                    tab = EventsFragment.class;

                } else if (TabManagerHelper.FRAGMENT_TYPE_WEATHER.equals(type)) {
                    tab = WeatherFragment.class;

                } else if (TabManagerHelper.FRAGMENT_TYPE_WEBVIEW.equals(type)) { // open webview or external intent
                    if (tabData.openExtern()) {
                        // External links use getDataType as the URL and skip addTab, so the
                        // TabNavigator never gets this row.
                        customMenuItemView.setOnClickListener(externalWebLinkClickLister(tabData.getDataType()));
                        continue;
                    } else {
                        tab = WebviewWithControlsFragment.class;
                        // The whole config is attached as the tab's tag below.
                        customData = tabData;
                    }
                } else if (TabManagerHelper.FRAGMENT_TYPE_REPORTER.equals(type)) {
                    tab = ReporterFragment.class;
                } else if (TabManagerHelper.FRAGMENT_TYPE_PODCAST.equals(type)) {
                    tab = PodcastOverviewFragment.class;
                } else if (TabManagerHelper.FRAGMENT_TYPE_SOCIAL.equals(type)) { // open social media feeds
                    tab = SocialFragment.class;
                } else if (TabManagerHelper.FRAGMENT_TYPE_SETTINGS.equals(type)) {
                    tab = SettingsFragment.class;
                } else if (TabManagerHelper.FRAGMENT_TYPE_IMPRINT.equals(type)) {
                    tab = ImprintFragment.class;
                } else if (TabManagerHelper.FRAGMENT_TYPE_STREAKER.equals(type) || TabManagerHelper.FRAGMENT_TYPE_TRAFFIC.equals(type)) {
                    tab = TrafficFragment.class;
                } else if (TabManagerHelper.FRAGMENT_TYPE_PLAYER.equals(type)) {
                    if (popupPlayerChannel) {
                        // The popup player row gets the toggle listener and is tracked in
                        // customMenuItems instead of becoming a tab.
                        customMenuItemView.setOnClickListener(onPlayerMenuItemClickedListener);
                        customMenuItems.add(customMenuItemView);
                        continue;
                    } else {
                        tab = RadioFragment.class;
                    }
                } else {
                    Log.w(TAG, "read tab config " + tabTag + " with no known view type (k2) => " + type);
                    continue;
                }

                // The tab name is the config tag, which the fragment change listener later uses as
                // k1 to look up the header title.
                Tab builder = new Tab(tab, customMenuItemView).setName(tabTag);
                if (customData != null) {
                    builder.setTag(customData);
                }
                tabManager.addTab(builder);
            }
            // Downloads start only after every row has queued its missing icons. The list is
            // cleared right after, because loadTabIcons has already handed each URL to its own
            // thread.
            if (tabIconsToLoad.size() > 0) {
                loadTabIcons(tabIconsToLoad); // start downloading tab icons
                tabIconsToLoad.clear();
            }
            // Runs on every pass that found configs, including rebuilds; once initialized,
            // rebuilds arrive here with a null listener.
            if(tabDataList.size() > 0){
                isInitialized = true;
                if(listener != null) listener.onInitilized();
            }
        }
    }

    public void unselectCustomMenuItems() {
        // Clears the selected look of popup player rows, so the next click opens the player again.
        for (View menuItem : customMenuItems) {
            menuItem.setSelected(false);
        }
    }
}
