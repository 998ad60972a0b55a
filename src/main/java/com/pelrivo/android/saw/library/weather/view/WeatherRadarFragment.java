/*
 * Animates a rain radar by showing a list of radar image keys one after another in an async image
 * view. A Handler drives the loop. Each message advances the counter and starts a load, unless the
 * previous load is still running. It then schedules the next tick one interval later when the list
 * holds more than one entry. The image callbacks move the state out of LOADING so the next tick
 * can advance. onResume registers for "weather_radar" data and the load listener and starts the
 * loop. onPause undoes both and drops pending ticks. Data refreshes replace the list and restart
 * the loop.
 */
package com.pelrivo.android.saw.library.weather.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pelrivo.android.library.data.DataContainer;
import com.pelrivo.android.library.data.DataManager;
import com.pelrivo.android.library.util.ImageLoader;
import com.pelrivo.android.library.util.Log;
import com.pelrivo.android.library.widget.AsyncImageView;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.weather.data.WeatherRegenradarDataObject;

import java.util.List;

public class WeatherRadarFragment extends Fragment implements DataManager.IDataListener<WeatherRegenradarDataObject>, ImageLoader.OnImageLoadedListener {

    private static final String TAG = "WeatherRadarFragment";
    /**
     * Delay in milliseconds between radar ticks.
     */
    private static final int REGENRADAR_UPDATE_INTERVAL = 1000;
    private AsyncImageView regenRadarImageView = null;
    /**
     * Index into weatherRadarObjects of the frame shown. -1 means none yet, so the first tick
     * moves it to 0.
     */
    private int counter = -1;
    private List<WeatherRegenradarDataObject> weatherRadarObjects = null;
    /**
     * While LOADING, ticks do not advance the counter. onImageLoaded or onImageLoadError moves it
     * to DISPLAY.
     */
    private LoadingState currentLoadingState = LoadingState.IDLE;

    private enum LoadingState {
        IDLE, LOADING, DISPLAY
    }

    public static WeatherRadarFragment newInstance() {
        WeatherRadarFragment fragment = new WeatherRadarFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * constructor
     */
    public WeatherRadarFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(ResourceIds.layout.fragment_weather_radar, container, false);

        // get the image container
        regenRadarImageView = (AsyncImageView) rootView.findViewById(ResourceIds.id.fragment_weather_radar_image_view);

        return rootView;
    }

    /**
     * loads the radar image at the current counter position
     */
    private void displayWeatherRegionRadar() {
        currentLoadingState = LoadingState.LOADING;
        // Needs a non-null list and an in-range counter, which the handler guarantees before
        // calling. The URL is the base string resource followed by the object's key.
        regenRadarImageView.setImageURL(getString(ResourceIds.string.weatherPicUrl) + weatherRadarObjects.get(counter).getKey());
    }

    @Override
    public void onDataRefresh(String dataKey, DataContainer<WeatherRegenradarDataObject> dataContainer) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the "weather_radar" key is handled. The new list is read from the data
                // manager, not from the passed container.
                if ("weather_radar".equals(dataKey)) {
                    // obtain the current radar objects
                    weatherRadarObjects = Application.getDataManager().getData(
                            "weather_radar", null, WeatherRegenradarDataObject.class);
                    // Removing before sending keeps a single tick pending, so a refresh restarts
                    // the cycle rather than starting a second loop.
                    updateRadarHandler.removeMessages(1);
                    updateRadarHandler.sendEmptyMessage(1);
                }
            }
        });
    }

    @Override
    public void onImageLoadError(String url) {
        currentLoadingState = LoadingState.DISPLAY;
    }

    @Override
    public void onImageLoaded(String url) {
        currentLoadingState = LoadingState.DISPLAY;
    }

    @Override
    public void onPause() {
        super.onPause();
        Application.getDataManager().unregisterForData(this, "weather_radar");
        // Clearing the listener and resetting to IDLE means a load still running at pause cannot
        // leave the state stuck in LOADING after resume.
        regenRadarImageView.setOnImageLoadedListener(null);
        currentLoadingState = LoadingState.IDLE;
        updateRadarHandler.removeMessages(1);
    }

    @Override
    public void onResume() {
        super.onResume();
        Application.getDataManager().registerForData(this, "weather_radar", true);
        regenRadarImageView.setOnImageLoadedListener(this);
        updateRadarHandler.removeMessages(1);
        updateRadarHandler.sendEmptyMessage(1);
    }

    private Handler updateRadarHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Log.d(getLogTag(), "update radar image");
            // With no list yet, no further tick is scheduled. The loop restarts on the next
            // onResume or data refresh.
            if (weatherRadarObjects == null) {
                Log.d(getLogTag(), "no radar objects right now => skip current cycle");
            }
            else {

                // If the previous frame is still loading, this tick only reschedules, so no frame
                // is skipped.
                if (currentLoadingState != LoadingState.LOADING) {
                    counter++;
                    // Wrap-around: with 3 objects the counter runs 0, 1, 2, then reaches 3, which
                    // is at least the size, so it resets to 0.
                    if (weatherRadarObjects.size() <= counter)
                        counter = 0;

                    // On an empty list the counter becomes 0 but nothing loads, and the size check
                    // below ends the loop.
                    if (!weatherRadarObjects.isEmpty())
                        displayWeatherRegionRadar();
                }

                // remove waiting messages
                updateRadarHandler.removeMessages(1);

                // With exactly one object the image is loaded once and no further tick is
                // scheduled.
                if (weatherRadarObjects.size() > 1)
                    updateRadarHandler.sendEmptyMessageDelayed(1, REGENRADAR_UPDATE_INTERVAL);
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // obtain the current radar objects
        weatherRadarObjects = Application.getDataManager().getData(
                "weather_radar", null, WeatherRegenradarDataObject.class);

        // reset counter
        counter = -1;

        // IDLE lets the first tick for a new view advance at once, even if a load from an earlier
        // view never reported back.
        currentLoadingState = LoadingState.IDLE;
    }

    static String getLogTag() {
        return TAG;
    }
}
