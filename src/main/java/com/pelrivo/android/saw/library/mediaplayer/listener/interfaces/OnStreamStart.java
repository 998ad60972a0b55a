/*
 * Listener told which item's stream has started.
 */
package com.pelrivo.android.saw.library.mediaplayer.listener.interfaces;

import com.pelrivo.android.saw.library.mediaplayer.data.PlayableDataObject;

public interface OnStreamStart {
    void onStreamStart(PlayableDataObject dataObject);
}
