package resources;

import com.pelrivo.android.saw.R;

/** The Android Auto service's action icons: R.drawable under the names its code uses. */
public final class Drawables {
    /**
     * Aliases: each field holds the same int id as the R field it names.
     */
    public static final int fastForward = R.drawable.auto_fast_forward;
    public static final int rewind = R.drawable.auto_rewind;
    public static final int fastForward10 = R.drawable.auto_fast_forward_10;
    public static final int rewind10 = R.drawable.auto_rewind_10;
    public static final int fastForward30 = R.drawable.auto_fast_forward_30;
    public static final int rewind30 = R.drawable.auto_rewind_30;
}
