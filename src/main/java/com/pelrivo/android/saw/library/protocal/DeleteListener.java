package com.pelrivo.android.saw.library.protocal;

/**
 * May be passed as null; deleteDownloadedPodcast then skips the call.
 */
public interface DeleteListener {
    /** Called once the downloaded file was deleted. */
    void onDelete();
}
