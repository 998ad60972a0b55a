/*
 * Listener told when the player's current item starts or stops buffering.
 */
package com.pelrivo.android.saw.library.mediaplayer.listener.interfaces;

import com.pelrivo.android.saw.library.mediaplayer.data.PlayableDataObject;

public interface OnStreamBuffering {
    void onStreamBuffering(PlayableDataObject dataObject, boolean buffering);
}
