/*
 * Builds a settings row with a title and detail text whose whole layout acts as a button that
 * opens the Usercentrics second layer. Its binding mirrors SettingsToggleListItem: the same
 * foreground colour lookup through Player and Application's resource helper tints the container
 * and the optional borders. It has no switch and persists nothing. Each bind installs a click
 * listener. For the USER_CENTRICS_SHOW setting, and only when the Application instance implements
 * UserCentricsInterface, that listener passes the activity's user_centrics_view container to
 * showUsercentricsSecondLayer.
 */
package com.pelrivo.android.saw.library.listitem;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrivo.android.library.listitem.IListItem;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.interfaces.UserCentricsInterface;
import com.pelrivo.android.saw.library.mediaplayer.Player;

public class SettingsUserCentrics implements IListItem {

    /**
     * Logs from this class appear under the SettingsToggleListItem tag.
     */
    private static final String TAG = SettingsToggleListItem.class.getSimpleName();

    private final LayoutInflater inflater;
    private int resourceIdTitle;
    private int resourceIdDetail;
    private String settingId;

    private boolean showTopBorder;
    private boolean showBottomBorder;

    private Activity activity;

    public SettingsUserCentrics(LayoutInflater inflater, int resourceIdTitle,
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
        // Uses the same TOGGLE_ITEM type as SettingsToggleListItem. A view built by that class
        // fails the holder check in getView and is re-inflated, because each class has its own
        // nested holder type.
        return ListItemType.SETTINGS_LIST.TOGGLE_ITEM.ordinal();
    }

    @Override
    public boolean isEnabled() {
        // The row is not list-clickable; clicks are handled by the listener on mainLayout instead.
        return false;
    }

    @Override
    public View getView(View reusableView, int position) {
        SettingsToggleListItemViewHolder viewHolder;

        // A recycled view is reused only when it holds this class's own holder.
        if (reusableView == null || !(reusableView.getTag() instanceof SettingsToggleListItemViewHolder)) {
            reusableView = inflater.inflate(ResourceIds.layout.listitem_settings_usercentrics, null);

            viewHolder = new SettingsToggleListItemViewHolder();

            viewHolder.title = (TextView) reusableView.findViewById(ResourceIds.id.listitem_settings_toggle_title);
            viewHolder.detail = reusableView.findViewById(ResourceIds.id.listitem_settings_toggle_details);
            viewHolder.mainLayout = (RelativeLayout) reusableView.findViewById(ResourceIds.id.main_layout);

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
        // The border background must be a GradientDrawable. A colour of 0 paints it fully
        // transparent.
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

        // A new listener replaces the previous one on every bind, so a recycled layout always acts
        // for this item.
        viewHolder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // settingId must be non-null here. Any other setting id, or an Application that
                // does not implement UserCentricsInterface, makes the click do nothing.
                if (getSettingId(SettingsUserCentrics.this).equals("USER_CENTRICS_SHOW")
                        && Application.getInstance() instanceof UserCentricsInterface) {
                    ((UserCentricsInterface) Application.getInstance()).showUsercentricsSecondLayer(((ViewGroup)getActivity(SettingsUserCentrics.this).
                            findViewById(ResourceIds.id.user_centrics_view)));
                }
            }
        });


        return reusableView;
    }

    /**
     * This holder is separate from SettingsToggleListItem's holder of the same simple name, and it
     * keeps the clickable layout instead of a switch.
     */
    public static class SettingsToggleListItemViewHolder {
        public TextView title;
        public TextView detail;
        public RelativeLayout mainLayout;
    }

    /**
     * Static accessors that the click listener uses to read this item's activity and setting id.
     */
    static Activity getActivity(SettingsUserCentrics s) {
        return s.activity;
    }

    static String getSettingId(SettingsUserCentrics s) {
        return s.settingId;
    }
}
