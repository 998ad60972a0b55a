/*
 * Renders one traffic entry as a list row. getView inflates a row or reuses one through a view
 * holder, then tints the container and borders with a color looked up for the player's current
 * data object key. It shows the top and bottom borders as the constructor flags say and fills in
 * the message and timestamp texts. TrafficFragment sets these flags so that only the first and
 * last rows draw borders.
 */
package com.pelrivo.android.saw.library.traffic.view;

import text.StringUtils;

import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelrivo.android.library.listitem.IListItem;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.android.saw.library.traffic.data.TrafficDataObject;

/**
 * ListItem to display detailed data of a {@link TrafficDataObject}
 */
public class TrafficListItem implements IListItem {

    private static final String TAG = TrafficListItem.class.getSimpleName();

    private TrafficDataObject trafficDataObject;
    private LayoutInflater inflater;
    private boolean showTopBorder;
    private boolean showBottomBorder;

    /**
     * Caches a row's two text views in its tag, so reused rows skip looking them up again.
     */
    public class TrafficListViewHolder {
        TextView tv_timestamp;
        TextView tv_message;
    }

    /**
     * Constructor - creates traffic message item
     *
     * @param theInflater layouter instance
     * @param theDataObject traffic event object to be displayed
     * @param showTopBorder true to show the upper border
     * @param showBottomBorder true to show the lower border
     */
    public TrafficListItem(LayoutInflater theInflater, TrafficDataObject theDataObject, boolean showTopBorder, boolean showBottomBorder) {
        inflater = theInflater;
        trafficDataObject = theDataObject;
        this.showTopBorder = showTopBorder;
        this.showBottomBorder = showBottomBorder;
    }

    @Override
    public View getView(View theConvertView, int thePosition) {
        TrafficListViewHolder aTrafficViewHolder;
        // Inflates a fresh row when there is no view to reuse or it carries no holder tag;
        // otherwise reuses the holder stored at first inflation.
        if (theConvertView == null || theConvertView.getTag() == null) {
            theConvertView = inflater.inflate(ResourceIds.layout.listitem_traffic_message, null);

            aTrafficViewHolder = new TrafficListViewHolder();

            aTrafficViewHolder.tv_timestamp = (TextView) theConvertView.findViewById(ResourceIds.id.tv_traffic_listitem_details_timestamp);
            aTrafficViewHolder.tv_message = (TextView) theConvertView.findViewById(ResourceIds.id.tv_traffic_listitem_details_content);
            theConvertView.setTag(aTrafficViewHolder);
        } else {
            aTrafficViewHolder = (TrafficListViewHolder) theConvertView.getTag();
        }

        // 0 means no color was found. It is replaced only when the resource helper, player, its
        // data object and key all exist, and stays 0 if the lookup throws.
        int aBackgroundColor = 0;
        try {
            if (Application.getResourceHelper() != null && Player.getInstance() != null && Player.getInstance().dataObject() != null && Player.getInstance().dataObject().getKey() != null) {
                aBackgroundColor = Application.getResourceHelper().getForegroundColor(inflater.getContext(), Player.getInstance().dataObject().getKey());
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        // Changes the container background only for a nonzero color.
        if (aBackgroundColor != 0) {
            View aContainer = theConvertView.findViewById(ResourceIds.id.traffic_listitem_container);
            aContainer.setBackgroundColor(aBackgroundColor);
        }

        // set the border
        View aBorderTop = theConvertView.findViewById(ResourceIds.id.traffic_listitem_top_border);
        if (showTopBorder) {
            aBorderTop.setVisibility(View.VISIBLE);
            // Borders are tinted with the same color even when it is 0, which as an ARGB value is
            // fully transparent.
            GradientDrawable aDrawable = (GradientDrawable) aBorderTop.getBackground();
            aDrawable.setColor(aBackgroundColor);
        } else
            aBorderTop.setVisibility(View.GONE);
        View aBorderBottom = theConvertView.findViewById(ResourceIds.id.traffic_listitem_bottom_border);
        if (showBottomBorder) {
            aBorderBottom.setVisibility(View.VISIBLE);
            GradientDrawable aDrawable = (GradientDrawable) aBorderBottom.getBackground();
            aDrawable.setColor(aBackgroundColor);
        } else
            aBorderBottom.setVisibility(View.GONE);

        // With a location, that text gets the heavyTextMedium appearance and " - " plus the
        // message follows unstyled, because SPAN_EXCLUSIVE_EXCLUSIVE keeps appended text out of
        // the span. For example, "Main St" and "closed" give "Main St - closed", styled over
        // characters 0 to 7.
        if (StringUtils.isNotEmpty(trafficDataObject.getLocation())) {
            SpannableStringBuilder aLocationSpannableBuilder = new SpannableStringBuilder(trafficDataObject.getLocation());
            aLocationSpannableBuilder.setSpan(new TextAppearanceSpan(inflater.getContext(), ResourceIds.style.heavyTextMedium), 0, aLocationSpannableBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            aLocationSpannableBuilder.append(" - " + trafficDataObject.getMessage());
            aTrafficViewHolder.tv_message.setText(aLocationSpannableBuilder);
        } else {
            // Without a location only the message is shown, as for the fragment's placeholder row.
            aTrafficViewHolder.tv_message.setText(trafficDataObject.getMessage());

        }

        // getTimestamp yields " - " when the raw time value is empty.
        aTrafficViewHolder.tv_timestamp.setText(trafficDataObject.getTimestamp());
        return theConvertView;
    }


    @Override
    public int getViewType() {
        // Every traffic row reports view type 0, whatever data it shows.
        return 0;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

}
