/*
 * Keeps the last two data objects given to the player, newest at index 0, and a map of listeners.
 * The listeners are told when the current object is replaced, when it is updated in place, or when
 * its stream type changes. setDataObject pushes the new object to the front, notifies, runs the
 * type check, then trims the list to two. updateDataObject swaps index 0 without touching the
 * history. New listeners are told the current type and object straight away, so they do not wait
 * for the next change.
 */
package com.pelrivo.android.saw.library.mediaplayer.listener.handlers;

import android.util.Log;

import com.pelrivo.android.saw.library.mediaplayer.data.PlayableDataObject;
import com.pelrivo.android.saw.library.mediaplayer.listener.interfaces.OnStreamDataChanged;
import com.pelrivo.android.saw.library.mediaplayer.state.StreamType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StreamDataChanged {

    //
    // PRIVATE
    //
    private static final String TAG = StreamDataChanged.class.getSimpleName();
    /**
     * Holds at most the current and previous objects once setDataObject has trimmed it.
     */
    private ArrayList<PlayableDataObject> dataObjects = new ArrayList<>(2);
    /**
     * Each listener is keyed by itself, so registering the same listener twice keeps one entry
     * with the latest type.
     */
    private HashMap<OnStreamDataChanged, StreamType> listeners = new HashMap<>();

    /**
     * Each listener gets its own try block, so one that throws does not stop the rest from being
     * notified.
     */
    private void notifyOnDataChanged(final PlayableDataObject dataObject) {
        for (final Map.Entry<OnStreamDataChanged, StreamType> entry : listeners.entrySet()) {
            try {
                entry.getKey().onStreamDataChanged(dataObject);
            } catch (final Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    private void notifyOnDataUpdated(final PlayableDataObject dataObject) {
        for (final Map.Entry<OnStreamDataChanged, StreamType> entry : listeners.entrySet()) {
            try {
                entry.getKey().onStreamDataUpdated(dataObject);
            } catch (final Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    private void notifyOnTypeChanged(final StreamType type) {
        for (final Map.Entry<OnStreamDataChanged, StreamType> entry : listeners.entrySet()) {
            try {
                entry.getKey().onStreamTypeChanged(type);
            } catch (final Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    /**
     * With one object, its type is always reported, so the first object counts as a change. With
     * two, the type is reported only when they differ; LIVE then PODCAST reports PODCAST, and LIVE
     * then LIVE reports nothing.
     */
    public void checkTypeChange() {
        if (isTypeChanged()) {
            if (dataObjects.size() < 2) {
                if (dataObjects.size() > 0) {
                    notifyOnTypeChanged(dataObjects.get(0).type());
                }
            } else {
                if (dataObjects.get(0).type() != dataObjects.get(1).type()) {
                    notifyOnTypeChanged(dataObjects.get(0).type());
                }
            }
        }
    }

    public PlayableDataObject dataObject() {
        // Returns null until the first setDataObject call.
        if (dataObjects == null || dataObjects.isEmpty()) {
            return null;
        } else {
            return dataObjects.get(0);
        }
    }
    
    protected List<PlayableDataObject> dataObjects() {
        return dataObjects;
    }

    public boolean isTypeChanged() {
        // True as soon as at least one data object is held.
        return (dataObjects != null) && !dataObjects.isEmpty();
    }

    public void registerForDataChange(final OnStreamDataChanged listener, final StreamType streamType) {
        // The type is reported to a new listener before the data object, matching the order of the
        // checks below.
        listeners.put(listener, streamType);

        // if type changed notify new stream
        if (isTypeChanged()) {
            try {
                listener.onStreamTypeChanged(dataObject().type());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        // if we already have streamDataObject available then notify
        if (dataObject() != null) {
            try {
                listener.onStreamDataChanged(dataObject());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Makes the given data object the current one.
     *
     * @param dataObject created streamDataObject
     */
    protected void setDataObject(final PlayableDataObject dataObject) {
        // Inserting at index 0 moves the previous current object to index 1, which checkTypeChange
        // compares against.
        dataObjects.add(0, dataObject);
        notifyOnDataChanged(dataObject);
        checkTypeChange();

        // remove third old item from list, this is no longer needed
        if (dataObjects.size() > 2) {
            dataObjects.remove(2);
        }
    }

    public void unregisterForDataChange(final OnStreamDataChanged listener) {
        // Removing a listener that was never registered has no effect.
        if (listeners.containsKey(listener)) {
            listeners.remove(listener);
        }
    }

    protected void updateDataObject(final PlayableDataObject dataObject) {
        // Ignored while no object is held. Only onStreamDataUpdated is sent, and no type check is
        // run.
        if (dataObjects.size() > 0) {
            dataObjects.set(0, dataObject);
            notifyOnDataUpdated(dataObject);
        }
    }


}
