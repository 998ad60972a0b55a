/*
 * Exercises the app's FCM handling under Robolectric, with AppRule set up around each test. The
 * first test builds a RemoteMessage from a Bundle and hands it straight to the service. It then
 * reads the posted notification and the intent inside its PendingIntent through shadows. The
 * second test loads the "config" data and repoints its push url at a local PushConsoleServer on a
 * free port. It then checks the status request that reaches that server. The config has to be
 * registered, loaded and re-inserted with the new url before the status is sent.
 */
package com.pelrivo.android.saw.library.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.pelrivo.android.library.data.ConfigDataObject;
import com.pelrivo.android.library.play_services.fcm.KonsoleFirebaseMessagingService;
import com.pelrivo.android.saw.AppRule;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.activity.MainActivity;

import standins.PushConsoleServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FcmTest {
	@Rule
	public AppRule appRule = new AppRule();

	@Test
	public void messageShowsNotificationOpeningMainActivityWithItsData() {
		// setupService creates the service and runs its onCreate, so it has a working context for
		// getSystemService below.
		FcmIntentService service = Robolectric.setupService(FcmIntentService.class);
		Bundle data = new Bundle();
		data.putString("title", "Breaking");
		data.putString("message", "Big news");
		data.putString("payload", "{\"tablink\":\"news\"}");
		// Calling onMessageReceived directly skips FCM delivery; the Bundle's keys become the
		// message's data map.
		service.onMessageReceived(new RemoteMessage(data));

		Notification notification = shadowOf(service.getSystemService(NotificationManager.class)).getNotification(KonsoleFirebaseMessagingService.NOTIFICATION_ID);
		assertEquals("Breaking", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Big news", notification.extras.getString(Notification.EXTRA_TEXT));
		// getSavedIntent reads the intent wrapped by the PendingIntent, so its target activity and
		// payload extra are checked without firing it.
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("{\"tablink\":\"news\"}", intent.getStringExtra("payload"));
	}

	@Test
	public void pushStatusIsPostedToTheConfiguredPushUrl() throws Exception {
		// Registering a listener that does nothing is what starts loading "config"; getData stays
		// empty until that load ends.
		Application.getDataManager().registerForData((key, container) -> { }, "config", true);
		AppRule.await("the config", () -> !Application.getDataManager().getData("config", "config_pushurl", null, ConfigDataObject.class).isEmpty());
		// the served push url names the stand-in's own port; the test's stand-in runs on a free one
		ConfigDataObject pushUrl = Application.getDataManager().getData("config", "config_pushurl", null, ConfigDataObject.class).get(0);
		// Checks the served value before replacing it, so a change in the served config fails here
		// instead of sending the status somewhere else.
		assertEquals("http://127.0.0.1:" + PushConsoleServer.PORT + "/pushstatus", pushUrl.getValue("k2"));
		PushConsoleServer console = new PushConsoleServer(0);
		// getUrl must end in a slash, since the request path asserted below is "/pushstatus".
		pushUrl.addValue("k2", console.getUrl() + "pushstatus");
		// Writes the changed object back so setPushNotificationStatus reads the console's url from
		// the data store.
		Application.getDataManager().insertData("config", pushUrl);
		try {
			FCMRegistrationIdSender.setPushNotificationStatus(Application.getInstance(), false);
			AppRule.await("the push status", () -> !console.getRequests().isEmpty());
			PushConsoleServer.Request request = console.getRequests().get(0);
			assertEquals("POST /pushstatus", request.method + " " + request.path);
			assertEquals("0", request.fields.get("reg_main"));
			assertEquals("26", request.fields.get("vc"));
		} finally {
			// Stops the console in finally, so a failed assertion doesn't leave its server
			// running.
			console.stop();
		}
	}
}
