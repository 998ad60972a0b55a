/*
 * Two Robolectric tests drive library widgets through real views and the paused main looper. In
 * the first, a gallery of five 100-pixel items in a 300-pixel frame is scrolled and released, and
 * must settle on an item edge and report that item. In the second, a tab host with reclicking
 * turned on must report a second selection of the current tab as a change.
 */
package com.pelrivo.android.library.widget;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrivo.android.library.LibraryResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	@Test
	public void gallerySnapsToTheNearestItem() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The snap attribute is passed as the string "left" through a built attribute set, and the
		// assertions below expect an item's left edge as the resting point.
		GalleryWidget gallery = new GalleryWidget(activity, Robolectric.buildAttributeSet()
				.addAttribute(LibraryResources.attr.snap, "left").build());
		gallery.setListAdapter(new ArrayAdapter<String>(activity, 0, new String[] {"a", "b", "c", "d", "e"}) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView item = new TextView(activity);
				// Every item is 100 by 100 pixels, so item n starts at x = 100·n; the 300-pixel
				// frame below shows three at once.
				item.setLayoutParams(new LinearLayout.LayoutParams(100, 100));
				item.setTag(getItem(position));
				return item;
			}
		});
		final List<Integer> snapped = new ArrayList<>();
		gallery.setOnGalleryItemSnappedListener((widget, view, position) -> snapped.add(position));
		FrameLayout root = new FrameLayout(activity);
		root.addView(gallery, new FrameLayout.LayoutParams(300, 100));
		activity.setContentView(root);
		// Runs the pending layout and attach work so the gallery has its children before it is
		// scrolled.
		shadowOf(getMainLooper()).idle();

		// 130 lies in item 1 (100 to 199), 30 past its left edge and 70 short of item 2's, so the
		// nearest left edge is 100.
		gallery.scrollTo(130, 0);
		long now = SystemClock.uptimeMillis();
		// A lone ACTION_UP at x 130, with no DOWN before it, stands for the end of a drag.
		gallery.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 130, 50, 0));
		// Advances the main looper's clock by 2 s, running every task due in that time, so a
		// scroll animation can run to its end before the checks.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));

		assertEquals(100, gallery.getScrollX());
		// Only the last reported position is checked, so earlier reports made while settling don't
		// fail the test.
		assertEquals(1, (int) snapped.get(snapped.size() - 1));
	}

	@Test
	public void tabHostSwitchesTabsAndReportsAReclick() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ConfigurableTabHost host = new ConfigurableTabHost(activity, Robolectric.buildAttributeSet()
				.addAttribute(LibraryResources.attr.reclickable, "true").build());
		ConfigurableTabWidget tabs = new ConfigurableTabWidget(activity);
		tabs.setId(android.R.id.tabs);
		host.addView(tabs);
		activity.setContentView(host);
		final List<String> changes = new ArrayList<>();
		// The method reference appends each reported tag, and the expected list below holds only
		// the two setCurrentTab calls, so adding the tabs must not report anything.
		host.setOnTabChangedListener(changes::add);
		for (String tag : new String[] {"news", "radio"}) {
			// Each tab's content factory returns a bare View; only the tags and the selection
			// matter here.
			host.addTab(host.newTabSpec(tag).setIndicator(tag).setContent(t -> new View(activity)), false);
		}

		host.setCurrentTab(1);
		// Selecting the already-current tab again must, with reclickable set, report "radio" a
		// second time.
		host.setCurrentTab(1);

		assertEquals("radio", host.getCurrentTabTag());
		assertEquals(List.of("radio", "radio"), changes);
	}
}
