/*
 * Tests that the tab-and-detail manager places tab fragments in a container view and swaps a tab's
 * root fragment for a detail fragment that receives a data object. It also checks that picking the
 * current tab again brings the root back, and that showing another tab keeps the root detached.
 * Each tab gets an array of fragment classes whose first entry is its root, and the test expects
 * showDetails at level 1 to create the second entry.
 */
package com.pelrivo.android.library.widget.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelrivo.android.library.LibraryResources;
import com.pelrivo.android.library.data.BaseDataObject;
import com.pelrivo.android.library.widget.ConfigurableTabHost;
import com.pelrivo.android.library.widget.IIndicatorFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TabsAndDetailsManagerTest {
	/**
	 * Every page returns a bare View, so its parent can be checked without any layout.
	 */
	public static class Page extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) { return new View(inflater.getContext()); }
	}
	public static class NewsFragment extends Page {}
	public static class RadioFragment extends Page {}
	/**
	 * Keeps the object handed over through the IFragmentData setter so the test can compare
	 * identities.
	 */
	public static class DetailFragment extends Page implements TabsAndDetailsManager.IFragmentData {
		BaseDataObject data;
		public void setData(BaseDataObject data) { this.data = data; }
	}

	@Test
	public void switchesTabsAndDetailFragments() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		LinearLayout root = new LinearLayout(activity);
		ConfigurableTabHost host = new ConfigurableTabHost(activity, Robolectric.buildAttributeSet()
				.addAttribute(LibraryResources.attr.reclickable, "true").build());
		FrameLayout container = new FrameLayout(activity);
		// Fragments can only be added to a container found by id, and a plain FrameLayout has none
		// until one is generated.
		container.setId(View.generateViewId());
		root.addView(host);
		root.addView(container);
		activity.setContentView(root);
		TabsAndDetailsManager manager = new TabsAndDetailsManager(activity, host, container.getId(), new IIndicatorFactory() {
			public View getIndicatorView(Map<String, Object> options) { return null; }
			public int getTabWidth() { return 0; }
			public int getTabHeight() { return 0; }
		}, true);
		manager.addTab(host.newTabSpec("news"), null, new Class<?>[] {NewsFragment.class, DetailFragment.class}, null, TabsAndDetailsManager.RefreshOn.ALL_FRAGMENTS);
		manager.addTab(host.newTabSpec("radio"), null, new Class<?>[] {RadioFragment.class}, null, TabsAndDetailsManager.RefreshOn.NONE);

		manager.changeTab("news");
		Fragment news = manager.getCurrentFragment();
		assertTrue(news instanceof NewsFragment);
		// The fragment's view sits directly in the container whose id was passed to the manager.
		assertSame(container, news.getView().getParent());

		BaseDataObject item = new BaseDataObject();
		manager.showDetails(1, item);
		assertTrue(manager.inDetailView());
		assertSame(item, ((DetailFragment) manager.getCurrentFragment()).data);
		// The detail takes the root's place while the root is detached, not removed, so the same
		// instance can come back below.
		assertTrue(news.isDetached());

		// Picking the tab that is already current leaves the detail view and shows the tab's root
		// again; the host was built reclickable.
		manager.changeTab("news");
		assertFalse(manager.inDetailView());
		assertSame(news, manager.getCurrentFragment());

		manager.changeTab("radio");
		assertEquals("radio", manager.getCurrentTabTag());
		assertTrue(manager.getCurrentFragment() instanceof RadioFragment);
		// Switching to radio keeps the news root detached instead of showing it.
		assertTrue(news.isDetached());
	}
}
