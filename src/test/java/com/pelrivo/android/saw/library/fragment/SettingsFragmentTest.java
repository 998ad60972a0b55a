/*
 * Tests the settings list. Each toggle row must show its stored SettingsHelper boolean, and a tap
 * must flip it. The consent row must open the second layer view. A subclass that reports a fixed
 * package name brings in the push row, whose toggle must send the push status. The console is
 * started on PushConsoleServer.PORT because the served push url names that port, as FcmTest
 * asserts.
 */
package com.pelrivo.android.saw.library.fragment;

import static com.pelrivo.android.saw.library.TabScreens.row;
import static com.pelrivo.android.saw.library.TabScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import com.pelrivo.android.library.util.SettingsHelper;
import com.pelrivo.android.saw.AppRule;
import com.pelrivo.android.saw.R;
import com.pelrivo.android.saw.library.TabScreens;
import com.pelrivo.android.saw.library.activity.MainActivity;

import standins.PushConsoleServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
	@Rule
	public AppRule appRule = new AppRule();

	/** The screen as the SAW flavour builds it, which adds the push row. */
	public static class SawSettingsFragment extends SettingsFragment {
		@Override
		public Context getContext() {
			// Returns null while the fragment has no context. Otherwise it wraps that context so
			// only getPackageName changes, with a new wrapper on each call.
			return super.getContext() == null ? null : new ContextWrapper(super.getContext()) {
				@Override
				public String getPackageName() {
					return "de.radiosaw.android";
				}
			};
		}
	}

	private static View titled(ListView list, int title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// TabScreens.text ends each view's text with "|", so a row titled "Auto start" matches
			// "Auto start|". Scanning every adapter position finds the row wherever the list puts
			// it.
			if (text(row(list, i).findViewById(R.id.listitem_settings_toggle_title)).equals(list.getContext().getString(title) + "|")) return row(list, i);
		}
		throw new AssertionError("no row " + list.getContext().getString(title));
	}

	/** Asserts that the row's switch shows the setting and that a tap turns it over. */
	private static void assertToggles(ListView list, int title, String setting) {
		Switch toggle = titled(list, title).findViewById(R.id.listitem_settings_toggle_toggle);
		// The stored value is read before the tap, so the check below holds whichever default the
		// setting has.
		boolean stored = SettingsHelper.getBoolean(list.getContext(), setting);
		assertEquals(stored, toggle.isChecked());
		toggle.performClick();
		assertNotEquals(stored, SettingsHelper.getBoolean(list.getContext(), setting));
	}

	@Test
	public void togglesReadAndWriteTheirSettingsAndTheConsentRowOpensTheSecondLayer() throws Exception {
		MainActivity activity = TabScreens.start();
		ListView list = TabScreens.pick(activity, "Settings", SettingsFragment.class).getListView();
		assertToggles(list, R.string.settings_start_stream, SettingsFragment.SETTINGS_KEY_AUTO_START_STREAM);
		assertToggles(list, R.string.settings_stream_quality, SettingsFragment.SETTINGS_KEY_HQ_STREAM_ONLY_IN_WLAN);

		// The click goes to the row's main_layout rather than to a switch.
		titled(list, R.string.settings_show_user_centrics).findViewById(R.id.main_layout).performClick();
		assertTrue(text(activity.findViewById(R.id.user_centrics_view)).startsWith("Second layer|"));
	}

	@Test
	public void pushToggleSendsThePushStatus() throws Exception {
		// The console must be up before the screen starts, so it can receive the request sent by
		// the toggle.
		PushConsoleServer console = new PushConsoleServer(PushConsoleServer.PORT);
		try {
			MainActivity activity = TabScreens.start();
			// commitNow adds the fragment at once, so findFragmentById finds it on the next line.
			activity.getSupportFragmentManager().beginTransaction().add(R.id.tab_container, new SawSettingsFragment()).commitNow();
			ListView list = ((SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.tab_container)).getListView();
			assertToggles(list, R.string.settings_push_notification, SettingsFragment.SETTINGS_KEY_PUSH_ENABLED);
			// Reads the state after the toggle and maps it as the request does: true to "1", false
			// to "0".
			String state = SettingsHelper.getBoolean(activity, SettingsFragment.SETTINGS_KEY_PUSH_ENABLED) ? "1" : "0";
			// anyMatch skips other requests to the console and waits for one carrying the new
			// state.
			AppRule.await("the push status", () -> console.getRequests().stream().anyMatch(r -> r.path.equals("/pushstatus") && state.equals(r.fields.get("reg_main"))));
		} finally {
			console.stop();
		}
	}
}
