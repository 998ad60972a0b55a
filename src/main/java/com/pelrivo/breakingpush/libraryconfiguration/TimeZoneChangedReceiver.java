package com.pelrivo.breakingpush.libraryconfiguration;

import strings.StringUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for time zone change
 *
 */
public class TimeZoneChangedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the action is matched. A time zone change needs no work here.
		if( StringUtils.equals(intent.getAction(), Intent.ACTION_TIMEZONE_CHANGED)) {
			//	Handle time zone change - nothing to do here
		}
	}
}
