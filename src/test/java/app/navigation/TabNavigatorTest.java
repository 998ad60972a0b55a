/*
 * Drives TabNavigator inside a Robolectric activity whose content is a FrameLayout with id 1, the
 * same container id the navigator is given. The test fragments write their visibility changes and
 * received data into a shared static events list, and the fragment change listener writes into it
 * too. This lets the test check the exact order of callbacks across tab selection, show, back and
 * tab clicks. A second test checks that show does nothing once the activity has saved its state,
 * and works again after the activity resumes.
 */
package app.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TabNavigatorTest {
    /**
     * Static because the navigator creates the fragments from their classes, so a list cannot be
     * passed to them.
     */
    static final List<String> events = new ArrayList<>();

    public static class HostActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat);
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            // This is the container id that each TabNavigator here is built with.
            container.setId(1);
            setContentView(container);
        }
    }

    /**
     * Records each visibility change as "home true" or "home false".
     */
    public static class Home extends Fragment implements FragmentDataReceiver {
        @Override
        public void onVisibilityChange(boolean visible) {
            events.add("home " + visible);
        }
    }

    /**
     * Records only the first item passed through setData.
     */
    public static class Detail extends Fragment implements DataReceiver {
        @Override
        public void onSetData(Object... data) {
            events.add("detail " + data[0]);
        }
    }

    @Test
    public void showsFragmentsPerTabAndGoesBack() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        View homeTab = new View(activity);
        View otherTab = new View(activity);
        TabNavigator navigator = new TabNavigator(activity, 1)
                .addTab(new Tab(Home.class, homeTab).setName("home"))
                .addTab(new Tab(Detail.class, otherTab).setName("other"));
        navigator.setFragmentChangeListener((to, from) -> events.add(to.getSimpleName() + "<" + (from == null ? "-" : from.getSimpleName())));
        // Clears whatever earlier tests or the setup left in the shared list.
        events.clear();

        navigator.selectTab("home");
        assertEquals(Home.class, navigator.getCurrentFragmentClass());
        assertTrue(homeTab.isSelected());

        // Per the expected events, Home is hidden first, then Detail gets "42", then the listener
        // reports Detail<Home.
        assertTrue(navigator.show(Detail.class).setData("42").commit());
        assertEquals(Detail.class, navigator.getCurrentFragmentClass());
        assertTrue(navigator.hasPreviousFragment());
        // Showing the class that is already current returns false and records nothing.
        assertFalse(navigator.show(Detail.class).commit());

        // Back goes from Detail to Home and makes Home visible again. With nothing left to go back
        // to, the second back returns false.
        assertTrue(navigator.onBackPressed());
        assertEquals(Home.class, navigator.getCurrentFragmentClass());
        assertFalse(navigator.getCurrentFragment().isHidden());
        assertFalse(navigator.onBackPressed());

        // A click on the tab's view switches tabs, so adding a tab hooks its view. Home is hidden,
        // and the change is reported as Detail<Home.
        otherTab.performClick();
        assertEquals("other", navigator.getCurrentTabName());
        assertFalse(navigator.getCurrentFragment().isHidden());
        assertFalse(homeTab.isSelected());
        assertEquals(List.of("Home<-", "home true", "home false", "detail 42", "Detail<Home", "Home<Detail",
                "home true", "home false", "Detail<Home"), events);
    }

    @Test
    public void showAfterTheStateIsSavedLeavesTheTabAsItWas() {
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        TabNavigator navigator = new TabNavigator(controller.get(), 1)
                .addTab(new Tab(Home.class, new View(controller.get())).setName("home"));
        navigator.selectTab("home");
        // Once the state is saved, a fragment commit would throw. show reports false instead and
        // leaves the current fragment as it was.
        controller.pause().stop().saveInstanceState(new Bundle());

        assertFalse(navigator.show(Detail.class).commit());
        assertEquals(Home.class, navigator.getCurrentFragmentClass());

        // After start and resume, the same call commits and the fragment is added.
        controller.start().resume();
        assertTrue(navigator.show(Detail.class).commit());
        assertTrue(navigator.getCurrentFragment().isAdded());
    }
}
