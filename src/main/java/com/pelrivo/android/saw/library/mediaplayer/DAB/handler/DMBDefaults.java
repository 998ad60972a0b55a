/*
 * Holds the state shared by the DAB handler classes: the current channel, the playing and headset
 * flags, the block list to scan, the scan handler and the static DMB manager. Subclasses change
 * the channel, headset and playing flags through protected setters. startIpPlayer is the fallback
 * that plays the Application's current stream when DAB cannot continue.
 */
package com.pelrivo.android.saw.library.mediaplayer.DAB.handler;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.view.SurfaceHolder;

import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.mediaplayer.DAB.type.DABChannel;
import com.pelrivo.android.saw.library.mediaplayer.DAB.type.DABChannelIndicator;
import com.pelrivo.android.saw.library.mediaplayer.data.PlayableDataObject;
import com.lge.broadcast.tdmb.Dmb;

import java.util.ArrayList;

public abstract class DMBDefaults {

    /**
     * Block numbers in descending order; setDefaultBlocks replaces the whole array.
     */
    public int[] FREQ_BLOCK_EU = {136, 135, 134, 133, 132, 131, 129, 124, 123, 122, 121, 119, 114, 113, 112, 111, 109, 104, 103, 102, 101, 94, 93, 92, 91, 84, 83, 82, 81, 74, 73, 72, 71, 64, 63, 62, 61, 54, 53, 52, 51};

    protected int scanEvery = 60000;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so
     * construction needs a thread that has a Looper.
     */
    protected Handler scanHandler = new Handler();
    protected int defaultChannelId = 0;
    protected ArrayList<DABChannelIndicator> defaultChannelIndicator = new ArrayList<>();
    protected SurfaceHolder holder = null;
    protected boolean headSetPlugged = false;
    protected PowerManager.WakeLock mWakeLock = null;
    /**
     * Static, so one DMB manager is shared by every instance.
     */
    protected static Dmb DmbManager;
    protected boolean isPlaying = false;
    protected final Context context;
    /**
     * A null value means no channel is available; isChannelAvailable and notifyChannelFound test
     * for this.
     */
    private DABChannel channel = null;
    protected boolean isSupported = false;
    Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            System.out.println("Uncaught exception: " + e);
        }

    };

    //##############################################################################################
    public DMBDefaults(Context context) {
        this.context = context;

    }

    //##############################################################################################
    public DABChannel getChannel() {
        return channel;
    }

    //##############################################################################################
    public boolean isHeadSetPlugged() {
        return headSetPlugged;
    }

    //##############################################################################################
    public boolean isPlaying() {
        return this.isPlaying;
    }


    //##############################################################################################
    protected void setChannel(final DABChannel channel) {
        this.channel = channel;
    }

    //##############################################################################################
    public void setDefaultBlocks(int[] channelBlockNumbers) {
        // The caller's array reference is stored as it is, so later changes the caller makes to it
        // are seen here.
        this.FREQ_BLOCK_EU = channelBlockNumbers;
    }

    //##############################################################################################
    protected void setHeadSetPlugged(boolean isPlugged) {
        this.headSetPlugged = isPlugged;
    }

    //##############################################################################################
    protected void setIsPlaying(final boolean isPlaying) {
        this.isPlaying = isPlaying;
    }

    //##############################################################################################
    public boolean startIpPlayer() {
        // The context must be the Application instance, or the cast fails. The method returns
        // false when there is no current stream; otherwise it returns the result of play.
        PlayableDataObject currentStreamDataObject = ((Application)context).getCurrentStreamDataObject();
        if (currentStreamDataObject != null)
            return currentStreamDataObject.play(context);
        return false;
    }

    //##############################################################################################
    abstract protected boolean start();

}
