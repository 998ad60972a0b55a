/*
 * Starts camera, recorder or picker activities for photos, videos and audio, and turns their
 * results into a MediaSelectDataObject with a media type, a file path and whether it came from a
 * picker. selectMedia and onMediaSelected work as a pair: the request code given to selectMedia
 * comes back through the caller's activity result and must be passed to onMediaSelected with the
 * same file, since a photo taken by the camera is found through that file rather than through
 * result data.
 */
package com.pelrivo.android.library.util;

import text.StringUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.pelrivo.android.library.data.MediaSelectDataObject;
import com.pelrivo.android.library.data.MediaSelectDataObject.MediaType;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Helper to select media from gallery or camera or audio recorder
 *
 */
public class MediaSelectHelper {
	private static final String TAG = MediaSelectHelper.class.getSimpleName();
	
	/**
	 * Request codes double as the media kind: TAKE codes capture new media, SELECT codes pick
	 * existing media.
	 */
	public static final int TAKE_PHOTO_CODE = 1;
	public static final int TAKE_VIDEO_CODE = 2;
	public static final int TAKE_AUDIO_CODE = 3;
	public static final int SELECT_PHOTO_CODE = 4;
	public static final int SELECT_VIDEO_CODE = 5;
	public static final int SELECT_AUDIO_CODE = 6;
	
	/**
	 * True when at least one activity handles the intent as a default match; type is used only in
	 * the log line.
	 */
	public static boolean isIntentAvailable(Context context, Intent intent, int type) {
		PackageManager packageManager = context.getPackageManager();
		@SuppressWarnings("deprecation")
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		Log.d(TAG, "number of intent for type '" + type + "': " + list.size());
		return list.size() > 0;
	}
	
	/**
	 * Returns null whenever no non-empty path is found, including unknown request codes and
	 * results without data.
	 */
	public static MediaSelectDataObject onMediaSelected(Context context, int requestCode, Intent data, File file) {
		Log.d(TAG, "onMediaSelected: " + requestCode);
		MediaType mediaType = null;
		String selectedFilePath = null;
		String columnName = null;
		boolean fromGallery = false;
		if (requestCode == TAKE_PHOTO_CODE) {
			if (file != null) {
				mediaType = MediaType.PHOTO;
		    
			    // Asks the media scanner to index the new photo so it shows up in the media store.
			    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			    Uri contentUri = Uri.fromFile(file);
			    mediaScanIntent.setData(contentUri);
			    context.sendBroadcast(mediaScanIntent);
				
				selectedFilePath = file.getAbsolutePath();
			} else {
				Log.w(TAG, "currently can't determine photo file path without a given file");
			}
		} else if (data != null) {
			switch(requestCode) {
				case TAKE_VIDEO_CODE:
				case SELECT_VIDEO_CODE:
					// fromGallery is true only for the SELECT codes; captured video and audio
					// count as new media.
					fromGallery = requestCode == SELECT_VIDEO_CODE;
					mediaType = MediaType.VIDEO;
					columnName = MediaStore.Video.Media.DATA;
					break;
				case TAKE_AUDIO_CODE:
				case SELECT_AUDIO_CODE:
					mediaType = MediaType.AUDIO;
					columnName = MediaStore.Audio.Media.DATA;
					fromGallery = requestCode == SELECT_AUDIO_CODE;
					break;
				case SELECT_PHOTO_CODE:
					mediaType = MediaType.PHOTO;
					columnName = MediaStore.Images.Media.DATA;
					fromGallery = requestCode == SELECT_PHOTO_CODE;
					break;
			}
			
			if (StringUtils.isEmpty(columnName)) {
				Log.w(TAG, "can't determine columnName for type: " + requestCode);
			} else {
				Uri contentURI = data.getData();
				// Resolves the content URI to a file path through the media store's data column
				// for that media type.
				Cursor cursor = context.getContentResolver().query(contentURI, new String[]{columnName}, null, null, null);
				if (cursor == null) {
					Log.i(TAG, "can't determine file path via cursor, try data path instead (" + requestCode + ")");
					// Without a cursor the URI's own path is used, which is a real file path only
					// for file URIs.
					selectedFilePath = data.getData().getPath();
				} else {
					// An empty cursor or a missing column leaves the path null.
					int dataColumnIndex = cursor.moveToFirst() ? cursor.getColumnIndex(columnName) : -1;
					selectedFilePath = dataColumnIndex >= 0 ? cursor.getString(dataColumnIndex) : null;
					cursor.close();
				}
			}
		} else {
			Log.w(TAG, "currently can't determine file path for type '" + requestCode + "' without data");
		}
	    
	    if (StringUtils.isEmpty(selectedFilePath)) {
	    	Log.w(TAG, "can't determine selectedFilePath");
	    	return null;
	    }
	    
	    MediaSelectDataObject mediaSelectDataObject = new MediaSelectDataObject();
	    mediaSelectDataObject.setMediaType(mediaType);
	    mediaSelectDataObject.setSelect(fromGallery);
	    mediaSelectDataObject.setFilePath(selectedFilePath);
		return mediaSelectDataObject;
	}
	
	public static boolean selectMedia(Activity activity, Fragment fragment, int requestCode, File file) {
		return selectMedia(activity, fragment, requestCode, file, 0, null);
	}
	
	public static boolean selectMedia(Activity activity, Fragment fragment, int requestCode, File file, int titleResId) {
		return selectMedia(activity, fragment, requestCode, file, titleResId, null);
	}
	
	/**
	 * Returns false only when no activity can handle the built intent; an unknown code, a photo
	 * request without a file, or missing activity and fragment are logged and still return true.
	 * The activity is used when both are given.
	 */
	public static boolean selectMedia(Activity activity, Fragment fragment, int requestCode, File file, int titleResId, Map<String, Object> intentOptions) {
		Log.d(TAG, "selectMedia: " + requestCode);
		// The fragment supplies the context when no activity is given, so at least one of them
		// must be non-null.
		Context context = activity == null ? fragment.getActivity() : activity;
		
		Intent i = null;
		switch (requestCode) {
			case SELECT_PHOTO_CODE:
				// Picks from the external media collection that holds the user's photos.
				i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				break;
			case SELECT_VIDEO_CODE:
				i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
				break;
			case SELECT_AUDIO_CODE:
				// Audio uses a generic content request filtered by audio MIME type rather than a
				// media store pick.
				i = new Intent(Intent.ACTION_GET_CONTENT, null);
				i.setType("audio/*");
				break;
			case TAKE_PHOTO_CODE:
				if (file != null) {
					i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes the full-size photo to this file, handed over through the
					// app's FileProvider, so it must lie in the app's external files folder. Result
					// data may then be null, which is why onMediaSelected takes the file.
					i.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context,
							context.getApplicationContext().getPackageName() + ".provider", file));
				} else {
					Log.w(TAG, "currently can't take photo without a given file");
				}
				break;
			case TAKE_VIDEO_CODE:
				i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				break;
			case TAKE_AUDIO_CODE:
				i = new Intent(android.provider.MediaStore.Audio.Media.RECORD_SOUND_ACTION);
				break;
		}
		
		// Copies only String and Integer values as extras; values of other types are skipped
		// silently.
		if (intentOptions != null && i != null) {
			for (Map.Entry<String, Object> option : intentOptions.entrySet()) {
				Object value = option.getValue();
				if (value instanceof String) {
					i.putExtra(option.getKey(), (String)value);
				} else if (value instanceof Integer) {
					i.putExtra(option.getKey(), (Integer)value);
				}
			}
		}
		
		if (titleResId != 0 && i != null) {
			// The chooser is built after extras are set, so they stay on the inner intent, and the
			// availability check below then runs on the chooser.
			i = Intent.createChooser(i, context.getString(titleResId));
		}
		
		if (i == null) {
			Log.w(TAG, "can't determine intent");
		} else if (activity != null) {
			if (isIntentAvailable(activity, i, requestCode)) {
				activity.startActivityForResult(i, requestCode);
			} else {
				return false;
			}
		} else if (fragment != null) {
			if (isIntentAvailable(fragment.getActivity(), i, requestCode)) {
				fragment.startActivityForResult(i, requestCode);
			} else {
				return false;
			}
		} else {
			Log.w(TAG, "called selectMedia without activity/fragment");
		}
		return true;
	}
}
