package app.navigation;

/**
 * interface to communicate with the fragments that have a data to be consumed
 */
public interface DataReceiver {

    /**
     * Called before the transaction runs, and only with a non-empty array.
     */
    void onSetData(Object... data);
}
