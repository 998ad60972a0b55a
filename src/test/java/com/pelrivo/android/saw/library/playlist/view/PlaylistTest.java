/*
 * Walks the Playlist and Favourites tabs. It opens a channel, then its seven-day list, then one
 * day's songs and then another's. Separately, favourites are stored straight into the data manager
 * before the activity starts; their star buttons delete them one by one until the empty text shows
 * and the store holds none.
 */
package com.pelrivo.android.saw.library.playlist.view;

import static com.pelrivo.android.saw.library.TabScreens.click;
import static com.pelrivo.android.saw.library.TabScreens.pick;
import static com.pelrivo.android.saw.library.TabScreens.row;
import static com.pelrivo.android.saw.library.TabScreens.shown;
import static com.pelrivo.android.saw.library.TabScreens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.pelrivo.android.library.data.BaseDataObject;
import com.pelrivo.android.saw.AppRule;
import com.pelrivo.android.saw.R;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.TabScreens;
import com.pelrivo.android.saw.library.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	@Rule
	public AppRule appRule = new AppRule();

	/**
	 * Every screen here keeps its rows in the view with id list_view. The fragment must already
	 * have its view, or getView() returns null.
	 */
	private static ListView list(androidx.fragment.app.Fragment fragment) {
		return fragment.getView().findViewById(R.id.list_view);
	}

	// The channels are the streams; a channel lists seven days from today; a day lists the songs
	// the playlist server has for that day and channel.
	@Test
	public void channelThenDayThenTheSongsOfThatDay() throws InterruptedException {
		MainActivity activity = TabScreens.start();
		ListView channels = list(pick(activity, "Playlist", PlaylistChannelSelectionFragment.class));
		// The expected string holds one line per row, so the channel list has exactly the two
		// streams, in this order.
		assertEquals("Radio Live|\nRadio Hits|\n", texts(channels));

		click(channels, 0);
		ListView days = list(shown(activity, PlaylistFragment.class));
		assertEquals(7, days.getAdapter().getCount());
		assertTrue(texts(days).startsWith("Heute|"));
		// Today's label is the first row and yesterday's comes on a later line. Position 1,
		// clicked next, is the day whose songs the test awaits as yesterday's.
		assertTrue(texts(days).contains("\nGestern|"));

		click(days, 1);
		PlaylistDayFragment day = shown(activity, PlaylistDayFragment.class);
		// The day's songs arrive after the fragment is shown, so the count is awaited before the
		// rows are read.
		AppRule.await("yesterday's songs", () -> list(day).getAdapter().getCount() > 0);
		// (an ad row follows the songs of a short day)
		assertTrue(texts(list(day)).startsWith("Yesterday Tune|Placeholder Trio|21:15|\n"));

		activity.onBackPressed();
		click(list(shown(activity, PlaylistFragment.class)), 0);
		// After going back, row 0 (today) is opened. The await reads the fragment instance held
		// from the first visit, so it passes only if that same instance now lists today's songs,
		// with 08:03 before 08:07.
		AppRule.await("today's songs", () -> texts(list(day)).contains("Morning Song"));
		assertTrue(texts(list(day)).startsWith("Morning Song|The Examples|08:03|\nTest Pattern|Sample Band|08:07|\n"));
	}

	// Stored favourites are listed; the star deletes one; without favourites the empty text shows.
	@Test
	public void favouritesAreListedAndDeleted() throws InterruptedException {
		for (String[] song : new String[][] {{"1", "Morning Song", "The Examples"}, {"2", "Number One", "Chart Act"}}) {
			Map<String, String> row = new HashMap<>();
			row.put("typ", "favourite");
			row.put("did", song[0]);
			row.put("sort", song[0]);
			row.put("k1", song[2]);
			row.put("k2", song[1]);
			// Rows are stored before the activity starts so the favourites screen finds them when
			// it is built. The expected lines show k2 (the title) before k1 (the artist), and sort
			// follows the id, so song 1 comes first.
			Application.getDataManager().insertData("favourite", new BaseDataObject(song[0], null, null, row));
		}
		MainActivity activity = TabScreens.start();
		PlaylistFavouriteFragment favourites = pick(activity, "Favourites", PlaylistFavouriteFragment.class);
		assertEquals("Morning Song|The Examples|\nNumber One|Chart Act|\n", texts(list(favourites)));

		// The star on the first row deletes that favourite and the list shifts up, so row 0 then
		// holds the remaining one, whose star empties the list.
		row(list(favourites), 0).findViewById(R.id.favourite_list_item_favourite).performClick();
		assertEquals("Number One|Chart Act|\n", texts(list(favourites)));
		row(list(favourites), 0).findViewById(R.id.favourite_list_item_favourite).performClick();
		assertEquals(View.VISIBLE, favourites.getView().findViewById(R.id.empty_list).getVisibility());
		assertTrue(Application.getDataManager().getData("favourite", BaseDataObject.class).isEmpty());
	}
}
