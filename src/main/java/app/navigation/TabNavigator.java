package app.navigation;

import app.logging.Logger;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Controller class for showing fragments that exist inside a tab.
 *
 * First step should be to add tabs by the addTab() method.
 * selectTab() method will next be called and switch control to a "tab"
 *
 * By calling the show method we get a transaction holder that does all the process.
 */
public class TabNavigator {
    /**
     * TabNavigator keeps one back stack of fragment classes per tab; the top of a tab's stack is
     * the fragment that tab shows.
     */
    private static final String TAG = "a";

    private androidx.appcompat.app.AppCompatActivity  activity;
    private int containerId;
    private FragmentManager fragmentManager;
    private Tab              currentTab;
    /**
     * Keyed by tab name; each value is a Stack of fragment classes, where the last pushed class is
     * the visible one.
     */
    private Map              backStacks;
    /**
     * Holds one fragment instance per class, shared by every tab, so a class shown in two tabs
     * reuses the same instance and its state.
     */
    private Map              fragmentsByClass;
    private Map              tabsByName;
    private FragmentChangeListener fragmentChangeListener;
    private boolean started;
    private boolean switching;

    /**
     * @param activity    activity displaying the tabs
     * @param containerId container view id where to display
     */
    public TabNavigator(androidx.appcompat.app.AppCompatActivity activity, int containerId) {
        this.activity = activity;
        this.containerId = containerId;
        this.switching = false;
        this.started = false;
        this.tabsByName = new HashMap();
        this.fragmentsByClass = new HashMap();
        this.backStacks = new HashMap();
        this.fragmentManager = activity.getSupportFragmentManager();
        // A fragment already in the container is not in fragmentsByClass, so it is dealt with
        // here, once, before any tab is shown.
        Fragment previousFragment = fragmentManager.findFragmentById(containerId);
        if (previousFragment!= null) {
            fragmentManager.beginTransaction().remove(previousFragment).commitNow();
        }
    }

    /**
     * this will not show the fragment yet, the returned transaction has to be committed
     *
     * @param fragmentClass target fragment class
     * @return transaction to perform the showing
     */
    public TabTransaction show(Class fragmentClass) {
        // The error paths return a transaction with no target, whose commit() returns false and
        // leaves every stack unchanged.
        if (currentTab == null) {
            Logger.error(TAG, "No tab is selected. Please select a tab before calling show");
            return new TabTransaction();
        } else if (fragmentClass == getCurrentFragmentClass()) {
            Logger.warn(TAG, "Already showing the fragment " + fragmentClass.getSimpleName());
            return new TabTransaction();
        } else {
            return createTransaction(fragmentClass);
        }
    }

    /**
     * Removes the current fragment from the tab stack and returns a transaction showing the previous one
     *
     * @return transaction to perform the showing
     */
    public TabTransaction showPrevious() {
        // Needs at least two entries, so the root fragment of a tab is never popped.
        if (currentTab == null || ((Stack) backStacks.get(currentTab.getName())).size() <= 1) {
            Logger.error(TAG, "Can not show Previous. No tab is selected or he tab is already showing the first fragment");
            return new TabTransaction();
        } else {
            // The pop happens now, not at commit; the returned transaction targets the new top, so
            // commit() will not push it again.
            Class fromClass = (Class) ((Stack) backStacks.get(currentTab.getName())).pop();
            TabTransaction tabTransaction = new TabTransaction((Class) ((Stack) backStacks.get(currentTab.getName())).peek());
            tabTransaction.setPreviousClass(fromClass);
            Logger.debug(TAG, "showPrevious - currentTab:" + currentTab.getName() + " showing:" + ((Class) ((Stack) backStacks.get(currentTab.getName())).peek()).getSimpleName());
            return tabTransaction;
        }
    }

    /**
     * creates a transaction needed to show a fragment.
     *
     * @param fragmentClassTo fragment to show
     * @return transaction to perform the showing
     */
    private TabTransaction createTransaction(Class fragmentClassTo) {
        Logger.debug(TAG, "show - currentTab:" + (currentTab != null ? currentTab.getName() : "NO TAB SELECTED") + " showing:" + fragmentClassTo.getSimpleName());
        return new TabTransaction(fragmentClassTo);
    }

    private boolean commitTransaction(TabTransaction tabTransaction) {
        // A class is instantiated on its first show only and cached; later shows reuse that
        // instance.
        boolean addFragment = false;
        if (!fragmentsByClass.containsKey(tabTransaction.targetClass)) {
            fragmentsByClass.put(tabTransaction.targetClass, Fragment.instantiate(activity, (tabTransaction.targetClass).getName()));
            addFragment = true;
        }
        Fragment targetFragment = (Fragment) fragmentsByClass.get(tabTransaction.targetClass);
        boolean committed = false;
        // When previousClass is null the lookup yields null and no hidden notice is sent.
        if (fragmentsByClass.get(tabTransaction.previousClass) instanceof FragmentDataReceiver) {
            ((FragmentDataReceiver) fragmentsByClass.get(tabTransaction.previousClass)).onVisibilityChange(false);
        }
        //passing data to target class
        if (targetFragment instanceof DataReceiver) {
            // Data is passed only when non-empty, so setData() with no arguments delivers nothing.
            if (tabTransaction.data != null && tabTransaction.data.length > 0) {
                DataReceiver dataReceiver = (DataReceiver) fragmentsByClass.get(tabTransaction.targetClass);
                dataReceiver.onSetData(tabTransaction.data);
            }
        }
        //perform the transaction
        FragmentTransaction trans = this.fragmentManager.beginTransaction();
        // Zero for both means no custom animation is applied.
        if (tabTransaction.enterAnim != 0 || tabTransaction.exitAnim != 0)
            trans.setCustomAnimations(tabTransaction.enterAnim, tabTransaction.exitAnim);
        if (this.fragmentChangeListener != null) {
            this.fragmentChangeListener.OnFragmentChanged(tabTransaction.targetClass, tabTransaction.previousClass);
        }
        // A previous class that was never instantiated has no fragment to act on.
        if (tabTransaction.previousClass != null && fragmentsByClass.containsKey(tabTransaction.previousClass)) {
            trans.hide((Fragment) fragmentsByClass.get(tabTransaction.previousClass));
        }
        // The first show places the new fragment in the container; later shows reuse the cached
        // instance.
        if (addFragment) {
            trans.add(containerId, targetFragment);
        } else {
            trans.show(targetFragment);
        }
        // When commit throws, the result stays false and a newly created instance is dropped from
        // the cache; commit() undoes its push. A queued transaction counts as committed.
        try {
            trans.commit();
            committed = true;
            fragmentManager.executePendingTransactions();
        } catch (Exception e) {
            Log.e(TAG, "Error while performing commit: " + e.getMessage());
            if (!committed && addFragment) {
                fragmentsByClass.remove(tabTransaction.targetClass);
            }
        }
        // The target is told it is visible whatever the commit result.
        if (targetFragment instanceof FragmentDataReceiver) {
            ((FragmentDataReceiver) targetFragment).onVisibilityChange(true);
        }
        return committed;
    }

    /**
     * adds a tab to the TabNavigator
     *
     * @param tab the tab with fragment to include in the tabs
     * @return this navigator to keep adding and use chain method pattern
     */
    public TabNavigator addTab(Tab tab) {
        // Re-adding a tab with an existing name replaces it and starts it with an empty stack,
        // unless it is the current tab, which keeps its stack and is the new current tab.
        tab.setNavigator(this);
        this.tabsByName.put(tab.getName(), tab);
        if (currentTab == null || !currentTab.getName().equals(tab.getName())) this.backStacks.put(tab.getName(), new Stack());
        else {
            this.currentTab = tab;
            this.currentTab.setSelected(true);
        }
        return this;
    }

    /**
     * Changes the current tab
     *
     * @param tabName name of the tab to show
     */
    public void selectTab(String tabName) {
        if (!tabsByName.containsKey(tabName)) {
            Logger.error(TAG, tabName + " is not registered as a tab.");
            return;
        }
        Logger.debug(TAG, "changeTab - new Tab: " + tabName);
        String currentTabName = this.currentTab != null ? currentTab.getName() : "";
        Tab selectedTab = (Tab) this.tabsByName.get(tabName);
        TabTransaction t;
        // Reselecting the current tab resets its stack to the tab's root fragment, passing the tag
        // again.
        if (selectedTab.isReselectable() && tabName.equals(currentTabName)) {
            t = createTransaction(selectedTab.getFragmentClass());
            if (selectedTab.getTag() != null) {
                t.setData(selectedTab.getTag());
            }
            // on re-selecting a tab, we want to go to the previous fragment that we were on
            if (((Stack) backStacks.get(tabName)).size() > 1) {
                Class fromClass = (Class) ((Stack) backStacks.get(currentTabName)).peek();
                t.setPreviousClass(fromClass);
            }
            ((Stack) backStacks.get(tabName)).clear();
            t.commit();
            return;
        }
        else if (tabName.equals(currentTabName)) {
            return;
        }
        // With clearStackOnSwitch, the tab restarts at its root fragment each time it is entered.
        if(selectedTab.shouldClearStack()){
            ((Stack) backStacks.get(tabName)).clear();
        }
        // An empty stack starts at the root fragment. Otherwise the tab resumes its top fragment,
        // and the tag is passed again only if that top is the root class.
        if (((Stack) backStacks.get(tabName)).isEmpty()) {
            t = createTransaction(selectedTab.getFragmentClass());
            if (selectedTab.getTag() != null) {
                t.setData(selectedTab.getTag());
            }
        } else {
            t = createTransaction((Class) ((Stack) backStacks.get(tabName)).peek());
            if (((Stack) backStacks.get(tabName)).peek() == selectedTab.getFragmentClass() && selectedTab.getTag() != null) {
                t.setData(selectedTab.getTag());
            }
        }
        // The old tab's top fragment becomes previous so it gets hidden, and the old tab's views
        // are deselected.
        if (this.currentTab != null && !((Stack) backStacks.get(currentTabName)).empty()) {
            Class fromClass = (Class) ((Stack) backStacks.get(currentTabName)).peek();
            t.setPreviousClass(fromClass);
            this.currentTab.setSelected(false);
        }
        // currentTab must change before commit(), because commit() works on the stack of
        // currentTab.
        this.currentTab = selectedTab;
        this.currentTab.setSelected(true);
        // On failure the previous tab is restored by name; if there was none, no tab stays
        // selected.
        if (!t.commit()) {
            Logger.error(TAG, "error while changing the tab : " + tabName);
            this.currentTab.setSelected(false);
            if(tabsByName.containsKey(currentTabName)) {
                this.currentTab = (Tab) this.tabsByName.get(currentTabName);
                this.currentTab.setSelected(true);
            }else{
                this.currentTab = null;
            }
        }
    }

    /**
     * Get the displaying fragment
     */
    public Fragment getCurrentFragment() {
        Class fragmentClass = this.getCurrentFragmentClass();
        return fragmentClass != null && fragmentsByClass.containsKey(fragmentClass)?
                (Fragment)fragmentsByClass.get(fragmentClass):null;
    }

    public Class getCurrentFragmentClass() {
        // Returns null when no tab is selected or its stack is empty.
        return this.currentTab != null && this.backStacks.containsKey(this.currentTab.getName()) && !((Stack)this.backStacks.get(this.currentTab.getName())).empty()?(Class)((Stack)this.backStacks.get(this.currentTab.getName())).peek():null;
    }

    public String getCurrentTabName() {
        return this.currentTab == null?"": this.currentTab.getName();
    }

    public boolean hasPreviousFragment() {
        return this.currentTab != null && this.backStacks.containsKey(this.currentTab.getName()) && ((Stack)this.backStacks.get(this.currentTab.getName())).size() > 1;
    }

    public boolean onBackPressed() {
        // Returns false when there is nothing to pop, so the caller handles back itself.
        if (getCurrentFragment() != null && this.currentTab != null && ((Stack) this.backStacks.get(this.currentTab.getName())).size() > 1) {
            Logger.debug(TAG, "onBackPressed - showPrevious()");
            return showPrevious().commit();
        }else{
            return false;
        }
    }

    public void setFragmentChangeListener(FragmentChangeListener fragmentChangeListener) {
        this.fragmentChangeListener = fragmentChangeListener;
    }


    /**
     * Non-static inner class: commit() uses the navigator's currentTab at commit time, not at
     * creation.
     */
    public class TabTransaction {
        private Class targetClass;
        private Class previousClass;
        private Object[] data;
        private int enterAnim;
        private int exitAnim;

        private TabTransaction(Class fragmentClassTo) {
            this.targetClass = fragmentClassTo;
        }

        private TabTransaction() {
        }

        private TabTransaction setPreviousClass(Class fromClass) {
            this.previousClass = fromClass;
            return this;
        }

        public TabTransaction setData(Object... data) {
            this.data = data;
            return this;
        }

        public boolean commit() {
            // A missing target comes from the error paths in show() and showPrevious().
            if (this.targetClass == null) {
                return false;
            }
            // A class may appear only once per tab stack and can be re-shown only while on top.
            // Example: with stack [A, B], committing A fails and committing B leaves the stack
            // unchanged. Requires a selected tab.
            if (((Stack) backStacks.get(currentTab.getName())).contains(targetClass) && !((Stack) backStacks.get(currentTab.getName())).empty() && ((Stack) backStacks.get(currentTab.getName())).peek() != targetClass) {
                Logger.error(TAG, "Can not show " + targetClass.getSimpleName() + " in the tab " + currentTab.getName() + " because it is already added");
                return false;
            }
            // If no previous class is given, the current top is the one to hide.
            if (previousClass == null && !((Stack) backStacks.get(currentTab.getName())).isEmpty()) {
                previousClass = (Class) ((Stack) backStacks.get(currentTab.getName())).peek();
            }
            // Pushes only when the target is not already on top, so re-showing the top or
            // committing after showPrevious() adds no duplicate.
            boolean pushed = false;
            if (((Stack) backStacks.get(currentTab.getName())).isEmpty() || ((Stack) backStacks.get(currentTab.getName())).peek() != targetClass) {
                ((Stack) backStacks.get(currentTab.getName())).push(targetClass);
                pushed = true;
            }
            boolean committed = commitTransaction(this);
            if (!committed && pushed) {
                ((Stack) backStacks.get(currentTab.getName())).pop();
            }
            return committed;
        }
    }
}
