/*
 * Holds shared analytics event name constants, here a single one marking a stream start.
 */
package com.pelrivo.android.saw.library.util.tracking.firbase_util;

public interface FireBaseTracking {
    // Events
    public final static String EVENT_START_STREAM = "stream_start";
}
