/*
 * Binds a fragment class to one or more views. Once the navigator registers the tab, clicking any
 * of those views selects the tab by name, and the navigator sets the views' selected state. Tabs
 * are identified by name throughout, both here in equals and in the navigator's maps.
 */
package app.navigation;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * represents a Tab information
 */
public class Tab {
    private String name;
    private Class  fragmentClass;
    private TabNavigator navigator;
    private List views;
    private boolean reselectable;
    private Object tag;
    private boolean clearStackOnSwitch;

    public Tab(Class fragmentClass, View view){
        // The name defaults to the fragment's simple name, so two tabs for the same class share a
        // name unless setName is called.
        name = fragmentClass.getSimpleName();
        this.fragmentClass = fragmentClass;
        views = new ArrayList();
        views.add(view);
        reselectable = false;
        clearStackOnSwitch = false;
    }

    /**
     * Rename before addTab: the navigator stores the tab under its name at that time, while the
     * click handler reads the current name.
     */
    public Tab setName(String name) {
        this.name = name;
        return this;
    }

    public Tab setTag(Object tag){
        this.tag = tag;
        return this;
    }

    public Object getTag(){
        return this.tag;
    }

    public Class getFragmentClass(){
        return fragmentClass;
    }

    @Override
    public boolean equals(Object o) {
        // Compares names only, so the fragment class, views and tag are ignored.
        return o instanceof Tab && name.equals(((Tab) o).name);
    }

    public String getName() {
        return name;
    }

    /**
     * When true, switching to this tab from another tab empties its stack first.
     */
    public boolean shouldClearStack(){
        return clearStackOnSwitch;
    }

    /**
     * When true, selecting the tab while it is already current resets its stack and reshows its
     * root fragment.
     */
    public boolean isReselectable() {
        return reselectable;
    }

    /**
     * One-way switch; the flag cannot be turned off again.
     */
    public Tab clearStackOnSwitch(){
        this.clearStackOnSwitch = true;
        return this;
    }

    public void setSelected(boolean selected) {
        for(Object v: views){
            ((View)v).setSelected(selected);
        }
    }

    /**
     * Called from addTab. Each call sets a new click listener on every view, replacing any earlier
     * one.
     */
    void setNavigator(TabNavigator navigator) {
        this.navigator = navigator;
        // make the tab clickable
        for (Object view : views) {
            ((View) view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The name is read at click time, not when the listener is created.
                    Tab.this.navigator.selectTab(Tab.this.name);
                }
            });
        }
    }
}
