package resources;

import com.pelrivo.android.saw.R;

/** The Android Auto service's texts: R.string under the names its code uses. */
public final class Strings {
    /**
     * Aliases: each field holds the same string id as the R field it names. Resolve them with a
     * Context.
     */
    public static final int searchNoResult = R.string.auto_search_no_result;
    public static final int playbackError = R.string.auto_playback_error;
    public static final int sourceErrorHint = R.string.auto_source_error_hint;
    public static final int queueTitle = R.string.auto_queue_title;
}
