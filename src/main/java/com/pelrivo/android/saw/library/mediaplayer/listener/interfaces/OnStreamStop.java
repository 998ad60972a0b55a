package com.pelrivo.android.saw.library.mediaplayer.listener.interfaces;

import com.pelrivo.android.saw.library.mediaplayer.data.PlayableDataObject;

/**
 * Told when playback of the item stops, whether it finished or not.
 */
public interface OnStreamStop {
    /**
     * @param completed true when the item played to its end
     */
    void onStreamStopped(PlayableDataObject dataObject, boolean completed);
}
