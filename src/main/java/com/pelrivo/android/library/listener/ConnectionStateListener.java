/*
 * Receives connectivity-change broadcasts, works out the current connection state and forwards it
 * to a ConnectionStateHelper. The base class returns no helper, so only a warning is logged until
 * a subclass overrides getConnectionStateHelper.
 */
package com.pelrivo.android.library.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.pelrivo.android.library.util.ConnectionStateHelper;
import com.pelrivo.android.library.util.Log;

@Deprecated
public class ConnectionStateListener extends BroadcastReceiver
{
	private static final String TAG = ConnectionStateListener.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Broadcasts with any other action are ignored.
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
		{
			// The state is computed before the helper check so it can still appear in the warning
			// when no helper exists.
			int currentConnectionState = ConnectionStateHelper.determineConnectionState(context);

			ConnectionStateHelper connectionStateHelper = getConnectionStateHelper();
			if (connectionStateHelper != null)
			{
				connectionStateHelper.setCurrentConnectionState(currentConnectionState);
			}
			else
			{
				Log.w(TAG, "got connection change, but no configured ConnectionStateHelper found to forward currentConnectionState: " + currentConnectionState);
			}
		}
	}
	
	/*
	 * ------- methods to override -------
	 */

	protected ConnectionStateHelper getConnectionStateHelper()
	{
		// Override to return the helper that should receive state changes.
		return null;
	}
}
