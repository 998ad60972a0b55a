/*
 * Decodes images at a reduced size, reads dimensions and EXIF rotation from image files, and
 * builds rotated or rounded-corner bitmaps, plus a timestamped JPEG file in the public DCIM
 * folder. The three decode methods share one two-pass pattern: a bounds-only decode fills outWidth
 * and outHeight without allocating pixels, calculateInSampleSize turns those into a subsampling
 * factor, and a second decode produces the smaller bitmap. All members are static and keep no
 * state between calls.
 */
package com.pelrivo.android.library.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helper for image files
 *
 */
public class ImageHelper {
	private static final String TAG = ImageHelper.class.getSimpleName();
	
	/**
	 * Returns the subsampling factor for BitmapFactory from the bounds already stored in options,
	 * so it must run after a decode with inJustDecodeBounds set. Each side's ratio is rounded and
	 * the smaller one wins; for a 4000 wide, 3000 high image and a 1000x1000 request the ratios
	 * are 4 and 3, giving 3. An image no larger than the request on either side keeps 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			// calculate ratios of height and width to requested height and width
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			
			// choose the smallest ratio as inSampleSize value, this will guarantee
			// a final image with both dimensions larger than or equal to the requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		Log.d(TAG, height + ", " + width + ", " + inSampleSize);
		return inSampleSize;
	}
	
	/**
	 * createTempFile inserts a generated part between name and the .jpg suffix, so calls within
	 * the same second still get distinct files. Returns null when external storage is not mounted
	 * or the file cannot be created.
	 */
	public static File createImageFileName(String prefix) {
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	    String name = prefix + "_" + timeStamp;
	    File root = getAlbumDir();
	    if (root != null) {
		    try {
		    	File image = File.createTempFile(name, ".jpg", root);
		    	return image;
			} catch (IOException e) {
				Log.i(TAG, "cant create temp file in: " + root + "/" + name);
			}
	    }
	    return null;
	}
	
	public static Bitmap decodeByteArray(byte[] data, int length, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only pass: the decoder fills outWidth and outHeight but returns no bitmap, so the
		// full-size image is never allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, length, options);

		// calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		final Bitmap scaledBitMap = BitmapFactory.decodeByteArray(data, 0, length, options);

		return scaledBitMap;
	}
	
	public static Bitmap decodeFile(File file, int reqWidth, int reqHeight) {
		Bitmap scaledBitMap = null;
		try {
			// First decode with inJustDecodeBounds=true to check dimensions
		    final BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inJustDecodeBounds = true;
		    // Each pass opens its own stream because the bounds pass consumes the first one;
		    // failures are logged and leave the result null.
		    FileInputStream inputStream = new FileInputStream(file);
		    BitmapFactory.decodeStream(inputStream, null, options);
		    inputStream.close();
			
			// calculate inSampleSize
			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

			// decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			inputStream = new FileInputStream(file);
			scaledBitMap = BitmapFactory.decodeStream(inputStream, null, options);
			inputStream.close();
		} catch(FileNotFoundException e) {
			Log.e(TAG, "file not found: " + file.getAbsolutePath() + "/" + file.getName(), e);
		} catch (IOException e) {
			Log.e(TAG, "io problem for: " + file.getAbsolutePath() + "/" + file.getName(), e);
		}
		
		Log.d(TAG, "decoded file? " + (scaledBitMap != null));
		return scaledBitMap;
	}
	
	public static Bitmap decodeResource(Resources res, int resId, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);

		// calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		final Bitmap scaledBitMap = BitmapFactory.decodeResource(res, resId, options);

		return scaledBitMap;
	}
	
	/**
	 * Returns the shared DCIM directory only while external storage is mounted read/write; any
	 * other state gives null.
	 */
	private static File getAlbumDir() {
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			return storageDir;
		}
		Log.i(TAG, "External storage is not mounted READ/WRITE.");
		return null;
	}
	
	public static int getHeight(String pathName) {
		// First decode with inJustDecodeBounds=true to check dimensions
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(pathName, options);
	    return options.outHeight;
	}
	
	/**
	 * Height that keeps the file's aspect ratio at the given width, truncated: an 800 wide, 600
	 * high image at width 300 gives 300 * 0.75 = 225.
	 */
	public static int getRelativeHeight(String pathName, int width) {
		// First decode with inJustDecodeBounds=true to check dimensions
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(pathName, options);

	    float ratio = (float)options.outHeight / (float)options.outWidth;
	    return (int)(width * ratio);
	}
	
	/**
	 * Rotates by rotate degrees with filtering on; Bitmap.createBitmap places the rotated pixels
	 * in a new bitmap sized to fit, so a 90 degree turn of a 400x300 bitmap yields 300x400. A null
	 * bitmap gives null.
	 */
	public static Bitmap getRotatedImage(Bitmap bitmap, int rotate) {
		Matrix matrix = new Matrix();
		matrix.postRotate(rotate);
		if (bitmap != null) {
		    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		} else {
			return null;
		}
		return bitmap;
	}
	
	/**
	 * Maps the EXIF orientation tag to degrees; normal, missing, mirrored and any other values,
	 * and any read failure, all give 0.
	 */
	public static int getRotation(String absolutePath) {
		ExifInterface exif;
		try {
			exif = new ExifInterface(absolutePath);
			int orientationFromExif = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (orientationFromExif == ExifInterface.ORIENTATION_ROTATE_180) {
				return 180;
			} else if (orientationFromExif == ExifInterface.ORIENTATION_ROTATE_90) {
				return 90;
			} else if (orientationFromExif == ExifInterface.ORIENTATION_ROTATE_270) {
				return 270;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}
    
    /**
     * Returns a width x height ARGB bitmap showing a vertically centred band of bitmap, with
     * corners rounded by radius.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius, int width, int height) {
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        
        // Centres the band: a 500 high source cut to height 300 takes rows 100 to 400.
        int startHeight = (bitmap.getHeight() - height) / 2;
        int endHeight = startHeight + height; 
        final Canvas canvas = new Canvas(output);
     
        final Paint paint = new Paint();
        final Rect src = new Rect(0, startHeight, width, endHeight);
        final Rect dst = new Rect(0, 0, width, height);
        final RectF rectF = new RectF(dst);
        final float roundPx = radius;
     
        paint.setAntiAlias(true);
     
        // Clears the canvas to fully transparent so the area outside the rounded rectangle stays
        // see-through.
        canvas.drawARGB(0, 0, 0, 0);
        // Only this colour's opaque alpha matters; it marks the rounded shape that SRC_IN will
        // keep.
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
     
        // SRC_IN keeps source pixels only where the destination already has alpha, so the bitmap
        // is clipped to the rounded rectangle.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, src, dst, paint);
     
        return output;
    }
	
	public static int getWidth(String pathName) {
		// First decode with inJustDecodeBounds=true to check dimensions
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(pathName, options);
	    return options.outWidth;
	}
}
