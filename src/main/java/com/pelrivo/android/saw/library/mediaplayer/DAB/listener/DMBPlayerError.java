package com.pelrivo.android.saw.library.mediaplayer.DAB.listener;

/**
 * Told of DAB player errors by their code, e.g. CallbackHandler.headPhoneMissing.
 */
public interface DMBPlayerError {
    void onDMBPlayerError(int error);
}
