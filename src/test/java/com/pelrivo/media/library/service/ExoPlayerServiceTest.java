/*
 * Drives ExoPlayerService end to end against a JDK HttpServer on a free loopback port, which
 * serves a generated WAV or a 404. setUp binds the service the way a client would, through the
 * LocalBinder returned by onBind. It also registers a listener that records each callback in
 * events, as a name or, for errors, as the exception itself. Each test sets the current media and
 * calls playStart, then uses await to pump the Robolectric main looper until the expected event
 * appears. tearDown destroys the service before it stops the server.
 */
package com.pelrivo.media.library.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.pelrivo.android.saw.library.mediaplayer.RealTimeAudioTrack;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerServiceTest {
    private HttpServer server;
    /**
     * Counts only requests to the root context. The podcast test adds its own, more specific
     * context, which HttpServer matches instead, so those requests are not counted.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Listener callbacks append to this list while the test thread scans it, hence a copy-on-write
     * list.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private ServiceController<ExoPlayerService> controller;
    private ExoPlayerService service;

    @Before
    public void setUp() throws Exception {
        // 2 s at 8000 Hz, mono, 16-bit: 8000 * 2 * 2 = 32000 data bytes after the 44-byte header.
        byte[] wav = wav(8000, 2);
        // Port 0 lets the system pick a free port; url reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().equals("/live.wav");
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // A length of -1 tells HttpServer there is no body, so any path other than /live.wav
            // gets an empty 404.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? wav.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(wav);
            } catch (java.io.IOException ignored) {
                // the player may close the connection early
            }
        });
        server.start();
        controller = Robolectric.buildService(ExoPlayerService.class).create();
        // as Player.bind gets it: the LocalBinder of onBind
        service = ((ExoPlayerService.LocalBinder) controller.get().onBind(null)).getService();
        service.registerListener(new ExoPlayerService.StreamListener() {
            public void onMediaItemTransition(MediaItem item, ExoPlayerService.MediaInfo info) { events.add("transition"); }
            public void onStreamBuffering() { events.add("buffering"); }
            public void onStreamError(Exception e) { events.add(e); }
            public void onStreamComplete() { events.add("complete"); }
            public void onStreamStart() { events.add("start"); }
            public void onStreamStop() { events.add("stop"); }
            public void onStreamPause() { events.add("pause"); }
            public void onMediaSessionPlayPrev() { events.add("prev"); }
            public void onMediaSessionPlayNext() { events.add("next"); }
        });
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop(0);
    }

    /** A mono 16-bit PCM WAV of the given length: raw audio, which ExoPlayer plays without a codec. */
    private static byte[] wav(int rate, int seconds) {
        int data = rate * 2 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // Standard 44-byte little-endian header: the RIFF size is 36 plus the data, then a 16-byte
        // fmt chunk with format 1 (PCM), 1 channel, the rate, rate * 2 bytes per second, 2-byte
        // blocks of 16 bits, then the data length.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data);
        // A sawtooth with a period of 40 samples, rising from -16000 to 15200 in steps of 800; at
        // 8000 Hz that is a 200 Hz tone.
        for (int i = 0; i < data / 2; i++) b.putShort((short) ((i % 40) * 800 - 16000));
        return b.array();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** ExoPlayer works on its own threads: run the main looper and the clock in steps, for at most 20 s. */
    private static void await(BooleanSupplier done, long stepMs) throws InterruptedException {
        // Stops once done holds or 20 s of wall time have passed; the assertTrue after the loop
        // turns a timeout into a failure.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            // Advances the looper's clock by stepMs, so delayed work such as reconnect timers
            // comes due without a real wait.
            ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS);
            // Gives the player's own threads real time to post their next messages.
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void playsStreamInForegroundAndStops() throws Exception {
        Notification notification = new NotificationCompat.Builder(RuntimeEnvironment.getApplication(), "10001")
                .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle("Live").build();
        service.setCurrentMedia(new ExoPlayerService.MediaInfo.MediaInfoBuilder(url("/live.wav"), "")
                .setCustomNotification(notification).build());
        // The start command puts the service in the foreground with the media's custom
        // notification, which is checked by identity.
        controller.startCommand(0, 1);
        assertSame(notification, shadowOf(service).getLastForegroundNotification());

        service.playStart();
        await(() -> events.contains("start"), 100);
        // One request: the whole file arrived on the first connection.
        assertEquals(1, hits.get());
        // the WAV header was read: 2 s
        assertEquals(2000, service.getDuration());
        assertTrue(service.isPlayWhenReady());

        service.stop();
        // No await here: the stop callback has already been delivered when stop returns.
        assertTrue(events.contains("stop"));
        assertFalse(service.isPlaying());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void unreachableStreamReconnectsTenTimesThenReportsError() throws Exception {
        service.setCurrentMedia(new ExoPlayerService.MediaInfo.MediaInfoBuilder(url("/gone.mp3"), "").build());
        service.playStart();
        // 1 s steps let the clock run through the delays between reconnects.
        await(() -> events.stream().anyMatch(e -> e instanceof Exception), 1000);
        Object error = events.stream().filter(e -> e instanceof Exception).findFirst().get();
        assertTrue(error instanceof HttpDataSource.InvalidResponseCodeException);
        assertEquals(404, ((HttpDataSource.InvalidResponseCodeException) error).responseCode);
        assertFalse(events.contains("start"));
        // the first attempt and ten reconnects, each with the loader's own retries
        assertTrue(hits.get() >= 11);
    }

    // A podcast whose connection drops after 5 s is reconnected where it stopped, not at its start.
    @Test
    @Config(shadows = RealTimeAudioTrack.class)
    public void droppedPodcastReconnectsWhereItStopped() throws Exception {
        byte[] podcast = wav(8000, 60);
        // While this is true, each request gets only the header and the first 5 s, and then the
        // connection breaks.
        AtomicBoolean dropping = new AtomicBoolean(true);
        server.createContext("/podcast.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // A length of 0 makes HttpServer use chunked encoding, so the headers do not say how
            // many bytes should follow.
            exchange.sendResponseHeaders(200, dropping.get() ? 0 : podcast.length);
            OutputStream out = exchange.getResponseBody();
            if (dropping.get()) {
                // 44 header bytes plus 8000 * 2 * 5 = 80000 sample bytes, out of the 960044-byte
                // file.
                out.write(podcast, 0, 44 + 8000 * 2 * 5);
                out.flush();
                // the server closes the connection before the last chunk
                throw new java.io.IOException("dropped");
            }
            try (out) {
                out.write(podcast);
            } catch (java.io.IOException ignored) {
                // the player may close the connection early
            }
        });
        // Marked seekable; the test expects the reconnect to resume partway through the file.
        service.setCurrentMedia(new ExoPlayerService.MediaInfo.MediaInfoBuilder(url("/podcast.wav"), "").setSeekable(true).build());
        service.playStart();
        await(() -> events.contains("start"), 10);
        // the error once the 5 s are played; the service reconnects 5 s later
        await(() -> service.getPlaybackState() == com.google.android.exoplayer2.Player.STATE_IDLE, 10);
        // From here on, the server sends the whole file.
        dropping.set(false);
        // Cleared so that the first start event cannot satisfy the next wait.
        events.clear();
        await(() -> events.contains("start"), 100);
        // At least 4000 ms shows that playback resumed near the 5 s mark rather than at 0; on
        // failure, the message shows the actual position.
        assertTrue(String.valueOf(service.getCurrentPosition()), service.getCurrentPosition() >= 4000);
    }
}
