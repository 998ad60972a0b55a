/*
 * Hosts the weather screen: a pager with an overview, a city and a radar page, switched by swiping
 * or by three tab buttons. It loads the "weather" list from the data manager in onCreate and,
 * while resumed, listens for new data that replaces that list. The overview and city pages are
 * given this fragment and read the list through getWeatherDataList. getCurrentWeatherData picks
 * the entry whose key matches the city key stored by WeatherCityFragment. Each page change goes
 * through selectTab, which colours the buttons, sets the header title and records the page index.
 */
package com.pelrivo.android.saw.library.weather.view;

import text.StringUtils;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelrivo.android.library.data.DataContainer;
import com.pelrivo.android.library.data.DataManager;
import com.pelrivo.android.library.listener.OnBackListener;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.activity.MainActivityBase;
import com.pelrivo.android.saw.library.weather.data.WeatherDataObject;

import java.util.List;

public class WeatherFragment extends Fragment implements OnBackListener, View.OnClickListener, DataManager.IDataListener<WeatherDataObject> {

	private static final String TAG = WeatherFragment.class.getSimpleName();

	/**
	 * Holds one label resource per page; its length is the page count the adapter reports.
	 */
	private int[] pageIds = null;
	private ViewPager pager = null;

	private TextView btnCity;
	private TextView btnOverview;
	private TextView btnRadar;

	/**
	 * firstRun and lastSelectedIndex decide whether onCreateView marks the first tab itself.
	 */
	private boolean firstRun = true;
	private int lastSelectedIndex = 0;

	boolean cityIconSelected = false;

	private List<WeatherDataObject> weatherDataList = null;

	/**
	 * Returns null when the page at lastSelectedIndex has not been created yet.
	 */
	private Fragment getCurrentItem() {
		Log.i(TAG, "getCurrentItem: " + "android:switcher:" + (pager.getId()) + ":" + lastSelectedIndex);

		// tag under which FragmentPagerAdapter stores the page fragment
		return getChildFragmentManager().findFragmentByTag("android:switcher:" + (pager.getId()) + ":" + lastSelectedIndex);
	}

	/**
	 * Replaces the list only when the container's state is NEW; in any other case the list is
	 * kept. Only the field changes, so pages see new data the next time they read it, as
	 * WeatherCityFragment does on resume.
	 */
	private void updateWeatherData(final DataContainer<WeatherDataObject> weatherDataContainer) {
		boolean updateNow = false;

		if (weatherDataContainer != null) {
			if (DataContainer.DataState.NEW.equals(weatherDataContainer.getDataState()))
				updateNow = true;
		}
		if (weatherDataList.isEmpty() || updateNow) {
			if (updateNow)
				weatherDataList = Application.getDataManager().getData("weather", WeatherDataObject.class);
		}
		Log.d(TAG, "weather update now: " + weatherDataList);
	}

	/**
	 * A linear search that returns null when the list is null or empty or when no entry has the
	 * stored city key, so callers must check for null.
	 */
	protected WeatherDataObject getCurrentWeatherData() {
		WeatherDataObject result = null;

		if (weatherDataList != null && !weatherDataList.isEmpty())
			for (WeatherDataObject weatherDataObject : weatherDataList) {
				if (weatherDataObject.getKey().equals(WeatherCityFragment.getSelectedCityKey(getContext()))) {
					result = weatherDataObject;
					break;
				}
			}
		return result;
	}

	protected List<WeatherDataObject> getWeatherDataList() {
		return weatherDataList;
	}

	@Override
	public boolean onBackClick() {
		final Fragment currentItem = getCurrentItem();
		if (currentItem instanceof OnBackListener)
			return ((OnBackListener) currentItem).onBackClick();
		return false;
	}

	@Override
	public void onClick(View v) {
		// Each button moves the pager only when it is not already on that page; the pager's page
		// listener then calls selectTab.
		if (v.getId() == btnOverview.getId() && pager.getCurrentItem() != 0) {
			pager.setCurrentItem(0);
		}
		if (v.getId() == btnCity.getId() && pager.getCurrentItem() != 1) {
			pager.setCurrentItem(1);
		} else if (v.getId() == btnRadar.getId() && pager.getCurrentItem() != 2) {
			pager.setCurrentItem(2);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lastSelectedIndex = 0;
		firstRun = true;
		// The order sets the page indexes: 0 overview, 1 city, 2 radar, matching the adapter and
		// selectTab.
		pageIds = new int[] { ResourceIds.string.weather_overview_button, ResourceIds.string.weather_city_button, ResourceIds.string.weather_radar_button };
		weatherDataList = Application.getDataManager().getData("weather", WeatherDataObject.class);
		Log.d(TAG, "weather onCreate: " + weatherDataList);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(ResourceIds.layout.fragment_weather, container, false);
		pager = (ViewPager) view.findViewById(ResourceIds.id.fragment_weather_pager);
		pager.setAdapter(new WeatherListAdapter(getChildFragmentManager()));
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(final int arg0) {

			}

			@Override
			public void onPageScrolled(final int arg0, final float arg1, final int arg2) {
			}

			@Override
			public void onPageSelected(final int position) {
				selectTab(position);
			}
		});
		btnOverview = view.findViewById(ResourceIds.id.fragment_weather_overview_button);
		btnOverview.setOnClickListener(this);
		btnCity = view.findViewById(ResourceIds.id.fragment_weather_city_button);
		btnCity.setOnClickListener(this);
		btnRadar = view.findViewById(ResourceIds.id.fragment_weather_radar_button);
		btnRadar.setOnClickListener(this);
		// Marks the first tab on the first view and whenever the overview was last shown; a
		// recreated view on another page keeps its buttons as inflated until the next page change.
		if (firstRun || lastSelectedIndex == 0) {
			firstRun = false;
			selectTab(0);
		}
		return view;
	}

	@Override
	public void onDataRefresh(final String data, final DataContainer<WeatherDataObject> weatherDataContainer) {
		// The list is swapped on the UI thread, where the fragment's other methods read it, and
		// only for containers in state NEW.
		getActivity().runOnUiThread(new Runnable() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void run() {
				Log.d(TAG, "weather update: " + weatherDataContainer);
				if (DataContainer.DataState.NEW.equals(weatherDataContainer.getDataState()))
					updateWeatherData(weatherDataContainer);
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Ends the registration made in onResume, so updates arrive only while the fragment is
		// resumed.
		Application.getDataManager().unregisterForData(this, "weather");
	}

	@Override
	public void onResume() {
		super.onResume();
		Application.getDataManager().registerForData(this, "weather", true);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Any position other than 0 or 1 is treated as the radar tab. The overview title is the
	 * selected city's name passed through StringUtils.capitalize, and it stays unchanged when no
	 * entry matches.
	 */
	protected void selectTab(final int position) {
		cityIconSelected = false;
		if (position == 0) {
			btnOverview.setTextColor(Color.WHITE);
			btnOverview.setSelected(true);
			btnCity.setTextColor(getResources().getColor(ResourceIds.color.dark_grey));
			btnCity.setSelected(false);
			btnRadar.setTextColor(getResources().getColor(ResourceIds.color.dark_grey));
			btnRadar.setSelected(false);
			final WeatherDataObject currentWeatherData = getCurrentWeatherData();
			if (currentWeatherData != null)
				((MainActivityBase) getActivity()).setHeaderTitle(StringUtils.capitalize(currentWeatherData.getName()));
		} else if (position == 1) {
			btnOverview.setTextColor(getResources().getColor(ResourceIds.color.dark_grey));
			btnOverview.setSelected(false);
			btnCity.setTextColor(Color.WHITE);
			btnCity.setSelected(true);
			btnRadar.setTextColor(getResources().getColor(ResourceIds.color.dark_grey));
			btnRadar.setSelected(false);
			((MainActivityBase) getActivity()).setHeaderTitle(getString(ResourceIds.string.header_weather_city));
		} else {
			btnOverview.setTextColor(getResources().getColor(ResourceIds.color.dark_grey));
			btnOverview.setSelected(false);
			btnCity.setTextColor(getResources().getColor(ResourceIds.color.dark_grey));
			btnCity.setSelected(false);
			btnRadar.setTextColor(Color.WHITE);
			btnRadar.setSelected(true);
			((MainActivityBase) getActivity()).setHeaderTitle(getString(ResourceIds.string.header_weather_radar));
		}
		// The page looked up here is the one shown before this change, because lastSelectedIndex
		// is updated only after it.
		final Fragment currentItem = getCurrentItem();
		if (currentItem != null)
			currentItem.onPause();
		this.lastSelectedIndex = position;
	}

	private class WeatherListAdapter extends FragmentPagerAdapter {
		public WeatherListAdapter(final FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Three pages, one per entry in pageIds.
			return pageIds.length;
		}

		@Override
		public Fragment getItem(final int position) {
			Log.i(TAG, "WeatherListAdapter: position = " + position);
			// FragmentPagerAdapter calls this only for a page not yet held by the child fragment
			// manager; any position from 2 up gives the radar page.
			Fragment result = null;
			if (position == 0)
				result = WeatherOverviewFragment.newInstance(WeatherFragment.this);
			else if (position == 1)
				result = WeatherCityFragment.newInstance(WeatherFragment.this);
			else
				result = WeatherRadarFragment.newInstance();

			return result;
		}
	}

}
