package com.pelrivo.android.saw.library.weather.view;

import text.StringUtils;

import org.joda.time.LocalDate;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelrivo.android.library.data.DataContainer;
import com.pelrivo.android.library.data.DataManager;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.util.ResourceIdentifire;
import com.pelrivo.android.saw.library.weather.data.WeatherDataObject;
import com.pelrivo.android.saw.library.weather.data.WeatherTemperatureDataObject;

/**
 * Shows the current weather, today's min and max, the next two days' icons and temperatures, and
 * wind. It redraws when the parent holds new data and when the page becomes visible.
 */
public class WeatherOverviewFragment extends Fragment implements DataManager.IDataListener<WeatherTemperatureDataObject> {

    private static final String TAG = "WeatherOverviewFragment";
    /**
     * the view for the current temperature display
     */
    private TextView currentTemp;

    /**
     * the view for the day+1 day label
     */
    private TextView day1TextView;

    /**
     * the view for the day+2 day label
     */
    private TextView day2TextView;

    /**
     * the view for the max temperature for today
     */
    private TextView maxTodayTextView;

    /**
     * the view for the min temperature for today
     */
    private TextView minTodayTextView;

    /**
     * the view for the min temperature for day+1
     */
    private TextView minDay1TextView;

    /**
     * the view for the min temperature for day+2
     */
    private TextView minDay2TextView;

    /**
     * the view for the max temperature for day+1
     */
    private TextView maxDay1TextView;

    /**
     * the view for the max temperature for day+2
     */
    private TextView maxDay2TextView;
    /**
     * the view for the wind direction
     */
    private TextView windDirectionTextView;

    /**
     * the view for the wind speed
     */
    private TextView windSpeedTextView;

    /**
     * the view for the weather icon for day+1
     */
    private ImageView day1ImageView;

    /**
     * the view for the weather icon for day+2
     */
    private ImageView day2ImageView;

    /**
     * the view for the weather icon
     */
    private ImageView weatherIconIimageView;

    /**
     * the parent fragment
     */
    private WeatherFragment parenFragment = null;

    /**
     * show temperature data on overview screen
     */
    private void displayTemperature(View view) {
        // parenFragment is set only through newInstance. A fragment that the system recreates
        // through the no-arg constructor leaves it null, so it is looked up from the parent fragment.
        if (parenFragment == null && getParentFragment() instanceof WeatherFragment)
            parenFragment = (WeatherFragment) getParentFragment();
        if (parenFragment == null) {
            Log.i(TAG, "no parent fragment..");
            return;
        }
        WeatherDataObject weatherDataObject = parenFragment.getCurrentWeatherData();

        Log.d(TAG, "weather displayTemperature: " + weatherDataObject);

        if (weatherDataObject != null) {
            String iconKey = weatherDataObject.getIconCode();
            // A zero id means no drawable matched the icon code, so the main icon keeps whatever
            // it showed before.
            int resourceId = ResourceIdentifire.getDrawableForWeatherIconBig(this.getActivity(), iconKey);

            if (resourceId != 0)
                setOverviewWeatherIconResource(view, resourceId);

            setCurrentTemperature(view, weatherDataObject.getTemperature());

            setTodayTemperature(view, weatherDataObject.getMaxTemperature(WeatherDataObject.Day.TODAY), weatherDataObject.getMinTemperature(WeatherDataObject.Day.TODAY));

            String iconKeyDay1 = weatherDataObject.getIconCode(WeatherDataObject.Day.TOMORROW);
            // Unlike the main icon, a zero id here is passed on unchecked to setImageResource.
            int resourceIdDay1 = ResourceIdentifire.getDrawableForWeatherIconSmall(this.getActivity(), iconKeyDay1);
            setTomorrowWeatherInfo(view, resourceIdDay1, weatherDataObject.getMaxTemperature(WeatherDataObject.Day.TOMORROW), weatherDataObject.getMinTemperature(WeatherDataObject.Day.TOMORROW));

            String iconKeyDay2 = weatherDataObject.getIconCode(WeatherDataObject.Day.DAY_AFTER_TOMORROW);
            int resourceIdDay2 = ResourceIdentifire.getDrawableForWeatherIconSmall(this.getActivity(), iconKeyDay2);
            setAfterTomorrowWeatherInfo(view, resourceIdDay2, weatherDataObject.getMaxTemperature(WeatherDataObject.Day.DAY_AFTER_TOMORROW), weatherDataObject.getMinTemperature(WeatherDataObject.Day.DAY_AFTER_TOMORROW));

            String windDirectionKey = weatherDataObject.getWindDirection();
            // An empty or null direction key shows an empty label without any resource lookup. Any
            // other key must map to a known string resource, because getString needs a valid id.
            String windDirection = StringUtils.isNotEmpty(windDirectionKey)
                    ? getString(ResourceIdentifire.getStringForWeatherWind(this.getActivity(), windDirectionKey)) : "";
            // The wind speed is inserted into the weather_map_wind format string, so that string
            // must take one argument.
            setWindInfo(view, windDirection, getString(ResourceIds.string.weather_map_wind, weatherDataObject.getWindSpeed()));
        } else
            Log.i(TAG, "no weatherData..");
    }

    /**
     * Parses the value as a float and rounds it half up to a whole number, so "21.5" shows as "22"
     * and "-3.6" as "-4". A null or non-numeric string throws, and this aborts the whole display
     * pass.
     */
    private String formatTemperature(String stringTemperature) {
        return String.valueOf(Math.round(Float.parseFloat(stringTemperature)));
    }

    /**
     * returns a new instance of this fragment
     */
    public static WeatherOverviewFragment newInstance(WeatherFragment parentFragment) {
        WeatherOverviewFragment fragment = new WeatherOverviewFragment();
        // The parent is kept in a plain field and not in the arguments Bundle, so it does not
        // survive the fragment being recreated from saved state.
        fragment.parenFragment = parentFragment;
        Log.i(TAG, "WeatherOverviewFragment constructor");

        return fragment;
    }

    /**
     * sets the info for the day after tomorrow
     *
     * @param rootView the view
     */
    private void setAfterTomorrowWeatherInfo(View rootView, int iconResource, String maxTemperature, String minTemperature) {
        if (rootView != null) {
            // Labels are computed from the current date each time this is called, so they move
            // forward if the screen stays open past midnight.
            LocalDate dateLabelProvider = new LocalDate();

            // set day after tomorrow weather icon
            if (day2ImageView != null)
                day2ImageView.setImageResource(iconResource);

            // set day after tomorrow day info
            if (day2TextView != null) {
                // The weekday name is computed twice, once for the text and once for the
                // accessibility description. Both use the same offset of two days.
                day2TextView.setText(dateLabelProvider.plusDays(2).dayOfWeek().getAsText());
                day2TextView.setContentDescription(dateLabelProvider.plusDays(2).dayOfWeek().getAsText());
            }

            // set day after tomorrow max temperature
            if (maxDay2TextView != null) {
                maxDay2TextView.setText(formatTemperature(maxTemperature));
                maxDay2TextView.setContentDescription(formatTemperature(maxTemperature));
            }

            // set day after tomorrow min temperature
            if (minDay2TextView != null) {
                minDay2TextView.setText(formatTemperature(minTemperature));
                minDay2TextView.setContentDescription(formatTemperature(minTemperature));
            }
        }
    }

    /**
     * sets the current temperature
     *
     * @param rootView the view
     */
    private void setCurrentTemperature(View rootView, String currentTemperature) {
        // Only this setter logs a null root view. The others skip silently.
        if (rootView != null) {
            if (currentTemp != null) {
                currentTemp.setText(formatTemperature(currentTemperature));
                currentTemp.setContentDescription(formatTemperature(currentTemperature));
            }
        } else
            Log.e(TAG, "setting the current temperature while view is null", new NullPointerException());
    }

    /**
     * sets the weather icon for the overview
     *
     * @param resourceId the used resource id of the image
     */
    private void setOverviewWeatherIconResource(View rootView, int resourceId) {
        if (rootView != null) {
            if (weatherIconIimageView != null)
                weatherIconIimageView.setImageResource(resourceId);
        }
    }

    /**
     * sets the today information for min and max temperature
     *
     * @param rootView the view
     */
    private void setTodayTemperature(View rootView, String maxTemperature, String minTemperature) {
        if (rootView != null) {

            // todays max temperature
            if (maxTodayTextView != null) {
                maxTodayTextView.setText(formatTemperature(maxTemperature));
                maxTodayTextView.setContentDescription(formatTemperature(maxTemperature));
            }

            // todays min temperature
            if (minTodayTextView != null) {
                minTodayTextView.setText(formatTemperature(minTemperature));
                minTodayTextView.setContentDescription(formatTemperature(minTemperature));
            }
        }
    }

    /**
     * sets the info for tomorrow
     *
     * @param rootView the view
     */
    private void setTomorrowWeatherInfo(View rootView, int iconResource, String maxTemperature, String minTemperature) {
        if (rootView != null) {
            // The same date-label approach as the day-after-tomorrow method, offset by one day.
            LocalDate dateLabelProvider = new LocalDate();

            // set tomorrows weather icon
            if (day1ImageView != null)
                day1ImageView.setImageResource(iconResource);

            // set tomorrows day info
            if (day1TextView != null) {
                day1TextView.setText(dateLabelProvider.plusDays(1).dayOfWeek().getAsText());
                day1TextView.setContentDescription(dateLabelProvider.plusDays(1).dayOfWeek().getAsText());
            }

            // set tomorrows max temperature
            if (maxDay1TextView != null) {
                Log.i(TAG, "Temperature max: " + maxTemperature);
                maxDay1TextView.setText(formatTemperature(maxTemperature));
                maxDay1TextView.setContentDescription(formatTemperature(maxTemperature));
            }

            // set tomorrows min temperature
            if (minDay1TextView != null) {
                Log.i(TAG, "Temperature min: " + minTemperature);
                minDay1TextView.setText(formatTemperature(minTemperature));
                minDay1TextView.setContentDescription(formatTemperature(minTemperature));
            }
        }
    }

    /**
     * set the wind information on overview screen
     *
     * @param rootView the view
     */
    private void setWindInfo(View rootView, String windDirection, String windSpeed) {
        if (rootView != null) {
            // set wind direction info
            if (windDirectionTextView != null) {
                windDirectionTextView.setText(windDirection);
                windDirectionTextView.setContentDescription(windDirection);
            }

            // set wind speed info
            if (windSpeedTextView != null) {
                windSpeedTextView.setText(windSpeed);
                windSpeedTextView.setContentDescription(windSpeed);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // All view fields are bound before displayTemperature runs. The setters skip any view that
        // is null, so a layout missing an id only leaves that part blank.
        View rootView = inflater.inflate(
                ResourceIds.layout.fragment_weather_overview, container,
                false);

        // link the current temperature
        currentTemp = (TextView) rootView.findViewById(ResourceIds.id.fragment_weather_overview_temperature);

        // link to the maximal temperature
        maxTodayTextView = (TextView) rootView.findViewById(ResourceIds.id.fragment_weather_overview_today_max);

        // link to the minimal temperature
        minTodayTextView = (TextView) rootView.findViewById(ResourceIds.id.fragment_weather_overview_today_min);

        //link to the weather icon
        day1ImageView = (ImageView) rootView.findViewById(ResourceIds.id.fragment_weather_overview_day1_weather_icon);

        // link to the date label
        day1TextView = (TextView) rootView.findViewById(ResourceIds.id.fragment_weather_overview_day1);

        // link to the max temperature for day+1
        maxDay1TextView = (TextView) rootView.findViewById(ResourceIds.id.fragment_weather_overview_day1_max);

        // link to the min temperature for day+1
        minDay1TextView = (TextView) rootView.findViewById(ResourceIds.id.fragment_weather_overview_day1_min);

        //link to the weather icon
        day2ImageView = (ImageView) rootView.findViewById(ResourceIds.id.fragment_weather_overview_day2_weather_icon);

        // link to the day+2 label
        day2TextView = (TextView) rootView.findViewById(ResourceIds.id.fragment_weather_overview_day2);

        // link to max temperature for day+2
        maxDay2TextView = (TextView) rootView.findViewById(ResourceIds.id.fragment_weather_overview_day2_max);

        // link to min temperature for day+2
        minDay2TextView = (TextView) rootView.findViewById(ResourceIds.id.fragment_weather_overview_day2_min);

        // link to the wind direction view
        windDirectionTextView = (TextView) rootView.findViewById(ResourceIds.id.fragment_weather_overview_wind_direction);

        // link to the wind speed view
        windSpeedTextView = (TextView) rootView.findViewById(ResourceIds.id.fragment_weather_overview_wind_speed);

        // link to the weather icon view
        weatherIconIimageView = (ImageView) rootView.findViewById(ResourceIds.id.fragment_weather_overview_weather_icon);

        // set the temperature display
        displayTemperature(rootView);

        return rootView;
    }

    @Override
    public void onDataRefresh(String key, final DataContainer<WeatherTemperatureDataObject> dataContainer) {

        // The data callback can arrive off the main thread, so the view update is posted to the UI
        // thread. getActivity() is null once the fragment is detached, and this call would then
        // throw.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The view may be destroyed between posting and running, so a missing view ends
                // the update.
                if (getView() == null) {
                    com.pelrivo.android.library.util.Log.d(getLogTag(), "return in onDataRefresh as view is destroyed");
                    return;
                }

                // Only a NEW data state triggers a redraw. Other states leave the screen
                // unchanged.
                if (DataContainer.DataState.NEW.equals(dataContainer.getDataState()))
                    displayTemperature(getView());
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d(TAG, "setUserVisibleHint: " + isVisibleToUser);

        // Redraws when a pager page becomes visible. It needs an existing view, because the
        // setters write into fields bound in onCreateView.
        if (isVisibleToUser && getView() != null)
            displayTemperature(getView());
    }

    static String getLogTag() {
        return TAG;
    }
}
