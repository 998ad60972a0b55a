package com.pelrivo.android.library.util;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider;
import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a whole GIF and keeps all its frames with their delays; the decoding is handed on to
 * Glide's StandardGifDecoder.
 */
public class GifDecoder implements BitmapProvider
{
	public static final int STATUS_OK = 0;
	public static final int STATUS_OPEN_ERROR = 2;

	private List<Bitmap> frames = new ArrayList<Bitmap>();
	private List<Integer> delays = new ArrayList<Integer>();

	/**
	 * @return the status: STATUS_OK, 1 for a format error, STATUS_OPEN_ERROR when the stream can't be read
	 */
	public int read(InputStream is)
	{
		// Recycles the bitmaps of the previous read, so frames fetched before can't be drawn
		// anymore.
		cleanup();
		byte[] data;
		try
		{
			// Reads the stream to its end into memory but doesn't close it.
			data = IOUtils.toByteArray(is);
		}
		catch (Exception e)
		{
			return STATUS_OPEN_ERROR;
		}
		GifHeader header = new GifHeaderParser().setData(data).parseHeader();
		// A header status other than STATUS_OK is returned as is, with no frames kept.
		if (header.getStatus() != STATUS_OK)
		{
			return header.getStatus();
		}
		StandardGifDecoder decoder = new StandardGifDecoder(this, header, ByteBuffer.wrap(data));
		for (int i = 0; i < decoder.getFrameCount(); i++)
		{
			// advance() must come before getNextFrame(), so the first pass yields frame 0.
			decoder.advance();
			Bitmap frame = decoder.getNextFrame();
			if (frame == null)
			{
				// A frame that fails to decode ends the loop. The frames before it are kept, and
				// the decoder's status tells why it stopped.
				break;
			}
			frames.add(frame);
			delays.add(decoder.getDelay(i));
		}
		int status = decoder.getStatus();
		decoder.clear();
		return status;
	}

	public int getFrameCount()
	{
		return frames.size();
	}

	/**
	 * Unlike getDelay, a bad index throws.
	 */
	public Bitmap getFrame(int n)
	{
		return frames.get(n);
	}

	/**
	 * @return the delay of frame n in ms, or -1 if there is no such frame
	 */
	public int getDelay(int n)
	{
		return n >= 0 && n < delays.size() ? delays.get(n) : -1;
	}

	/**
	 * @return the first frame, or null if nothing was decoded
	 */
	public Bitmap getBitmap()
	{
		return frames.isEmpty() ? null : frames.get(0);
	}

	public void cleanup()
	{
		for (Bitmap frame : frames)
		{
			frame.recycle();
		}
		frames.clear();
		delays.clear();
	}

	// BitmapProvider: the frames are kept, so each one gets a bitmap of its own

	@Override
	public Bitmap obtain(int width, int height, Bitmap.Config config)
	{
		return Bitmap.createBitmap(width, height, config);
	}

	/**
	 * Left empty: the kept frames must not be reused or recycled here; cleanup recycles them.
	 */
	@Override
	public void release(Bitmap bitmap)
	{
	}

	@Override
	public byte[] obtainByteArray(int size)
	{
		return new byte[size];
	}

	@Override
	public void release(byte[] bytes)
	{
	}

	@Override
	public int[] obtainIntArray(int size)
	{
		return new int[size];
	}

	@Override
	public void release(int[] array)
	{
	}
}
