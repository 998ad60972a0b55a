/*
 * Drives a radio player screen in which a wrap-around pager of stream icons picks the current
 * stream, and the play control, track labels, broadcast info, promo image and promo web view
 * follow that choice. setup builds the views and the pager adapter during onCreateView, and
 * onViewCreated then selects the playing or last played stream. onResume registers the data
 * listeners and starts two polling loops: a playlist load through UpdateStreamsInfoTask, repeated
 * five seconds after each result, and a show info fetch every thirty seconds through an AsyncTask.
 * onPause stops both loops. Player start and stop callbacks keep the play control and equalizer
 * bars in step with playback.
 */
package com.pelrivo.android.saw.library.mediaplayer.view;

import text.StringUtils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelrivo.android.library.data.BaseDataObject;
import com.pelrivo.android.library.data.ConfigDataObject;
import com.pelrivo.android.library.data.DataContainer;
import com.pelrivo.android.library.data.DataManager;
import com.pelrivo.android.library.listener.OnBackListener;
import com.pelrivo.android.library.util.DataHelper;
import com.pelrivo.android.library.util.LayoutHelper;
import com.pelrivo.android.library.util.SettingsHelper;
import com.pelrivo.android.library.util.ShareHelper;
import com.pelrivo.android.library.widget.AsyncImageView;
import com.pelrivo.android.library.widget.VolumeControl;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.activity.MainActivity;
import com.pelrivo.android.saw.library.activity.MainActivityBase;
import com.pelrivo.android.saw.library.data.ActionDataObject;
import com.pelrivo.android.saw.library.data.task.UpdateStreamsInfoTask;
import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.android.saw.library.mediaplayer.data.PlayableDataObject;
import com.pelrivo.android.saw.library.mediaplayer.data.StreamDataObject;
import com.pelrivo.android.saw.library.mediaplayer.listener.interfaces.OnStreamError;
import com.pelrivo.android.saw.library.mediaplayer.listener.interfaces.OnStreamStart;
import com.pelrivo.android.saw.library.mediaplayer.listener.interfaces.OnStreamStop;
import com.pelrivo.android.saw.library.mediaplayer.state.StreamType;
import com.pelrivo.android.saw.library.util.ResourceIdentifire;
import com.pelrivo.android.saw.library.util.TrackingHelper;
import com.pelrivo.android.saw.library.widget.ZEqualizerView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FragmentPlayer extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener, DataManager.IDataListener<BaseDataObject>, View.OnTouchListener, UpdateStreamsInfoTask.OnStreamInfoUpdatedListener, OnBackListener {

    private static final String TAG = "FragmentPlayer";

    /**
     * Matched against key1 of the share config objects; the share text or URL itself is read from
     * key2.
     */
    private static final String CONFIG_KEY_SHARE_TXT = "ShareTxt";
    private static final String CONFIG_KEY_SHARE_URL = "ShareUrl";
    /**
     * The pager holds N + 4 pages for N streams. Pages 0 and 1 and the last two pages are wrap
     * copies, and stream i sits on page i + 2.
     */
    private ViewPager streamPager = null;
    private VolumeControl volumeControl = null;
    private ImageView playerControl = null;
    private TextView currentTrackTitle = null;
    private TextView currentTrackArtist = null;
    private TextView currentBroadcastInfo = null;
    private AsyncImageView promoImage = null;
    private ZEqualizerView zEqualizerView = null;

    private WebView promoAndAdWV = null;


    /**
     * Set from the last action object read by updateConfigData. True opens promoUrl in another
     * app; false opens it in promoAndAdWV.
     */
    private boolean promoExtern;
    private String promoUrl;

    /**
     * Rebuilt on every config update; its text or URL is null when the config lacks that key.
     */
    private ShareHelper.ShareDTO shareDTO;

    /**
     * Show info URL taken from config; it keeps its old value when the config entry is missing.
     */
    private String streamMetaUrl;

    /**
     * Stream of the chosen pager page; play, stop and playlist labels act on it. It stays null
     * until a valid page is set.
     */
    private StreamDataObject currentStreamDataObject = null;

    /**
     * Sorted only when onDataRefresh reloads it; setup keeps the data manager's order.
     */
    private List<StreamDataObject> streamList = null;

    /**
     * Playlist entries keyed by stream key, replaced by each successful playlist load.
     */
    private Map<String, UpdateStreamsInfoTask.PlaylistEntry> channel2PlaylistMap = null;

    /**
     * True between onResume and onPause; onPlaylistLoaded uses it to decide whether to keep
     * polling.
     */
    private boolean active = false;
    /**
     * Set only when no stream key is found; once true, checkStreamToSelect returns at once.
     */
    private boolean jumpedToCurrentOrLastStream = false;

    private ActionDataListener actionDL = null;
    private ConfigDataListener configDL = null;

    /**
     * Pending jump back to the playing or last played stream; any scroll state change cancels it.
     */
    private CountDownTimer timer = null;

    /**
     * Preferences read in setup; they hold the firstrun flag used by checkStreamToSelect.
     */
    private SharedPreferences prefs = null;
    /**
     * True from onCreate until the first onViewCreated, so only that first view shows the auto
     * start setting.
     */
    private boolean firstStart = false;

    /**
     * Selects the page of the playing or last played stream.
     */
    private void checkStreamToSelect()
    {


        String streamKey;

        // After the flag is set, later calls from onViewCreated and onDataRefresh do nothing.
        if (jumpedToCurrentOrLastStream)
            return;

            // A playing stream wins over the stored key. A stream that is only preparing falls
            // back to the setting here.
            if (Player.getInstance().dataObject() != null && Player.getInstance().dataObject().isPlaying())
                streamKey = Player.getInstance().dataObject().getKey();
             else
                streamKey = SettingsHelper.getString(getActivity(), SETTINGS_KEY_LAST_PLAYED_STREAM);

            if (StringUtils.isEmpty(streamKey)) {
                jumpedToCurrentOrLastStream = true;
                Log.i(TAG, "checkStreamToSelect: 1. empty..");
                // On the first run the flag is committed synchronously, and the pager is moved to
                // page 2, the first real stream. The same move is repeated when a 300 ms timer
                // finishes.
                if (prefs.getBoolean("firstrun", true)) {
                    prefs.edit().putBoolean("firstrun", false).commit();
                    if (streamPager.getCurrentItem() != 2){
                        streamPager.getAdapter().notifyDataSetChanged();
                        streamPager.setCurrentItem(2,false);
                    }
                    new CountDownTimer(300, 100) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            streamPager.getAdapter().notifyDataSetChanged();
                            streamPager.setCurrentItem(2,false);
                        }
                    }.start();
                } else if (streamPager.getCurrentItem() != 2) {
                        // Setting the same adapter again makes the pager rebuild its pages before
                        // it scrolls smoothly to page 2.
                        streamPager.setAdapter(streamPager.getAdapter());
                        streamPager.getAdapter().notifyDataSetChanged();
                        streamPager.setCurrentItem(2,true);



                }
            } else {
                // Linear search by key, mapped to page i + 2. Example: a key at index 3 selects
                // page 5, and the current stream becomes 5 - 2 = 3. If no key matches, nothing is
                // selected and the flag stays false, so a later call tries again.
                for (int i = 0; i < streamList.size(); i++) {
                    if (streamList.get(i).getKey().equals(streamKey)) {
                        if (i + 2 <= streamPager.getAdapter().getCount()) {
                            streamPager.setCurrentItem(i + 2, false);
                            setCurrentStreamDataObject(streamPager.getCurrentItem() - 2);
                        }
                        return;
                    }
                }
            }


    }

    /**
     * Sets the corresponding stream as current stream..
     */
    private void setCurrentStreamDataObject(int position) {
        // Positions outside the list are ignored and leave the current stream unchanged. Examples
        // are -2 from wrap page 0, or N from page N + 2.
        if (streamList != null && position >= 0 && position < streamList.size()) {
            currentStreamDataObject = streamList.get(position);
            ((MainActivityBase) getActivity()).updateHeader();
            updatePlaylistEntry();
        }
    }

    private void updateConfigData() {
        String promoPicUrl = null;
        // Every action object is visited. For image and URL, the last object with a non-empty
        // value wins, while promoExtern comes from the last object whatever its fields hold.
        for (ActionDataObject object : Application.getDataManager().getData("action", "action", null, ActionDataObject.class)) {
            promoExtern = object.getExternal();
            if (!object.getImage().isEmpty()) {
                promoPicUrl = object.getImage();
            }
            if (!object.getURL().isEmpty()) {
                promoUrl = object.getURL();
            }
        }

        // With no action objects, or only empty images, the promo image is removed from the
        // layout, so it can't be tapped.
        if (StringUtils.isEmpty(promoPicUrl)) {
            // Show nothing
            promoImage.setVisibility(View.GONE);
        } else {
            promoImage.setVisibility(View.VISIBLE);
            promoImage.setImageURL(promoPicUrl);
        }

        String txt = null;
        String url = null;
        // Share text and URL come from separate config entries, told apart by key1.
        Collection<ConfigDataObject> confObjects = Application.getDataManager().getData("config", "config_share", null, ConfigDataObject.class);
        for (ConfigDataObject object : confObjects) {
            if (CONFIG_KEY_SHARE_TXT.equals(object.getKey1())) {
                txt = object.getKey2();
            } else if (CONFIG_KEY_SHARE_URL.equals(object.getKey1())) {
                url = object.getKey2();
            }
        }
        shareDTO = new ShareHelper.ShareDTO(txt, url);

        // Without this entry, streamMetaUrl keeps its old value. The show info task also falls
        // back to this entry when it is given an empty URL.
        ConfigDataObject singleData = Application.getDataManager().getSingleData("config", "config_actualShowInfo", null, ConfigDataObject.class);
        if (singleData != null)
            streamMetaUrl = singleData.getKey2();
    }

    private void updatePlaylistEntry() {
        String artistName = null;
        String trackName = null;

        // The entry is looked up by the current stream's key. While the Player plays, the entry's
        // title and artist are written into the stream object as subtitle and title, and the
        // object is set on the Player again.
        if (currentStreamDataObject != null) {
            String streamKey = currentStreamDataObject.getKey();
            if (channel2PlaylistMap != null && streamKey != null) {
                UpdateStreamsInfoTask.PlaylistEntry entry = channel2PlaylistMap.get(streamKey);
                if (entry != null) {
                    trackName = entry.title;
                    artistName = entry.artist;
                    if (Player.getInstance().isPlaying()) {
                        currentStreamDataObject.setSubTitle(entry.title);
                        currentStreamDataObject.setTitle(entry.artist);
                        Player.getInstance().setDataObject(getContext(), currentStreamDataObject);
                    }
                }
            }
        }
        Log.d(TAG, "update playlist entry " + artistName + ": " + trackName);
        // Track info is shown only when both artist and title are known. Otherwise the artist
        // label shows the stream name, or stays empty with no stream, and the title is cleared.
        // Example: an entry with a null title shows the stream name.
        if (artistName == null || trackName == null) {
            if (currentStreamDataObject != null) {
                currentTrackArtist.setText(currentStreamDataObject.getName());
                Log.d(TAG, "update playlist entry " + currentStreamDataObject.getName());
            } else {
                currentTrackArtist.setText("");
            }
            currentTrackTitle.setText("");
        } else {
            currentTrackTitle.setText(trackName);
            currentTrackArtist.setText(artistName);
        }
    }

    /**
     * auto only sets the selected state in both branches. The control is enabled only once Player
     * reports its service bound.
     */
    private void updateStreamPlayerControls(boolean auto) {

        if (!Player.servicebound) {
            Log.d(TAG, "control state not determinable");
            playerControl.setEnabled(false);
            playerControl.setSelected(auto);
        } else {
            Log.d(TAG, "control state is preparing=" + Player.getInstance().isPreparing() + ", playing=" + Player.getInstance().isPlaying());

            playerControl.setEnabled(true);
            playerControl.setSelected(auto);
        }
    }

    /**
     * This method handles the back press in form of an onBackPress
     *
     * Catch back pressed when the web view is active
     *
     * @return boolean the result if the event was consumed or not
     */
    @Override
    public boolean onBackClick() {

        // Back is consumed only while the promo web view is visible. Closing it restores the
        // header that was hidden when it opened.
        if (promoAndAdWV != null && promoAndAdWV.getVisibility() == View.VISIBLE) {
            promoAndAdWV.setVisibility(View.GONE);
            ((MainActivity) getActivity()).hideHeader(false);
            ((MainActivityBase) getActivity()).updateHeader();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onClick(View v) {

        int viewId = v.getId();

        // The callback is registered before play or stop is called, so the start or stop event
        // reaches this fragment. This branch needs currentStreamDataObject to be set.
        if (viewId == ResourceIds.id.player_control_background) {
            if (Player.getInstance().isPlaying()) {
                Player.getInstance().registerForStreamStop(onStreamStop, currentStreamDataObject);
                currentStreamDataObject.stop(true);
            } else {
                Player.getInstance().registerForStreamStart(onStreamStart, currentStreamDataObject);
                currentStreamDataObject.play(getContext());
            }
        } else if (viewId == ResourceIds.id.player_speaker) {
            // The speaker view's selected state records whether the detail box is shown.
            if (v.isSelected()) {
                // Hide detail view and fade the promo image back in
                v.setSelected(false);
                // The promo image fades in over 400 ms, while the detail box is hidden at once
                // without waiting for the animation.
                Animation anim1 = new AlphaAnimation(0.0f, 1.0f);
                anim1.setInterpolator(new AccelerateInterpolator());
                anim1.setDuration(400);
                anim1.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation anim) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation anim) {
                    }

                    @Override
                    public void onAnimationEnd(Animation anim) {
                        promoImage.setVisibility(View.VISIBLE);
                    }
                });
                promoImage.startAnimation(anim1);

                this.getActivity().findViewById(ResourceIds.id.player_detail_box).setVisibility(View.GONE);
            } else {
                // Fade out the promo image and show the detail view
                v.setSelected(true);

                // Fades out over 300 ms. Only when the fade ends does the image turn invisible,
                // keeping its space, and the detail box appear.
                Animation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setInterpolator(new AccelerateInterpolator());
                anim.setDuration(300);
                anim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation anim) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation anim) {
                    }

                    @Override
                    public void onAnimationEnd(Animation anim) {
                        promoImage.setVisibility(View.INVISIBLE);
                        getActivity().findViewById(ResourceIds.id.player_detail_box).setVisibility(View.VISIBLE);
                    }
                });
                promoImage.startAnimation(anim);
            }
        } else if (viewId == ResourceIds.id.player_share) {
            ShareHelper.shareIt(getActivity(), shareDTO);
        } else if (viewId == ResourceIds.id.fragment_player_promo_image && StringUtils.isNotEmpty(promoUrl)) {
            // Reached only with a non-empty promo URL. The external flag picks between a view
            // intent and the in-app web view, which stays up with the header hidden until back is
            // pressed.
            TrackingHelper.getInstance(getContext()).trackScreen(getContext(), "PromoWebView", "PromoWebView");
            if (promoExtern) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(promoUrl));
                startActivity(intent);
            } else {
                promoAndAdWV.setVisibility(View.VISIBLE);
                ((MainActivity) getActivity()).hideHeader(true);
                promoAndAdWV.loadUrl(promoUrl);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener instances live as long as the fragment, so onPause can unregister the same
        // objects that onResume registered.
        actionDL = new ActionDataListener();
        configDL = new ConfigDataListener();
        firstStart = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(ResourceIds.layout.fragment_player, container, false);
        // setup must run here, before onViewCreated, because onViewCreated needs prefs, the pager
        // and the play control.
        setup(fragmentView);
        return fragmentView;
    }

    @Override
    public void onDataRefresh(String dataType, DataContainer<BaseDataObject> prevDC) {
        // Only stream data whose previous container state is NEW rebuilds the pager; other
        // refreshes are ignored here.
        if (dataType.equals("stream") && DataContainer.DataState.NEW.equals(prevDC.getDataState())) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The list is re-read, sorted by the stream objects' natural order and given
                    // to the adapter. Setting the adapter again drops the pager's old pages, and
                    // page 2 is shown before checkStreamToSelect moves to the playing or last
                    // stream.
                    streamList = Application.getDataManager().getData("stream", null, StreamDataObject.class);
                    Collections.sort(streamList);
                    StreamIconsAdapter adapter = (StreamIconsAdapter) streamPager.getAdapter();
                    adapter.displayStreams(streamList);
                    streamPager.setAdapter(streamPager.getAdapter());
                    streamPager.setCurrentItem(2);
                    checkStreamToSelect();
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        fadeOutAndReleaseVisualizer();
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

        // State 0 is the pager's idle state. Landing on a wrap page jumps without animation: below
        // page 2 goes to page N + 1, and above N + 1 goes to page 2. Example with N = 5: pages run
        // 0 to 8, so landing on 1 jumps to 6 and landing on 7 jumps to 2.
        if (arg0 == 0) {
            if (streamPager.getCurrentItem() < 2) {
                streamPager.setCurrentItem(streamList.size() + 1, false);
            } else if (streamPager.getCurrentItem() > streamList.size() + 1) {
                streamPager.setCurrentItem(2, false);
            }
            // The stream is read from the page after the wrap correction.
            setCurrentStreamDataObject(streamPager.getCurrentItem() - 2);
        }

        // Every scroll state change cancels a pending jump back, so the delay starts over while
        // the user keeps swiping.
        if (timer != null) {
            timer.cancel();
        }

        MainActivityBase mainActivity = (MainActivityBase) getActivity();

        if (mainActivity == null) return;
        String lastPlayedSteam = null;

        // Here a stream that is only preparing counts as current, unlike in checkStreamToSelect.
        if (Player.getInstance().isPlaying() || Player.getInstance().isPreparing())
            lastPlayedSteam = Player.getInstance().dataObject().getKey();
        else
            lastPlayedSteam = SettingsHelper.getString(getActivity(), SETTINGS_KEY_LAST_PLAYED_STREAM);

        // If the shown stream differs from the playing or last played one, a 5 second timer
        // scrolls back to it; the tick callback does nothing.
        if (lastPlayedSteam != null) {
            if (currentStreamDataObject != null && !lastPlayedSteam.equals(currentStreamDataObject.getKey())) {
                final String streamToSelect = lastPlayedSteam;
                // Jump back to the playing or last played stream after a delay
                timer = new CountDownTimer(5000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        // Same key search and page offset as in checkStreamToSelect, but the
                        // scroll is animated.
                        for (int i = 0; i < streamList.size(); i++) {
                            if (streamList.get(i).getKey().equals(streamToSelect)) {

                                if (i + 2 <= streamPager.getAdapter().getCount()) {
                                    streamPager.setCurrentItem(i + 2, true);
                                }
                                break;
                            }
                        }
                    }
                };
                timer.start();
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float arg1, int arg2) {
        // Fills in a stream only while none is chosen; after that, only the idle handling in
        // onPageScrollStateChanged changes it.
        if (currentStreamDataObject == null)
            setCurrentStreamDataObject(position - 2);
    }

    @Override
    public void onPageSelected(int position) {
        Log.d(TAG, "onPageSelected: " + position);
        // Follows the same rule as onPageScrolled: only the first valid page sets the stream.
        if (currentStreamDataObject == null)
            setCurrentStreamDataObject(position - 2);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag stops onPlaylistLoaded from scheduling another load when a running
        // task returns after the pause.
        active = false;
        Application.getDataManager().unregisterForData(this, "stream");
        Application.getDataManager().unregisterForData(actionDL, "action");
        Application.getDataManager().unregisterForData(configDL, "config");

        stopRepeatingTask();
        // Drops a playlist load that is still waiting out its 5 second delay.
        playlistRefreshHandler.removeMessages(1);

        volumeControl.onActivityPause();
        zEqualizerView.stopBars();
    }

    @Override
    public void onPlaylistLoaded(Map<String, UpdateStreamsInfoTask.PlaylistEntry> playlistEntries) {
        // Null means the load failed, so the old map and labels stay. The next load is scheduled 5
        // seconds later either way, which keeps polling going while active.
        if (active) {
            if (playlistEntries == null) {
                Log.w(TAG, "could not load playlist");
            } else {
                channel2PlaylistMap = playlistEntries;
                updatePlaylistEntry();
            }
            playlistRefreshHandler.sendEmptyMessageDelayed(1, 5000);
        }
    }

    /**
     * Every message starts one playlist load from the playlistUrl string resource, and the result
     * comes back through onPlaylistLoaded. The no-argument Handler is bound to the looper of the
     * thread that creates the fragment.
     */
    private Handler playlistRefreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "load playlist");
            new UpdateStreamsInfoTask(getString(ResourceIds.string.playlistUrl), FragmentPlayer.this).execute();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Set before the first load is sent, so that load's result is accepted.
        active = true;
        Application.getDataManager().registerForData(this, "stream", true);
        Application.getDataManager().registerForData(actionDL, "action", true);
        Application.getDataManager().registerForData(configDL, "config", true);

        // Removing any queued run first keeps a single show info loop running.
        stopRepeatingTask();
        startRepeatingTask();

        // Starts the playlist polling loop at once, without the 5 second delay.
        playlistRefreshHandler.sendEmptyMessage(1);

        volumeControl.onActivityResume();
        // The bars are set from the Player's state now, not from an earlier start or stop
        // callback.
        if (Player.getInstance().isPlaying()) {
            zEqualizerView.animateBars();
        } else {
            zEqualizerView.stopBars();
        }

        ((MainActivityBase) getActivity()).updateHeader();
    }

    /**
     * Raw x of the last ACTION_DOWN on the stream box; ACTION_UP compares it with the pager's
     * edges.
     */
    private int prevStreamToch;
    // The Stream Container should receive Touch Events...
    @Override
    public boolean onTouch(View tappedView, MotionEvent event) {

        // Events on the stream box are scaled horizontally to the pager's width and forwarded to
        // it. Example: with a 1080 px box and a 360 px pager, x = 540 becomes 180.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            prevStreamToch = (int) event.getX();
            event.setLocation(((float) streamPager.getWidth() / tappedView.getWidth()) * event.getX(), event.getY());
            return streamPager.dispatchTouchEvent(event);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {

            // A release left of the pager after a press also left of it steps one page back, and
            // the right side steps forward. These cases return false and don't forward the up
            // event.
            if (event.getX() < streamPager.getLeft() && prevStreamToch < streamPager.getLeft()) {
                // Pane Swipe left
                streamPager.setCurrentItem(streamPager.getCurrentItem() - 1, true);
                return false;
            } else if (event.getX() > streamPager.getRight() && prevStreamToch > streamPager.getRight()) {
                // Pane Swipe right
                streamPager.setCurrentItem(streamPager.getCurrentItem() + 1, true);
                return false;
            } else {
                event.setLocation(((float) streamPager.getWidth() / tappedView.getWidth()) * event.getX(), event.getY());
                return streamPager.dispatchTouchEvent(event);
            }

        } else {
            event.setLocation(((float) streamPager.getWidth() / tappedView.getWidth()) * event.getX(), event.getY());
            return streamPager.dispatchTouchEvent(event);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after setup, which created the prefs and the pager this call uses.
        checkStreamToSelect();

        // A playing or preparing stream marks the control selected.
        if (Player.getInstance().isPlaying() || Player.getInstance().isPreparing()) {
            updateStreamPlayerControls(true);
            Log.i(TAG, "onViewCreated: updateStreamPlayerControls -> true");
        } else {
            // Only the first view after onCreate takes the auto start setting; views built later
            // start unselected.
            if (firstStart) {
                updateStreamPlayerControls( SettingsHelper.getBoolean(getContext(), "AUTO_START_STREAM"));
                Log.i(TAG, "onViewCreated: updateStreamPlayerControls firstStart -> " + SettingsHelper.getBoolean(getContext(), "AUTO_START_STREAM"));
            } else {
                updateStreamPlayerControls(false);
                Log.i(TAG, "onViewCreated: updateStreamPlayerControls not Auto Start -> " + SettingsHelper.getBoolean(getContext(), "AUTO_START_STREAM"));
            }
        }
        firstStart = false;
    }

    public void setup(View parentView) {
        // Keeps the data manager's order here; sorting only happens in onDataRefresh.
        this.streamList = Application.getDataManager().getData("stream", null, StreamDataObject.class);
        for (StreamDataObject streamDataObject : streamList) {
            Log.i(TAG, "streamlist added: " + streamDataObject.getName());
        }
        List<ConfigDataObject> bgo = Application.getDataManager().getData("config", "config_playerBackground", null, ConfigDataObject.class);
        // The background URL is the k2 field of the player background config, or empty when that
        // field is missing.
        String backgroundImageUrl = DataHelper.getSingleData(bgo, "k2", "");
        AsyncImageView playerBackground = ((AsyncImageView) parentView.findViewById(ResourceIds.id.player_background));
        playerBackground.setImageURL(backgroundImageUrl);

        promoAndAdWV = (WebView) parentView.findViewById(ResourceIds.id.player_ad);
        // Wide viewport with overview mode and an initial scale of 1 lets pages zoom out to the
        // view's width.
        final WebSettings settings = promoAndAdWV.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        // The show info loop posts on this handler, so startRepeatingTask in onResume depends on
        // setup having run.
        metaDataHandler = new Handler();

        promoAndAdWV.setInitialScale(1);
        promoAndAdWV.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        promoAndAdWV.setScrollbarFadingEnabled(false);
        // A color of 0 is fully transparent, so the player shows through until the page draws.
        promoAndAdWV.setBackgroundColor(0);
        promoAndAdWV.getSettings().setJavaScriptEnabled(true);
        promoAndAdWV.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Display loaded WebView - there is a GONE before
                if (view.getVisibility() == View.GONE) {
                    view.setVisibility(View.VISIBLE);
                }
            }

            // Links are loaded inside this same web view instead of leaving the app.
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });


        // Page 2 is the first real stream. Two pages are kept on each side, and unclipped children
        // can draw outside the pager's bounds, so neighbouring icons stay visible.
        streamPager = (ViewPager) parentView.findViewById(ResourceIds.id.player_streams);
        StreamIconsAdapter streamIconsAdapter = new StreamIconsAdapter(getActivity(), streamList);
        streamPager.setAdapter(streamIconsAdapter);
        streamPager.setCurrentItem(2);
        streamPager.setOffscreenPageLimit(2);
        streamPager.setClipChildren(false);
        streamPager.addOnPageChangeListener(this);

        prefs = getActivity().getSharedPreferences("com.pelrivo.android.rt1", Context.MODE_PRIVATE);

        ((LinearLayout) parentView.findViewById(ResourceIds.id.player_streams_box)).setOnTouchListener(this);

        volumeControl = (VolumeControl) parentView.findViewById(ResourceIds.id.player_volume_control);
        playerControl = (ImageView) parentView.findViewById(ResourceIds.id.player_control);
        currentTrackTitle = (TextView) parentView.findViewById(ResourceIds.id.player_track_title);
        currentTrackArtist = (TextView) parentView.findViewById(ResourceIds.id.player_track_artist);

        currentBroadcastInfo = (TextView) parentView.findViewById(ResourceIds.id.player_current_program);
        // The text view is put in the selected state, which a marquee set in its layout needs in
        // order to scroll.
        currentBroadcastInfo.setSelected(true);

        zEqualizerView = (ZEqualizerView) parentView.findViewById(ResourceIds.id.player_equalizer);

        parentView.findViewById(ResourceIds.id.player_share).setOnClickListener(this);
        parentView.findViewById(ResourceIds.id.player_control_background).setOnClickListener(this);
        parentView.findViewById(ResourceIds.id.player_speaker).setOnClickListener(this);

        promoImage = (AsyncImageView) parentView.findViewById(ResourceIds.id.fragment_player_promo_image);
        // Height is a sixth of the screen width; for example, 1080 px gives 180 px.
        int height = getResources().getDisplayMetrics().widthPixels / 6;
        promoImage.getLayoutParams().height = height;
        promoImage.setOnClickListener(this);
        // Reads promo, share and show info config now; later changes arrive through the two data
        // listeners.
        updateConfigData();
        // The bars start stopped; onResume and the stream callbacks then set them from playback.
        zEqualizerView.stopBars();
    }

    private class readStreamMetaDataAsyncTask extends AsyncTask<String, Void, String> {
        // Loads the current broadcast info from the show info URL
        @Override
        protected String doInBackground(String... name) {

            // An empty argument, as when streamMetaUrl is not yet set, falls back to the config
            // entry, read on the background thread. With no URL at all, the task returns null and
            // the label is cleared.
            String streamDataUrl = name[0];

            if (StringUtils.isEmpty(name[0])) {
                ConfigDataObject singleData = Application.getDataManager().getSingleData("config", "config_actualShowInfo", null, ConfigDataObject.class);
                if (singleData !=null)
                    streamDataUrl = singleData.getKey2();
            }

            if (StringUtils.isEmpty(streamDataUrl))
                return null;

            // A seconds timestamp is appended as a query parameter so that each request URL
            // differs from the last.
            long timeInSecs = System.currentTimeMillis() / 1000;

            try {
                URL url = new URL(streamDataUrl + "?tmp=" + timeInSecs);
                InputStream is = url.openConnection().getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line;

                StringBuilder builder = new StringBuilder();

                // The whole body is kept, with each line ending in a newline, and shown as the
                // broadcast text.
                while ((line = reader.readLine()) != null) {
                    builder.append(line + "\n");
                }
                reader.close();


                return builder.toString();
            } catch (Exception e) {
                com.pelrivo.android.library.util.Log.w(TAG, "Problem with http Request");
            }
            return null;
        }

        @Override
        protected void onPostExecute(String broadcastName) {
            // Runs on the UI thread; a null or empty result clears the label.
            if (StringUtils.isNotEmpty(broadcastName))
                currentBroadcastInfo.setText(broadcastName);
            else
                currentBroadcastInfo.setText("");
        }
    }
    // Handelt die Streamicons
    public class StreamIconsAdapter extends PagerAdapter implements View.OnClickListener {
        Context context;

        /**
         * Prebuilt page views in pager order; instantiateItem only attaches them and never creates
         * new ones.
         */
        private List<AsyncImageView> streamViews = null;

        StreamIconsAdapter(Context context, List<StreamDataObject> streamDataObjects) {
            this.context = context;
            displayStreams(streamDataObjects);
        }

        /**
         * Rebuilds every page in place, each with 15 dp padding on all sides.
         */
        public void displayStreams(List<StreamDataObject> streamDataObjects) {
            if (streamViews == null) {
                streamViews = new ArrayList<AsyncImageView>();
            } else {
                streamViews.clear();
            }
            int padValue = LayoutHelper.getPixelsFromDp(getActivity(), 15);
            // With no streams the list stays empty, so the pager has no pages.
            if (streamDataObjects != null && streamDataObjects.size() > 0) {

                // The last two streams come first and the first two last so the pager can wrap around
                int wrapBefore = (streamDataObjects.size() - 2 + streamDataObjects.size()) % streamDataObjects.size();
                // wrapBefore is N - 2 for N ≥ 2 and 0 for a single stream, while wrapAfter is 1,
                // or 0 for a single stream. Example with N = 5: the pages show streams 3, 4, 0, 1,
                // 2, 3, 4, 0, 1.
                int wrapAfter = 1 % streamDataObjects.size();
                AsyncImageView iconView = new AsyncImageView(context);
                iconView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                iconView.setPadding(padValue, padValue, padValue, padValue);
                // The placeholder is the stream's own drawable when one exists. Otherwise it is
                // the fallback icon, used when the fallback cover lookup returns a positive id.
                int drawableId = ResourceIdentifire.getDrawableForStreamIcon(context, streamDataObjects.get(wrapBefore).getKey());
                if (drawableId != 0) {
                    iconView.setDummy(getResources().getDrawable(drawableId));
                } else {
                    if (Application.getResourceHelper().getFallbackStreamCover(context) > 0) {
                        iconView.setDummy(getResources().getDrawable(Application.getResourceHelper().getFallbackStreamIcon(context)));
                        Log.d(getTag(), "image not found");
                    } else {
                        Log.e(getTag(), "No default Stream Icon found");
                    }
                }

                // The remote player picture loads over the placeholder; a null URL is passed when
                // the stream has none.
                if (!StringUtils.isEmpty(streamDataObjects.get(wrapBefore).getPlayerPic())) {
                    Log.v(TAG, streamDataObjects.get(wrapBefore).getName() + " Icon Set to : " + streamDataObjects.get(wrapBefore).getPlayerPic());
                    iconView.setImageURL(streamDataObjects.get(wrapBefore).getPlayerPic());
                } else {
                    iconView.setImageURL(null);
                }
                streamViews.add(iconView);

                iconView = new AsyncImageView(context);
                iconView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                iconView.setPadding(padValue, padValue, padValue, padValue);

                // Page 1 copies the last stream, so page N + 1 and page 1 show the same icon.
                drawableId = ResourceIdentifire.getDrawableForStreamIcon(context, streamDataObjects.get(streamList.size() - 1).getKey());
                if (drawableId != 0) {
                    iconView.setDummy(getResources().getDrawable(drawableId));
                } else {
                    if (Application.getResourceHelper().getFallbackStreamCover(context) > 0) {
                        iconView.setDummy(getResources().getDrawable(Application.getResourceHelper().getFallbackStreamIcon(context)));
                        Log.d(getTag(), "image not found");
                    } else {
                        Log.e(getTag(), "No default Stream Icon found");
                    }
                }

                if (!StringUtils.isEmpty(streamDataObjects.get(streamList.size() - 1).getPlayerPic())) {
                    Log.v(TAG, streamList.get(streamList.size() - 1).getName() + " Icon Set to : " + streamDataObjects.get(streamList.size() - 1).getPlayerPic());
                    iconView.setImageURL(streamDataObjects.get(streamList.size() - 1).getPlayerPic());
                } else {
                    iconView.setImageURL(null);
                }
                streamViews.add(iconView);

                // Only these real pages get the click listener, so the wrap copies don't react to
                // taps.
                for (StreamDataObject sdo : streamDataObjects) {
                    iconView = new AsyncImageView(context);
                    iconView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    iconView.setPadding(padValue, padValue, padValue, padValue);

                    drawableId = ResourceIdentifire.getDrawableForStreamIcon(context, sdo.getKey());
                    if (drawableId != 0) {
                        iconView.setDummy(getResources().getDrawable(drawableId));
                    } else {
                        if (Application.getResourceHelper().getFallbackStreamCover(context) > 0) {
                            iconView.setDummy(getResources().getDrawable(Application.getResourceHelper().getFallbackStreamIcon(context)));
                            Log.d(getTag(), "image not found");
                        } else {
                            Log.e(getTag(), "No default Stream Icon found");
                        }
                    }

                    if (!StringUtils.isEmpty(sdo.getPlayerPic())) {
                        Log.v(TAG, sdo.getName() + " Icon Set to : " + sdo.getPlayerPic());
                        iconView.setImageURL(sdo.getPlayerPic());
                    } else {
                        iconView.setImageURL(null);
                    }

                    iconView.setOnClickListener(this);

                    streamViews.add(iconView);
                }

                // Page N + 2 copies stream 0, matching page 2, which is where the idle handler
                // jumps.
                iconView = new AsyncImageView(context);
                iconView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                iconView.setPadding(padValue, padValue, padValue, padValue);

                drawableId = ResourceIdentifire.getDrawableForStreamIcon(context, streamDataObjects.get(0).getKey());
                if (drawableId != 0) {
                    iconView.setDummy(getResources().getDrawable(drawableId));
                } else {
                    if (Application.getResourceHelper().getFallbackStreamCover(context) > 0) {
                        iconView.setDummy(getResources().getDrawable(Application.getResourceHelper().getFallbackStreamIcon(context)));
                        Log.d(getTag(), "image not found");
                    } else {
                        Log.e(getTag(), "No default Stream Icon found");
                    }
                }

                if (!StringUtils.isEmpty(streamDataObjects.get(0).getPlayerPic())) {
                    Log.v(TAG, streamList.get(0).getName() + " Icon Set to : " + streamDataObjects.get(0).getPlayerPic());
                    iconView.setImageURL(streamDataObjects.get(0).getPlayerPic());
                } else {
                    iconView.setImageURL(null);
                }

                streamViews.add(iconView);

                // Page N + 3 copies the stream at wrapAfter.
                iconView = new AsyncImageView(context);
                iconView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                iconView.setPadding(padValue, padValue, padValue, padValue);

                drawableId = ResourceIdentifire.getDrawableForStreamIcon(context, streamDataObjects.get(wrapAfter).getKey());
                if (drawableId != 0) {
                    iconView.setDummy(getResources().getDrawable(drawableId));
                } else {
                    if (Application.getResourceHelper().getFallbackStreamCover(context) > 0) {
                        iconView.setDummy(getResources().getDrawable(Application.getResourceHelper().getFallbackStreamIcon(context)));
                        Log.d(getTag(), "image not found");
                    } else {
                        Log.e(getTag(), "No default Stream Icon found");
                    }
                }

                if (!StringUtils.isEmpty(streamDataObjects.get(wrapAfter).getPlayerPic())) {
                    Log.v(TAG, streamDataObjects.get(wrapAfter).getName() + " Icon Set to : " + streamDataObjects.get(wrapAfter).getPlayerPic());
                    iconView.setImageURL(streamDataObjects.get(wrapAfter).getPlayerPic());
                } else {
                    iconView.setImageURL(null);
                }

                streamViews.add(iconView);

                // Reached only with a non-empty list; the pager then re-reads the page count.
                notifyDataSetChanged();
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; it stays in streamViews so instantiateItem can attach it
            // again.
            Log.w("StreamIconsAdapter", "destroyItem - Position: " + position);
            ((ViewPager) container).removeView((AsyncImageView) object);
        }

        @Override
        public int getCount() {
            Log.w("StreamIconsAdapter", "getCount");
            return streamViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Log.w("StreamIconsAdapter", "instantiateItem - Position: " + position);
            // Adds the prebuilt view at index 0 of the container and returns that same view as the
            // page key.
            container.addView(streamViews.get(position), 0);
            return streamViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            Log.w("StreamIconsAdapter", "isViewFromObject");
            // A page matches only its own view object.
            return arg0 == ((AsyncImageView) arg1);
        }

        @Override
        public void onClick(View v) {
            // A tap is ignored while a different stream plays. Otherwise it registers for the
            // start event and plays currentStreamDataObject, the stream of the pager's chosen
            // page.
            if (Player.getInstance().isPlaying() && !currentStreamDataObject.getKey().equals(Player.getInstance().dataObject().getKey()))
                return;
            Player.getInstance().registerForStreamStart(onStreamStart, currentStreamDataObject);
            currentStreamDataObject.play(getContext());
        }
    }

    /**
     * Both listeners rerun the whole config update, since promo data comes from action objects
     * while share and show info come from config objects.
     */
    private class ActionDataListener implements DataManager.IDataListener<ActionDataObject> {

        @Override
        public void onDataRefresh(String dataType, DataContainer<ActionDataObject> prevDC) {
            // Reacts only when the previous container state is NEW, and posts to the UI thread
            // because updateConfigData changes views.
            if (DataContainer.DataState.NEW.equals(prevDC.getDataState())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateConfigData();
                    }
                });
            }
        }
    }

    private class ConfigDataListener implements DataManager.IDataListener<ConfigDataObject> {

        @Override
        public void onDataRefresh(String dataType, DataContainer<ConfigDataObject> prevDC) {
            // Same rule as the action listener: only a NEW previous state triggers an update on
            // the UI thread.
            if (DataContainer.DataState.NEW.equals(prevDC.getDataState())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateConfigData();
                    }
                });
            }
        }
    }

    private void fadeOutAndReleaseVisualizer() {
    }

    /**
     * Milliseconds between show info fetches.
     */
    private static final int INTERVAL = 30000;

    /**
     * Created in setup; it stays null before setup has run.
     */
    Handler metaDataHandler;

    /**
     * Each run starts one fetch and reposts itself, which keeps the loop going until
     * stopRepeatingTask removes the pending post. streamMetaUrl is read on every run, so config
     * changes apply from the next fetch.
     */
    Runnable metaDataHandlerTask = new Runnable() {
        @Override
        public void run() {

            Log.i(TAG, "getStreamMetaData Handler..");

            new readStreamMetaDataAsyncTask().execute(streamMetaUrl);
            metaDataHandler.postDelayed(metaDataHandlerTask, INTERVAL);

        }
    };

    void startRepeatingTask() {
        // The first run happens right away on the caller's thread; the AsyncTask does the network
        // work.
        metaDataHandlerTask.run();
    }

    void stopRepeatingTask() {
        // Removes only the pending post; a fetch already under way still updates the label.
        metaDataHandler.removeCallbacks(metaDataHandlerTask);
    }

    /**
     * Settings key holding the last played stream, read when nothing is playing.
     */
    static final String SETTINGS_KEY_LAST_PLAYED_STREAM = "LAST_PLAYED_STREAM";

    OnStreamStart onStreamStart = new OnStreamStart() {
        @Override
        public void onStreamStart(PlayableDataObject dataObject) {
            Log.i(TAG, "onStreamStart: isPlaying " + Player.getInstance().isPlaying());
            // Marks the control selected and animates the bars; zEqualizerView is null-checked
            // because the view may not have been built yet.
            updateStreamPlayerControls(true);
            if (zEqualizerView != null) {
                zEqualizerView.animateBars();
            }
        }
    };

    OnStreamStop onStreamStop = new OnStreamStop() {
        @Override
        public void onStreamStopped(PlayableDataObject dataObject, boolean completed) {
            Log.i(TAG, "onStreamComplete: isPlaying " + Player.getInstance().isPlaying());

            // Clears the control's selected state and stops the bars.
            updateStreamPlayerControls(false);

            if (zEqualizerView != null) {
                zEqualizerView.stopBars();
            }
            // The Player's data object must be non-null here. For a live stream, its ad completed
            // flag is reset.
            if (Player.getInstance().dataObject().type() == StreamType.LIVE){
                ((StreamDataObject) Player.getInstance().dataObject()).setAdCompleted(false);
            }

            fadeOutAndReleaseVisualizer();
        }
    };

    OnStreamError onStreamError = new OnStreamError() {
        @Override
        public void onStreamError(PlayableDataObject dataObject, String errorMsg, Throwable exception) {
            // exception must be non-null because its message is logged. Any stream error stops the
            // Player.
            Log.i(TAG, "onStreamError: " + exception.getMessage());
            Player.getInstance().stop();
        }

        @Override
        public void onStreamStartFailed(PlayableDataObject dataObject) {
        }
    };
}
