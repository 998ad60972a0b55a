package com.pelrivo.android.saw.library;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelrivo.android.saw.AppRule;
import com.pelrivo.android.saw.R;
import com.pelrivo.android.saw.library.activity.MainActivity;
import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.android.saw.library.mediaplayer.data.PlayableDataObject;
import com.pelrivo.android.saw.library.mediaplayer.listener.interfaces.OnStreamStart;
import com.pelrivo.android.saw.library.mediaplayer.listener.interfaces.OnStreamStop;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The tab screens as the user reaches them: MainActivity with its tabs, a tab picked in the
 * drawer, the rows of a list, the dialog shown last.
 */
public final class TabScreens {

	public static MainActivity start() throws InterruptedException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The tabs are built after data loads off the main thread, so start returns only once they
		// exist.
		AppRule.await("the tabs", () -> activity.getTabManagerHelper().isInitialized());
		return activity;
	}

	/** Picks the drawer item of the title; the tab's fragment, once its view is there. */
	public static <T extends Fragment> T pick(MainActivity activity, String title, Class<T> fragmentClass) throws InterruptedException {
		// The drawer is filled after the tab config loads, so the item can be null at first.
		AppRule.await("the drawer item " + title, () -> item(activity, title) != null);
		item(activity, title).performClick();
		return shown(activity, fragmentClass);
	}

	public static <T extends Fragment> T shown(MainActivity activity, Class<T> fragmentClass) throws InterruptedException {
		// Both must hold: a fragment that is already current but not yet created has no view.
		AppRule.await(fragmentClass.getSimpleName(), () -> fragmentClass.isInstance(activity.getTabManagerHelper().tabManager.getCurrentFragment())
				&& activity.getTabManagerHelper().tabManager.getCurrentFragment().getView() != null);
		return fragmentClass.cast(activity.getTabManagerHelper().tabManager.getCurrentFragment());
	}

	/** The drawer item of the title, or null. */
	public static View item(MainActivity activity, String title) {
		ViewGroup menu = activity.findViewById(R.id.drawer_menu);
		for (int i = 0; i < menu.getChildCount(); i++) {
			// Every drawer child must have a tv_textDrawerItem; titles are compared by exact text.
			if (title.equals(((TextView) menu.getChildAt(i).findViewById(R.id.tv_textDrawerItem)).getText().toString())) return menu.getChildAt(i);
		}
		return null;
	}

	public static View row(ListView list, int position) {
		// A fresh row comes from the adapter with no recycled view, so rows off screen work and
		// the list need not be laid out.
		return list.getAdapter().getView(position, null, list);
	}

	/** The texts of the row's visible text views, each followed by "|". */
	public static String text(View view) {
		// GONE and INVISIBLE alike add nothing, and neither does anything below them.
		if (view.getVisibility() != View.VISIBLE) return "";
		// A title "Open studio" gives "Open studio|". A TextView ends the descent.
		if (view instanceof TextView) return ((TextView) view).getText() + "|";
		StringBuilder text = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) text.append(text(((ViewGroup) view).getChildAt(i)));
		return text.toString();
	}

	public static String texts(ListView list) {
		StringBuilder texts = new StringBuilder();
		// One line per adapter row, off-screen rows included.
		for (int i = 0; i < list.getAdapter().getCount(); i++) texts.append(text(row(list, i))).append("\n");
		return texts.toString();
	}

	public static void click(ListView list, int position) {
		// The listener is reached as a tap would reach it, with the built row and the adapter's id
		// for the position.
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
	}

	/** Records the player's stream starts and stops, as "start ID" and "stop ID COMPLETED". */
	public static List<String> recordPlayerEvents() {
		// The callbacks can come from the player's threads while the test reads the list, so the
		// list must allow that.
		List<String> events = new CopyOnWriteArrayList<>();
		Player.getInstance().registerForStreamStart(new OnStreamStart() {
			public void onStreamStart(PlayableDataObject dataObject) { events.add("start " + dataObject.getInternalId()); }
		}, null);
		Player.getInstance().registerForStreamStop(new OnStreamStop() {
			public void onStreamStopped(PlayableDataObject dataObject, boolean completed) { events.add("stop " + dataObject.getInternalId() + " " + completed); }
		}, null);
		return events;
	}

	/**
	 * Runs the main looper and its clock in steps until the condition holds: the player's threads
	 * need both, with the clock no faster than the real time its network reads take.
	 */
	public static void awaitRunning(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
		// There is a 30 s real-time limit. Each step moves the clock 10 ms and sleeps 10 ms, so
		// the clock keeps roughly to real time.
		for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		}
	}

	/** The first view of the class in the tree, or null. */
	public static <T extends View> T find(View view, Class<T> viewClass) {
		// Depth first, and the view itself counts, so the first match in child order wins.
		if (viewClass.isInstance(view)) return viewClass.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), viewClass);
			if (found != null) return found;
		}
		return null;
	}

	public static AlertDialog dialog() {
		// This is the latest alert dialog of the test, even one already dismissed; null if none
		// was shown.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		return dialog;
	}

	public static void confirm() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the click posted to the main looper before the caller checks the result.
		ShadowLooper.idleMainLooper();
	}
}
