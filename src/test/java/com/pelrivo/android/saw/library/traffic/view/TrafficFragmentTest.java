/*
 * Checks the Traffic tab. It expects three entries, the first message's text and a timestamp in
 * the asserted form, and an ad item at position 2. Once every stored traffic message is deleted
 * and the tab is entered again, only the no-messages row and the ad remain.
 */
package com.pelrivo.android.saw.library.traffic.view;

import static com.pelrivo.android.saw.library.TabScreens.row;
import static com.pelrivo.android.saw.library.TabScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.pelrivo.android.library.data.BaseDataObject;
import com.pelrivo.android.saw.AppRule;
import com.pelrivo.android.saw.R;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.TabScreens;
import com.pelrivo.android.saw.library.activity.MainActivity;
import com.pelrivo.android.saw.library.listitem.AdlistListItem;
import com.pelrivo.android.saw.library.news.view.NewsFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrafficFragmentTest {
	@Rule
	public AppRule appRule = new AppRule();

	@Test
	public void listShowsServedMessagesWithLocationAndTimeAndNoMessagesWhenEmpty() throws Exception {
		MainActivity activity = TabScreens.start();
		ListView list = TabScreens.pick(activity, "Traffic", TrafficFragment.class).getListView();
		AppRule.await("the messages", () -> list.getAdapter().getCount() == 3);
		assertEquals("A1 Hamburg - Bremen - 5 km traffic jam after an accident.|", text(row(list, 0).findViewById(R.id.tv_traffic_listitem_details_content)));
		// Only the date part is fixed; any two-digit hour and minute are accepted.
		assertTrue(text(row(list, 0).findViewById(R.id.tv_traffic_listitem_details_timestamp)).matches("01\\. January 2025 - \\d\\d:\\d\\d\\|"));
		assertTrue(list.getAdapter().getItem(2) instanceof AdlistListItem);

		// Removes every traffic message from the local store. Leaving the tab and picking it again
		// makes the screen show the now empty store.
		for (BaseDataObject message : Application.getDataManager().getData("traffic", BaseDataObject.class)) Application.getDataManager().deleteData("traffic", message);
		TabScreens.pick(activity, "News", NewsFragment.class);
		TabScreens.pick(activity, "Traffic", TrafficFragment.class);
		// The held list view is read again, so the same view must now show the no-messages row
		// followed by the ad, two entries in all.
		assertEquals("Keine Meldungen|", text(row(list, 0).findViewById(R.id.tv_traffic_listitem_details_content)));
		assertEquals(2, list.getAdapter().getCount());
	}
}
