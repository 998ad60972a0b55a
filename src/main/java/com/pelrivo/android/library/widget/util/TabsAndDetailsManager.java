package com.pelrivo.android.library.widget.util;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelrivo.android.library.data.BaseDataObject;
import com.pelrivo.android.library.util.Log;
import com.pelrivo.android.library.widget.ConfigurableTabHost;
import com.pelrivo.android.library.widget.IIndicatorFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * this class can be used to manage {@code ConfigurableTabHost}-widget.
 * also detail views can be managed with this class
 */
@SuppressWarnings("UnusedDeclaration")
public class TabsAndDetailsManager implements TabHost.OnTabChangeListener {
	private final static String TAG = "TabsAndDetailsManager";
	private HashMap<String, TabInfo> mTabs = null;
	private FragmentActivity activity;
	private ConfigurableTabHost tabHost;
	private TabInfo lastTab = null;
	private int containerId;
	private IIndicatorFactory indicatorFactory;
	private boolean isCustomAnimation;
	private int enterAnimation;
	private int exitAnimation;
	private boolean closeDetailsOnTabHit;

	public TabsAndDetailsManager(FragmentActivity activity, ConfigurableTabHost tabHost, int containerId, IIndicatorFactory indicatorFactory, boolean closeDetailsOnTabHit) {
		this.activity = activity;
		this.tabHost = tabHost;
		this.containerId = containerId;
		this.indicatorFactory = indicatorFactory;
		this.closeDetailsOnTabHit = closeDetailsOnTabHit;

		mTabs = new HashMap<String, TabInfo>();

		if (tabHost != null) {
			// Setup the tab host
			tabHost.setOnTabChangedListener(this);
		} else {
			Log.i(TAG, "created TabsAndDetailsManager without tab host => only addTabInfoAvailable");
		}
		// Checked after the listener is attached, so a failing constructor has already registered
		// this manager on the tab host. Closing details by tapping the current tab needs the host
		// to report repeated taps on the same tab.
		if (closeDetailsOnTabHit && tabHost != null && !tabHost.isReclickable()) {
			throw new IllegalStateException("can't use closeDetailsOnTabHit if tab host is not set to be recklickable");
		}
	}

	/**
	 * Only the animated public overloads set this. The flag is consumed by the next fragment
	 * change, whichever tab or view that is.
	 */
	private void setCustomAnimation(int enterAnimation, int exitAnimation) {
		isCustomAnimation = true;
		this.enterAnimation = enterAnimation;
		this.exitAnimation = exitAnimation;
	}

	/**
	 * adds a tab
	 *
	 * @param tabInfo      usual tab info
	 * @param indicatorData used to create indicator view if exists
	 * @param fragmentClass first element is the main class, further elements are detail views
	 * @param args         arguments
	 * @param refreshOn    refresh mode of the tab
	 */
	public void addTab(TabHost.TabSpec tabInfo, Map<String, Object> indicatorData, Class<?>[] fragmentClass, Bundle args, RefreshOn refreshOn) {
		// Each tab gets its own factory. When the indicator factory returns no view, an empty
		// zero-size view serves as the indicator, and all tab content is empty because the
		// fragments live in the container instead.
		DummyTabFactory mDummyTabFactory = new DummyTabFactory(this.activity);

		String tag = tabInfo.getTag();
		View indicator = indicatorFactory.getIndicatorView(indicatorData);
		tabInfo.setIndicator((indicator == null) ? mDummyTabFactory.createTabContent(tag) : indicator);
		tabInfo.setContent(mDummyTabFactory);

		TabInfo info = new TabInfo(tag, fragmentClass, args, refreshOn);
		mTabs.put(tag, info);
		tabHost.addTab(tabInfo, (fragmentClass == null));
	}

	/**
	 * adds a tab without a tab host
	 */
	public void addTabInfo(String tag, Class<?>[] fragmentClass, Bundle args, RefreshOn refreshOn) {
		TabInfo info = new TabInfo(tag, fragmentClass, args, refreshOn);
		mTabs.put(tag, info);
	}

	/**
	 * changes to a concrete no detail tab
	 *
	 * @param tabTag tag of the target tab
	 */
	public void changeTab(String tabTag) {
		if (tabHost == null) {
			onTabChanged(tabTag);
			return;
		}
		tabHost.setCurrentTabByTag(tabTag);
	}

	/**
	 * removes all tabs from tab host
	 */
	public void clearAllTabs() {
		for (Map.Entry<String, TabInfo> entry : mTabs.entrySet()) {
			TabInfo info = entry.getValue();
		}
		// Registered tab infos are kept, so the tags stay selectable through onTabChanged.
		if (tabHost != null) tabHost.clearAllTabs();
	}

	/**
	 * closes the current detail view and returns to the previous fragment of current tab
	 */
	public void closeDetails() {
		// This requires that some tab with fragments has been selected, because the current tab is
		// null until then.
		if (lastTab.inDetailView()) {
			lastTab.closeDetails();
		}
	}

	/**
	 * can be used to get current fragment of current tab
	 *
	 * @return current fragment of current tab
	 */
	public Fragment getCurrentFragment() {
		if (lastTab == null) return null;
		return lastTab.getCurrentFragment();
	}

	/**
	 * can be used to get index of current fragment of current tab.<br/>
	 * main view has index 0, detail views have a higher index<br/>
	 * can be usefully to distinguish between main view and detail view
	 *
	 * @return index of current fragment of current tab
	 */
	public int getCurrentFragmentIndex() {
		if (lastTab == null) return 0;
		return lastTab.getCurrentFragmentIndex();
	}

	/**
	 * returns index of current tab
	 */
	public int getCurrentTabIndex() {
		// This requires a tab host. Unlike the tag getter, it fails when the manager was built
		// without one.
		return tabHost.getCurrentTab();
	}

	/**
	 * returns tag of current tab
	 *
	 * @return tag of current tab if exists or {@code null} else
	 */
	public String getCurrentTabTag() {
		if (lastTab == null) return null;
		return lastTab.tag;
	}

	/**
	 * Returns the factory given at construction, which is used for every tab added with a host.
	 */
	public IIndicatorFactory getIndicatorFactory() {
		return indicatorFactory;
	}

	/**
	 * returns index of current tab
	 *
	 * @return index of current tab
	 */
	public int getTabIndex() {
		return tabHost.getCurrentTab();
	}

	/**
	 * defines whether the current tab shows a detail view
	 *
	 * @return {@code true} if a detail view is shown
	 */
	public boolean inDetailView() {
		return (lastTab != null && lastTab.inDetailView());
	}

	/**
	 * creates empty dummy views for the tab host
	 */
	class DummyTabFactory implements TabHost.TabContentFactory {
		private final Context mContext;

		public DummyTabFactory(Context context) {
			mContext = context;
		}

		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	/**
	 * performed if new tab is selected
	 *
	 * @param tag tag of selected tab
	 */
	@Override
	public void onTabChanged(String tag) {
		// An unknown tag ends the call before either activity callback runs.
		TabInfo newTab = this.mTabs.get(tag);
		if (newTab == null) {
			Log.w(TAG, "can't found tab with tag '" + tag + "'. this can occur, if customer data contains wrong tab targets");
			return;
		}

		// call callback from container activity if exists
		if (activity instanceof OnTabSelectListener) {
			// The activity can veto a selection before any fragment changes. Returning true also
			// skips the trailing change callback.
			boolean overrideTabSelection = ((OnTabSelectListener) activity).onTabSelected(tag);
			// a true result suppresses the default tab selection
			if (overrideTabSelection) {
				Log.w(TAG, "OnTabSelected returned true so ignoring tab selection");
				return;
			}
		}

		// Reselecting the current tab never swaps fragments. It only returns to the main view when
		// that option is enabled.
		if (lastTab == newTab) {
			if (closeDetailsOnTabHit) {
				closeDetails(0);
			}
		} else if (newTab.fragmentClasses != null) { // a tab without fragments changes no fragments
			FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

			if (isCustomAnimation) {
				ft.setCustomAnimations(enterAnimation, exitAnimation);
				// A custom animation applies to one change only and is cleared once used.
				isCustomAnimation = false;
				enterAnimation = 0;
				exitAnimation = 0;
			}

			// This is null on the very first selection, so there is nothing to detach.
			if (lastTab != null) {
				lastTab.detachFragments(ft);
			}
			newTab.attachFragment(ft, null, false);
			lastTab = newTab;

			ft.commit();
			activity.getSupportFragmentManager().executePendingTransactions();
		}
		// call callback from container activity if exists too
		if (activity instanceof TabHost.OnTabChangeListener) {
			((TabHost.OnTabChangeListener) activity).onTabChanged(tag);
		}
	}

	/**
	 * shows a concrete detail view in current tab
	 *
	 * @param index position in fragment array
	 * @param data  data, which was initialized to a {@code IFragmentData} fragment
	 */
	public void showDetails(int index, BaseDataObject data) {
		Log.v(TAG, "enter showDetails(" + index + "|" + data + ")");

		// This also requires a selected tab. A tab with only a main fragment has no detail view to
		// show.
		if (lastTab.hasDetailView()) {
			lastTab.showFragmentInCurrentTab(index, data, false);
		} else {
			Log.w(TAG, "showDetails called for \"" + lastTab.tag + "\" but has now detail view");
		}
	}

	/**
	 * closes the current detail view and returns to the previous fragment of current tab using a custom animation
	 *
	 * @param enterAnimation animation for showing new fragment
	 * @param exitAnimation  animation for removing old fragment
	 */
	public void closeDetails(int enterAnimation, int exitAnimation) {
		setCustomAnimation(enterAnimation, exitAnimation);
		closeDetails();
	}

	/**
	 * changes to a concrete no detail tab using a custom animation
	 *
	 * @param tabTag tag of the target tab
	 * @param enterAnimation animation for showing new fragment
	 * @param exitAnimation  animation for removing old fragment
	 */
	public void changeTab(String tabTag, int enterAnimation, int exitAnimation) {
		setCustomAnimation(enterAnimation, exitAnimation);
		changeTab(tabTag);
	}

	/**
	 * close all detail views and return to a concrete fragment of current tab
	 *
	 * @param index position in fragments array
	 */
	public void closeDetails(int index) {
		if (lastTab.inDetailView()) {
			lastTab.closeDetails(index);
		}
	}

	/**
	 * shows a concrete detail view in current tab using a custom animation
	 *
	 * @param index position in fragment array
	 * @param data  data, which was initialized to a {@code IFragmentData} fragment
	 * @param enterAnimation animation for showing new fragment
	 * @param exitAnimation  animation for removing old fragment
	 */
	public void showDetails(int index, BaseDataObject data, int enterAnimation, int exitAnimation) {
		setCustomAnimation(enterAnimation, exitAnimation);
		showDetails(index, data);
	}

	/**
	 * close all detail views and return to a concrete fragment of current tab using a custom animation
	 *
	 * @param index position in fragments array
	 * @param enterAnimation animation for showing new fragment
	 * @param exitAnimation  animation for removing old fragment
	 */
	public void closeDetails(int index, int enterAnimation, int exitAnimation) {
		setCustomAnimation(enterAnimation, exitAnimation);
		closeDetails(index);
	}

	/**
	 * information container class for a tab
	 */
	class TabInfo {
		private String tag = null;
		private Class<?>[] fragmentClasses = null;
		private Fragment[] fragments = null;
		private Bundle args = null;
		/**
		 * This is the position in the fragment arrays of the fragment now shown. 0 is the main
		 * view and higher values are detail views.
		 */
		private int fragmentsIndex = 0;
		/**
		 * This default is always overwritten by the constructor, even with null.
		 */
		private RefreshOn refreshOn = RefreshOn.ALL_FRAGMENTS;

		/**
		 * constructor for tab info
		 *
		 * @param tag           tag of tab
		 * @param fragmentClass first element if the main class of container, further elements are detail views
		 * @param args          arguments
		 * @param refreshOn     refresh mode of the tab
		 */
		public TabInfo(String tag, Class<?>[] fragmentClass, Bundle args, RefreshOn refreshOn) {
			this.tag = tag;
			this.fragmentClasses = fragmentClass;
			this.args = args;
			this.refreshOn = refreshOn;
			this.fragmentsIndex = 0;

			if (fragmentClass != null) {
				this.fragments = new Fragment[fragmentClass.length];

				for (int i = 0; i < fragmentClass.length; i++) {
					// Fragments are looked up under the tab tag plus their array position, for
					// example tag "news" and position 1 give "news1". This is the same key used
					// when they are added, so fragments that survived a restore are reused rather
					// than created twice. Any that are still attached are detached right away.
					fragments[i] = activity.getSupportFragmentManager().findFragmentByTag(tag + i);
					if (fragments[i] != null && !fragments[i].isDetached()) {
						FragmentTransaction ft2 = activity.getSupportFragmentManager().beginTransaction();
						ft2.detach(fragments[i]);
						ft2.commitAllowingStateLoss();
					}
				}
			}
		}

		/**
		 * detaches all fragments
		 *
		 * @param ft fragment transaction used to detach fragments
		 */
		private void detachFragments(FragmentTransaction ft) {
			for (int i = 0; i < fragments.length; i++) {
				if (fragments[i] != null) {
					if (!fragments[i].isDetached()) {
						ft.detach(fragments[i]);
					}
				}
			}
			// Leaving a tab resets it to its main view, so coming back always shows position 0
			// rather than the last detail.
			fragmentsIndex = 0;
		}

		/**
		 * defines that tabs has detail view
		 *
		 * @return {@code true} if tab has detail view
		 */
		private boolean hasDetailView() {
			// This is only reached for tabs that have fragment classes, since only those become
			// the current tab.
			return (fragmentClasses.length > 1);
		}

		/**
		 * shows a concrete fragment in current tab, using a custom animation if one is set
		 *
		 * @param index     fragment index to show
		 * @param data      data, which was initialized to a {@code IFragmentData} fragment
		 * @param skipData  if detail view need data for open new fragments. or just closing
		 */
		private void showFragmentInCurrentTab(int index, BaseDataObject data, boolean skipData) {
			Log.d(TAG, "show view " + fragmentClasses[index].getName());
			FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

			if (isCustomAnimation) {
				ft.setCustomAnimations(enterAnimation, exitAnimation);
				isCustomAnimation = false;
				enterAnimation = 0;
				exitAnimation = 0;
			}

			// The outgoing fragment must be read at the old position before the position is moved.
			// Swapping these steps would detach the incoming fragment instead.
			if (fragments[fragmentsIndex] != null) {
				ft.detach(fragments[fragmentsIndex]);
			}
			fragmentsIndex = index;
			attachFragment(ft, data, skipData);

			ft.commit();
			activity.getSupportFragmentManager().executePendingTransactions();
		}

		/**
		 * attaches current fragment to fragment manager
		 *
		 * @param ft       fragment transaction used to attach fragments
		 * @param data     data, which is set to the current {@code IFragmentData} fragment
		 * @param skipData if detail view need data for open new fragments. or just closing
		 */
		public void attachFragment(FragmentTransaction ft, BaseDataObject data, boolean skipData) {
			// Fragments are created lazily the first time their position is shown. After that the
			// same instance is re-attached, so its state persists across detail changes and tab
			// switches.
			boolean reload = (fragments[fragmentsIndex] == null);
			if (reload) {
				fragments[fragmentsIndex] = Fragment.instantiate(activity, fragmentClasses[fragmentsIndex].getName(), args);
			}
			// When closing views, data is skipped so a re-shown fragment keeps what it was given
			// before.
			if (!skipData && fragments[fragmentsIndex] instanceof IFragmentData) {
				// IFragmentData fragments store some data
				((IFragmentData) fragments[fragmentsIndex]).setData(data);
			}
			if (fragments[fragmentsIndex] instanceof IFragmentTag) {
				// IFragmentTag fragments need tag
				((IFragmentTag) fragments[fragmentsIndex]).setTag(tag);
			}
			if (reload) {
				// The key must match the lookup in the constructor so the fragment can be found
				// again after a restore.
				ft.add(containerId, fragments[fragmentsIndex], tag + fragmentsIndex);
			} else {
				ft.attach(fragments[fragmentsIndex]);
			}
		}

		/**
		 * closes the current detail view and returns to the previous fragment
		 */
		public void closeDetails() {
			// This steps back one level, for example from position 2 to 1. Callers must be in a
			// detail view, because at position 0 this would index -1.
			showFragmentInCurrentTab(fragmentsIndex - 1, null, true);
		}

		/**
		 * can be used to get current fragment of current tag
		 *
		 * @return current fragment of current tag
		 */
		public Fragment getCurrentFragment() {
			return fragments[fragmentsIndex];
		}

		/**
		 * can be used to get index of current fragment of current tag.<br/>
		 * main view has index 0, detail views have a higher index<br/>
		 * can be usefully to distinguish between main view and detail view
		 *
		 * @return index of current fragment of current tag
		 */
		public int getCurrentFragmentIndex() {
			return fragmentsIndex;
		}

		/**
		 * defines whether the tab currently shows a detail view
		 *
		 * @return {@code true} if a detail view is shown
		 */
		public boolean inDetailView() {
			return (fragmentsIndex != 0);
		}

		/**
		 * returns to a concrete fragment of the tab
		 *
		 * @param index          fragment position in fragments
		 */
		public void closeDetails(int index) {
			// Any position can be targeted, including 0 to return straight to the main view.
			showFragmentInCurrentTab(index, null, true);
		}
	}

	/**
	 * refresh mode of a tab
	 */
	public enum RefreshOn {
		ALL_FRAGMENTS,
		ONLY_LOAD,
		MAIN_FRAGMENT,
		NONE,
	}

	/**
	 * interface for activities which contain a tab host if they want a custom handling on tab selection<br/>
	 */
	public interface OnTabSelectListener {
		/**
		 * a called callback on clicking a tab
		 *
		 * @param tag tag of current tab clicked
		 * @return {@code true} to suppress the default change of the tab
		 */
		public boolean onTabSelected(String tag);
	}

	/**
	 * interface used if a fragment needs the tab tag
	 */
	public interface IFragmentTag {
		/**
		 * sets tag of current tab
		 *
		 * @param tag tag of current tab
		 */
		public void setTag(String tag);
	}


	/**
	 * interface used if a fragment needs a data in a generic way
	 */
	public interface IFragmentData {
		/**
		 * sets data of detail tabs
		 *
		 * @param data data for tab
		 */
		public void setData(BaseDataObject data);
	}
}
