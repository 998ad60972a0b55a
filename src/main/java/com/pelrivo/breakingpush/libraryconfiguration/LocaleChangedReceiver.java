/*
 * Reacts to locale-change broadcasts by handing the receiver's context to BreakingPush and then
 * calling its locale callback; broadcasts with any other action are ignored.
 */
package com.pelrivo.breakingpush.libraryconfiguration;

import text.StringUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.utils.PushLog;

/**
 * Broadcast receiver for Locale Change
 */
public class LocaleChangedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if( StringUtils.equals(intent.getAction(), Intent.ACTION_LOCALE_CHANGED)) {
			// Set first, so onLocalesChanged runs with this receiver's context.
			BreakingPush.getInstance().setContext(context);
			PushLog.d(BreakingPush.TAG, "Locale update received");
			BreakingPush.getInstance().onLocalesChanged();
		}
	}
}
