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

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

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
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    @Before
    public void setUp() throws InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRule.await("the tabs and the current stream", () -> activity.getTabManagerHelper().isInitialized()
                && Player.getInstance().dataObject() != null && Player.getInstance().getService() != null);
    }

    // The mini player's control plays the current stream and stops it; a tap on the bar opens the popup player, which names the stream.
    @Test
    public void miniPlayerTogglesPlayAndStopAndOpensThePopupPlayerNamingTheStream() throws InterruptedException {
        MiniPlayer miniPlayer = activity.findViewById(R.id.mini_player);
        View control = miniPlayer.findViewById(R.id.mini_player_main_control);
        assertTrue(control.isActivated());

        control.performClick();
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
        assertEquals(View.GONE, activity.findViewById(R.id.popup_player_current_stream_header).getVisibility());
    }

    // The popup player's tab links open their tab and hide the player.
    @Test
    public void popupPlayerTabLinkOpensItsTab() {
        PopupPlayer popupPlayer = activity.getPopupPlayer();
        popupPlayer.show();
        popupPlayer.findViewById(R.id.popup_player_tab_link_news).performClick();
        assertEquals("news", activity.getTabManagerHelper().tabManager.getCurrentTabName());
        assertFalse(popupPlayer.isShown());
    }
}
