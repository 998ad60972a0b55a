package com.pelrivo.android.library.util;

import android.content.Context;

/**
 * Holds the connection state that ConnectionStateListener forwards; the states are those of
 * NetworkConnectionHelper.
 */
public class ConnectionStateHelper
{
	/**
	 * Not determined until the first state is set.
	 */
	private int currentConnectionState = NetworkConnectionHelper.CONNECTION_NOT_DETERMINED;

	/**
	 * Asks the network now; it neither reads nor changes the held state.
	 */
	public static int determineConnectionState(Context context)
	{
		return NetworkConnectionHelper.checkState(context);
	}

	public void setCurrentConnectionState(int currentConnectionState)
	{
		this.currentConnectionState = currentConnectionState;
	}
}
