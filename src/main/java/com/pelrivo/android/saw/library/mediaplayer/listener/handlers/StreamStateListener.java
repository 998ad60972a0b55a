/*
 * Adds four listener maps to the data-change tracking, for buffering, start, stop and error
 * events, each mapping a listener to the data object it registered for. Every notify loop uses the
 * same filter: a null object means the listener hears every event, a matching internal id means it
 * hears that object, and a LIVE object means it hears any LIVE object. Start and stop also drive
 * the PlayerPosition seek-bar tracker and the saved position for SeekAndSave objects. The register
 * methods for buffering, start and stop tell the new listener the current state immediately.
 */
package com.pelrivo.android.saw.library.mediaplayer.listener.handlers;

import android.util.Log;

import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.android.saw.library.mediaplayer.data.PlayableDataObject;
import com.pelrivo.android.saw.library.mediaplayer.listener.interfaces.OnStreamBuffering;
import com.pelrivo.android.saw.library.mediaplayer.listener.interfaces.OnStreamError;
import com.pelrivo.android.saw.library.mediaplayer.listener.interfaces.OnStreamStart;
import com.pelrivo.android.saw.library.mediaplayer.listener.interfaces.OnStreamStop;
import com.pelrivo.android.saw.library.mediaplayer.position.PlayerPosition;
import com.pelrivo.android.saw.library.mediaplayer.state.StreamType;
import com.pelrivo.android.saw.library.protocal.SeekAndSave;
import com.pelrivo.android.saw.library.protocal.Seekable;

import java.util.HashMap;
import java.util.Map;

public class StreamStateListener extends StreamDataChanged {

    //
    // PRIVATE
    //
    private static final String TAG = StreamStateListener.class.getSimpleName();

    /**
     * A null value registers the listener for all objects, and registering the same listener again
     * replaces its object.
     */
    private HashMap<OnStreamBuffering, PlayableDataObject> bufferingListeners = new HashMap<>();
    private HashMap<OnStreamStart, PlayableDataObject> playListeners = new HashMap<>();
    private HashMap<OnStreamStop, PlayableDataObject> stopListeners = new HashMap<>();
    private HashMap<OnStreamError, PlayableDataObject> errorListeners = new HashMap<>();

    private void initializeUpdateSeekBar(final PlayableDataObject dataObject) {
        if (dataObject instanceof SeekAndSave) {
            // The tracker is keyed by the internal id parsed as an int, so a non-numeric id throws
            // NumberFormatException to the caller.
            final int id = Integer.parseInt(dataObject.getInternalId());
            final Application app = Application.getInstance();
            final Seekable seekable = (SeekAndSave) dataObject;
            final int duration = seekable.getDuration();
            final int position = seekable.getPosition();
            // The range and the saved position are set before start, so tracking begins from the
            // stored point.
            PlayerPosition.with(app, id).setMax(duration);
            PlayerPosition.with(app, id).setPosition(position);
            PlayerPosition.with(app, id).start();
        }
    }

    private void removeUpdateSeekBar(final PlayableDataObject dataObject) {
        if (dataObject instanceof SeekAndSave) {
            final int id = Integer.parseInt(dataObject.getId());
            PlayerPosition.with(Application.getInstance(), id).stop();
        }
    }

    public void notifyOnBuffering(final PlayableDataObject dataObject, final boolean buffering) {
        for (final Map.Entry<OnStreamBuffering, PlayableDataObject> entry : bufferingListeners.entrySet()) {

            // notify for clients of same data object ...
            if (entry.getValue() == null || dataObject.getInternalId().equals(entry.getValue().getInternalId())
                    // ... or if stream is live then notify listeners applied for all live streams
                    || entry.getValue().type() == StreamType.LIVE && dataObject.type() == StreamType.LIVE) {

                try {
                    entry.getKey().onStreamBuffering(dataObject, buffering);
                } catch (final Exception e) {
                    Log.w(TAG, e);
                }
            }
        }
    }

    public void notifyOnError(final PlayableDataObject dataObject, final String message, final Throwable error) {
        for (final Map.Entry<OnStreamError, PlayableDataObject> entry : errorListeners.entrySet()) {

            // notify for clients of same data object ...
            if (entry.getValue() == null || dataObject.getInternalId().equals(entry.getValue().getInternalId())
                    // ... or if stream is live then notify listeners applied for all live streams
                    || entry.getValue().type() == StreamType.LIVE && dataObject.type() == StreamType.LIVE) {
                try {
                    entry.getKey().onStreamError(dataObject, message, error);
                } catch (final Exception e) {
                    Log.w(TAG, e);
                }
            }
        }
    }

    public void notifyOnStart(final PlayableDataObject dataObject) {
        // show notification anyway
        Player.getInstance().notification().show();

        // notify attached listeners
        for (final Map.Entry<OnStreamStart, PlayableDataObject> entry : playListeners.entrySet()) {

            // notify for clients of same data object ...
            if (entry.getValue() == null || dataObject.getInternalId().equals(entry.getValue().getInternalId())
                    // ... or if stream is live then notify listeners applied for all live streams
                    || entry.getValue().type() == StreamType.LIVE && dataObject.type() == StreamType.LIVE) {
                try {
                    entry.getKey().onStreamStart(dataObject);
                } catch (final Exception e) {
                    Log.w(TAG, e);
                }
            }
        }
        // start updating the seek bar
        initializeUpdateSeekBar(Player.getInstance().dataObject());
    }

    public void notifyOnStartFailed(final PlayableDataObject dataObject) {
        // Start failures reuse the error listeners but call onStreamStartFailed on them.
        for (final Map.Entry<OnStreamError, PlayableDataObject> entry : errorListeners.entrySet()) {

            // notify for clients of same data object ...
            if (entry.getValue() == null || dataObject.getInternalId().equals(entry.getValue().getInternalId())
                    // ... or if stream is live then notify listeners applied for all live streams
                    || entry.getValue().type() == StreamType.LIVE && dataObject.type() == StreamType.LIVE) {
                try {
                    entry.getKey().onStreamStartFailed(dataObject);
                } catch (final Exception e) {
                    Log.w(TAG, e);
                }
            }
        }
    }

    public void notifyOnStop(final PlayableDataObject dataObject, boolean completed) {
        // The playing flag is cleared here as well, so it is also cleared when callers other than
        // PlayerListener report a stop.
        Player.getInstance().builder().setPlaying(false);
        if (dataObject instanceof SeekAndSave) {
            final int id = Integer.parseInt(dataObject.getInternalId());
            PlayerPosition.with(Application.getInstance(), id).stop();

            // A completed object is saved at its full duration. Otherwise the player position in
            // milliseconds is saved in seconds; for example, 93500 ms is saved as 93.
            if (completed) {
                ((SeekAndSave) dataObject).savePosition(((SeekAndSave) dataObject).getDuration());
            } else {
                ((SeekAndSave) dataObject).savePosition((int) (Player.getInstance().getPosition() / 1000L));
            }
        }

        // The loop runs over a copy, so a listener can unregister itself inside onStreamStopped
        // without a ConcurrentModificationException.
        for (final Map.Entry<OnStreamStop, PlayableDataObject> entry : new HashMap<>(stopListeners).entrySet()) {

            // notify for clients of same data object ...
            if (entry.getValue() == null || dataObject.getInternalId().equals(entry.getValue().getInternalId()) || entry.getValue().type() == StreamType.LIVE &&
                    dataObject.type() == StreamType.LIVE) {
                try {
                    entry.getKey().onStreamStopped(dataObject, completed);
                } catch (final Exception e) {
                    Log.w(TAG, e);
                }
            }
        }
    }

    public void registerForStreamBuffering(final OnStreamBuffering listener, final PlayableDataObject streamDataObject) {
        bufferingListeners.put(listener, streamDataObject);

        // notify new listener about its require state
        listener.onStreamBuffering(streamDataObject, streamDataObject != null && streamDataObject.isStreamPreparing());
    }

    public void registerForStreamError(final OnStreamError listener, final PlayableDataObject streamDataObject) {
        // Error listeners get no immediate callback on registration.
        errorListeners.put(listener, streamDataObject);
    }

    public void registerForStreamStart(final OnStreamStart listener, final PlayableDataObject streamDataObject) {
        playListeners.put(listener, streamDataObject);

        // if player is already playing ...
        if (streamDataObject != null && (streamDataObject.isPlaying() || streamDataObject.type() == StreamType.LIVE)) {
            listener.onStreamStart(streamDataObject);
        }
    }

    public void registerForStreamStop(final OnStreamStop listener, final PlayableDataObject streamDataObject) {
        stopListeners.put(listener, streamDataObject);
        // A listener registered for an object that is not playing is told immediately that it
        // stopped, with completed=false.
        if (streamDataObject != null && !streamDataObject.isPlaying()) {

            // notify listener that we are shutdown completely
            listener.onStreamStopped(streamDataObject, false);
        }
    }

    public void unregisterForStreamBuffering(final OnStreamBuffering listener) {
        // Removing an unregistered listener has no effect.
        if (bufferingListeners.containsKey(listener)) {
            bufferingListeners.remove(listener);
        }
    }

    public void unregisterForStreamError(final OnStreamError listener) {
        if (errorListeners.containsKey(listener)) {
            errorListeners.remove(listener);
        }
    }

    public void unregisterForStreamStart(final OnStreamStart listener) {
        if (playListeners.containsKey(listener)) {
            playListeners.remove(listener);
        }
    }

    public void unregisterForStreamStop(final OnStreamStop listener) {
        if (stopListeners.containsKey(listener)) {
            stopListeners.remove(listener);
        }
    }


}
