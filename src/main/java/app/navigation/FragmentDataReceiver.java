package app.navigation;

/**
 * observer to receive broadcast from the TabNavigator when the fragment get activated/deactivated
 * (equivalent to the standard Activity.onStart and Activity.onStop) but on a tab based structure
 */
public interface FragmentDataReceiver {

    /**
     * false is sent before the transaction runs, true after it, even on failure.
     */
    void onVisibilityChange(boolean visible);
}
