/*
 * Lists the cities in the weather data held by the parent WeatherFragment and stores which one is
 * chosen. The chosen city key lives in preferences under SELECTED_WEATHER_CITY, which
 * getSelectedCityKey reads and setSelectedCityName writes. Each write and each resume rebuilds the
 * rows from the parent's data and notifies the adapter, so the ticks follow the stored key.
 */
package com.pelrivo.android.saw.library.weather.view;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.ListFragment;

import com.pelrivo.android.library.adpater.ViewTypesListAdapter;
import com.pelrivo.android.library.listitem.IListItem;
import com.pelrivo.android.saw.library.listitem.ListItemType;
import com.pelrivo.android.saw.library.podcast.ZPreferences;
import com.pelrivo.android.saw.library.weather.data.WeatherDataObject;

import java.util.ArrayList;
import java.util.List;

public class WeatherCityFragment extends ListFragment {

  public final static String SELECTED_WEATHER_CITY = "SELECTED_WEATHER_CITY";

  private static final String TAG = WeatherCityFragment.class.getSimpleName();

  public static String getSelectedCityKey(final Context context) {
    // The fixed fallback key is returned until a city has been chosen.
    return ZPreferences.with(context).getString(SELECTED_WEATHER_CITY, "2892794");
  }

  /**
   * Fragments should be built here, which sets the parent fragment and list; a restored fragment
   * takes its parent from getParentFragment.
   */
  public static WeatherCityFragment newInstance(final WeatherFragment parentFragment) {
    WeatherCityFragment weatherCityFragment = new WeatherCityFragment();
    weatherCityFragment.parenFragment = parentFragment;
    weatherCityFragment.listItems = new ArrayList<IListItem>();
    Log.i(TAG, "WeatherCityFragment constructor");
    return weatherCityFragment;
  }

  private WeatherFragment parenFragment = null;

  private List<IListItem> listItems = new ArrayList<IListItem>();
  private ViewTypesListAdapter listAdapter = null;
  View.OnClickListener onTickClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      v.setSelected(!v.isSelected());
    }
  };

  private void showCities() {
    // The list object is shared with the adapter, so it is refilled in place rather than replaced;
    // the adapter is created in onViewCreated, which runs before onResume.
    listItems.clear();
    for (final WeatherDataObject weatherDataObject : parenFragment.getWeatherDataList()) {
      listItems.add(new WeatherCityListItem(this, weatherDataObject));
    }
    setListShown(true);
    listAdapter.notifyDataSetChanged();
  }

  @Override
  public void onResume() {
    super.onResume();
    showCities();
  }



  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // A fragment restored by the system is not built through newInstance, so its parent is looked
    // up here.
    if (parenFragment == null) {
      parenFragment = (WeatherFragment) getParentFragment();
    }
    listAdapter = new ViewTypesListAdapter(ListItemType.SINGLE_ITEM_TYPE_LIST.values().length, listItems);
    getListView().setDivider(null);
    getListView().setDividerHeight(0);
    getListView().setAdapter(listAdapter);
  }

  /**
   * Called from a row's tick; the argument is the city's key, not its display name.
   */
  public void setSelectedCityName(final String selectedCityName) {
    ZPreferences.with(getContext()).putString(SELECTED_WEATHER_CITY, selectedCityName);
    showCities();
  }

}
