/*
 * Drives the weather tab of the running app under Robolectric. It waits for the weather and radar
 * data, opens the tab's pager pages in turn and reads what the views show. The page helper
 * switches the pager and then waits for the child fragment tagged with the pager id and position,
 * so each step works on a created page. The single test checks the overview for the selected city,
 * then picks another city on the second page and sees the overview follow. Finally it samples the
 * radar image's URL as it animates and checks that the picture lands in the image cache.
 */
package com.pelrivo.android.saw.library.weather.view;

import static com.pelrivo.android.saw.library.TabScreens.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.pelrivo.android.library.util.ImageLoader;
import com.pelrivo.android.library.widget.AsyncImageView;
import com.pelrivo.android.saw.AppRule;
import com.pelrivo.android.saw.R;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.TabScreens;
import com.pelrivo.android.saw.library.activity.MainActivity;
import com.pelrivo.android.saw.library.weather.data.WeatherDataObject;
import com.pelrivo.android.saw.library.weather.data.WeatherRegenradarDataObject;

import org.joda.time.LocalDate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
	@Rule
	public AppRule appRule = new AppRule();

	/**
	 * Throws ClassCastException if the view is not a TextView, and NullPointerException if no view
	 * has the id.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * The tag has the form FragmentPagerAdapter uses for its fragments: android:switcher:, then
	 * the pager id and the position. The lookup after the wait returns the fragment the wait
	 * found.
	 */
	private static Fragment page(WeatherFragment weather, ViewPager pager, int position) throws InterruptedException {
		pager.setCurrentItem(position);
		AppRule.await("page " + position, () -> weather.getChildFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position) != null);
		return weather.getChildFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
	}

	// The overview shows the selected city's temperature, today's range, wind and the next two
	// days; picking another city shows its weather; the radar cycles through its frames and shows them.
	@Test
	public void overviewCityAndRadar() throws InterruptedException {
		MainActivity activity = TabScreens.start();
		// The tab is picked only after the data manager holds two weather entries and three radar
		// entries, the data the expected values below rely on.
		AppRule.await("the weather", () -> Application.getDataManager().getData("weather", WeatherDataObject.class).size() == 2
				&& Application.getDataManager().getData("weather_radar", WeatherRegenradarDataObject.class).size() == 3);
		WeatherFragment weather = pick(activity, "Weather", WeatherFragment.class);
		ViewPager pager = weather.getView().findViewById(R.id.fragment_weather_pager);
		View overview = page(weather, pager, 0).getView();
		assertEquals("Karlsruhe", text(activity.getWindow().getDecorView(), R.id.tv_header_title));
		assertEquals("22", text(overview, R.id.fragment_weather_overview_temperature));
		assertEquals("23 12", text(overview, R.id.fragment_weather_overview_today_max) + " " + text(overview, R.id.fragment_weather_overview_today_min));
		assertEquals("Südwest 12 km/h", text(overview, R.id.fragment_weather_overview_wind_direction) + " " + text(overview, R.id.fragment_weather_overview_wind_speed));
		// Day names come from Joda-Time in the default locale, relative to the current date, so
		// the expectation holds on whatever day the test runs.
		assertEquals(new LocalDate().plusDays(1).dayOfWeek().getAsText() + " 20 11", text(overview, R.id.fragment_weather_overview_day1)
				+ " " + text(overview, R.id.fragment_weather_overview_day1_max) + " " + text(overview, R.id.fragment_weather_overview_day1_min));
		assertEquals(new LocalDate().plusDays(2).dayOfWeek().getAsText() + " 15 9", text(overview, R.id.fragment_weather_overview_day2)
				+ " " + text(overview, R.id.fragment_weather_overview_day2_max) + " " + text(overview, R.id.fragment_weather_overview_day2_min));

		ListView cities = ((WeatherCityFragment) page(weather, pager, 1)).getListView();
		AppRule.await("the cities", () -> cities.getAdapter().getCount() == 2);
		View berlin = cities.getAdapter().getView(1, null, cities);
		assertEquals("berlin|", TabScreens.text(berlin));
		berlin.findViewById(R.id.listitem_weather_city_tick).performClick();
		// The row is rebuilt from the adapter, so the check reads the adapter's selection state
		// rather than the clicked view.
		assertTrue(cities.getAdapter().getView(1, null, cities).findViewById(R.id.listitem_weather_city_tick).isSelected());
		// The overview page is shown again and the view obtained earlier is read, so the test
		// expects the same fragment view to update in place.
		page(weather, pager, 0);
		assertEquals("17", text(overview, R.id.fragment_weather_overview_temperature));
		assertEquals("Berlin", text(activity.getWindow().getDecorView(), R.id.tv_header_title));

		AsyncImageView radar = page(weather, pager, 2).getView().findViewById(R.id.fragment_weather_radar_image_view);
		List<String> frames = new ArrayList<>();
		// Samples the radar URL after each 100 ms of looper time, for at most 20 seconds of wall
		// time, until four frames are recorded. This catches the wrap from frame 3 back to frame
		// 1.
		for (long end = System.currentTimeMillis() + 20000; frames.size() < 4 && System.currentTimeMillis() < end; ) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			// A URL is added only when it differs from the last one recorded, so a frame held
			// across several samples counts once.
			if (radar.getImageURL() != null && (frames.isEmpty() || !radar.getImageURL().equals(frames.get(frames.size() - 1)))) frames.add(radar.getImageURL());
			Thread.sleep(5);
		}
		String base = activity.getString(R.string.weatherPicUrl);
		assertEquals(List.of(base + "image.png?frame=1", base + "image.png?frame=2", base + "image.png?frame=3", base + "image.png?frame=1"), frames);
		// the pictures load from the content server: the radar shows the cached picture
		assertTrue(ImageLoader.getFile(activity, frames.get(0)).isFile());
		AppRule.await("the radar picture", () -> ((ImageView) radar.getChildAt(0)).getDrawable() != null);
	}
}
