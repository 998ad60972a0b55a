/*
 * Sends a 25,000-byte file through UploadTask to an HttpServer running in the test, then checks
 * the multipart request and the result callbacks. The server records each request's content type
 * and body. It answers 200 on /upload and 500 on any other path, so one upload succeeds and the
 * other fails. upload waits for a callback by idling the main looper between short sleeps.
 */
package com.pelrivo.android.library.task;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UploadTaskTest {

	@Test
	public void postsTheFileAsMultipartAndReportsTheOutcome() throws Exception {
		final List<String> bodies = new ArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			bodies.add(exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
			// -1 sends no response body.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/upload") ? 200 : 500, -1);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		Context context = RuntimeEnvironment.getApplication();
		File file = new File(context.getFilesDir(), "photo.jpg");
		byte[] content = new byte[25000];
		// Fills the file with a repeating run of a to z, so its bytes can be matched inside the
		// body as text.
		for (int i = 0; i < content.length; i++) content[i] = (byte) ('a' + i % 26);
		Files.write(file.toPath(), content);
		try {
			List<String> results = new ArrayList<>();
			upload(context, url + "/upload", file, results);
			upload(context, url + "/broken", file, results);

			// The 500 response is reported as a failure with the message "neq 200".
			assertEquals(List.of("success photo", "failure photo neq 200"), results);
			String body = bodies.get(0);
			assertTrue(body.startsWith("multipart/form-data; boundary="));
			// The map entry becomes its own part, named by the key, with the value as its body.
			assertTrue(body.contains("name=\"name\"\n\nReporter\n"));
			// The file part carries the file's name, type application/octet-stream, the raw bytes,
			// and then a boundary.
			assertTrue(body.contains("filename=\"photo.jpg\"\nContent-Type: application/octet-stream\n\n"
					+ new String(content, StandardCharsets.ISO_8859_1) + "\n--"));
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Makes a new task for each call. Waits up to 250 × 20 ms = 5 s for one more result, idling
	 * the main looper each round.
	 */
	private static void upload(Context context, String url, File file, final List<String> results) throws Exception {
		int before = results.size();
		UploadTask task = new UploadTask(context, "photo", Collections.singletonMap("name", "Reporter"), url);
		task.registerResultListener(new UploadTask.IUploadResult() {
			public void onUploadSuccess(String type, String message) { results.add("success " + type); }
			public void onUploadFailure(String type, String message) { results.add("failure " + type + " " + message); }
			public void onUploadCanceled(String type) { results.add("canceled " + type); }
		});
		task.execute(new UploadTask.UploadData(file.getPath()));
		for (int i = 0; i < 250 && results.size() == before; i++) {
			Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
		}
	}
}
