package com.pelrivo.android.saw.library.podcast.download.downloadButton;

/**
 * How much is logged: everything, everything but debug and verbose, errors only, or nothing.
 */
public enum LogLevel {
    /**
     * Listed from the most to the least output.
     */
    FULL, BASIC, ERRORS_ONLY, NONE
}
