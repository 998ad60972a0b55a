/*
 * Renders one city row: its name, and a tick that is selected when the city's key equals the
 * stored selected key. Tapping the tick hands the city's key to the owning WeatherCityFragment,
 * which stores it and rebuilds every row, so all ticks refresh together.
 */
package com.pelrivo.android.saw.library.weather.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrivo.android.library.listitem.IListItem;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.activity.MainActivity;
import com.pelrivo.android.saw.library.weather.data.WeatherDataObject;

public class WeatherCityListItem implements IListItem {

	private static String TAG = MainActivity.class.getSimpleName();

	private WeatherCityFragment parentFragment;
	private WeatherDataObject weatherDataObject;
	private PodcastListItemViewHolder viewHolder;

	public WeatherCityListItem(final WeatherCityFragment parentFragment, final WeatherDataObject weatherDataObject) {
		this.parentFragment = parentFragment;
		this.weatherDataObject = weatherDataObject;
	}

	public static class PodcastListItemViewHolder {
		public ImageView tick;
		public TextView title;
	}

	@Override
	public View getView(View convertView, int position) {
		View result;

		// A recycled row already carries its holder in the tag, so views are looked up only when a
		// new row is inflated.
		if (convertView == null) {
			result = parentFragment.getActivity().getLayoutInflater().inflate(ResourceIds.layout.listitem_weather_city, null);
			viewHolder = new PodcastListItemViewHolder();
			viewHolder.title = (TextView) result.findViewById(ResourceIds.id.listitem_weather_city_name);
			viewHolder.tick = (ImageView) result.findViewById(ResourceIds.id.listitem_weather_city_tick);
			result.setTag(viewHolder);
		} else {
			result = convertView;
			viewHolder = (PodcastListItemViewHolder) result.getTag();
		}
		viewHolder.title.setText(weatherDataObject.getName());
		viewHolder.tick.setSelected(WeatherCityFragment.getSelectedCityKey(parentFragment.getContext()).equals(weatherDataObject.getKey()));
		// The listener is set on every bind because a recycled row may have shown another city;
		// this item's listener sends this item's key.
		viewHolder.tick.setOnClickListener(onTickClickListener);

		return result;
	}

	/**
	 * Every row of this class reports view type 0.
	 */
	@Override
	public int getViewType() {
		return 0;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	View.OnClickListener onTickClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			parentFragmentOf(WeatherCityListItem.this).setSelectedCityName(weatherDataObjectOf(WeatherCityListItem.this).getKey());
		}
	};

	/**
	 * Static accessors that let the anonymous listener reach this item's fragment and data.
	 */
	static WeatherCityFragment parentFragmentOf(WeatherCityListItem weatherCityListItem) {
		return weatherCityListItem.parentFragment;
	}

	static WeatherDataObject weatherDataObjectOf(WeatherCityListItem weatherCityListItem) {
		return weatherCityListItem.weatherDataObject;
	}
}
