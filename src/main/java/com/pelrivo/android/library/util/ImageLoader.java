/*
 * Downloads an image URL on whatever thread runs it and stores the result in the app's private
 * files under a name derived from the URL, then reports success or failure to an optional
 * listener. Animated GIFs are copied byte for byte; other images are decoded and recompressed.
 * getFile and getFileName let other code find the stored file from the same URL.
 */
package com.pelrivo.android.library.util;

import org.apache.commons.io.IOUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Runnable to load (from network) and store an image in local storage
 *
 */
public class ImageLoader implements Runnable {
	private static final String TAG = ImageLoader.class.getSimpleName();
	
	/**
	 * Interface for the callbacks
	 *
	 */
	public static interface OnImageLoadedListener {
		/**
		 * Called on the thread that ran the loader, which need not be the main thread.
		 */
		public void onImageLoaded(String url);
		
		public void onImageLoadError(String url);
	}
	
	private Context context;
	private String imageUrl;
	private boolean isAnimGif;
	private OnImageLoadedListener onImageLoadedListener;
	
	public ImageLoader(Context context, String imageUrl, boolean isAnimGif, OnImageLoadedListener onImageLoadedListener) {
		this.context = context;
		this.imageUrl = imageUrl;
		this.isAnimGif = isAnimGif;
		this.onImageLoadedListener = onImageLoadedListener;
	}
	
	public ImageLoader(Context context, String imageUrl, OnImageLoadedListener onImageLoadedListener) {
		this(context, imageUrl, false, onImageLoadedListener);
	}
	
	/**
	 * Helper to get the stored image
	 */
	public static File getFile(Context context, String imageUrl) {
		// A null URL gives null; otherwise the path in the app's files folder is returned whether
		// or not the image has been downloaded yet.
		File f = null;
		if (imageUrl != null) {
			String fileName = getFileName(imageUrl);
			f = context.getFileStreamPath(fileName);
		}
		return f;
	}
	
	/**
	 * Helper to create file name from url
	 */
	public static String getFileName(String imageUrl) {
		int idx = imageUrl.indexOf('/');
		String fileName = imageUrl;
		if (idx != -1) {
			fileName = imageUrl.substring(idx);
			fileName = fileName.replace('/', '_');
		}
		if (fileName.length() < 256) {
			return fileName;
		} else {
			return fileName.substring(fileName.length()-255);
		}
	}
	
	@Override
	public void run() {
		Log.d(TAG, "start load image: " + this.imageUrl);
		String fileName = getFileName(this.imageUrl);

		boolean error = true;
		InputStream is = null;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		try {
			URL url = new URL(this.imageUrl);
			URLConnection ucon = url.openConnection();
			// A raw copy keeps every frame, which decoding into a single Bitmap and recompressing
			// would lose.
			if (this.isAnimGif) {
				is = new BufferedInputStream(ucon.getInputStream());
				fos = this.context.openFileOutput(fileName, Context.MODE_PRIVATE);
				bos = new BufferedOutputStream(fos);
				IOUtils.copy(is, bos);
			} else {
				is = ucon.getInputStream();
				// If the first decode fails, a second attempt reads through a BufferedInputStream
				// from the same connection.
				Bitmap decodeStream = BitmapFactory.decodeStream(is);
				if (decodeStream == null) {
					is = new BufferedInputStream(ucon.getInputStream());
					decodeStream = BitmapFactory.decodeStream(is);
				}
				if (decodeStream != null) {
					// try to create the stream
					fos = this.context.openFileOutput(fileName, Context.MODE_PRIVATE);
					bos = new BufferedOutputStream(fos);
					
					// The format follows the URL's extension so the stored bytes match the name;
					// quality 80 applies to JPEG and is ignored for lossless PNG.
					if (fileName.endsWith(".png")) {
						Log.d(TAG, "compress PNG " + fileName);
						decodeStream.compress(Bitmap.CompressFormat.PNG, 80, bos);
					} else {
						Log.d(TAG, "compress JPEG " + fileName);
						decodeStream.compress(Bitmap.CompressFormat.JPEG, 80, bos);
					}
				}
			}
			// A null stream means nothing decoded. error stays set, so the listener reports
			// an error.
			if (bos != null) {
				bos.flush();
				bos.close();
				fos.close();
				error = false;
			} else {
				Log.w(TAG, "can't decode " + fileName);
			}
		} catch(MalformedURLException e) {
			Log.e(TAG, "malformed url error with: " + this.imageUrl, e);
        } catch(IOException e) {
        	Log.e(TAG, "i/o error with: " + this.imageUrl, e);
        } catch(OutOfMemoryError e) {
        	Log.e(TAG, "out of memory error with: " + this.imageUrl, e);
        } finally {
        	IOUtils.closeQuietly(is);
        }
		
		if (this.onImageLoadedListener != null) {
			if (error) {
				this.onImageLoadedListener.onImageLoadError(this.imageUrl);
			} else {
				this.onImageLoadedListener.onImageLoaded(this.imageUrl);
			}
		}
		Log.v(TAG, "exit load image: " + this.imageUrl);
	}
}
