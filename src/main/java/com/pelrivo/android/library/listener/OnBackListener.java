package com.pelrivo.android.library.listener;

/**
 * Implemented by screens that handle the back key themselves.
 */
public interface OnBackListener
{
	/**
	 * @return true if the back click was handled
	 */
	boolean onBackClick();
}
