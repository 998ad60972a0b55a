/*
 * Builds tab-bar indicator views for a shared indicator widget. The static createIndicatorOptions
 * packs a selected and an unselected drawable plus a caption into a map under two fixed keys.
 * getIndicatorView inflates the tabbar_indicator layout and applies that map to the layout's icon
 * and label. Tabs are 60dp square, converted to pixels once in the constructor.
 */
package com.pelrivo.android.saw.library.util;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrivo.android.library.util.LayoutHelper;
import com.pelrivo.android.library.widget.IIndicatorFactory;
import com.pelrivo.android.saw.library.ResourceIds;

import java.util.HashMap;
import java.util.Map;

public class ImageViewIndicatorFactory implements IIndicatorFactory {
	
	//indicator options 
	public static final String INDICATOR_OPTION_DRAWABLE            = "INDICATOR_OPTION_DRAWABLE";
	public static final String INDICATOR_OPTION_CONTENT_DESCRIPTION = "INDICATOR_OPTION_CONTENT_DESCRIPTION";

	private Context context  = null;
	private int     tabWidth = 0;
	private int 	tabHeight = 0;
	
	public ImageViewIndicatorFactory(Context context) {
		// The context is kept for inflating indicator layouts later.
		this.context = context;
		tabWidth = LayoutHelper.getPixelsFromDp(context, 60);
		tabHeight = LayoutHelper.getPixelsFromDp(context, 60);
	}
	
	/**
	 * createIndicatorOptions convenience method to create specific indicator options
	 * 
	 * @param context the android application context
	 * @param caption the caption of the tab
	 * @param iconIdSelected the drawable resource id shown when the tab is selected
	 * @param iconId the drawable resource id shown otherwise
	 * @return the indicator factory options
	 */
    public static Map<String, Object> createIndicatorOptions (Context context, String caption, int iconIdSelected, int iconId) {
    	Map<String, Object> indicatorOptions = new HashMap<>();
    	
    	// A StateListDrawable uses the first state that matches, in the order added, so the
    	// selected icon must come before the empty catch-all state, or the unselected icon would
    	// always show.
    	StateListDrawable states = new StateListDrawable();
    	states.addState(new int[] {android.R.attr.state_selected}, context.getResources().getDrawable(iconIdSelected));
    	states.addState(new int[] { }, context.getResources().getDrawable(iconId));

    	indicatorOptions.put(INDICATOR_OPTION_DRAWABLE           , states);
    	indicatorOptions.put(INDICATOR_OPTION_CONTENT_DESCRIPTION, caption);
    	
    	return indicatorOptions;
    }

	@Override
	public View getIndicatorView(Map<String, Object> options) {
		// Without options no view is built, and the caller receives null.
		if(options == null) {
			return null;
		}
		
		View indicator = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(ResourceIds.layout.tabbar_indicator, null);
		
		ImageView image = ((ImageView)indicator.findViewById(ResourceIds.id.tabbar_icon)); 
		// A value of another type under the drawable key throws ClassCastException, and a missing
		// key clears the icon.
		image.setImageDrawable((StateListDrawable) options.get(INDICATOR_OPTION_DRAWABLE));
		indicator.findViewById(ResourceIds.id.tabbar_icon).setContentDescription((String)options.get(INDICATOR_OPTION_CONTENT_DESCRIPTION));

		// set label
		TextView label = ((TextView)indicator.findViewById(ResourceIds.id.tabbar_label));
		// The caption serves both as the icon's accessibility description and as the visible
		// label.
		label.setText((String) options.get(INDICATOR_OPTION_CONTENT_DESCRIPTION) );
		
		return indicator;
	}

	@Override
	public int getTabWidth() {
		return tabWidth;
	}
	
	@Override
	public int getTabHeight() {
		return tabHeight;
	}
	
}
