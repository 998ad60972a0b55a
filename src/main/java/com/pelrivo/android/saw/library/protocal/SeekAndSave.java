package com.pelrivo.android.saw.library.protocal;

import android.content.Context;

import com.pelrivo.android.saw.library.podcast.download.fileHandler.SaveState;

/**
 * A seekable item that keeps its listening position and can be downloaded, updated and deleted.
 */
public interface SeekAndSave extends Seekable {
    SaveState savedState();

    boolean isDownloading();

    /**
     * The id keys the item's PlayerPosition.
     */
    int id();

    void update(Context context);

    void delete(Context context, DeleteListener deleteListener);

    /**
     * The position is in seconds, as in Seekable.
     */
    void savePosition(int position);

    /** @return the path of the downloaded file */
    String getPath();

    /** @return the remote url */
    String getUrl();
}
