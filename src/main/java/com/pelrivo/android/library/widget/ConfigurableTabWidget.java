/*
 * A tab strip that can force every added tab view to a fixed square size derived from the screen
 * width and the visibleTabs attribute. It silently ignores selection of the indices registered
 * through addOnlyClickableIndex, which ConfigurableTabHost calls for tabs added as only clickable.
 */
package com.pelrivo.android.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabWidget;

import com.pelrivo.android.library.LibraryResources;

import java.util.ArrayList;
import java.util.List;

public class ConfigurableTabWidget extends TabWidget
{
    
    private List<Integer> onlyClickableTabs = null;
    /**
     * -1 leaves the tab layout's own size untouched. Any other value is the side length of each
     * tab, in pixels.
     */
    private int tabWidth = 0;
    
    public ConfigurableTabWidget(Context context)
    {
        this(context, null, 0);
    }
    
    public ConfigurableTabWidget(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    public ConfigurableTabWidget(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        onlyClickableTabs = new ArrayList<Integer>();
        
        // Read all the attrs
        TypedArray attributeArray = context.obtainStyledAttributes(attrs, LibraryResources.styleable.ConfigurableTabWidget);
        
        int visibleTabs = -1;
        
        visibleTabs = attributeArray.getInt(LibraryResources.styleable.ConfigurableTabWidget_visibleTabs, visibleTabs);
        
        if (visibleTabs == -1)
        {
            tabWidth = -1;
        }
        else
        {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // For example, a 1080-pixel-wide screen with visibleTabs 4 gives tabs of 270 by 270
            // pixels.
            tabWidth = (metrics.widthPixels / visibleTabs);
        }
    }
    
    public void addOnlyClickableIndex(int index)
    {
        // Indices are tab positions at the time they were added. Duplicates are kept.
        onlyClickableTabs.add(index);
    }

    @Override
    public void addView(View child)
    {
        super.addView(child);
        
        // Setup tab size
        
        if (tabWidth != -1)
        {
            // The child's params are read after super.addView, and height is set equal to width,
            // so the tabs are square.
            LinearLayout.LayoutParams par = (LinearLayout.LayoutParams) child.getLayoutParams();
            par.width = tabWidth;
            par.height = tabWidth;
        }
    }

    @Override
    public void setCurrentTab(int index)
    {
        // A registered index leaves the current tab unchanged and selects nothing.
        if (onlyClickableTabs.contains(index))
        {
            return;
        }
        
        super.setCurrentTab(index);
    }
    
    
}
