/*
 * Connects the DMB library callbacks to the static listener lists of CallBackNotifier: each
 * callback method it implements forwards to the matching notify method, and some first change
 * playback state, audio focus or the current channel. The constructor opens the DMB device, and
 * only when that succeeds does it build the callback objects, the audio manager and the headset
 * receiver. Headset plug changes drive channel scanning: plugging in starts a timed scan, while
 * unplugging clears the channel and, if DAB was playing, hands playback to the IP stream. Audio
 * focus changes mute or unmute the DMB output and report start or stop to the player and
 * listeners.
 */
package com.pelrivo.android.saw.library.mediaplayer.DAB.handler;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;

import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.mediaplayer.DAB.callback.handler.AudioCallback;
import com.pelrivo.android.saw.library.mediaplayer.DAB.callback.handler.DataCallback;
import com.pelrivo.android.saw.library.mediaplayer.DAB.callback.handler.EventCallback;
import com.pelrivo.android.saw.library.mediaplayer.DAB.callback.handler.SignalCallback;
import com.pelrivo.android.saw.library.mediaplayer.DAB.callback.handler.VideoCallback;
import com.pelrivo.android.saw.library.mediaplayer.DAB.listener.ChannelListener;
import com.pelrivo.android.saw.library.mediaplayer.DAB.listener.DMBChannelSignal;
import com.pelrivo.android.saw.library.mediaplayer.DAB.listener.DMBPlayerDataChanged;
import com.pelrivo.android.saw.library.mediaplayer.DAB.listener.DMBPlayerError;
import com.pelrivo.android.saw.library.mediaplayer.DAB.listener.DMBPlayerEvent;
import com.pelrivo.android.saw.library.mediaplayer.DAB.receiver.HeadsetIntentReceiver;
import com.pelrivo.android.saw.library.mediaplayer.DAB.type.DABChannel;
import com.pelrivo.android.saw.library.podcast.ZPreferences;
import com.pelrivo.android.saw.library.util.Internet;

import java.util.ArrayList;

public abstract class CallbackHandler extends DMBHandler
        implements DMBPlayerError, ChannelListener,
        DMBChannelSignal, DMBPlayerDataChanged,
        DMBPlayerEvent, AudioManager.OnAudioFocusChangeListener {

    public static final String TAG = CallbackHandler.class.getSimpleName();

    /**
     * Error code that the constructor passes to the error listeners when no plugged headset is
     * reported.
     */
    public int headPhoneMissing = -998;


    private HeadsetIntentReceiver receiver;

    /**
     * Holds the last value from onAudioFocusChange or setDurationHint; onDABStart requests focus
     * with AUDIOFOCUS_GAIN directly rather than with this field.
     */
    private int durationHint = AudioManager.AUDIOFOCUS_GAIN;
    /**
     * Stream type that onDABStart uses when it requests audio focus; setStreamType changes it.
     */
    private int streamType = AudioManager.STREAM_MUSIC;
    private AudioManager mAudioMgr;


    protected CallbackHandler(Context context) {
        super(context);
        // When openDMB fails, the constructor returns here, so the callbacks, mAudioMgr and
        // receiver all stay null.
        isSupported = openDMB();

        if (!isSupported)
            return;
        mInitEventCallback = new EventCallback(this);
        mFindSignalCallback = new SignalCallback(this);
        mDataCallback = new DataCallback(this, this);
        mVideoCallback = new VideoCallback();
        mAudioCallback = new AudioCallback();
        mAudioMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);


        receiver = new HeadsetIntentReceiver(this);

        // ACTION_HEADSET_PLUG is a sticky broadcast, so registerReceiver returns its last intent
        // at once and the current plug state can be read without waiting for a change.
        Intent plugIntent = context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        // A null intent (no broadcast yet) and any "state" other than 1 both count as unplugged.
        if (plugIntent == null || plugIntent.getIntExtra("state", 0) != 1) {
            notifyErrorListeners(headPhoneMissing);
        }

    }

    private void requestAudioFocus(int streamType, int durationHint) {
        mAudioMgr.requestAudioFocus(this, streamType, durationHint);
    }

    @Override
    protected void abandonAudioFocus() {
        mAudioMgr.abandonAudioFocus(this);
    }


    //##############################################################################################
    public boolean isChannelAvailable() {
        return getChannel() != null;
    }

    public boolean isSupported() {
        return isSupported;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Every focus change except AUDIOFOCUS_GAIN, including transient loss and ducking, sets
        // volume 0 and reports a stop. isPlaying is left unchanged, so a later AUDIOFOCUS_GAIN
        // restores volume 1 and reports a start again.
        durationHint = focusChange;
        if (durationHint == AudioManager.AUDIOFOCUS_GAIN) {
            setDMBVolume(1);
            notifyDABStart();
        } else {
            setDMBVolume(0);
            notifyDABStop();
        }
    }

    //##############################################################################################
    @Override
    public void onChannelFound() {
        // dataDMB runs before the listeners are told, and notifyChannelFound may then stop a
        // playing live IP stream and call start().
        dataDMB(4100, 1);
        notifyChannelFound();
    }

    @Override
    public void onChannelLost() {
        // Only while DAB is playing is the channel cleared and playback moved to the IP stream;
        // channel listeners are notified in both cases.
        if (isPlaying()) {
            stop();
            setChannel(null);
            startIpPlayer();
        }
        notifyChannelLost();

    }

    @Override
    public void onChannelNotFound() {
        notifyChannelNotFound();
    }

    //##############################################################################################
    @Override
    public void onChannelScanProgressChanged(boolean isDone, int progress) {
        notifyChannelScanProgressChanged(isDone, progress);
    }

    //##############################################################################################
    @Override
    public void onChannelSignalReceived(ArrayList<DABChannel> list) {
        // Listeners receive the scan list first, and only then are dataDMB and exitDMB called to
        // end the DMB session.
        notifyChannelSignalListeners(list);
        dataDMB(4100, 0);
        exitDMB();
    }

    //##############################################################################################


    @Override
    public void onDABError() {
        // The playing flag is cleared and focus released before listeners are notified, so a
        // listener that calls isPlaying() already sees false.
        setIsPlaying(false);
        abandonAudioFocus();
        notifyDABError();
    }

    //##############################################################################################
    @Override
    public void onDABPrepare(boolean isPrepared) {
        notifyDABPrepare(isPrepared);
    }

    //##############################################################################################


    @Override
    public void onDABStart() {
        // Volume is reset to 1 because an earlier focus loss may have left it at 0.
        setDMBVolume(1);
        setIsPlaying(true);
        requestAudioFocus(streamType, AudioManager.AUDIOFOCUS_GAIN);
        notifyDABStart();
    }


    //##############################################################################################
    @Override
    public void onDABStop() {
        setIsPlaying(false);
        abandonAudioFocus();
        notifyDABStop();
    }

    //##############################################################################################

    @Override
    public void onDMBPlayerError(int error) {
        notifyErrorListeners(error);
    }

    //##############################################################################################
    @Override
    public void onImageChanged(Bitmap imageData) {
        notifyDataListenersOnImageChanged(imageData);
    }

    //##############################################################################################
    @Override
    public void onTextChanged(String text) {
        notifyDataListenersOnTextChanged(text);
    }

    //##############################################################################################
    public void setDurationHint(int durationHint) {
        this.durationHint = durationHint;
    }

    //##############################################################################################

    @Override
    public void setHeadSetPlugged(boolean isPlugged) {
        // Repeated broadcasts with an unchanged plug state do nothing; only a real change is
        // stored through the superclass and acted upon.
        if (isPlugged != headSetPlugged) {
            super.setHeadSetPlugged(isPlugged);

            if (isPlugged) {
                scanWithTimer();
            } else {
                setChannel(null);
                notifyChannelLost();
                stopScanWithTimer();
                // When the low-quality-on-mobile setting is off (it defaults to on), the
                // high-quality preference is set to whether Wi-Fi is connected at this moment.
                if (!ZPreferences
                        .with(context)
                        .getBoolean(
                                context.getString(ResourceIds.string.setting_key_useLowQualityStreamOnMobile),
                                true))
                    ZPreferences
                            .with(context)
                            .putBoolean(context.getString(ResourceIds.string.setting_key_preferHighQualityStream),
                                    Internet.isConnectedViaWiFi(context));
                // The channel is already null here, so a playing DAB stream is stopped and
                // replaced by the IP player.
                if (isPlaying()) {
                    stop();
                    startIpPlayer();
                }
            }
        }
    }

    //##############################################################################################

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    public void setSupported(boolean supported) {
        // exitDMB is called only when support is turned off; passing true just sets the flag and
        // does not reopen the device.
        if (!supported)
            exitDMB();
        isSupported = supported;
    }

}
