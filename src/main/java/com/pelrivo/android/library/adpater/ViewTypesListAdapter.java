/*
 * Adapts a list of IListItems to an Android list view. Count, item, view type, enabled state and
 * view all come from the item at the position, and the position doubles as the item id.
 */
package com.pelrivo.android.library.adpater;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelrivo.android.library.listitem.IListItem;

import java.util.List;

/**
 * List adapter over IListItems of several view types; each item builds its own view.
 */
public class ViewTypesListAdapter extends BaseAdapter
{
	private int viewTypeCount;
	private List<IListItem> items;

	/**
	 * Every item's getViewType must lie from 0 to viewTypeCount - 1, as BaseAdapter requires for
	 * view recycling.
	 */
	public ViewTypesListAdapter(int viewTypeCount, List<IListItem> items)
	{
		this.viewTypeCount = viewTypeCount;
		this.items = items;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getViewTypeCount()
	{
		return viewTypeCount;
	}

	@Override
	public int getItemViewType(int position)
	{
		return items.get(position).getViewType();
	}

	/**
	 * False makes the list ask isEnabled for each position instead of treating every row as
	 * selectable.
	 */
	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return items.get(position).isEnabled();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The parent is not passed on; the item gets only the recycled view and the position.
		return items.get(position).getView(convertView, position);
	}
}
