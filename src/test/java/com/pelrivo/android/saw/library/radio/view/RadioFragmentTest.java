/*
 * Checks the Radio tab's grid of served streams. Both tiles show their stream titles, and tapping
 * the second one makes the hits stream current both in the player and in the application.
 */
package com.pelrivo.android.saw.library.radio.view;

import static com.pelrivo.android.saw.library.TabScreens.text;
import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.pelrivo.android.saw.AppRule;
import com.pelrivo.android.saw.R;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.TabScreens;
import com.pelrivo.android.saw.library.activity.MainActivity;
import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.android.saw.library.util.StreamIconViewHolder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RadioFragmentTest {
	@Rule
	public AppRule appRule = new AppRule();

	private static StreamIconViewHolder holder(RecyclerView grid, int position) {
		// RecyclerView returns null here until it has laid out that position, which is why the
		// first await also needs holder 1 to exist.
		return (StreamIconViewHolder) grid.findViewHolderForAdapterPosition(position);
	}

	@Test
	public void gridShowsServedStreamsAndATapPlaysThatStreamAndMarksItCurrent() throws Exception {
		MainActivity activity = TabScreens.start();
		RecyclerView grid = TabScreens.pick(activity, "Radio", RadioFragment.class).getView().findViewById(R.id.radio_recycle_view);
		AppRule.await("the streams", () -> grid.getAdapter().getItemCount() == 2 && holder(grid, 1) != null);
		assertEquals("Radio Live|", text(holder(grid, 0).title));
		assertEquals("Radio Hits|", text(holder(grid, 1).title));

		holder(grid, 1).itemView.performClick();
		// The player does not switch at once, so its stream key is awaited; after that the
		// application's current stream must have the same key.
		AppRule.await("the stream", () -> Player.getInstance().dataObject() != null && "hits".equals(Player.getInstance().dataObject().getKey()));
		assertEquals("hits", Application.getInstance().getCurrentStreamDataObject().getKey());
	}
}
