package com.pelrivo.android.saw.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.AsyncTask;
import android.os.Handler;

import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelrivo.android.saw.AppRule;
import com.pelrivo.android.saw.TCFConsentTest;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.TabScreens;
import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.android.saw.library.mediaplayer.data.StreamDataObject;
import com.pelrivo.android.saw.library.tracking.EnumKonsoleEvents;
import com.pelrivo.breakingpush.ConfigurationManager;

import kotlin.Unit;
import sdk.core.SdkServices;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON) // the Application is made once the content server runs
public class TrackingHelperTest {
    /** The content server: the Konsole endpoint of konsole_tracking_url and the SDK's servers. */
    @Rule
    public AppRule appRule = new AppRule();

    /** The app as the SAW flavour sees it: the Konsole and Firebase stream events are sent for it only. */
    private static Context saw(Context context) {
        // Only the package name differs; every other call goes to the wrapped context.
        return new ContextWrapper(context) {
            @Override
            public String getPackageName() {
                return "de.radiosaw.android";
            }
        };
    }

    private long count(String text) {
        return appRule.server.sdkEvents.stream().filter(event -> event.contains(text)).count();
    }

    private String last(String text) {
        // get() throws if no event contains the text, so call this only after count shows one.
        return appRule.server.sdkEvents.stream().filter(event -> event.contains(text)).reduce((a, b) -> b).get();
    }

    /**
     * The SDK starts once per process, with the first Application, and what its start left to the
     * main looper may have been dropped with that test's looper: its remote config (which names the
     * event endpoint) and its user id are fetched again, the events parked meanwhile sent on; the
     * test counts the events from there. Its consent store reads this test's preferences.
     */
    private void awaitSdk() throws Exception {
        // TcfStore holds its preferences statically, so it could still read an earlier test's
        // Application. Its field is pointed at this test's default preferences.
        Field preferences = Class.forName("app.consent.preferences.TcfStore").getDeclaredField("preferenceManager");
        preferences.setAccessible(true);
        preferences.set(null, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
        SdkServices.INSTANCE.getRemoteConfigProvider().refresh();
        SdkServices.INSTANCE.getUserIdProvider().fetchAaid((id, error) -> Unit.INSTANCE);
        AppRule.await("the SDK's config and user id", () -> SdkServices.INSTANCE.getRemoteConfigProvider().getConfig().getEndpoint() != null
                && SdkServices.INSTANCE.getUserIdProvider().isReady());
        // Four tasks are sent through the SDK's async manager and each is awaited in turn, giving
        // work queued earlier time to run before the events are cleared.
        for (int i = 0; i < 4; i++) {
            CountDownLatch done = new CountDownLatch(1);
            SdkServices.INSTANCE.getAsyncManager().execute(() -> { done.countDown(); return Unit.INSTANCE; });
            done.await();
        }
        // Later counts cover only the events sent from here on.
        appRule.server.sdkEvents.clear();
    }

    /**
     * Of the two APP_START calls below, only the one through the SAW context reaches Konsole.
     */
    @Test
    public void appStartSendsTheDeviceKeyToKonsoleOnTheSawAppOnly() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // this build's package is not SAW's: of the two start events only the SAW app's goes out
        TrackingHelper.getInstance(app).trackKonsoleEvent(app, EnumKonsoleEvents.APP_START);
        TrackingHelper.getInstance(app).trackKonsoleEvent(saw(app), EnumKonsoleEvents.APP_START);
        // they are sent one after the other on AsyncTask's serial executor: a task queued after them runs once both were
        CountDownLatch sent = new CountDownLatch(1);
        // AsyncTask.execute uses the serial executor, so this task runs only after the two sends
        // queued before it.
        AsyncTask.execute(sent::countDown);
        boolean ran = sent.await(10, TimeUnit.SECONDS);
        assertTrue("the serial executor stayed busy" + AppRule.asyncTaskThreads(), ran);
        assertEquals(1, appRule.server.konsoleEvents.size());
        // Compared as sets, so the order of the query parameters does not matter.
        assertEquals(new HashSet<>(Arrays.asList("e=10", "dk=" + ConfigurationManager.getInstance().getDeviceKey())),
                new HashSet<>(Arrays.asList(appRule.server.konsoleEvents.get(0).split("&"))));
    }

    @Test
    public void streamStartIsTrackedUntilTheStreamStops() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        awaitSdk();
        // Binds the player service and loads the streams that the rest of the test plays.
        Player.bind(app);
        Application.getDataManager().registerForData((key, data) -> { }, "stream", true);
        AppRule.await("the service and the streams", () -> Player.getInstance().getService() != null
                && Application.getInstance().getStreamDataObjectBasedOnKey("live") != null);
        StreamDataObject live = Application.getInstance().getStreamDataObjectBasedOnKey("live");
        String play = "\"ope_event_type\":\"streamPlay\"";

        // denied on the consent layer, a stream start sends nothing; accepted, it is sent
        List<String> events = TabScreens.recordPlayerEvents();
        StreamDataObject hits = Application.getInstance().getStreamDataObjectBasedOnKey("hits");
        // Consent is denied before "hits" plays, so its start must send no streamPlay event.
        TCFConsentTest.decide(app, false, 2);
        assertTrue(hits.play(app));
        // The denied start is awaited before consent changes, so it is tracked under the denial.
        TabScreens.awaitRunning("the denied stream's start", () -> events.contains("start " + hits.getInternalId()));
        TCFConsentTest.decide(app, true, 1);
        assertTrue(live.play(app));
        // ExoPlayer works on its own threads: the main looper and its clock run in steps, for at most 30 s
        for (long end = System.currentTimeMillis() + 30000; count(play) == 0 && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        assertTrue(count(play) > 0);
        // No streamPlay event may carry a URL of the "hits" stream.
        assertTrue(appRule.server.sdkEvents.stream().noneMatch(e -> e.contains(play) && e.contains("/stream/hits_")));
        String event = last(play);
        // The live stream is tracked with its "_lq" URL.
        assertTrue(event, event.contains("\"ope_item_uri\":\"" + appRule.server.getBaseUrl() + "/stream/live_lq.mp3\"")
                && event.contains("\"stream_content_name\":\"radio_Live\"") && event.contains("\"stream_content_id\":\"radio_live\""));

        // the ten-minute heartbeat runs until the stream stops
        Field field = TrackingHelper.class.getDeclaredField("sendStreamTracking");
        field.setAccessible(true);
        Handler heartbeat = (Handler) field.get(TrackingHelper.getInstance(app));
        assertTrue(heartbeat.hasMessages(1));
        // Stopping the stream must remove the pending heartbeat.
        live.stop(true);
        assertFalse(heartbeat.hasMessages(1));

        // the SAW app logs the start to Firebase as well
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(app);
        // Cleared so that index 0 is the event logged by the call below.
        analytics.events.clear();
        TrackingHelper.getInstance(app).trackStreamStart(saw(app), live);
        assertEquals("stream_start", analytics.events.get(0).first);
        assertEquals("Radio Live", analytics.events.get(0).second.getString("channel"));
    }

    @Test
    public void mainActivityStartSendsTheAppStartAndThePageEventOfItsPlayerTab() throws Exception {
        // The SDK is readied first so the start's events are counted after the clear.
        awaitSdk();
        TabScreens.start();
        AppRule.await("the app-start event", () -> count("\"ope_item_uri\":\"app-start:open\"") > 0);
        AppRule.await("the page event", () -> count("app-content:streams") > 0);
        String event = last("app-content:streams");
        // The alternative user id is expected as "uuid:" followed by a non-empty value.
        assertTrue(event, event.contains("\"ope_event_type\":\"init\"") && event.contains("\"tech_device_os\":\"Android\"")
                && event.matches(".*\"ope_alt_user_ids\":\"uuid:[^\"]+\".*"));
    }
}
