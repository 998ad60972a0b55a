package resources;

import com.pelrivo.android.saw.R;

/** The consent UI's layouts: R.layout under the names its code uses. */
public final class Layouts {
    /**
     * Aliases: each field holds the same layout id as the R field it names.
     */
    public static final int section = R.layout.uc_section;
    public static final int historyTable = R.layout.uc_history_table;
    public static final int historyRow = R.layout.uc_history_row;
    public static final int sectionTag = R.layout.uc_section_tag;
}
