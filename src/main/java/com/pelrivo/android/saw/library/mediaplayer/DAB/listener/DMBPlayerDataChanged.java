package com.pelrivo.android.saw.library.mediaplayer.DAB.listener;

import android.graphics.Bitmap;

/**
 * Told of the DAB programme data: the slide show image (SLS) and the label text (DLS).
 */
public interface DMBPlayerDataChanged {
    void onImageChanged(Bitmap image);

    void onTextChanged(String text);
}
