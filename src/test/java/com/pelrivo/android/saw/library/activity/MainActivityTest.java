package com.pelrivo.android.saw.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrivo.android.library.util.SettingsHelper;
import com.pelrivo.android.saw.AppRule;
import com.pelrivo.android.saw.R;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.TabScreens;
import com.pelrivo.android.saw.library.data.TabConfigDataObject;
import com.pelrivo.android.saw.library.fragment.ImprintFragment;
import com.pelrivo.android.saw.library.fragment.SettingsFragment;
import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.android.saw.library.radio.view.RadioFragment;
import com.pelrivo.android.saw.library.util.StreamAdapter;
import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.service.KonsoleFirebaseMessagingService;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkGenerationalId;

import standins.PushConsoleServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public AppRule appRule = new AppRule();

	/** MainActivity started with the intent, once its tabs are set up. */
	private static ActivityController<MainActivity> launch(Intent intent) throws InterruptedException {
		// setup() takes the activity through create, start, resume and visible; isInitialized is
		// then polled with the main looper run between checks, for up to 10 s.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		AppRule.await("the tabs", () -> controller.get().getTabManagerHelper().isInitialized());
		return controller;
	}

	private static MainActivity start(Intent intent) throws InterruptedException {
		return launch(intent).get();
	}

	/** A push opens the app after the tab config was synced (by an earlier start). */
	private static MainActivity startFromPush(Intent intent) throws InterruptedException {
		// The first activity goes through the lifecycle down to destroy before the second is
		// built, so only the push-started activity is alive when its tab is checked.
		launch(null).pause().stop().destroy();
		return start(intent);
	}

	private static String text(MainActivity activity, int id) {
		// Throws if the id is missing or is not a TextView, which fails the test at that point.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String tab(MainActivity activity) {
		return activity.getTabManagerHelper().tabManager.getCurrentTabName();
	}

	private static void pick(MainActivity activity, String title) {
		// Unlike TabScreens.pick this waits neither for the item nor for the fragment, so the item
		// must already exist or the click throws a NullPointerException.
		TabScreens.item(activity, title).performClick();
	}

	@Test
	public void startShowsHeaderDrawerPlayerTabAndMiniPlayer() throws InterruptedException {
		MainActivity activity = start(null);
		// Application.onCreate ran to its end: its last steps subscribed the default push channel
		assertTrue(BreakingPush.getInstance().isInitialized());
		// The first-start key must exist after a single start.
		assertTrue(SettingsHelper.contains(activity, "pref_key_first_start"));

		ViewGroup menu = activity.findViewById(R.id.drawer_menu);
		List<String> items = new ArrayList<>();
		// Drawer titles in child order, read from each row's tv_textDrawerItem text view.
		for (int i = 0; i < menu.getChildCount(); i++) items.add(((TextView) menu.getChildAt(i).findViewById(R.id.tv_textDrawerItem)).getText().toString());
		List<String> served = new ArrayList<>();
		// The titles the data manager holds under the tabconfig key, in its order.
		for (TabConfigDataObject tab : Application.getDataManager().getData("tabconfig", TabConfigDataObject.class)) served.add(tab.getTitle());
		// The stub data must begin with these three titles, and the drawer must then list all
		// served titles in the same order.
		assertEquals(Arrays.asList("Radio", "News", "Podcasts"), served.subList(0, 3));
		assertEquals(served, items);
		assertEquals("player", tab(activity));
		assertTrue(activity.getTabManagerHelper().tabManager.getCurrentFragment() instanceof RadioFragment);
		assertEquals("Radio", text(activity, R.id.tv_header_title));

		// The current stream is awaited rather than read at once, because it is not set when the
		// tabs are.
		AppRule.await("the current stream", () -> Player.getInstance().dataObject() != null);
		assertEquals("live", Player.getInstance().dataObject().getKey());
		// The player and the Application must hold the same object, not two equal ones.
		assertSame(Application.getInstance().getCurrentStreamDataObject(), Player.getInstance().dataObject());
		assertTrue(activity.findViewById(R.id.mini_player).isShown());
	}

	// A refresh that drops a stream leaves a spare view in the stream grid's pool, which destroying
	// the activity (back, rotation) releases.
	@Test
	public void destroyAfterTheStreamGridShrank() throws InterruptedException {
		ActivityController<MainActivity> controller = launch(null);
		RecyclerView grid = controller.get().findViewById(R.id.radio_recycle_view);
		// The stub data serves two streams, so the test waits until the grid has both children.
		AppRule.await("the streams", () -> grid.getChildCount() == 2);
		// the data sync's deletion of a stream, then its refresh callback
		Application.getDataManager().deleteData("stream", Application.getInstance().getStreamDataObjectBasedOnKey("hits"));
		((StreamAdapter) grid.getAdapter()).onDataRefresh("stream", null);
		// Waits until the grid's children drop from 2 to 1.
		AppRule.await("the grid of one stream", () -> grid.getChildCount() == 1);
		// The test passes if destroying the activity after the shrink throws nothing.
		controller.pause().stop().destroy();
	}

	@Test
	public void drawerItemOpensItsTabKeptThroughARefreshAndBackReturnsToPlayer() throws InterruptedException {
		MainActivity activity = start(null);
		pick(activity, "Settings");
		assertEquals("settings", tab(activity));
		assertTrue(activity.getTabManagerHelper().tabManager.getCurrentFragment() instanceof SettingsFragment);
		assertEquals("Settings", text(activity, R.id.tv_header_title));
		// a tab config refresh rebuilds the tabs
		activity.getTabManagerHelper().refreshTabManagerSetup();
		// The rebuild must keep SettingsFragment as the current fragment and its drawer item
		// selected.
		assertTrue(activity.getTabManagerHelper().tabManager.getCurrentFragment() instanceof SettingsFragment);
		assertTrue(TabScreens.item(activity, "Settings").isSelected());

		// Back from the settings tab must return to the player tab and restore its header title.
		activity.onBackPressed();
		assertEquals("player", tab(activity));
		assertEquals("Radio", text(activity, R.id.tv_header_title));

		// TabScreens.pick waits for the drawer item and then for the fragment's view.
		ImprintFragment imprint = TabScreens.pick(activity, "Imprint", ImprintFragment.class);
		// The imprint text arrives after the view exists, so its content is awaited.
		AppRule.await("the imprint text", () -> ((TextView) imprint.getView().findViewById(R.id.imprint_text)).getText().toString().contains("Main Street 1"));
	}

	@Test
	public void pushPayloadOpensItsTabOrStartsItsStream() throws InterruptedException {
		// The payload is a JSON string whose tablink names a tab.
		MainActivity activity = startFromPush(new Intent().putExtra("payload", "{\"tablink\":\"settings\"}"));
		assertEquals("settings", tab(activity));

		// A tablink of the form stream/<key> must start that stream instead; the returned activity
		// is not kept because the Player singleton is checked.
		startFromPush(new Intent().putExtra("payload", "{\"tablink\":\"stream/hits\"}"));
		assertEquals("hits", Player.getInstance().dataObject().getKey());
	}

	@Test
	public void startSendsTheDeviceUpdateAndADeepLinkTheOpenState() throws Exception {
		PushConsoleServer console = new PushConsoleServer(0);
		android.app.Application app = Application.getInstance();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString("com.pelrivo.breakingpush.CONSOLE_URL", console.getUrl());
		try {
			// A VIEW intent for the app's own scheme with a push id extra, as a push deep link
			// would arrive.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activityScheme() + "://open")).putExtra(BreakingPush.EXTRA_KEY_PUSH_ID, "p1");
			start(intent);
			// FCM hands on the push token that the start asked for (FCM reaches no server here)
			Robolectric.setupService(KonsoleFirebaseMessagingService.class).onNewToken("token-1");
			// the console's work waits (10 s at least) for the work manager: run it now
			WorkManagerImpl workManager = WorkManagerImpl.getInstance(Application.getInstance());
			// Each enqueued work item with either tag is started at once through startWork, using
			// generation 0 of its id; work in any other state is left alone.
			for (String tag : new String[] {"KonsolePushStateWorker", "KonsoleChannelUpdateWorker"}) {
				for (WorkInfo work : workManager.getWorkInfosByTag(tag).get()) {
					if (work.getState() == WorkInfo.State.ENQUEUED) workManager.startWork(new StartStopToken(new WorkGenerationalId(work.getId().toString(), 0)));
				}
			}
			// The push state report must reach a path ending in /pushstate with state OPEN.
			AppRule.await("the open state", () -> console.getRequests().stream().anyMatch(r -> r.path.endsWith("/pushstate") && "OPEN".equals(r.fields.get("state"))));
			// The device update must carry the token handed over above as pk, the default locale's
			// language tag as lc and the default time zone id as tz.
			AppRule.await("the device update", () -> console.getRequests().stream().anyMatch(r -> r.path.endsWith("/update") && "token-1".equals(r.fields.get("pk"))
					&& Locale.getDefault().toLanguageTag().equals(r.fields.get("lc")) && TimeZone.getDefault().getID().equals(r.fields.get("tz"))));
		} finally {
			console.stop();
		}
	}

	private static String activityScheme() {
		// The deep link scheme is the app's breaking_push_app_id string.
		return Application.getInstance().getString(R.string.breaking_push_app_id);
	}

	@Test
	public void lostConnectionShowsTheNoConnectionDialog() throws InterruptedException {
		ActivityController<MainActivity> controller = launch(null);
		MainActivity activity = controller.get();
		ConnectivityManager connectivityManager = activity.getSystemService(ConnectivityManager.class);
		// Kept so the network can be restored at the end.
		NetworkInfo network = connectivityManager.getActiveNetworkInfo();
		// With no active network, the test expects the CONNECTIVITY_ACTION broadcast to bring up
		// the no-connection dialog.
		shadowOf(connectivityManager).setActiveNetworkInfo(null);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Waits for a dialog that is both created and showing.
		AppRule.await("the dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog.findViewById(android.R.id.message));
		// The dialog's message view must hold the no-connection string resource.
		assertEquals(activity.getString(R.string.alert_message_no_connection), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

		// the connection state is kept for the process: back online for the next tests
		shadowOf(connectivityManager).setActiveNetworkInfo(network);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The activity is destroyed in lifecycle order once the network is back.
		controller.pause().stop().destroy();
	}
}
