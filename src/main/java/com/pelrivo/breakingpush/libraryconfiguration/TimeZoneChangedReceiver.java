/*
 * Reacts to time-zone-change broadcasts by handing the receiver's context to BreakingPush and then
 * calling its time-zone callback; other actions are ignored.
 */
package com.pelrivo.breakingpush.libraryconfiguration;

import text.StringUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelrivo.breakingpush.BreakingPush;

/**
 * Broadcast receiver for time zone change
 *
 */
public class TimeZoneChangedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if( StringUtils.equals(intent.getAction(), Intent.ACTION_TIMEZONE_CHANGED)) {
			// Set before the callback, so the callback sees this context.
			BreakingPush.getInstance().setContext(context);
			BreakingPush.getInstance().onTimeZoneChanged();
		}
	}
}
