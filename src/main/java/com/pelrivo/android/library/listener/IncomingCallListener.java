/*
 * Turns phone call state changes into two callbacks: any non-idle state reports an interruption
 * and the idle state reports its end.
 */
package com.pelrivo.android.library.listener;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.pelrivo.android.library.util.Log;

public class IncomingCallListener extends PhoneStateListener
{
	private static final String TAG = IncomingCallListener.class.getSimpleName();
	
	private OnIncomingCallListener onIncomingCallListener;
	
	public static interface OnIncomingCallListener
	{
		public void onCallInterupt();

		public void onCallInteruptEnded();
	}
	
	public IncomingCallListener(OnIncomingCallListener onIncomingCallListener)
	{
		// The listener is used without a null check, so it must not be null.
		this.onIncomingCallListener = onIncomingCallListener;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber)
	{
		Log.i(TAG, "onCallStateChanged " + state);
		
		// Both ringing and off-hook count as interruptions, so one call can trigger onCallInterupt
		// more than once.
		if (state != TelephonyManager.CALL_STATE_IDLE)
		{
			Log.d(TAG, "incoming call: " + incomingNumber);
			onIncomingCallListener.onCallInterupt();
		}
		else
		{
			onIncomingCallListener.onCallInteruptEnded();
		}
		
		super.onCallStateChanged(state, incomingNumber);
	}
}
