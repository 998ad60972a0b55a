/*
 * Tracks a push that opened the app through a deep link. Opening sends APP_OPEN, saves the push ID
 * and starts a repeating timer that sends ACTIVE once a minute with a running count. Closing sends
 * APP_CLOSE for a pending push and stops the timer. The saved ID, the counter and the handler are
 * shared state that both entry points reset.
 */
package com.pelrivo.breakingpush.console;

import text.StringUtils;

import android.os.Handler;

import java.util.HashMap;

/**
 * Reports the app state of a push opened via deep link and sends periodic active status updates.
 */
public class UserActivityManager {
    private static UserActivityManager instance;
    private static final String CONSOLE_KEY_ACTIVE_MINUTES = "v";
    private String pendingDeepLinkPushID;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * this instance.
     */
    private Handler sendActiveStatusHandler = new Handler();;
    private String savedPushID = "";
    private int countSentActive = 0;

    private HashMap<String, String>  additionalParameter = new HashMap<>();

    /**
     * 60 * 1000 ms, so each ACTIVE update follows the previous one by one minute.
     */
    private final int SENT_ACTIVE_STATE_RATE = 60 * 1000;

    private final int MAX_SENT_ACTIVE_COUNT = 60;

    /**
     * Instantiates a new User activity manager.
     */
    public UserActivityManager() {
        super();
    }

    /**
     * Gets instance.
     *
     * @return the instance
     */
    public static UserActivityManager getInstance() {
        if (instance == null) {
            instance = new UserActivityManager();
        }
        return instance;
    }

    public void onApplicationClose() {
        if (StringUtils.isNotEmpty(pendingDeepLinkPushID)) {
            ConsoleManager.getInstance().sendPushState(pendingDeepLinkPushID, PushState.APP_CLOSE.name(), null);
            pendingDeepLinkPushID = null;
        }

        savedPushID = "";
        sendActiveStatusHandler.removeCallbacksAndMessages(null);
        countSentActive = 0;
    }

    public void onApplicationOpenedByDeepLink(String pushID) {
        if (StringUtils.isNotEmpty(pushID)) {
            pendingDeepLinkPushID = pushID;
            ConsoleManager.getInstance().sendPushState(pushID, PushState.APP_OPEN.name(), null);
            savedPushID = pushID;
            // Clears any timer left from an earlier push before the counter restarts at zero, so
            // only one chain of updates runs at a time.
            sendActiveStatusHandler.removeCallbacksAndMessages(null);
            countSentActive = 0;
            sendActiveStatusHandler.postDelayed(activeStatusRunnable, SENT_ACTIVE_STATE_RATE);
        }

    }

    final Runnable activeStatusRunnable = new Runnable() {
        public void run() {
            // Rescheduling stops once the ID is cleared or the count passes the limit. With a
            // limit of 60 the check passes at counts 0 to 60, so at most 61 updates go out,
            // carrying the values 1 to 61.
            if (StringUtils.isNotEmpty(savedPushID) && countSentActive <= MAX_SENT_ACTIVE_COUNT) {
                additionalParameter = new HashMap<>();
                countSentActive++;
                additionalParameter.put(CONSOLE_KEY_ACTIVE_MINUTES, String.valueOf(countSentActive));
                ConsoleManager.getInstance().sendPushState(savedPushID, PushState.ACTIVE.name(), additionalParameter);
                sendActiveStatusHandler.postDelayed(this, SENT_ACTIVE_STATE_RATE);
            }
        }
    };
}
