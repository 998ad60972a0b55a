package com.pelrivo.android.saw.library.podcast.download.fileHandler;

/**
 * Whether an episode is stored on the device: not downloaded (UNAVAILABLE), downloaded
 * (SAVED_UP_TO_DATE), or downloaded with a newer version on the server (SAVED_NEW_VERSION_AVAILABLE).
 */
public enum SaveState {
	/**
	 * Returned by SeekAndSave.savedState().
	 */
	UNAVAILABLE, SAVED_UP_TO_DATE, SAVED_NEW_VERSION_AVAILABLE
}
