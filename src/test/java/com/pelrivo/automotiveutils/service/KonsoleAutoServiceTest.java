/*
 * Every test starts from setUp. The app is moved to the foreground so it loads its streams, then
 * the service is created and bound through Robolectric's shadow. A MediaBrowserCompat connects to
 * it, and the session callback is taken from the service by reflection. Tests then browse the tree
 * by subscribing, call the callback directly and read results from the session's metadata or a
 * controller's playback state. tearDown undoes setUp in reverse order: disconnect, destroy the
 * service, then move the app to the background.
 */
package com.pelrivo.automotiveutils.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import app.model.Channel;

import com.pelrivo.android.library.data.BaseDataObject;
import com.pelrivo.android.saw.AppRule;
import com.pelrivo.android.saw.R;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.mediaplayer.data.PodcastEpisodeDataObject;
import com.pelrivo.android.saw.library.mediaplayer.data.StreamDataObject;
import com.pelrivo.android.saw.library.podcast.ListeningPreferences;
import com.pelrivo.android.saw.library.podcast.dataHolder.ListenItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * KonsoleAutoService as a car's media-browser client drives it, with the app's Application as the
 * channel provider and event listener and the content server stand-in holding the streams.
 * Robolectric's MediaController neither delivers transport controls nor sees the session's
 * metadata, so the tests call the session's callback and read the session's metadata themselves.
 */
@RunWith(RobolectricTestRunner.class)
public class KonsoleAutoServiceTest {
    @Rule
    public AppRule appRule = new AppRule();

    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private ServiceController<KonsoleAutoService> controller;
    private KonsoleAutoService service;
    private MediaBrowserCompat browser;
    private MediaSessionCompat.Callback session;

    @Before
    public void setUp() throws Exception {
        // the streams a visit of the phone app stored
        ((Application) app).onActivityInForeground();
        // The service is built only after stream rows exist, so every test starts from the same
        // loaded data.
        AppRule.await("the streams", () -> !Application.getDataManager().getData("stream", StreamDataObject.class).isEmpty());
        controller = Robolectric.buildService(KonsoleAutoService.class).create();
        service = controller.get();
        ComponentName name = new ComponentName(app, KonsoleAutoService.class);
        // The shadow hands this binder to bindService calls for the component, so the browser's
        // connect reaches this service instance instead of creating another.
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        browser = new MediaBrowserCompat(app, name, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // connect returns before the connection is made; the wait polls isConnected until it is.
        AppRule.await("the connection", browser::isConnected);
        // Reading the private field by name ties every test to that field; if it is renamed, setUp
        // fails with a reflection error.
        session = ReflectionHelpers.getField(service, "sessionCallback");
    }

    @After
    public void tearDown() {
        browser.disconnect();
        controller.destroy();
        ((Application) app).onActivityInBackground();
    }

    /** Runs the main looper and the clock in steps while the player and the tasks work. */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Each round checks the condition and fails after ten seconds of wall time. Otherwise it
        // advances the main looper by 20 ms and sleeps 5 ms so other threads can progress.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Returns the first list delivered; later deliveries are still appended but ignored. Nothing
     * unsubscribes, so browsing the same id again adds another callback.
     */
    private List<MediaItem> browse(String parentId) throws InterruptedException {
        List<List<MediaItem>> loaded = new ArrayList<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaItem> children) {
                loaded.add(children);
            }
        });
        AppRule.await("the children of " + parentId, () -> !loaded.isEmpty());
        return loaded.get(0);
    }

    private MediaMetadataCompat metadata() {
        // Walks mediaSession, then its mImpl, then that object's mMetadata by private field names,
        // so this depends on the support library's internal field names.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mediaSession"), "mImpl"), "mMetadata");
    }

    private String title() {
        // Throws NullPointerException if the session has no metadata yet.
        return metadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE);
    }

    private PlaybackStateCompat state() {
        // A new controller on each call reads the playback state through the session token the
        // browser received when it connected.
        return new MediaControllerCompat(app, browser.getSessionToken()).getPlaybackState();
    }

    @Test
    public void browseListsStreamsThenOnePlayableItemPerStream() throws Exception {
        // The root holds a single browsable group titled Streams.
        List<MediaItem> root = browse(browser.getRoot());
        assertEquals(1, root.size());
        assertEquals("Streams", root.get(0).getDescription().getTitle().toString());
        assertTrue(root.get(0).isBrowsable());

        List<MediaItem> streams = browse(root.get(0).getMediaId());
        List<String> items = new ArrayList<>();
        for (MediaItem item : streams) items.add(item.getMediaId() + " " + item.getDescription().getTitle() + " " + item.isPlayable());
        assertEquals(List.of("stream-live Live true", "stream-hits Hits true"), items);
    }

    @Test
    public void playsStreamByIdAndSkipsAroundTheList() throws Exception {
        // The stream list is browsed first so the service knows the playable channels; playing by
        // id relies on that.
        browse(browse(browser.getRoot()).get(0).getMediaId());
        session.onPlayFromMediaId("stream-live", null);
        assertEquals("Live", title());
        // off WiFi with "HQ only in WLAN" on (the default): the LQ stream
        assertEquals(appRule.server.getBaseUrl() + "/stream/live_lq.mp3", ((Channel) ReflectionHelpers.getField(service, "currentChannel")).streamUrl);
        // Skipping wraps around the two-item list: next from Hits returns to Live, and previous
        // from Live goes to Hits.
        session.onSkipToNext();
        assertEquals("Hits", title());
        session.onSkipToNext();
        assertEquals("Live", title());
        session.onSkipToPrevious();
        assertEquals("Hits", title());
    }

    @Test
    public void voiceSearchPlaysTheMatchingStreamAndShowsItsSongInfo() throws Exception {
        browse(browse(browser.getRoot()).get(0).getMediaId());
        session.onPlayFromSearch("radio hits", null);
        assertEquals("Hits", title());
        // the app asks for the song info without naming the stream: the server answers its first stream's
        await("the song info", () -> "Morning Song".equals(title()));
        assertEquals("The Early Birds", metadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        // a query matching no title plays nothing
        session.onPlayFromSearch("zzzz", null);
        assertEquals(PlaybackStateCompat.STATE_ERROR, state().getState());
    }

    @Test
    public void voiceSearchWithoutPlayableMatchAnswersNoResult() throws Exception {
        // only the "Streams" group is known: no playable channel to match
        browse(browser.getRoot());
        session.onPlayFromSearch("hits", null);
        assertEquals(PlaybackStateCompat.STATE_ERROR, state().getState());
        // The error message is the auto_search_no_result string resource.
        assertEquals(app.getString(R.string.auto_search_no_result), state().getErrorMessage().toString());
    }

    @Test
    public void playerEventsSaveThePodcastEpisodesPositionInSeconds() throws Exception {
        // Builds an episode row the way the data layer holds it. did gives the episode id 10, and
        // data carries the title, duration and URL as JSON.
        BaseDataObject row = new BaseDataObject();
        row.addValue("did", "10");
        row.addValue("subtyp", "talk");
        row.addValue("data", "{\"t\": \"Episode 1\", \"dur\": \"60\", \"url\": \"" + appRule.server.getBaseUrl() + "/podcast/talk_1.mp3\"}");
        PodcastEpisodeDataObject episode = new PodcastEpisodeDataObject(row);
        Channel channel = new Channel();
        channel.id = "episode-10";
        channel.title = episode.getTitle();
        channel.type = Channel.ChannelType.EPISODE;
        channel.streamUrl = episode.getUrl();
        channel.data = episode;
        // as a FetchChannelsTask hands a group's episodes to the service
        service.onEpisodesLoaded("talk", List.of(channel));

        session.onPlayFromMediaId("episode-10", null);
        // Playback must be running before the seek and pause, so that the pause produces a player
        // event carrying a position.
        await("playback", () -> state().getState() == PlaybackStateCompat.STATE_PLAYING);
        // 30500 ms is expected to be saved as 30 seconds, with the half second dropped.
        session.onSeekTo(30500);
        session.onPause();
        await("the paused position", () -> {
            ListenItem saved = ListeningPreferences.with(app).getItemById(10);
            return saved != null && saved.getPosition() == 30;
        });
        // the start event saved the duration, also in seconds
        assertEquals(60, ListeningPreferences.with(app).getItemById(10).getDuration());
    }
}
