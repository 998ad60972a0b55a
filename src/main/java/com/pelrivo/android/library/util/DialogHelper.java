/*
 * Shows AlertDialogs of two kinds: info dialogs with a single OK button, and decision dialogs with
 * a positive and a negative button. Each kind has a variant with a theme id and one without. The
 * variants without explicit labels read yes/no/ok from the library's string resources, and the
 * yes/no ones delegate to the overloads that take labels. Each method builds the dialog and calls
 * show() itself, returning nothing to the caller.
 */
package com.pelrivo.android.library.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.pelrivo.android.library.LibraryResources;

/**
 * Provides useful methods for handling dialogs
 */
public class DialogHelper
{
	/**
	 * The button labels come from the dialog_option_yes and dialog_option_no resources of the
	 * given context.
	 */
	public static void showDecisionDialog(Context context, String title, String message, DialogInterface.OnClickListener listener)
	{
		showDecisionDialog(context,
						   title,
						   message,
						   context.getString(LibraryResources.string.dialog_option_yes),
						   context.getString(LibraryResources.string.dialog_option_no),
						   listener);
	}

	/**
	 * With no listener, pressing OK only dismisses the dialog.
	 */
	public static void showInfoDialog(Context context, String title, String message)
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setPositiveButton(context.getString(LibraryResources.string.dialog_option_ok), null);

		alertDialog.show();
	}

	public static void showDecisionDialog(Context context, String title, String message, String option1, String option2, DialogInterface.OnClickListener listener)
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		// One listener receives both buttons; it can tell them apart by the which argument,
		// DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
		alertDialog.setPositiveButton(option1, listener);
		alertDialog.setNegativeButton(option2, listener);

		alertDialog.show();
	}

	public static void showInfoDialog(Context context, String title, String message, DialogInterface.OnClickListener listener)
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setPositiveButton(context.getString(LibraryResources.string.dialog_option_ok), listener);

		alertDialog.show();
	}

	/**
	 * The themeId goes through to AlertDialog.Builder(context, themeId), which styles the dialog
	 * with that theme.
	 */
	public static void showDecisionDialog(Context context, int themeId, String title, String message, DialogInterface.OnClickListener listener)
	{
		showDecisionDialog(context,
						   themeId,
						   title,
						   message,
						   context.getString(LibraryResources.string.dialog_option_yes),
						   context.getString(LibraryResources.string.dialog_option_no),
						   listener);
	}

	/**
	 * This is the same as the unthemed info dialog, except the Builder is given themeId.
	 */
	public static void showInfoDialog(Context context, int themeId, String title, String message)
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, themeId);

		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setPositiveButton(context.getString(LibraryResources.string.dialog_option_ok), null);

		alertDialog.show();
	}

	public static void showDecisionDialog(Context context, int themeId, String title, String message, String option1, String option2, DialogInterface.OnClickListener listener)
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, themeId);

		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setPositiveButton(option1, listener);
		alertDialog.setNegativeButton(option2, listener);

		alertDialog.show();
	}

	/**
	 * The listener is attached to the single OK button only.
	 */
	public static void showInfoDialog(Context context, int themeId, String title, String message, DialogInterface.OnClickListener listener)
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, themeId);

		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setPositiveButton(context.getString(LibraryResources.string.dialog_option_ok), listener);

		alertDialog.show();
	}
}
