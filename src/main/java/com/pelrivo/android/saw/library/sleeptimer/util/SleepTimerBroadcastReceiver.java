package com.pelrivo.android.saw.library.sleeptimer.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelrivo.android.saw.library.ResourceIds;

/**
 * Target of the sleep timer alarm set by SleepTimerManager: the timer is due.
 */
public class SleepTimerBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other actions are ignored, so only the sleep timer's own action completes the timer.
		if (context.getString(ResourceIds.string.intent_action_sleeptimer).equals(intent.getAction())) {
			SleepTimerManager.getInstance().notifyOnComplete();
		}
	}
}
