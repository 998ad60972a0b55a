/*
 * Requests the current FCM registration token. When the request succeeds, the token is saved in
 * preferences under the configured push-key name and console registration starts after that, so
 * registration always runs after the token is stored. A failed request is logged and nothing is
 * saved.
 */
package com.pelrivo.breakingpush.helper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.ConfigurationManager;
import com.pelrivo.breakingpush.console.ConsoleManager;
import com.pelrivo.breakingpush.utils.PreferencesHelper;
import com.pelrivo.breakingpush.utils.PushLog;

/**
 * The type Firebase push token helper.
 */
public final class FirebasePushTokenHelper extends PushTokenHelper {

  /* (non-Javadoc)
   * @see com.pelrivo.breakingpush.helper.PushTokenHelper#getPushToken()
   */
  @Override
  public void getPushToken() {
    PushLog.d("PushTokenHelper", "FirebasePushTokenHelper - getPushToken");
    try {
      // The result arrives later in the listener, so the catch below covers only errors raised
      // while starting the request, not errors thrown inside onComplete.
      FirebaseMessaging.getInstance().getToken()
              .addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                  if (!task.isSuccessful()) {
                    PushLog.e("PushTokenHelper", "Fetching FCM registration token failed - ", task.getException());
                    return;
                  }
                  String token = task.getResult();
                  PreferencesHelper preferencesHelper =
                          PreferencesHelper.with(BreakingPush.getInstance().getContext());
                  preferencesHelper.putString(ConfigurationManager.getConfigurationKeyPushKey(), token);
                  ConsoleManager.getInstance().registerWithConsoleInternal();
                }
      });
    } catch (Exception e) {
      PushLog.e("PushTokenHelper", "Error :: " + e.getMessage());
      e.printStackTrace();
    }
  }
}
