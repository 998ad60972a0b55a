/*
 * Keeps a single sleep timer whose state, due time and remaining time are stored in ZPreferences,
 * so every read goes to the stored values and not to fields. setSleepTimer stores the due time and
 * schedules a one-shot RTC_WAKEUP alarm to SleepTimerBroadcastReceiver. It also starts a
 * one-second handler tick that rewrites the remaining time and pings the listener. stopSleepTimer
 * stops the tick, clears the stored times and cancels the alarm. Only one SleepTimerListener is
 * held at a time.
 */
package com.pelrivo.android.saw.library.sleeptimer.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.pelrivo.android.library.util.Log;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.podcast.ZPreferences;

public class SleepTimerManager {
	private static final String TAG = SleepTimerManager.class.getSimpleName();

	private static SleepTimerManager instance = new SleepTimerManager();

	public static final String DEFAULT_SLEEP_HOURS = "DEFAULT_SLEEP_HOURS";
	public static final String DEFAULT_SLEEP_MINUTES = "DEFAULT_SLEEP_MINUTES";
	public static final String SLEEP_TIMER_STATE = "SLEEP_TIMER_STATE";
	public static final String SLEEP_TIMER_REMAINING_TIME = "SLEEP_TIMER_REMAINING_TIME";
	public static final String SLEEP_TIMER_DUE_TIME = "SLEEP_TIMER_DUE_TIME";
	/**
	 * setSleepTimer and stopSleepTimer build the same PendingIntent with this request code, so the
	 * cancel in stop matches the alarm that set scheduled.
	 */
	private static final int SLEEPTIMER_ID = 3125105;

	private final int pendingIntentFlags;

	private SleepTimerListener listener;

	/**
	 * Each tick recomputes the remaining time from the stored due time. For example, with the due
	 * time at 10,000 and the clock at 7,500, it stores 2,500 and queues the next tick in one
	 * second. A missing due time defaults to now, which gives 0 and completes the timer.
	 */
	Handler runningTimerHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// In PAUSED or UNSET the tick neither reschedules nor notifies, which ends the loop.
			if (getState() == SleepTimerState.RUNNING) {
				long remainingTime = ZPreferences.with(Application.getInstance().getApplicationContext()).getLong(SLEEP_TIMER_DUE_TIME, System.currentTimeMillis()) - System.currentTimeMillis();
				if (remainingTime > 0) {
					ZPreferences.with(Application.getInstance().getApplicationContext()).putLong(SLEEP_TIMER_REMAINING_TIME, remainingTime);
					runningTimerHandler.sendEmptyMessageDelayed(1, 1000);
				} else {
					// At zero or less the timer ends as its alarm ends it.
					notifyOnComplete();
				}
				// The UI is refreshed on both branches, so a completed timer is redrawn once more.
				notifyUIUpdate();
			}
			return false;
		}
	});

	public static SleepTimerManager getInstance() {
		return instance;
	}

	public SleepTimerManager() {
		// FLAG_IMMUTABLE is only available from API 23 on
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		} else {
			pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
		}
	}

	public void detachSleepTimerListener() {
		listener = null;
	}

	public SleepTimerState getState() {
		// The state is stored as a SleepTimerState ordinal; when nothing is stored it reads as
		// UNSET.
		return SleepTimerState.fromInt(ZPreferences.with(Application.getInstance().getApplicationContext()).getInt(SLEEP_TIMER_STATE, SleepTimerState.UNSET.ordinal()));
	}

	public void notifyOnComplete() {
		// Stopping and completing both depend on an attached listener; with none attached, the
		// tick only refreshes nothing and stops rescheduling only once the state changes.
		if (listener != null) {
			stopSleepTimer(false);
			listener.onComplete();
			listener.updateUI();
		}
	}

	public void notifyUIUpdate() {
		if (listener != null) {
			listener.updateUI();
		}
	}

	/**
	 * Example: 600,000 ms at clock T stores RUNNING, due T+600,000 and remaining 600,000. The
	 * alarm is cancelled before it is set, so one alarm is pending at a time.
	 */
	public void setSleepTimer(long milliseconds) {
		ZPreferences.with(Application.getInstance().getApplicationContext()).putInt(SLEEP_TIMER_STATE, SleepTimerState.RUNNING.ordinal());
		ZPreferences.with(Application.getInstance().getApplicationContext()).putLong(SLEEP_TIMER_DUE_TIME, System.currentTimeMillis() + milliseconds);
		ZPreferences.with(Application.getInstance().getApplicationContext()).putLong(SLEEP_TIMER_REMAINING_TIME, milliseconds);
		Log.d(TAG, "Sleep timer set for: " + Long.toString(milliseconds) + "ms");
		Intent intent = new Intent(Application.getInstance().getApplicationContext(), SleepTimerBroadcastReceiver.class);
		intent.setAction(Application.getInstance().getApplicationContext().getString(ResourceIds.string.intent_action_sleeptimer));
		PendingIntent pi = PendingIntent.getBroadcast(Application.getInstance().getApplicationContext(), SLEEPTIMER_ID, intent, pendingIntentFlags);
		AlarmManager am = (AlarmManager)Application.getInstance().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi); // cancel any pending alarm
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + milliseconds, pi);
		Log.d(TAG, "Scheduled sleep timer notification in: " + Long.toString(milliseconds) + " ms");
		runningTimerHandler.sendEmptyMessageDelayed(1, 1000);
	}

	public void setSleepTimerListener(SleepTimerListener listener) {
		this.listener = listener;
		// The new listener is redrawn at once from the stored state.
		notifyUIUpdate();
	}

	/**
	 * true leaves PAUSED with the remaining time kept for a resume; false leaves UNSET with it
	 * removed. The due time is removed in both cases, and the tick messages are removed first so
	 * no pending tick runs afterwards.
	 */
	public void stopSleepTimer(boolean keepRemainingTime) {
		runningTimerHandler.removeMessages(1);

		ZPreferences.with(Application.getInstance().getApplicationContext()).putInt(SLEEP_TIMER_STATE, keepRemainingTime ? SleepTimerState.PAUSED.ordinal() : SleepTimerState.UNSET.ordinal());
		ZPreferences.with(Application.getInstance().getApplicationContext()).remove(SLEEP_TIMER_DUE_TIME);
		if (!keepRemainingTime) {
			ZPreferences.with(Application.getInstance().getApplicationContext()).remove(SLEEP_TIMER_REMAINING_TIME);
		}

        Intent intent = new Intent(Application.getInstance().getApplicationContext(), SleepTimerBroadcastReceiver.class);
		intent.setAction(Application.getInstance().getApplicationContext().getString(ResourceIds.string.intent_action_sleeptimer));
		PendingIntent pi = PendingIntent.getBroadcast(Application.getInstance().getApplicationContext(), SLEEPTIMER_ID, intent, pendingIntentFlags);
		AlarmManager am = (AlarmManager)Application.getInstance().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
		Log.d(TAG, "Sleep timer cancelled");
	}

	public interface SleepTimerListener {
		void updateUI();
		void onComplete();
	}

}
