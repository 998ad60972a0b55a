/*
 * Drives the News tab under Robolectric against the served data. It waits for the list, then
 * checks the first row's title, date and loaded image, the imageless third row, the ad row and the
 * last row. It then opens the first entry's detail and checks that the share button starts a
 * chooser wrapping a plain text send.
 */
package com.pelrivo.android.saw.library.news.view;

import static com.pelrivo.android.saw.library.TabScreens.row;
import static com.pelrivo.android.saw.library.TabScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.pelrivo.android.saw.AppRule;
import com.pelrivo.android.saw.R;
import com.pelrivo.android.saw.library.TabScreens;
import com.pelrivo.android.saw.library.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NewsFragmentTest {
	@Rule
	public AppRule appRule = new AppRule();

	@Test
	public void listShowsServedNewsWithAnAdAfterTheThirdAndATapOpensTheDetailToShare() throws Exception {
		MainActivity activity = TabScreens.start();
		ListView list = TabScreens.pick(activity, "News", NewsFragment.class).getView().findViewById(R.id.list_view);
		// The four rows checked below place news at positions 0, 2 and 4 and the ad at position 3.
		AppRule.await("the news", () -> list.getAdapter().getCount() == 5);
		View first = list.getChildAt(0);
		assertEquals("New morning show|", text(first.findViewById(R.id.news_listitem_title)));
		assertEquals("01.01.2025|", text(first.findViewById(R.id.news_listitem_date_time)));
		ImageView image = first.findViewById(R.id.news_listitem_image);
		// Picasso hands its results over in batches, 200 ms apart
		AppRule.await("the served image", () -> {
			// Each poll moves the main looper's clock on by 200 ms so a pending batch is
			// delivered; the await repeats this until the view holds a bitmap.
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
			return image.getDrawable() instanceof BitmapDrawable;
		});
		// The third served entry shows no picture: its image view is gone, not just left without a
		// drawable.
		assertEquals(View.GONE, row(list, 2).findViewById(R.id.news_listitem_image).getVisibility());
		assertTrue(((ViewGroup) row(list, 3).findViewById(R.id.ad_listitem_container)).getChildAt(0) instanceof AdManagerAdView);
		assertEquals("Charity run|", text(row(list, 4).findViewById(R.id.news_listitem_title)));

		TabScreens.click(list, 0);
		View detail = TabScreens.shown(activity, NewsDetailFragment.class).getView();
		assertEquals("New morning show|", text(detail.findViewById(R.id.news_details_title)));
		detail.findViewById(R.id.news_details_share_btn).performClick();
		// The share button starts a chooser. The send intent it wraps carries the entry's body
		// text, not its title.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("From Monday the morning show starts one hour earlier.", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
