package com.pelrivo.android.saw.library.mediaplayer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.pelrivo.android.saw.AppRule;
import com.pelrivo.android.saw.R;
import com.pelrivo.android.saw.library.activity.MainActivity;
import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.android.saw.library.mediaplayer.RealTimeAudioTrack;
import com.pelrivo.android.saw.library.mediaplayer.notification.MediaNotification;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class PlayerViewsTest {
    @Rule
    public AppRule appRule = new AppRule();

    private MainActivity activity;

    /** ExoPlayer works on its own threads: run the main looper and its clock in steps, for at most 20 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Fixed 100 ms steps of the looper's clock, for at most 20 s of wall time.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    @Before
    public void setUp() throws InterruptedException {
        // setup() runs create, start and resume. The tabs, the current stream and the service
        // still arrive later, hence the await.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRule.await("the tabs and the current stream", () -> activity.getTabManagerHelper().isInitialized()
                && Player.getInstance().dataObject() != null && Player.getInstance().getService() != null);
    }

    // The mini player's control plays the current stream and stops it; a tap on the bar opens the popup player, which names the stream.
    @Test
    public void miniPlayerTogglesPlayAndStopAndOpensThePopupPlayerNamingTheStream() throws InterruptedException {
        MiniPlayer miniPlayer = activity.findViewById(R.id.mini_player);
        View control = miniPlayer.findViewById(R.id.mini_player_main_control);
        // Activated is the stopped state: true before play, false once the service plays.
        assertTrue(control.isActivated());

        control.performClick();
        // Starting waits for ExoPlayer's threads; stopping is checked at once, so it must take
        // effect on the main thread.
        await(() -> !control.isActivated());
        assertTrue(Player.getInstance().isServicePlaying());

        control.performClick();
        assertTrue(control.isActivated());
        assertFalse(Player.getInstance().isServicePlaying());

        assertFalse(activity.getPopupPlayer().isShown());
        miniPlayer.performClick();
        assertTrue(activity.getPopupPlayer().isShown());
        // the 1A app's popup header names the stream
        assertEquals(Player.getInstance().dataObject().getName(), ((TextView) activity.findViewById(R.id.popup_player_header_text)).getText().toString());
        // In this app the popup's current-stream header stays GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.popup_player_current_stream_header).getVisibility());
    }

    // The mini player, the popup player and the media notification show the song now playing on the current stream.
    @Test
    public void playersShowTheSongNowPlaying() throws Exception {
        // the current stream's song as the content server has it (the player, one for the process, may keep an earlier test's stream)
        JSONObject song = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server-data/songinfo.json")), StandardCharsets.UTF_8)).getJSONObject(Player.getInstance().dataObject().getKey());
        // The path is relative to the working directory of the test run. optString returns "" for
        // a missing title, so the wait polls instead of throwing.
        await(() -> song.optString("title").equals(((TextView) activity.findViewById(R.id.mini_player_title)).getText().toString()));
        assertEquals(song.getString("artist"), ((TextView) activity.findViewById(R.id.mini_player_sub_title)).getText().toString());
        assertEquals(song.getString("title"), ((TextView) activity.findViewById(R.id.popup_player_title)).getText().toString());
        // The media notification carries the song title as its content title.
        assertEquals(song.getString("title"), MediaNotification.getInstance().getContentTitle());
    }

    // The popup player's tab links open their tab and hide the player.
    @Test
    public void popupPlayerTabLinkOpensItsTab() {
        PopupPlayer popupPlayer = activity.getPopupPlayer();
        // The tab links live in the popup, so it is shown before the tap.
        popupPlayer.show();
        popupPlayer.findViewById(R.id.popup_player_tab_link_news).performClick();
        // The news link must switch to the tab named "news".
        assertEquals("news", activity.getTabManagerHelper().tabManager.getCurrentTabName());
        assertFalse(popupPlayer.isShown());
    }
}
