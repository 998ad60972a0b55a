package styles;

import com.pelrivo.android.saw.R;

/** The consent UI's dimensions: R.dimen under the names its code uses. */
public final class Dimens {
    /**
     * Aliases: each field holds the same dimen id as the R field it names.
     */
    public static final int paddingStart = R.dimen.uc_consent_text_padding_start;
    public static final int paddingTop = R.dimen.uc_consent_text_padding_top;
}
