/*
 * Listener for failures of a playing item: an error with message and cause, or a start that
 * failed.
 */
package com.pelrivo.android.saw.library.mediaplayer.listener.interfaces;

import com.pelrivo.android.saw.library.mediaplayer.data.PlayableDataObject;

public interface OnStreamError {
    void onStreamError(PlayableDataObject dataObject, String message, Throwable error);

    void onStreamStartFailed(PlayableDataObject dataObject);
}
