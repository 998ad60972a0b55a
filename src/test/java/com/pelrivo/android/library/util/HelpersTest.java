/*
 * Tests three helpers in Robolectric. ShareHelper wraps a send intent carrying subject and text
 * inside a chooser. DialogHelper shows a yes/no dialog that hands the clicked button to a
 * listener. NetworkConnectionHelper, registered as a receiver, turns connectivity broadcasts into
 * calls on its listeners and reports the connection type. Shadows of the activity and the
 * connectivity manager let the tests read started intents and set the active network.
 */
package com.pelrivo.android.library.util;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void shareItSendsTheTextThroughTheChooser() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ShareHelper.shareIt(activity, new ShareHelper.ShareDTO("News", "Read this\n\nhttp://127.0.0.1/a"));

		// The chooser is what gets started, and the real send intent is inside it as EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("News", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Read this\n\nhttp://127.0.0.1/a", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void decisionDialogHandsTheAnswerToTheListener() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<Integer> answers = new ArrayList<>();
		DialogHelper.showDecisionDialog(activity, "Title", "Sure?", (dialog, which) -> answers.add(which));

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the queued main-thread work so the click reaches the listener before the check.
		shadowOf(getMainLooper()).idle();
		// The listener receives the button constant of the clicked button.
		assertEquals(Arrays.asList(DialogInterface.BUTTON_NEGATIVE), answers);
	}

	@Test
	public void connectivityChangesReachTheListeners() {
		Context context = RuntimeEnvironment.getApplication();
		// Registered by hand for CONNECTIVITY_ACTION, the broadcast the test sends.
		context.registerReceiver(new NetworkConnectionHelper(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		final List<String> events = new ArrayList<>();
		NetworkConnectionHelper.NetworkStateReceiverListener listener = new NetworkConnectionHelper.NetworkStateReceiverListener() {
			public void networkAvailable() { events.add("up"); }
			public void networkUnavailable() { events.add("down"); }
		};
		// The listener is added through a static method. It is removed in the finally block so it
		// cannot outlive this test.
		NetworkConnectionHelper.addListener(listener);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			// No active network means NOT_CONNECTED, and listeners get networkUnavailable.
			shadowOf(cm).setActiveNetworkInfo(null);
			context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			shadowOf(getMainLooper()).idle();
			assertEquals(NetworkConnectionHelper.NOT_CONNECTED, NetworkConnectionHelper.checkState(context));

			// A connected Wi-Fi network gives networkAvailable and CONNECTED_VIA_WIFI.
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			shadowOf(getMainLooper()).idle();
			assertEquals(Arrays.asList("down", "up"), events);
			assertEquals(NetworkConnectionHelper.CONNECTED_VIA_WIFI, NetworkConnectionHelper.checkState(context));
		} finally {
			NetworkConnectionHelper.removeListener(listener);
		}
	}
}
