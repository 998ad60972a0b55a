package com.pelrivo.android.saw.library.podcast.download.downloadButton;

/**
 * The states a DownloadButton shows: not downloaded, preparing, downloading, downloaded.
 */
public enum ZButtonState {
    /**
     * IDEAL is also what a button returns to after a failed or cancelled download.
     */
    IDEAL, PREPARING, PROGRESS, FINISHED
}
