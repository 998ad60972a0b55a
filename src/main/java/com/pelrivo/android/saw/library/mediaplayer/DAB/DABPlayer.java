/*
 * Wraps the inherited DMB handling in a playback API where callers pick a channel by object or by
 * name. start() sends the current channel's tuning parameters to selectDMB and turns on DLS text
 * and SLS image detection through dataDMB. A name lookup needs the inherited channels list; when
 * that list is empty, a scan runs first and the lookup happens in its ResultListener.
 * togglePlay(false) stops playback and starts timed scanning again, and start() stops that timer.
 */
package com.pelrivo.android.saw.library.mediaplayer.DAB;

import android.content.Context;
import android.os.PowerManager;
import android.view.SurfaceHolder;

import com.pelrivo.android.saw.library.mediaplayer.DAB.handler.CallbackHandler;
import com.pelrivo.android.saw.library.mediaplayer.DAB.handler.DMBDefaults;
import com.pelrivo.android.saw.library.mediaplayer.DAB.listener.ResultListener;
import com.pelrivo.android.saw.library.mediaplayer.DAB.type.DABChannel;

public class DABPlayer extends CallbackHandler {
    private static final String TAG = DABPlayer.class.getSimpleName();

    public DABPlayer(Context applicationContext) {
        super(applicationContext);
    }

    /**
     * Does a linear, case-insensitive match on getSl() and returns the first match. Returns null
     * when nothing matches or the list is empty.
     */
    private DABChannel foundChannelOfName(String sl) {
        for (DABChannel dc :  channels) {
           if (dc.getSl().equalsIgnoreCase(sl))
               return dc;
        }
        return null;
    }

    /**
     * On a miss the current channel is left as it is and false lets the caller report
     * channel-not-found. On a hit it returns true once start() is called, whatever start() itself
     * returns.
     */
    private boolean startFromName(String sl) {
        DABChannel dabChannel = foundChannelOfName(sl);
        if (dabChannel != null) {
            setChannel(dabChannel);
            start();
            return true;
        } else {
            return false;
        }
    }

    public void setDefaultChannelId(int defaultChannelId) {
        this.defaultChannelId = defaultChannelId;
    }

    /**
     * The holder is stored even when it is null or unsupported. The video dimension is applied
     * only when isSupported() holds and the holder is non-null.
     */
    public void setDisplay(SurfaceHolder h) {
        holder = h;
        if (isSupported()) {
           if(h != null) setVideoDimension(h);
        }
    }

    /**
     * Replaces any existing wake lock. If the old one was held, the new one is acquired so the
     * held state carries over. The lock is not reference-counted, so one release() frees it
     * however many times it was acquired.
     */
    public void setWakeMode(Context context, int mode) {
        boolean washeld = false;
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                washeld = true;
                mWakeLock.release();
            }
            mWakeLock = null;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(mode | PowerManager.ON_AFTER_RELEASE, DABPlayer.class.getName());
        mWakeLock.setReferenceCounted(false);
        if (washeld) {
            mWakeLock.acquire();
        }
    }

    /**
     * 지정한 채널 이름으로 멀티미디어를 재생합니다.
     * @param sl 채널 이름
     */
    public void start(final String sl) {

        // When the list is empty the scan is asynchronous, so this returns at once and the name is
        // resolved later in onResult.
        if (channels.isEmpty()) {
            scan(new ResultListener() {
                @Override
                public void onResult() {
                    if(!startFromName(sl)) notifyChannelNotFound();
                }
            });
        } else {
            if (!startFromName(sl)) notifyChannelNotFound();
        }
    }

    /**
     * With play true it restarts the current channel, or returns false if none is set. With play
     * false it stops, resumes timed scanning and always returns false.
     */
    public boolean togglePlay(boolean play) {
        if(play) {
            if (getChannel() != null) {
                start();
                return true;
            } else {
                return false;
            }
        }else {
            stop();
            scanWithTimer();
            return false;
        }
    }
    /**
     * Channel 객체로 멀티미디어를 재생합니다.
     */
    public boolean start(DABChannel ch) {
        setChannel(ch);
        return start();
    }

    /**
     * 지정한 Channel로 멀티미디어 재생하며 그 영상을 지정된 SurfaceView에 렌더링합니다.
     */
    public boolean start(DABChannel ch, SurfaceHolder holder) {
        // The display is set before the channel starts, so setVideoDimension runs before tuning.
        setDisplay(holder);
        return start(ch);

    }

    @Override
    protected boolean start() {
        // Both the shared DmbManager and a current channel are required; otherwise nothing is
        // notified and false is returned.
        if (DMBDefaults.DmbManager != null && getChannel() != null) {
            notifyDABPrepare(true);

            // Scan timer stop
            stopScanWithTimer();

            selectDMB(getChannel().getOperationMode(),
                    getChannel().getFrequencyBlock(),
                    getChannel().getSubChannelId(),
                    getChannel().getDataServiceComponentType(),
                    getChannel().getSubChannelSize(),
                    getChannel().getFecScheme());

            // Each call turns detection on with flag 1. Results arrive in DataCallback.onData
            // under the same codes: 4097 for DLS and 4098 for SLS.
            dataDMB(4097/*CMD_DETECT_DLS*/,1);
            dataDMB(4098/*CMD_DETECT_SLS*/,1);
            return true;
        } else {
            return false;
        }
    }
}
