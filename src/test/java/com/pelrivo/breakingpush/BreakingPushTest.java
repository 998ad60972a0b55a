/*
 * Tests the breaking-push library under Robolectric against a local console server that records
 * each request's path and fields. setUp clears the library singletons and gives WorkManager
 * executors that run work on the calling thread. It also points the console URL metadata at the
 * server, initialises the library and registers an activity for launch and deep links. lastSent
 * forces queued console work to run and returns the latest request to a path. Other tests feed
 * data messages to the messaging service and inspect the posted notifications, big views, buttons
 * and audio controls.
 */
package com.pelrivo.breakingpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkGenerationalId;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.firebase.messaging.RemoteMessage;
import com.pelrivo.android.saw.library.mediaplayer.RealTimeAudioTrack;
import com.pelrivo.breakingpush.console.ConsoleManager;
import com.pelrivo.breakingpush.mediaplayer.NotificationPlayerNew;
import com.pelrivo.breakingpush.service.KonsoleFirebaseMessagingService;
import com.pelrivo.breakingpush.smartnotification.SmartNotificationManager;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import contentserver.ContentServer;
import standins.PushConsoleServer;

@RunWith(RobolectricTestRunner.class)
public class BreakingPushTest {
    private Application app;
    private PushConsoleServer console;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new console per test keeps requests from an earlier test out of lastSent.
        console = new PushConsoleServer(0);
        // Clearing each singleton's static instance field makes getInstance build fresh objects
        // against this test's console and metadata, so no state carries over between tests.
        for (Class<?> c : new Class<?>[]{BreakingPush.class, ConfigurationManager.class, ConsoleManager.class, SmartNotificationManager.class}) {
            setStatic(c, "instance", null);
        }
        // WorkManager on an in-memory database, running work on the calling thread.
        Configuration config = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        // setDelegate replaces the instance WorkManagerImpl.getInstance returns, so the library
        // and lastSent both use this one.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
        // Set before onApplicationCreate so the library configures itself with this test's
        // console.
        metaData().putString("com.pelrivo.breakingpush.CONSOLE_URL", console.getUrl());
        BreakingPush.getInstance().onApplicationCreate(app);
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(app).build());
        } catch (IllegalStateException alreadySet) {
            // set by an earlier test
        }
        // The app's launcher activity, which also opens the pushes' default deep link (scheme = app id).
        ComponentName main = new ComponentName(app, "com.pelrivo.android.saw.library.activity.MainActivity");
        // Without these entries the package manager resolves no activity for the launcher or the
        // pelrivosaw scheme, and notification intents would open nothing.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        IntentFilter deepLink = new IntentFilter(Intent.ACTION_VIEW);
        deepLink.addCategory(Intent.CATEGORY_DEFAULT);
        deepLink.addDataScheme("pelrivosaw");
        pm.addIntentFilterForActivity(main, deepLink);
    }

    @After
    public void tearDown() {
        console.stop();
    }

    /**
     * Ignores private access. Throws NoSuchFieldException if the class itself declares no field of
     * that name.
     */
    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private Bundle metaData() {
        // The package manager's mutable package info, so edits to this Bundle are what the library
        // reads as manifest metadata.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    /** Runs the queued console work now (as if its delay and network constraint were met) and gives the last request to the path. */
    private Map<String, String> lastSent(String path) throws Exception {
        // Idling first lets work posted to the main looper enqueue its jobs before they are
        // queried.
        shadowOf(Looper.getMainLooper()).idle();
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(app);
        for (String tag : new String[]{"KonsoleChannelUpdateWorker", "KonsolePushStateWorker"}) {
            for (WorkInfo work : workManager.getWorkInfosByTag(tag).get()) {
                // Only ENQUEUED work is started, so finished items are not run again. startWork
                // skips the delay and constraints, and uses generation 0 of each id.
                if (work.getState() == WorkInfo.State.ENQUEUED) {
                    workManager.startWork(new StartStopToken(new WorkGenerationalId(work.getId().toString(), 0)));
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, String> last = null;
        // The loop keeps the last matching request, so after several updates the latest fields
        // win. If nothing matched, the assertion lists every request received.
        for (PushConsoleServer.Request r : console.getRequests()) {
            if (r.path.equals(path)) last = r.fields;
        }
        assertNotNull("nothing sent to " + path + " " + console.getRequests(), last);
        return last;
    }

    @Test
    public void initCreatesTheConfiguredChannels() {
        assertTrue(BreakingPush.getInstance().isInitialized());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The default channel exists right after init, with high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("default").getImportance());
        // getInstance runs before the silent channel is read; the test expects that channel to
        // exist with no sound.
        SmartNotificationManager.getInstance(app);
        assertNull(nm.getNotificationChannel("silent").getSound());
    }

    @Test
    public void initWithoutAppSecretFails() {
        // The secret is removed from the same metadata Bundle, and a fresh BreakingPush is used,
        // so the singleton from setUp stays as it is.
        metaData().remove("com.pelrivo.breakingpush.APP_SECRET");
        BreakingPush push = new BreakingPush();
        try {
            push.onApplicationCreate(app);
            fail();
        } catch (InitializationException e) {
            assertEquals("Application Secret is missing the metadata", e.getMessage());
        }
        // A failed init leaves the instance uninitialized.
        assertFalse(push.isInitialized());
    }

    @Test
    public void subscriptionsReachTheConsole() throws Exception {
        BreakingPush.getInstance().subscribe("DEF");
        Map<String, String> sent = lastSent("/pelrivosaw/update");
        // Channels go out as a JSON array string; after unSubscribeAll the array is empty.
        assertEquals("[\"DEF\"]", sent.get("ch"));
        assertEquals(BreakingPush.getInstance().getConfiguration("dk"), sent.get("dk"));
        assertEquals("saw-push-secret", sent.get("as"));
        // A new token triggers another update that carries it in pk.
        Robolectric.setupService(KonsoleFirebaseMessagingService.class).onNewToken("token-1");
        assertEquals("token-1", lastSent("/pelrivosaw/update").get("pk"));
        BreakingPush.getInstance().unSubscribeAll();
        assertEquals("[]", lastSent("/pelrivosaw/update").get("ch"));
        assertTrue(BreakingPush.getInstance().getSubscribedChannels().isEmpty());
    }

    @Test
    public void localeChangeIsSentToTheConsole() throws Exception {
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY);
            // The broadcast reaches the library's locale handling, which sends the new default
            // locale as a language tag: de-DE for Locale.GERMANY.
            app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
            assertEquals("de-DE", lastSent("/pelrivosaw/update").get("lc"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    private Notification posted(String title) {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        }
        return null;
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void dataMessagesShowTheirNotifications() {
        BreakingPush.getInstance().subscribe("DEF");
        KonsoleFirebaseMessagingService service = Robolectric.setupService(KonsoleFirebaseMessagingService.class);
        String image = console.getUrl() + "image.jpg";
        // typ, extra payload key and value, the big view's layout (0: none)
        Object[][] types = {
                {"system", "alert_mode", "2", 0},
                {"text", "text_long", "Long text", ResourceIds.layout.text_only_notification_big},
                {"article", "text_long", "Article text", ResourceIds.layout.article_notification_big},
                {"image", "image_url", image, ResourceIds.layout.image_notification_big},
                {"collage", "image_url", image, ResourceIds.layout.collage_notification_big_bottom},
                {"video", "image_url", image, R.layout.video_notification_big},
                {"audio", "text_long", "Audio text", ResourceIds.layout.audio_notification_big},
                {"custom", "big_layout", "text_only_notification_big", ResourceIds.layout.text_only_notification_big},
                {"silent", "reference", "r1", -1},
        };
        // Each row sends one message type. A layout of -1 expects nothing posted. A layout of 0
        // expects a plain notification on the silent channel with no big view. Any other value is
        // the big view's expected layout id.
        for (Object[] type : types) {
            Map<String, String> data = new HashMap<>();
            data.put("typ", (String) type[0]);
            // push_id and title are unique per type, so posted finds each row's own notification.
            data.put("push_id", "p-" + type[0]);
            data.put("title", "Title " + type[0]);
            data.put("message", "Message " + type[0]);
            data.put((String) type[1], (String) type[2]);
            service.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").setData(data).build());
            // Idling lets work posted to the main looper finish before the notification is looked
            // up.
            shadowOf(Looper.getMainLooper()).idle();

            Notification n = posted("Title " + type[0]);
            int layout = (Integer) type[3];
            if (layout < 0) {
                assertNull(type[0] + " is not shown", n);
                continue;
            }
            assertNotNull(type[0] + " is shown", n);
            assertEquals("Message " + type[0], n.extras.getString(Notification.EXTRA_TEXT));
            if (layout == 0) {
                assertNull(n.bigContentView);
                assertEquals("silent", n.getChannelId());
                continue;
            }
            assertEquals(type[0] + "'s layout", layout, n.bigContentView.getLayoutId());
            // Inflating the RemoteViews into a real view checks that the title and message are
            // bound, not only which layout is used.
            View big = n.bigContentView.apply(app, new FrameLayout(app));
            assertEquals("Title " + type[0], text(big, R.id.notification_title));
            assertEquals("Message " + type[0], text(big, R.id.notification_message));
        }
    }

    // With the details toggle, show_details decides whether the big view shows; a push's button
    // opens the app with its own push's payload, also once a later push came.
    @Test
    public void detailsShowAsAskedAndButtonsKeepTheirPush() throws Exception {
        KonsoleFirebaseMessagingService service = Robolectric.setupService(KonsoleFirebaseMessagingService.class);
        // The two pushes differ only in id and title, so a button on A carrying A's payload shows
        // that each notification keeps its own intent.
        for (String push : new String[]{"A", "B"}) {
            Map<String, String> data = new HashMap<>();
            data.put("typ", "text");
            data.put("push_id", "p" + push);
            data.put("title", "Title " + push);
            data.put("message", "Message " + push);
            data.put("text_long", "Long text");
            data.put("toggle_details", "1");
            data.put("show_details", "true");
            data.put("button1_text", "More");
            data.put("button1_ref", "more");
            service.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").setData(data).build());
            shadowOf(Looper.getMainLooper()).idle();
        }
        Notification first = posted("Title A");
        assertEquals(ResourceIds.layout.text_only_notification_big, first.bigContentView.getLayoutId());
        first.bigContentView.apply(app, new FrameLayout(app)).findViewById(R.id.notification_button_one).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The started activity's payload must name push A, not the later push B.
        String payload = shadowOf(app).getNextStartedActivity().getStringExtra("payload");
        assertTrue(payload, payload.contains("Title A"));
    }

    @Test
    public void clicksOpenTheAppAndSendThePushState() throws Exception {
        BreakingPush.getInstance().subscribe("DEF");
        Map<String, String> data = new HashMap<>();
        data.put("typ", "text");
        data.put("push_id", "p1");
        data.put("title", "Title");
        data.put("message", "Message");
        data.put("text_long", "Long text");
        data.put("deep_link", "pelrivosaw://news/1");
        data.put("show_image_button", "1");
        data.put("image_button_data", "share");
        Robolectric.setupService(KonsoleFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").setData(data).build());
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = posted("Title");

        // A click opens the deep link with the push id, where the app reports the opening.
        n.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("pelrivosaw://news/1", opened.getDataString());
        // The test plays the app's part here, reporting the opening with the push id the intent
        // carried; this is what sends the APP_OPEN state.
        BreakingPush.getInstance().onApplicationOpenByDeepLink(opened.getStringExtra(BreakingPush.EXTRA_KEY_PUSH_ID));

        // The image button goes through the action receiver and opens the app with its action.
        n.bigContentView.apply(app, new FrameLayout(app)).findViewById(R.id.image_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        opened = shadowOf(app).getNextStartedActivity();
        assertEquals("IMAGE_BUTTON_CLICK", opened.getStringExtra(BreakingPush.EXTRA_KEY_ACTION));
        assertEquals("share", opened.getStringExtra(BreakingPush.EXTRA_KEY_ACTION_DATA));

        // Swiping it away goes through the receiver too and removes it.
        n.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(posted("Title"));

        // lastSent runs the queued push-state work and fails if nothing reached the path; its
        // return value is not needed.
        lastSent("/pelrivosaw/pushstate");
        List<String> states = new ArrayList<>();
        for (PushConsoleServer.Request r : console.getRequests()) {
            if (r.path.equals("/pelrivosaw/pushstate") && "p1".equals(r.fields.get("id"))) states.add(r.fields.get("state"));
        }
        // Sorting makes the check independent of send order; each of the five states must be sent
        // exactly once for push p1.
        assertEquals(Arrays.asList("APP_OPEN", "DEL", "IMG_BTN", "OPEN", "RECV"), states.stream().sorted().collect(Collectors.toList()));
    }

    private View control(String title) {
        // Inflates a new view from the push's current big view on each call, so the control shows
        // the drawable most recently set.
        return posted(title).bigContentView.apply(app, new FrameLayout(app)).findViewById(R.id.audio_notification_audio_control);
    }

    // With audio push A playing, PLAY on audio push B stops A and plays B.
    @Test
    @Config(shadows = RealTimeAudioTrack.class)
    public void playOnASecondAudioPushPlaysIt() throws Exception {
        // A separate content server serves the podcast wav files from stubs/server-data.
        ContentServer audio = new ContentServer(new File("stubs/server-data"), 0);
        audio.start();
        try {
            BreakingPush.getInstance().subscribe("DEF");
            for (String push : new String[]{"A", "B"}) {
                Map<String, String> data = new HashMap<>();
                data.put("typ", "audio");
                data.put("push_id", push);
                data.put("title", "Audio " + push);
                data.put("message", "Message");
                data.put("text_long", "Audio text");
                data.put("audio_url", audio.getBaseUrl() + "/podcast/" + push + ".wav");
                // All messages are delivered before any idling; the loop below idles before each
                // tap.
                Robolectric.setupService(KonsoleFirebaseMessagingService.class)
                        .onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").setData(data).build());
            }
            NotificationPlayerNew player = NotificationPlayerNew.getInstance(app);
            for (String push : new String[]{"A", "B"}) {
                shadowOf(Looper.getMainLooper()).idle();
                // The second pass taps B while A plays, the case the test is about.
                playFromControl(player, "Audio " + push);
            }
            // B's control shows the stop icon as the playing push, and A's shows the play icon.
            assertEquals(ResourceIds.drawable.ic_breakingpush_player_control_stop, shadowOf(((ImageView) control("Audio B")).getDrawable()).getCreatedFromResId());
            assertEquals(ResourceIds.drawable.ic_breakingpush_player_control_play, shadowOf(((ImageView) control("Audio A")).getDrawable()).getCreatedFromResId());

            // an audio push plays with no listener of its own; a tap on A's control then plays A
            player.play(audio.getBaseUrl() + "/podcast/C.wav", null);
            playFromControl(player, "Audio A");
            // The stop icon on A shows the tap switched the player to A, although C had been
            // started with no listener.
            assertEquals(ResourceIds.drawable.ic_breakingpush_player_control_stop, shadowOf(((ImageView) control("Audio A")).getDrawable()).getCreatedFromResId());
        } finally {
            // Destroying the player in finally stops its playback from running into later tests,
            // even when an assertion fails.
            NotificationPlayerNew.getInstance(app).destroy();
            audio.stop();
        }
    }

    /** Taps a push's play control and waits until the player plays. */
    private void playFromControl(NotificationPlayerNew player, String title) throws InterruptedException {
        control(title).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Polls for up to 20 seconds of wall time, advancing the main looper by 10 ms each round;
        // the assertion after the loop reports a timeout.
        for (long end = System.currentTimeMillis() + 20000; !player.isPlaying() && System.currentTimeMillis() < end; Thread.sleep(5)) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertTrue(player.isPlaying());
    }
}
