package com.pelrivo.android.saw.library.mediaplayer.DAB.defaults;

/**
 * Sizes of the tuner's data records.
 */
public class Utils {
    /**
     * Bytes of one channel record in the tuner's channel list: seven ints and a 16-byte label,
     * read by DABChannel.getChDbFromData.
     */
    public static final int sCHDATA_SIZE = 7 * 4 + 16;
}
