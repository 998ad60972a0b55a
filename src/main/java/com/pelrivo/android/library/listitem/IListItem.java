package com.pelrivo.android.library.listitem;

import android.view.View;

/**
 * One row of a ViewTypesListAdapter: builds (or refills) its own view.
 */
public interface IListItem
{
	/**
	 * convertView is an earlier view to refill, or null when a new one must be built.
	 */
	View getView(View convertView, int position);

	/**
	 * @return the view type, from 0 to the adapter's view type count - 1
	 */
	int getViewType();

	boolean isEnabled();
}
