package com.pelrivo.android.saw.library.util;

import android.media.MediaMetadataRetriever;

/**
 * Helper to extract information from MP3
 *
 */
public class MP3Helper {
		
	private final static String TAG = "MP3Helper";
	
	/**
	 * get the duration of an mp3 file (in seconds)
	 * 
	 * @param filePath path of the mp3 file
	 * @return the duration in seconds, 0 for a null or empty path
	 */
	public static int getDuration(String filePath) {
		// The duration comes from container metadata, so any format MediaMetadataRetriever reads
		// works, not only MP3.
		if(filePath == null || filePath.isEmpty()) return 0;
	
		MediaMetadataRetriever meta = new MediaMetadataRetriever();
        meta.setDataSource(filePath);

        String time  = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // A missing duration makes parseLong throw; the result is truncated to whole seconds.
        Long timeInMs = Long.parseLong(time);
   
		return (int) (timeInMs / 1000);	
	}

}
