/*
 * Builds consent sections with the history and text renderers and checks the view trees they
 * return. Both renderers share the section title, description and content ids. The history
 * renderer puts a table into the content, holding a header row and one row per entry. The text
 * renderer hides a blank title or a null description, and places an optional consent text before
 * one view per tag. The same three-colour theme is used for every section.
 */
package app.ui.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.pelrivo.android.saw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import consent.ui.ConsentTextView;
import theme.ConsentColors;
import theme.ConsentTheme;

@RunWith(RobolectricTestRunner.class)
public class SectionRenderersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ConsentTheme theme = new ConsentTheme(new ConsentColors(Color.GRAY, Color.WHITE, Color.BLUE));

    @Test
    public void historySectionShowsHeaderAndOneRowPerEntry() {
        View view = HistorySectionRenderer.createHistorySection(context, new FrameLayout(context), theme,
                new HistorySectionModel("History", "Date", "Decision", Arrays.asList(
                        new HistoryRow(true, "Accepted", "01.01.2024"), new HistoryRow(false, "Denied", "02.01.2024"))));

        assertEquals("History", ((TextView) view.findViewById(R.id.uc_section_title)).getText().toString());
        // The history model has no description, so the description view is gone.
        assertEquals(View.GONE, view.findViewById(R.id.uc_section_description).getVisibility());
        TableLayout table = (TableLayout) ((ViewGroup) view.findViewById(R.id.uc_section_content)).getChildAt(0);
        // One header row plus two entries makes three children.
        assertEquals(3, table.getChildCount());
        assertEquals("Date", ((TextView) table.findViewById(R.id.uc_history_header_date)).getText().toString());
        // Index 0 is the header, so index 2 is the second entry, the denied one.
        View denied = table.getChildAt(2);
        assertEquals("Denied", ((TextView) denied.findViewById(R.id.uc_history_row_label)).getText().toString());
        assertEquals("02.01.2024", ((TextView) denied.findViewById(R.id.uc_history_row_date)).getText().toString());
        // Even the entry marked false gets an icon drawable.
        assertNotNull(((ImageView) denied.findViewById(R.id.uc_history_row_icon)).getDrawable());
    }

    @Test
    public void textSectionHidesBlankTitleAndPutsMediaBeforeTags() {
        View view = TextSectionRenderer.createTextSection(context, new FrameLayout(context), theme,
                new TextSectionModel(" ", "Why we ask", new ConsentModel("Listen"), Arrays.asList("Ads", "Analytics")));

        assertEquals(View.GONE, view.findViewById(R.id.uc_section_title).getVisibility());
        TextView description = view.findViewById(R.id.uc_section_description);
        assertEquals(View.VISIBLE, description.getVisibility());
        assertEquals("Why we ask", description.getText().toString());
        ViewGroup content = view.findViewById(R.id.uc_section_content);
        // The consent text comes first and then the two tags, so "Analytics", the second tag, sits
        // at index 2.
        assertEquals(3, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof ConsentTextView);
        assertEquals("Listen", ((TextView) content.getChildAt(0)).getText().toString());
        assertEquals("Analytics", ((TextView) content.getChildAt(2)).getText().toString());

        View plain = TextSectionRenderer.createTextSection(context, new FrameLayout(context), theme,
                new TextSectionModel("Title", null, null, Collections.emptyList()));
        assertEquals(View.GONE, plain.findViewById(R.id.uc_section_description).getVisibility());
        assertEquals(0, ((ViewGroup) plain.findViewById(R.id.uc_section_content)).getChildCount());
    }
}
