package com.pelrivo.android.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TabHost;

import com.pelrivo.android.library.LibraryResources;

/**
 * A TabHost whose tabs can report a click on the tab that is already selected, and which can hold
 * tabs that never become selected.
 */
public class ConfigurableTabHost extends TabHost
{
    
    private OnTabChangeListener onTabChangeListener;
    private boolean reclickable;

    public ConfigurableTabHost(Context context)
    {
        this(context, null);
    }
    
    public ConfigurableTabHost(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        TypedArray attributeArray = context.obtainStyledAttributes(attrs, LibraryResources.styleable.ConfigurableTabHost);
        
        // reclickable is read once here, and it decides whether setOnTabChangedListener keeps the
        // listener for re-clicks.
        reclickable = attributeArray.getBoolean(LibraryResources.styleable.ConfigurableTabHost_reclickable, false);
    }

    /**
     * Adds the specified tab to the tab host, and, if <code>onlyClickable</code> is <code>true</code>,
     * won't allow select action on this tab
     * 
     * @param tabSpec The spec of the tab to add.
     * @param onlyClickable Whether you want this tab to be only clickable (i.e. won't be processed
     * as select action)
     */
    public void addTab(TabSpec tabSpec, boolean onlyClickable)
    {
        super.addTab(tabSpec);
        if (onlyClickable)
        {
            // The new tab is always the last one added. getTabWidget() must be a
            // ConfigurableTabWidget, or the cast fails.
            int tabIndex = getTabWidget().getTabCount() - 1;
            ((ConfigurableTabWidget) getTabWidget()).addOnlyClickableIndex(tabIndex);
        }
    }
    
    public boolean isReclickable()
    {
        return reclickable;
    }
    
    @Override
    public void setCurrentTab(int index)
    {
        // Re-selecting the current tab never calls the superclass. When reclickable, it calls the
        // listener with the same tag instead.
        if (index == getCurrentTab())
        {
            if (reclickable && onTabChangeListener != null)
            {
                onTabChangeListener.onTabChanged(getCurrentTabTag());
            }
            return;
        }
        
        super.setCurrentTab(index);
    }
    
    @Override
    public void setOnTabChangedListener(OnTabChangeListener l)
    {
        super.setOnTabChangedListener(l);
        
        if (reclickable)
            onTabChangeListener = l;
    }
}
