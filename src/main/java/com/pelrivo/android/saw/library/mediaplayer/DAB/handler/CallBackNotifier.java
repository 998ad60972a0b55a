package com.pelrivo.android.saw.library.mediaplayer.DAB.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.mediaplayer.DAB.listener.ChannelListener;
import com.pelrivo.android.saw.library.mediaplayer.DAB.listener.DMBChannelSignal;
import com.pelrivo.android.saw.library.mediaplayer.DAB.listener.DMBPlayerDataChanged;
import com.pelrivo.android.saw.library.mediaplayer.DAB.listener.DMBPlayerError;
import com.pelrivo.android.saw.library.mediaplayer.DAB.listener.DMBPlayerEvent;
import com.pelrivo.android.saw.library.mediaplayer.DAB.type.DABChannel;
import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.android.saw.library.mediaplayer.state.StreamType;
import com.pelrivo.android.saw.library.podcast.ZPreferences;

import java.util.ArrayList;

public abstract class CallBackNotifier extends HeadSetHandler {

    public static final String TAG = CallBackNotifier.class.getSimpleName();
    /**
     * Listener lists are static, so every instance shares them and a listener stays registered
     * until it is explicitly unregistered.
     */
    private static ArrayList<DMBPlayerError> errorListeners = new ArrayList<>();
    private static ArrayList<ChannelListener> channelListeners = new ArrayList<>();
    private static ArrayList<DMBChannelSignal> channelSignalListeners = new ArrayList<>();
    private static ArrayList<DMBPlayerEvent> eventListeners = new ArrayList<>();
    private static ArrayList<DMBPlayerDataChanged> dataListeners = new ArrayList<>();

    public CallBackNotifier(Context context) {
        super(context);
    }


    //##############################################################################################
    /***
     * Use this method to notify the channel listeners that the channel was lost
     */
    protected static void notifyChannelLost() {
        // Each listener call is wrapped on its own so one throwing listener is logged and the rest
        // are still notified.
        for (ChannelListener listener : channelListeners) {
            try {
                listener.onChannelLost();
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    /***
     * Use this method to notify the channel listeners that a channel was found.
     * A playing live stream is switched to DAB if DAB is preferred.
     */
    protected void notifyChannelFound() {

        // Switches to DAB only when all four hold: the IP player is playing, the stream is LIVE,
        // the preferDABStream setting is on (off when unset) and a channel is known.
        if (Player.getInstance().isPlaying()
                && Player.getInstance().builder().dataObject().type() == StreamType.LIVE
                && ZPreferences.with(context)
                .getBoolean(context.getString(ResourceIds.string.setting_key_preferDABStream), false)
                && getChannel() != null) {
            // The IP player is stopped before start() so the two players never play at the same
            // time.
            Player.getInstance().stop();
            start();
        }


        // Listeners are notified whether or not playback was switched above.
        for (ChannelListener listener : channelListeners) {
            try {
                listener.onChannelFound();
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    /***
     * Use this method to notify the channel signal listeners that no channel was found
     */
    protected void notifyChannelNotFound() {
        // No-channel events go to the signal listeners, not to the channel listeners.
        for (DMBChannelSignal listener : channelSignalListeners) {
            try {
                listener.onChannelNotFound();
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    /***
     * Use this method to notify the channel scan progress
     *
     * @param isSyncFinished true, if the channel scan is finished
     * @param searchProgress the search progress
     */
    protected void notifyChannelScanProgressChanged(boolean isSyncFinished, int searchProgress) {
        // Progress values are passed through as received, with no range check here.
        for (DMBChannelSignal listener : channelSignalListeners) {
            try {
                listener.onChannelScanProgressChanged(isSyncFinished, searchProgress);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    /***
     * Use this method to notify the channel signal listeners about the received channels
     *
     * @param channelList refer to {@link com.pelrivo.android.saw.library.mediaplayer.DAB.type.DABChannel}
     */
    protected void notifyChannelSignalListeners(ArrayList<DABChannel> channelList) {
        // The same list instance is handed to every listener, so a listener that changes it
        // affects the ones after it.
        for (DMBChannelSignal listener : channelSignalListeners) {
            try {
                listener.onChannelSignalReceived(channelList);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    /***
     * Use this method to notify a state of the error
     */
    protected void notifyDABError() {
        // Only the event listeners are told; the Player singleton is not notified of DAB errors
        // here.
        for (DMBPlayerEvent listener : eventListeners) {
            try {
                listener.onDABError();
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    /***
     * Use this method to notify the dab player is in a state to prepare the play
     *
     * @param isPrepared bool state
     */
    protected void notifyDABPrepare(boolean isPrepared) {
        // The Player is notified before the listeners; this call is not guarded, so an exception
        // here skips all listeners.
        Player.getInstance().notifyOnBuffering(((Application)context).getCurrentStreamDataObject(), isPrepared);
        for (DMBPlayerEvent listener : eventListeners) {
            try {
                listener.onDABPrepare(isPrepared);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    /***
     * Use this method to notify the dab player is started
     */
    protected void notifyDABStart() {
        // A failure notifying the Player is logged and does not stop the listeners being notified.
        try {
            Player.getInstance().notifyOnStart(((Application)context).getCurrentStreamDataObject());
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        for (DMBPlayerEvent listener : eventListeners) {
            try {
                listener.onDABStart();
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    /***
     * Use this method to notify the dab player is stopped
     */
    protected void notifyDABStop() {
        // The false argument is passed to the Player on every DAB stop.
        try {
            Player.getInstance().notifyOnStop(((Application)context).getCurrentStreamDataObject(), false);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        for (DMBPlayerEvent listener : eventListeners) {
            try {
                listener.onDABStop();
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    /***
     * Use this method to notify a image changed the image listener
     *
     * @param imageData image data
     */
    protected void notifyDataListenersOnImageChanged(Bitmap imageData) {
        // A null bitmap is forwarded unchanged; listeners must handle it.
        for (DMBPlayerDataChanged listener : dataListeners) {
            try {
                listener.onImageChanged(imageData);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    /***
     * Use this method to notify a text changed the text listener
     *
     * @param text text data
     */
    protected void notifyDataListenersOnTextChanged(String text) {
        for (DMBPlayerDataChanged listener : dataListeners) {
            try {
                listener.onTextChanged(text);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    /***
     * Use this method to notify the error listeners
     *
     * @param error error code of the error
     */
    protected void notifyErrorListeners(final int error) {
        // Error codes include the headPhoneMissing value sent from the CallbackHandler
        // constructor.
        for (DMBPlayerError listener : errorListeners) {
            try {
                listener.onDMBPlayerError(error);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    //##############################################################################################

    /***
     * Register the listener to get to know about a channel change
     *
     * @param listener rerfers to {@link com.pelrivo.android.saw.library.mediaplayer.DAB.listener.ChannelListener}
     */
    public void registerForPlayerChannel(ChannelListener listener) {
        // Duplicates are ignored, so a listener registered twice is called only once per event.
        if (!channelListeners.contains(listener))
            channelListeners.add(listener);
    }

    /***
     * Register the listener to get to know about a player data change
     *
     * @param listener rerfers to {@link com.pelrivo.android.saw.library.mediaplayer.DAB.listener.DMBPlayerDataChanged}
     */
    public void registerForPlayerDataChanged(DMBPlayerDataChanged listener) {
        if (!dataListeners.contains(listener))
            dataListeners.add(listener);
    }

    /***
     * Register the listener to get to know about a player error
     *
     * @param listener rerfers to {@link com.pelrivo.android.saw.library.mediaplayer.DAB.listener.DMBPlayerError}
     */
    public void registerForPlayerError(DMBPlayerError listener) {
        if (!errorListeners.contains(listener))
            errorListeners.add(listener);
    }

    /***
     * Register the listener to get to know about a player event object change
     *
     * @param listener rerfers to {@link com.pelrivo.android.saw.library.mediaplayer.DAB.listener.DMBPlayerEvent}
     */
    public void registerForPlayerEvent(DMBPlayerEvent listener) {
        // A new event listener gets an immediate start event when DAB is already playing, so it
        // does not miss the current state.
        if (!eventListeners.contains(listener)) {
            eventListeners.add(listener);
            // This also re-notifies the Player and every listener already registered, not only the
            // new one.
            if (isPlaying())
                notifyDABStart();
        }
    }

    /***
     * Register the listener to get to know about a channel signal change
     *
     * @param listener rerfers to {@link com.pelrivo.android.saw.library.mediaplayer.DAB.listener.DMBChannelSignal}
     */
    public void registerForPlayerSignalReceived(DMBChannelSignal listener) {
        if (!channelSignalListeners.contains(listener))
            channelSignalListeners.add(listener);
    }

    //##############################################################################################

    /***
     * UnRegister the listener to get to know about a channel change
     *
     * @param listener rerfers to {@link com.pelrivo.android.saw.library.mediaplayer.DAB.listener.ChannelListener}
     */
    public boolean unregisterForPlayerChannel(ChannelListener listener) {
        // Returns false when the listener was never registered, so callers can tell whether
        // anything was removed.
        boolean contains = channelListeners.contains(listener);
        if (contains)
            channelListeners.remove(listener);
        return contains;
    }

    /***
     * UnRegister the listener to get to know about a player data change
     *
     * @param listener rerfers to {@link com.pelrivo.android.saw.library.mediaplayer.DAB.listener.DMBPlayerDataChanged}
     */
    public boolean unregisterForPlayerDataChanged(DMBPlayerDataChanged listener) {
        boolean contains = dataListeners.contains(listener);
        if (contains)
            dataListeners.remove(listener);
        return contains;
    }

    /***
     * UnRegister the listener to get to know about a player error
     *
     * @param listener rerfers to {@link com.pelrivo.android.saw.library.mediaplayer.DAB.listener.DMBPlayerError}
     */
    public boolean unregisterForPlayerError(DMBPlayerError listener) {
        boolean contains = errorListeners.contains(listener);
        if (contains)
            errorListeners.remove(listener);
        return contains;
    }

    /***
     * UnRegister the listener to get to know about a player event object change
     *
     * @param listener rerfers to {@link com.pelrivo.android.saw.library.mediaplayer.DAB.listener.DMBPlayerEvent}
     */
    public boolean unregisterForPlayerEvent(DMBPlayerEvent listener) {
        boolean contains = eventListeners.contains(listener);
        if (contains)
            eventListeners.remove(listener);
        return contains;
    }

    /***
     * UnRegister the listener to get to know about a channel signal change
     *
     * @param listener rerfers to {@link com.pelrivo.android.saw.library.mediaplayer.DAB.listener.DMBChannelSignal}
     */
    public boolean unregisterForPlayerSignalReceived(DMBChannelSignal listener) {
        boolean contains = channelSignalListeners.contains(listener);
        if (contains)
            channelSignalListeners.remove(listener);
        return contains;
    }
}
