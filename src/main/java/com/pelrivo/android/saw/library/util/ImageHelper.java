/*
 * Helpers for image files. They create a uniquely named empty JPEG in the app's external Pictures
 * directory and resolve a content URI to a file path through the MediaStore DATA column. They also
 * return the app cache directory. None of them keeps state.
 */
package com.pelrivo.android.saw.library.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images.ImageColumns;

import com.pelrivo.android.library.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class ImageHelper {

	private static final String TAG = ImageHelper.class.getSimpleName();

	public static File createTempImage(String picName, Context context) {
		// The second-precision timestamp keeps names distinct across calls, and createTempFile
		// also adds its own suffix before ".jpg".
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
		String destFileInSD = picName + "_" + timeStamp;
		File destFile = null;
		File albumFileInSD = getAlbumDir(context);
		// No external files directory, or a failure while creating the file, both lead to a null
		// result.
		if (albumFileInSD != null) {
			try {
				destFile = File.createTempFile(destFileInSD, ".jpg", albumFileInSD);
			} catch (IOException e) {
				Log.i(TAG, "cant create temp file in: " + (albumFileInSD +"/" + destFileInSD));
				return null;
			}
		}
		return destFile;
	}

	private static File getAlbumDir(Context context) {
		return context.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
	}

	public static String getRealImagePathFromURI(Context context, Uri uri) {
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		if (cursor == null) {
			return uri.getPath();
		} else {
			boolean hasRow = cursor.moveToFirst();
			int idx = cursor.getColumnIndex(ImageColumns.DATA);
			// Falls back to the URI's own path when the cursor has no row or lacks the DATA
			// column, as it does when the query returns no cursor.
			String result = (hasRow && idx >= 0) ? cursor.getString(idx) : uri.getPath();
			cursor.close();
			return result;
		}
	}

	public static File getTempDir(Context context) {
		return context.getCacheDir();
	}
	
}
