package com.pelrivo.android.library.util;

import android.app.Activity;
import android.content.Intent;

/**
 * Shares a text through the apps that take ACTION_SEND, picked in the system chooser.
 */
public class ShareHelper
{
	/**
	 * What to share: a subject (title) and the text, which may hold a link.
	 */
	public static class ShareDTO
	{
		private String subject;
		private String text;

		public ShareDTO(String subject, String text)
		{
			this.subject = subject;
			this.text = text;
		}
	}

	public static void shareIt(Activity activity, ShareDTO shareDTO)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, shareDTO.subject);
		intent.putExtra(Intent.EXTRA_TEXT, shareDTO.text);

		// The chooser shows every time, even when a default app is set for ACTION_SEND. The
		// subject is also its title.
		activity.startActivity(Intent.createChooser(intent, shareDTO.subject));
	}
}
