/*
 * Gives each consent UI view id the short name its code uses: three for a section, three for the
 * history table's header and three for a history row, each a plain alias of one R.id constant.
 */
package resources;

import com.pelrivo.android.saw.R;

/** The consent UI's view ids: R.id under the names its code uses. */
public final class ViewIds {
    public static final int sectionTitle = R.id.uc_section_title;
    public static final int sectionDescription = R.id.uc_section_description;
    public static final int sectionContent = R.id.uc_section_content;
    public static final int historyTableHeader = R.id.uc_history_table_header;
    public static final int historyHeaderDate = R.id.uc_history_header_date;
    public static final int historyHeaderStatus = R.id.uc_history_header_status;
    public static final int historyRowIcon = R.id.uc_history_row_icon;
    public static final int historyRowLabel = R.id.uc_history_row_label;
    public static final int historyRowDate = R.id.uc_history_row_date;
}
