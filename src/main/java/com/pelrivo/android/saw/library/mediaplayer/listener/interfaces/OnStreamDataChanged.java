package com.pelrivo.android.saw.library.mediaplayer.listener.interfaces;

import com.pelrivo.android.saw.library.mediaplayer.data.PlayableDataObject;
import com.pelrivo.android.saw.library.mediaplayer.state.StreamType;

/**
 * Told when the player's current item or its kind of stream changes.
 */
public interface OnStreamDataChanged {
    /** Another item became the player's current one. */
    void onStreamDataChanged(PlayableDataObject dataObject);

    /** The current item was replaced by an updated copy (new title, cover...). */
    void onStreamDataUpdated(PlayableDataObject dataObject);

    /**
     * The kind of item playing changed; StreamType lists the kinds.
     */
    void onStreamTypeChanged(StreamType streamType);
}
