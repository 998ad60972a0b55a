/*
 * Serves a red 4x3 PNG from an HttpServer running in the test, for any path under /img/, and
 * checks two loaders against it. ImageLoader, run on the test thread, calls back with the URL and
 * stores the image where getFile finds it. AsyncImageView loads from a URL and shows the image in
 * a child ImageView. The server is started before each test on a free port and stopped after it.
 */
package com.pelrivo.android.library.widget;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelrivo.android.library.util.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AsyncImageViewTest {
	private HttpServer server;
	private String baseUrl;

	@Before
	public void startServer() throws Exception {
		// The image is built and compressed in memory, so its size and colour are known for the
		// asserts.
		Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		final byte[] body = png.toByteArray();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/img/", exchange -> {
			// The content length is set to the PNG's size, and every path under /img/ returns the
			// same image.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void imageLoaderStoresTheImageAndCallsBack() {
		Context context = RuntimeEnvironment.getApplication();
		final List<String> loaded = new ArrayList<>();
		String url = baseUrl + "/img/logo.png";
		// run() is called directly, so the callback has already happened when the next line runs.
		new ImageLoader(context, url, new ImageLoader.OnImageLoadedListener() {
			public void onImageLoaded(String u) { loaded.add(u); }
			public void onImageLoadError(String u) { loaded.add("error " + u); }
		}).run();

		assertEquals(List.of(url), loaded);
		// getFile turns the URL into the path where the loader stored the image.
		File file = ImageLoader.getFile(context, url);
		Bitmap stored = BitmapFactory.decodeFile(file.getPath());
		assertEquals(4, stored.getWidth());
		assertEquals(3, stored.getHeight());
	}

	@Test
	public void asyncImageViewShowsTheImageFromTheUrl() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(activity);
		AsyncImageView view = new AsyncImageView(activity);
		root.addView(view, new FrameLayout.LayoutParams(200, 150));
		activity.setContentView(root);

		view.setImageURL(baseUrl + "/img/photo.png");
		// Waits up to 250 × 20 ms = 5 s, idling the main looper so the loaded image reaches the
		// view.
		for (int i = 0; i < 250 && !view.isImageLoaded(); i++) {
			Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
		}

		assertTrue(view.isImageLoaded());
		ImageView image = null;
		// Picks the ImageView from among the view's children. If there are several, the last one
		// wins.
		for (int i = 0; i < view.getChildCount(); i++) {
			if (view.getChildAt(i) instanceof ImageView) image = (ImageView) view.getChildAt(i);
		}
		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// A width of 4 and a red pixel show that the served bitmap is displayed at its own size.
		assertEquals(4, shown.getWidth());
		assertEquals(Color.RED, shown.getPixel(0, 0));
	}
}
