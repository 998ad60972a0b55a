/*
 * Tests the events tab end to end: the drawer opens EventsFragment and its list fills with the two
 * events of the stub data. A tap on a row then opens EventsDetailFragment, whose share button
 * starts an intent wrapping a SEND intent that has the event title as its subject.
 */
package com.pelrivo.android.saw.library.events.view;

import static com.pelrivo.android.saw.library.TabScreens.row;
import static com.pelrivo.android.saw.library.TabScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.pelrivo.android.saw.AppRule;
import com.pelrivo.android.saw.R;
import com.pelrivo.android.saw.library.TabScreens;
import com.pelrivo.android.saw.library.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventsFragmentTest {
	@Rule
	public AppRule appRule = new AppRule();

	@Test
	public void listShowsServedEventsAndATapOpensTheDetailToShare() throws Exception {
		MainActivity activity = TabScreens.start();
		ListView list = TabScreens.pick(activity, "Events", EventsFragment.class).getView().findViewById(R.id.list_view);
		// The list fills after the fragment is shown, so the count is awaited.
		AppRule.await("the events", () -> list.getAdapter().getCount() == 2);
		// text() ends each visible text with "|", hence the trailing bar.
		assertEquals("Open studio|", text(row(list, 1).findViewById(R.id.events_listitem_title)));
		// Only the date part of the first row's line is fixed; what follows the separator is not
		// checked.
		assertTrue(text(row(list, 0).findViewById(R.id.events_listitem_date_time)).startsWith("01.01.2026 · "));

		TabScreens.click(list, 0);
		// TabScreens.shown waits until the detail fragment is current and has its view.
		View detail = TabScreens.shown(activity, EventsDetailFragment.class).getView();
		assertEquals("Summer party|", text(detail.findViewById(R.id.events_details_title)));
		assertEquals("Live music in the park.|", text(detail.findViewById(R.id.events_details_details)));
		detail.findViewById(R.id.events_details_share_btn).performClick();
		// The started activity's intent carries the SEND intent under EXTRA_INTENT, so it is
		// unwrapped before the checks.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Summer party", send.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
