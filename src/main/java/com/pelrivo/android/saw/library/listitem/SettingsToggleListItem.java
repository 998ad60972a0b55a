/*
 * Builds a settings row with a title, a detail text and a switch bound to a boolean setting that
 * SettingsHelper stores under settingId. getView inflates or reuses the row and tints its
 * background and optional top and bottom borders with the foreground colour for the Player's
 * current data object key. It then wires the switch. The item itself is the switch listener, so
 * flipping the switch persists the new value. For PUSH_ENABLED it also calls pushNotification on
 * the MainActivity given to the constructor.
 */
package com.pelrivo.android.saw.library.listitem;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.pelrivo.android.library.listitem.IListItem;
import com.pelrivo.android.library.util.SettingsHelper;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.activity.MainActivity;
import com.pelrivo.android.saw.library.mediaplayer.Player;

public class SettingsToggleListItem implements IListItem, CompoundButton.OnCheckedChangeListener {

	private static final String TAG = SettingsToggleListItem.class.getSimpleName();

	private final LayoutInflater inflater;
	private int resourceIdTitle;
	private int resourceIdDetail;
	private String settingId;

	private boolean showTopBorder;
	private boolean showBottomBorder;

	private Activity activity;

	public SettingsToggleListItem(LayoutInflater inflater, int resourceIdTitle,
								  int resourceIdDetail, String settingId, Activity activity,
								  boolean showTopBorder, boolean showBottomBorder) {
		super();
		this.inflater = inflater;
		this.resourceIdTitle = resourceIdTitle;
		this.resourceIdDetail = resourceIdDetail;
		this.settingId = settingId;
		this.activity = activity;
		this.showTopBorder = showTopBorder;
		this.showBottomBorder = showBottomBorder;
	}

	@Override
	public int getViewType() {
		return ListItemType.SETTINGS_LIST.TOGGLE_ITEM.ordinal();
	}

	@Override
	public boolean isEnabled() {
		// The row itself is not clickable; the switch is its only interactive part.
		return false;
	}

	@Override
	public View getView(View reusableView, int position) {
		SettingsToggleListItemViewHolder viewHolder;

		// A recycled view is reused only when it carries this class's own holder as its tag.
		if (reusableView == null || !(reusableView.getTag() instanceof SettingsToggleListItemViewHolder)) {
			reusableView = inflater.inflate(ResourceIds.layout.listitem_settings_toggle, null);

			viewHolder = new SettingsToggleListItemViewHolder();

			viewHolder.title = (TextView) reusableView.findViewById(ResourceIds.id.listitem_settings_toggle_title);
			viewHolder.detail = reusableView.findViewById(ResourceIds.id.listitem_settings_toggle_details);
			viewHolder.toggleButton = reusableView.findViewById(ResourceIds.id.listitem_settings_toggle_toggle);

			reusableView.setTag(viewHolder);
		} else {
			viewHolder = (SettingsToggleListItemViewHolder) reusableView.getTag();
		}

		// on listitem load get current theme color
		int foregroundColor = 0;
		try {
			if (Application.getResourceHelper() != null
					&& Player.getInstance() != null
					&& Player.getInstance().dataObject() != null
					&& Player.getInstance().dataObject().getKey() != null) {

				foregroundColor = Application.getResourceHelper().getForegroundColor(inflater.getContext(), Player.getInstance().dataObject().getKey());
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage() );
		}
		// set current theme color
		if (foregroundColor != 0) {
			(reusableView.findViewById(ResourceIds.id.setting_toggle_listitem_container)).setBackgroundColor(foregroundColor);
		}

		// set current theme color to top and bottom border
		View borderViewTop = reusableView.findViewById(ResourceIds.id.setting_toggle_listitem_top_border);
		// The border background must be a GradientDrawable for this cast. With a colour of 0, the
		// border is painted fully transparent.
		if (this.showTopBorder) {
			borderViewTop.setVisibility(View.VISIBLE);
			((GradientDrawable) borderViewTop.getBackground()).setColor(foregroundColor);
		} else {
			borderViewTop.setVisibility(View.GONE);
		}

		View borderViewBottom = reusableView.findViewById(ResourceIds.id.setting_toggle_listitem_bottom_border);
		if (this.showBottomBorder) {
			borderViewBottom.setVisibility(View.VISIBLE);
			((GradientDrawable) borderViewBottom.getBackground()).setColor(foregroundColor);
		} else {
			borderViewBottom.setVisibility(View.GONE);
		}

		viewHolder.title.setText(inflater.getContext().getString(resourceIdTitle));
		viewHolder.detail.setText(inflater.getContext().getString(resourceIdDetail));

		// The tag records which setting the switch currently shows.
		viewHolder.toggleButton.setTag(settingId);
		// The listener must be attached before setChecked. A recycled switch may still hold
		// another item's listener, and setChecked would otherwise fire it and write this setting's
		// value into that other setting. With this order, a state change fires this item's
		// onCheckedChanged, which writes back the value just read. For example, a stored false on
		// a switch left on turns the switch off and stores false again.
		viewHolder.toggleButton.setOnCheckedChangeListener(this);
		Log.d(TAG, "toggled setting is: " + SettingsHelper.getBoolean(inflater.getContext(), settingId) + " for " + settingId);
		viewHolder.toggleButton.setChecked(SettingsHelper.getBoolean(inflater.getContext(), settingId));

		return reusableView;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Persists the new state at once as a boolean under settingId.
		SettingsHelper.set(inflater.getContext(), settingId, isChecked);
		// For PUSH_ENABLED, the constructor's activity must be a MainActivity, or the cast throws
		// ClassCastException. This branch also runs when setChecked in getView changes the switch
		// state.
		if (settingId.equals("PUSH_ENABLED")) {
			((MainActivity) activity).pushNotification();
		}
		Log.d(TAG, "toggled setting " + settingId + "|" + inflater.getContext().getString(resourceIdTitle) + ": " + isChecked);
	}

	public static class SettingsToggleListItemViewHolder {
		public TextView title;
		public TextView detail;
		public Switch toggleButton;
	}

}
