/*
 * Starts the dialer with a tel: URI, or opens a mailto: URI, from the given Activity. ACTION_DIAL
 * only prefills the number and places no call. A subject is appended as a query only when it is
 * not blank.
 */
package com.pelrivo.android.library.util;

import text.StringUtils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Provides useful methods for contacting
 */
public class ContactHelper
{
	public static void startCallIntent(Activity activity, String phoneNumber)
	{
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));

		activity.startActivity(intent);
	}

	public static void startMailIntent(Activity activity, String email, String subject)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("mailto:").append(email);

		if (StringUtils.isNotBlank(subject))
		{
			sb.append("?subject=").append(subject);
		}

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()));

		activity.startActivity(intent);
	}
}
