package com.pelrivo.android.library.widget;

import android.view.View;

import java.util.Map;

/**
 * Builds the indicator views of the tabs that TabsAndDetailsManager adds.
 */
public interface IIndicatorFactory
{
	/**
	 * @return the indicator for the given options, or null for an empty indicator
	 */
	View getIndicatorView(Map<String, Object> options);

	int getTabWidth();

	int getTabHeight();
}
