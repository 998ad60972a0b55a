package app.navigation;

/**
 * Listener notified when the TabNavigator shows a fragment.
 */
public interface FragmentChangeListener {

    /**
     * Called each time a fragment is shown, even if the new fragmentClass is the same but coming from a different tab
     */
    void OnFragmentChanged(Class fragmentClass, Class previousClass);

}
