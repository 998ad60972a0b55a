package com.pelrivo.android.saw.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelrivo.android.saw.AppRule;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.android.saw.library.mediaplayer.data.StreamDataObject;
import com.pelrivo.android.saw.library.tracking.EnumKonsoleEvents;
import com.pelrivo.breakingpush.ConfigurationManager;

import contentserver.ContentServer;
import sdk.SdkStateTest;
import sdk.backend.SdkBackend;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TrackingHelperTest {
    @Rule
    public AppRule appRule = new AppRule();

    /** The Konsole endpoint of konsole_tracking_url. */
    private static ContentServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ContentServer(new File("stubs/server-data"), ContentServer.DEFAULT_PORT);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The app as the SAW flavour sees it: the Konsole and Firebase stream events are sent for it only. */
    private static Context saw(Context context) {
        return new ContextWrapper(context) {
            @Override
            public String getPackageName() {
                return "de.radiosaw.android";
            }
        };
    }

    /** The backend is shared by every test: the events are counted from where a test starts. */
    private static long count(SdkBackend backend, String text) {
        return backend.getEvents().stream().filter(event -> event.contains(text)).count();
    }

    private static String last(SdkBackend backend, String text) {
        return backend.getEvents().stream().filter(event -> event.contains(text)).reduce((a, b) -> b).get();
    }

    @Test
    public void appStartSendsTheDeviceKeyToKonsoleOnTheSawAppOnly() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Application.onCreate tracked APP_START already: this build's package is not SAW's
        assertTrue(server.konsoleEvents.isEmpty());

        TrackingHelper.getInstance(app).trackKonsoleEvent(saw(app), EnumKonsoleEvents.APP_START);
        AppRule.await("the Konsole event", () -> !server.konsoleEvents.isEmpty());
        assertEquals(new HashSet<>(Arrays.asList("e=10", "dk=" + ConfigurationManager.getInstance().getDeviceKey())),
                new HashSet<>(Arrays.asList(server.konsoleEvents.get(0).split("&"))));
    }

    @Test
    public void streamStartIsTrackedUntilTheStreamStops() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SdkBackend backend = SdkStateTest.Companion.getBackend();
        Player.bind(app);
        Application.getDataManager().registerForData((key, data) -> { }, "stream", true);
        AppRule.await("the service and the streams", () -> Player.getInstance().getService() != null
                && Application.getInstance().getStreamDataObjectBasedOnKey("live") != null);
        StreamDataObject live = Application.getInstance().getStreamDataObjectBasedOnKey("live");
        String play = "\"ope_event_type\":\"streamPlay\"";
        long plays = count(backend, play);

        assertTrue(live.play(app));
        // ExoPlayer works on its own threads: the main looper and its clock run in steps, for at most 30 s
        for (long end = System.currentTimeMillis() + 30000; count(backend, play) == plays && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        assertTrue(count(backend, play) > plays);
        String event = last(backend, play);
        assertTrue(event, event.contains("\"ope_item_uri\":\"" + appRule.server.getBaseUrl() + "/stream/live_lq.mp3\"")
                && event.contains("\"stream_content_name\":\"radio_Live\"") && event.contains("\"stream_content_id\":\"radio_live\""));

        // the ten-minute heartbeat runs until the stream stops
        Field field = TrackingHelper.class.getDeclaredField("sendStreamTracking");
        field.setAccessible(true);
        Handler heartbeat = (Handler) field.get(TrackingHelper.getInstance(app));
        assertTrue(heartbeat.hasMessages(1));
        live.stop(true);
        assertFalse(heartbeat.hasMessages(1));

        // the SAW app logs the start to Firebase as well
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(app);
        analytics.events.clear();
        TrackingHelper.getInstance(app).trackStreamStart(saw(app), live);
        assertEquals("stream_start", analytics.events.get(0).first);
        assertEquals("Radio Live", analytics.events.get(0).second.getString("channel"));
    }

    @Test
    public void pageViewReachesTheEventServer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SdkBackend backend = SdkStateTest.Companion.getBackend();
        long pages = count(backend, "app-content:streams");
        TrackingHelper.getInstance(app).trackPageLoad1PlusX(app, "app-content", "streams");
        AppRule.await("the page event", () -> count(backend, "app-content:streams") == pages + 1);
        String event = last(backend, "app-content:streams");
        assertTrue(event, event.contains("\"ope_event_type\":\"init\"") && event.contains("\"tech_device_os\":\"Android\"")
                && event.matches(".*\"ope_alt_user_ids\":\"uuid:[^\"]+\".*"));
    }
}
