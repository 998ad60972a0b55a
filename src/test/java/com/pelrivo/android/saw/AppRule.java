package com.pelrivo.android.saw;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.pelrivo.android.library.data.DataManager;
import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.media.library.service.ExoPlayerService;
import com.squareup.picasso.PicassoProvider;

import contentserver.ContentServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URI;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The app's surroundings for a test: the content server stand-in on the port of data.base.url
 * (8089, where the app's settings and resource strings point, unless the system property names
 * another), the playback service that Player.bind reaches and Picasso's provider.
 */
public class AppRule extends ExternalResource {
	/**
	 * Made anew for each test in before(); tests read what it received, such as sdkEvents.
	 */
	public ContentServer server;

	@Override
	protected void before() throws Exception {
		// The port follows the base URL property, so the app and the server agree. The data
		// directory is resolved against the working directory.
		server = new ContentServer(new File("stubs/server-data"), URI.create(System.getProperty(DataManager.BASE_URL_KEY, "http://127.0.0.1:8089")).getPort());
		server.start();
		android.app.Application app = RuntimeEnvironment.getApplication();
		// the manifest's providers, which this host does not create by itself
		Robolectric.setupContentProvider(PicassoProvider.class);
		// Robolectric performs no real bind, so bindService hands back the binder of a service set
		// up here.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ExoPlayerService.class), Robolectric.setupService(ExoPlayerService.class).onBind(null));
	}

	@Override
	protected void after() {
		// the player is one for the process: the next test starts with it stopped
		Player.getInstance().stop();
		server.stop();
	}

	/** What AsyncTask's threads are doing, for a wait on a task that timed out: each thread's top frame and its first callers outside the JDK. */
	public static String asyncTaskThreads() {
		StringBuilder threads = new StringBuilder();
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (thread.getKey().getName().startsWith("AsyncTask")) {
				threads.append(" | ").append(thread.getKey().getName()).append(' ').append(thread.getKey().getState());
				int shown = 0;
				for (StackTraceElement frame : thread.getValue()) {
					// The top frame is always shown; after it come frames outside java, jdk and
					// sun, up to ten frames per thread in total.
					if (shown == 0 || (shown < 10 && !frame.getClassName().matches("(java|jdk|sun)\\..*"))) {
						threads.append(" < ").append(frame);
						shown++;
					}
				}
			}
		}
		return threads.toString();
	}

	/** Runs the main looper until the condition holds, while the data layer's threads load. */
	public static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// The deadline is wall-clock time, 10 s. Each round sleeps 20 ms for the background
		// threads, then idles the looper so their posted results run.
		long end = System.currentTimeMillis() + 10000;
		// Work that was posted already runs before the first check, so a condition that is true at
		// once needs no sleep.
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() >= end) {
				fail("timed out waiting for " + what + asyncTaskThreads());
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
