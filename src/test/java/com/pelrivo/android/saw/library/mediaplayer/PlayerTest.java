package com.pelrivo.android.saw.library.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Process;
import android.support.v4.media.session.MediaSessionCompat;

import com.pelrivo.android.library.data.BaseDataObject;
import com.pelrivo.android.library.util.SettingsHelper;
import com.pelrivo.android.saw.AppRule;
import com.pelrivo.android.saw.R;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.TabScreens;
import com.pelrivo.android.saw.library.mediaplayer.data.PodcastEpisodeDataObject;
import com.pelrivo.android.saw.library.mediaplayer.data.StreamDataObject;
import com.pelrivo.android.saw.library.mediaplayer.notification.MediaNotification;
import com.pelrivo.android.saw.library.mediaplayer.state.PlayerState;
import com.pelrivo.android.saw.library.podcast.ListeningPreferences;
import com.pelrivo.android.saw.library.podcast.dataHolder.ListenItem;
import com.pelrivo.media.library.service.ExoPlayerService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class PlayerTest {
    @Rule
    public AppRule appRule = new AppRule();

    private final Context app = RuntimeEnvironment.getApplication();
    /** what the player's listeners heard: "start DID", "stop DID COMPLETED" */
    private List<String> events;

    /** ExoPlayer works on its own threads: run the main looper and its clock in steps, for at most 30 s. */
    private static void await(long stepMs, BooleanSupplier done) throws InterruptedException {
        // Wall time limits the wait. Each round moves the looper's clock by stepMs, so delayed
        // posts come due.
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS);
            // The sleep gives ExoPlayer's threads time to post back to the main looper.
            Thread.sleep(5);
        }
        // A last check after the loop makes a timeout fail here, not at a later assertion.
        assertTrue(done.getAsBoolean());
    }

    private Notification notification() {
        // 1 is the id the media notification is looked up under; actions() and press() read this
        // one.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private List<String> actions() {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification().actions) titles.add(action.title.toString());
        return titles;
    }

    /**
     * Taps a notification action: its media button intent goes through the receiver to the service,
     * whose session controller hands the key to the session. That last hop is the system's, which
     * Robolectric lacks: the test makes it, as the system would.
     */
    private void press(String title) throws Exception {
        for (Notification.Action action : notification().actions) {
            if (title.equals(action.title.toString())) action.actionIntent.send();
        }
        ShadowLooper.idleMainLooper();
        Intent started = null;
        // Drains the started services and keeps the last, the one the tap caused. If the tap
        // started nothing, started is null and the next line throws.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) started = next;
        assertEquals(Intent.ACTION_MEDIA_BUTTON, started.getAction());
        ExoPlayerService service = Player.getInstance().getService();
        // Robolectric records the start without delivering it, so onStartCommand is called by hand
        // with startId 1.
        service.onStartCommand(started, 0, 1);
        // mediaSession is a private field of the service, reached by reflection; the compat
        // wrapper yields the framework session.
        MediaSession session = (MediaSession) ((MediaSessionCompat) ReflectionHelpers.getField(service, "mediaSession")).getMediaSession();
        // dispatchMediaButton is hidden framework API. The app's own package, pid and uid act as
        // the sender.
        ReflectionHelpers.callInstanceMethod(session, "dispatchMediaButton",
                ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, new MediaSessionManager.RemoteUserInfo(app.getPackageName(), Process.myPid(), Process.myUid())),
                ClassParameter.from(Intent.class, started));
        ShadowLooper.idleMainLooper();
    }

    @Before
    public void setUp() throws InterruptedException {
        // as MainActivityBase.onStart does: the player service connects, the streams are loaded, the
        // current stream is set
        Player.bind(app);
        Application.getDataManager().registerForData((key, data) -> { }, "stream", true);
        // The current stream is set only once the service is bound and the streams are loaded.
        AppRule.await("the service and the streams", () -> Player.getInstance().getService() != null
                && !Application.getDataManager().getData("stream", StreamDataObject.class).isEmpty());
        Player.getInstance().setDataObject(app, Application.getInstance().getCurrentStreamDataObject());
        // Recording starts after setup, so events hold only what each test causes.
        events = TabScreens.recordPlayerEvents();
    }

    // Off WiFi a live stream plays its LQ url while "HQ only in WLAN" is on (the default), its HQ
    // url once it is off; it shows the notification with a stop action while playing and a play
    // action once stopped.
    @Test
    public void liveStreamPlaysWithNotificationAndStops() throws Exception {
        StreamDataObject live = Application.getInstance().getStreamDataObjectBasedOnKey("live");
        assertTrue(live.play(app));
        // 1 is the live stream's did.
        await(100, () -> events.contains("start 1"));
        // The test host is not on WiFi, so with the default setting the LQ url plays.
        assertEquals(appRule.server.getBaseUrl() + "/stream/live_lq.mp3", Player.getInstance().getService().getCurrentMedia().getUri());
        assertTrue(Player.getInstance().getService().isPlaying());
        String title = live.getTitle() != null ? live.getTitle() : app.getString(R.string.player_notification_title);
        assertEquals(title, notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(List.of("Stop"), actions());

        live.stop(true);
        // "false" is COMPLETED: the stream was stopped, not played to its end.
        assertTrue(events.contains("stop 1 false"));
        assertFalse(Player.getInstance().getService().isPlaying());
        assertEquals(List.of("Play"), actions());

        SettingsHelper.set(app, "HQ_STREAM_ONLY_IN_WLAN", false);
        // After the change only the link is checked; nothing is played again.
        assertEquals(appRule.server.getBaseUrl() + "/stream/live_hq.mp3", live.getLink());
    }

    // An episode resumes where it was left, saves its duration (s) on start; skip forward plays the
    // next episode, skip back the previous one, again where it was left; pause saves the position.
    @Test
    public void podcastEpisodeResumesSavesItsPositionAndSkips() throws Exception {
        for (int i = 1; i <= 3; i++) {
            Map<String, String> row = new HashMap<>();
            row.put("typ", "podcast");
            row.put("subtyp", "talk");
            // The dids 11 to 13 are sorted 1 to 3, so episodes.get(1) is did 12.
            row.put("did", "1" + i);
            row.put("sort", String.valueOf(i));
            // dur is in seconds, given as a string: 60 s.
            row.put("data", "{\"t\":\"Episode " + i + "\",\"dur\":\"60\",\"url\":\"" + appRule.server.getBaseUrl() + "/podcast/talk_" + i + ".mp3\"}");
            Application.getDataManager().insertData("data", new BaseDataObject("1" + i, null, null, row));
        }
        List<PodcastEpisodeDataObject> episodes = PodcastEpisodeDataObject.getListForKey("talk");
        PodcastEpisodeDataObject second = episodes.get(1);
        // Positions are saved in seconds and the player reports milliseconds: 20 s gives 20000
        // below.
        second.savePosition(20);

        assertTrue(second.play(app));
        await(10, () -> events.contains("start 12"));
        assertTrue(Player.getInstance().getPosition() >= 20000);
        ListenItem saved = ListeningPreferences.with(app).getItemById(12);
        assertEquals(60, saved.getDuration());
        assertEquals(List.of("Skip Back", "Pause", "Skip Forward"), actions());

        press("Skip Forward");
        await(10, () -> events.contains("start 13"));
        // Skipping away stops 12 and saves where it was; left lies between 20 and the 60 s
        // duration.
        assertTrue(events.toString(), events.contains("stop 12 false"));
        int left = ListeningPreferences.with(app).getItemById(12).getPosition();
        assertTrue(left >= 20 && left < 60);

        // events are counted from each step on: the player tells each READY (after a seek or a re-buffering too) as a start
        int back = events.size();
        press("Skip Back");
        // lastIndexOf >= back accepts only a start that comes after the press.
        await(10, () -> events.lastIndexOf("start 12") >= back);
        // left is in seconds: 25 gives 25000 ms.
        assertTrue(Player.getInstance().getPosition() >= left * 1000L);

        // Plays 2 s past the resume point, so the position saved on pause must exceed left.
        await(10, () -> Player.getInstance().getPosition() >= (left + 2) * 1000L);
        int paused = events.size();
        press("Pause");
        // press() runs the main looper, so the stop is already recorded without an await.
        assertTrue(events.toString(), events.lastIndexOf("stop 12 false") >= paused);
        assertTrue(ListeningPreferences.with(app).getItemById(12).getPosition() > left);
        assertEquals(List.of("Play"), actions());
    }

    // The notification's stop and play reach the service; dismissing the notification keeps the
    // player from posting it again.
    @Test
    public void notificationActionsReachTheService() throws Exception {
        assertTrue(Application.getInstance().getStreamDataObjectBasedOnKey("hits").play(app));
        // 2 is the hits stream's did.
        await(100, () -> events.contains("start 2"));

        press("Stop");
        assertTrue(events.toString(), events.contains("stop 2 false"));
        assertFalse(Player.getInstance().getService().isPlaying());

        int played = events.size();
        press("Play");
        await(100, () -> events.lastIndexOf("start 2") >= played);
        assertTrue(Player.getInstance().getService().isPlaying());

        // deleteIntent is what the system sends when the notification is swiped away.
        notification().deleteIntent.send();
        ShadowLooper.idleMainLooper();
        assertFalse(MediaNotification.getInstance().isShown());
    }

    // A stream that can't be opened is retried by the service, then reported: the player stops and
    // is reset, and its stop listeners hear of it.
    @Test
    public void unreachableStreamIsRetriedThenStopped() throws Exception {
        Map<String, String> row = new HashMap<>();
        row.put("did", "9");
        row.put("k1", "gone");
        row.put("data", "{\"name\":\"Gone\",\"mp3hq\":\"" + appRule.server.getBaseUrl() + "/gone.mp3\"}");
        StreamDataObject gone = new StreamDataObject(new BaseDataObject("9", null, null, row));
        assertTrue(gone.play(app));
        // 1000 ms steps let the service's retry delays come due within the 30 s limit.
        await(1000, () -> events.contains("stop 9 false"));
        // No start: the stream never became ready.
        assertFalse(events.contains("start 9"));
        assertFalse(Player.getInstance().isServicePlaying());
        assertEquals(PlayerState.UNSET, Player.getInstance().builder().state());
    }
}
