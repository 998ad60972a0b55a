/*
 * Checks GifDecoder and GifDecoderView against a two-frame GIF held as bytes. The decoder test
 * checks the read status, the frame count, each frame's pixel and delay, a delay of -1 past the
 * last frame, and status 1 for bytes that are not a GIF. The view test starts playback, checks the
 * frame returned, samples the shown drawable while idling the main looper until both colours have
 * been seen, then stops playback.
 */
package com.pelrivo.android.library.widget;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.pelrivo.android.library.util.GifDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GifDecoderViewTest {

	/** A 1x1 GIF of two frames: red for 100 ms, then blue for 200 ms. */
	private static final byte[] GIF = bytes(
			'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0x80, 0, 0,     // screen 1x1, 2 colours
			0xFF, 0, 0, 0, 0, 0xFF,                                     // red, blue
			0x21, 0xF9, 4, 4, 10, 0, 0, 0,                              // 100 ms
			0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 0x01, 0,       // pixel: colour 0
			0x21, 0xF9, 4, 4, 20, 0, 0, 0,                              // 200 ms
			0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x4C, 0x01, 0,       // pixel: colour 1
			0x3B);

	/**
	 * Takes ints so the table can hold values above 127 without casts. Each value is narrowed to a
	 * byte, so 0xFF is stored as -1.
	 */
	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
		return b;
	}

	@Test
	public void decoderReadsAllFramesWithTheirDelays() {
		GifDecoder decoder = new GifDecoder();
		// A status of 0 means the read succeeded.
		assertEquals(0, decoder.read(new ByteArrayInputStream(GIF)));
		assertEquals(2, decoder.getFrameCount());
		assertEquals(Color.RED, decoder.getFrame(0).getPixel(0, 0));
		assertEquals(Color.BLUE, decoder.getFrame(1).getPixel(0, 0));
		assertEquals(100, decoder.getDelay(0));
		assertEquals(200, decoder.getDelay(1));
		// Frame index 2 is past the two frames.
		assertEquals(-1, decoder.getDelay(2));
		assertEquals(1, new GifDecoder().read(new ByteArrayInputStream(new byte[] {'n', 'o'})));
	}

	@Test
	public void viewPlaysTheFrames() throws Exception {
		GifDecoderView view = new GifDecoderView(RuntimeEnvironment.getApplication());
		// start returns the first frame right away.
		Bitmap first = view.start(new ByteArrayInputStream(GIF));
		assertEquals(Color.RED, first.getPixel(0, 0));

		Set<Integer> shown = new HashSet<>();
		// Waits up to 150 × 20 ms = 3 s, enough for the 100 ms and 200 ms delays. The set collects
		// the distinct colours seen.
		for (int i = 0; i < 150 && shown.size() < 2; i++) {
			Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
			if (view.getDrawable() != null) {
				shown.add(((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0));
			}
		}
		// Stopped before the assert, so playback ends whether or not the check passes.
		view.stop();
		assertTrue(shown.contains(Color.RED) && shown.contains(Color.BLUE));
	}
}
