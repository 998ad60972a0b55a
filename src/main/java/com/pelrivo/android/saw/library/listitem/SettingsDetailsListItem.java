/*
 * Builds a settings list row that shows one string resource as its title, reusing a recycled view
 * when that view already carries this class's holder.
 */
package com.pelrivo.android.saw.library.listitem;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelrivo.android.library.listitem.IListItem;
import com.pelrivo.android.saw.library.ResourceIds;

public class SettingsDetailsListItem implements IListItem {

	@SuppressWarnings("unused")
	private static final String TAG = SettingsDetailsListItem.class.getSimpleName();

	private final LayoutInflater inflater;
	private int resourceId;
	private boolean alternateBgColor;

	public SettingsDetailsListItem(LayoutInflater inflater, int resourceId, boolean alternateBgColor) {
		super();
		this.inflater = inflater;
		this.resourceId = resourceId;
		this.alternateBgColor = alternateBgColor;
	}

	@Override
	public int getViewType() {
		// The view type is the DETAILS_ITEM ordinal, so it shifts if the SETTINGS_LIST constants
		// are reordered.
		return ListItemType.SETTINGS_LIST.DETAILS_ITEM.ordinal();
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public View getView(View reusableView, int position) {
		SettingsListItemDetailsViewHolder viewHolder;

		// A recycled view is reused only when its tag's class is exactly
		// SettingsListItemDetailsViewHolder. Any other view is replaced by a fresh inflation.
		if (reusableView != null && reusableView.getTag().getClass() == SettingsListItemDetailsViewHolder.class) {
			viewHolder = (SettingsListItemDetailsViewHolder) reusableView.getTag();
		} else {
			reusableView = inflater.inflate(ResourceIds.layout.listitem_settings_details, null);

			viewHolder = new SettingsListItemDetailsViewHolder();

			viewHolder.title = (TextView)reusableView.findViewById(ResourceIds.id.listitem_settings_details_text_title);
			viewHolder.divider = reusableView.findViewById(ResourceIds.id.listitem_settings_details_divider);

			reusableView.setTag(viewHolder);
		}

		// The title is rebound on every call, because a reused view may still show another row's
		// text. The divider is looked up but left as the layout defines it.
		viewHolder.title.setText(inflater.getContext().getString(resourceId));

		return reusableView;
	}

	public static class SettingsListItemDetailsViewHolder {
		public View divider;
		public TextView title;
	}

}
