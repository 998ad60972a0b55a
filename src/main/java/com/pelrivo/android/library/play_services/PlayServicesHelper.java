package com.pelrivo.android.library.play_services;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pelrivo.android.library.util.Log;

/**
 * Checks that Google Play services are usable on the device.
 */
public class PlayServicesHelper
{
	private static final String TAG = PlayServicesHelper.class.getSimpleName();

	/**
	 * Request code of the error dialog; the resolution's result comes back to the activity under
	 * it.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * @param activity with an activity a problem the user can solve shows Google's dialog; with
	 *                 null the result is only reported
	 * @return true if Google Play services are available
	 */
	public static boolean checkPlayServices(Context context, Activity activity)
	{
		GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
		int resultCode = availability.isGooglePlayServicesAvailable(context);
		if (resultCode == ConnectionResult.SUCCESS)
		{
			return true;
		}
		// With no activity, or an error the user can't fix, the result is only logged.
		if (activity != null && availability.isUserResolvableError(resultCode))
		{
			Dialog dialog = availability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST);
			// getErrorDialog gives null when no dialog fits the code.
			if (dialog != null)
			{
				dialog.show();
			}
		}
		else
		{
			Log.i(TAG, "Google Play services not available: " + resultCode);
		}
		// Still false while the dialog is up; check again once the user has acted.
		return false;
	}
}
