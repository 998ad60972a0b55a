/*
 * Wraps a Dmb tuner session held in DmbManager behind null-guarded calls, and scans for channels
 * over the FREQ_BLOCK_EU frequency list. openDMB must succeed before any other call does anything,
 * because each operation is skipped while DmbManager is null; releaseDMB sets it back to null. A
 * scan runs on a new thread: it clears channels, re-initialises the player, then finds one
 * frequency at a time. Each find requests channel data, and the parsed result is added to channels
 * before the next frequency is tried. scanWithTimer repeats scans through scanHandler while
 * nothing plays and picks the channel whose sid matches defaultChannelId.
 */
package com.pelrivo.android.saw.library.mediaplayer.DAB.handler;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import com.pelrivo.android.saw.library.mediaplayer.DAB.callback.handler.AudioCallback;
import com.pelrivo.android.saw.library.mediaplayer.DAB.callback.handler.DataCallback;
import com.pelrivo.android.saw.library.mediaplayer.DAB.callback.handler.EventCallback;
import com.pelrivo.android.saw.library.mediaplayer.DAB.callback.handler.SignalCallback;
import com.pelrivo.android.saw.library.mediaplayer.DAB.callback.handler.VideoCallback;
import com.pelrivo.android.saw.library.mediaplayer.DAB.listener.ChannelListener;
import com.pelrivo.android.saw.library.mediaplayer.DAB.listener.ResultListener;
import com.pelrivo.android.saw.library.mediaplayer.DAB.type.DABChannel;
import com.lge.broadcast.tdmb.Dmb;

import java.util.ArrayList;

public abstract class DMBHandler extends CallBackNotifier {
    private final Object lock = new Object();
    public static final String TAG = DMBHandler.class.getSimpleName();
    /**
     * Shared by every scan: cleared when a scan starts and added to from the data callback of each
     * found frequency, so it holds the channels of the most recent scan.
     */
    protected ArrayList<DABChannel> channels;
    /**
     * Receives data switched on through dataDMB and also parses the channel list during a scan;
     * the other callbacks are handed to init, find and select.
     */
    protected DataCallback mDataCallback;
    protected EventCallback mInitEventCallback;
    protected SignalCallback mFindSignalCallback;
    protected AudioCallback mAudioCallback;
    protected VideoCallback mVideoCallback;

    public DMBHandler(Context context) {
        super(context);
        channels = new ArrayList<>();
    }

    /**
     * Static entry that routes a single-frequency find to the given handler; scan uses it to chain
     * one find after another.
     */
    static void findFrequency(DMBHandler scanner, int frequency, ResultListener listener) {
        scanner.findWithCallBack(frequency, listener);
    }

    /**
     * Asks the tuner for a signal on one frequency and calls listener once that frequency is done.
     * Done means channel data arrived, another data type arrived, or the channel was lost. If
     * unsupported, if DmbManager is null, or if find throws, listener is never called.
     */
    private void findWithCallBack(final int frequency, final ResultListener listener) {
        if (!isSupported) return;
        // One find reports at most one result, however many callbacks arrive for it.
        final ResultListener once = new ResultListener() {
            // Guarded by the synchronized onResult, so callbacks arriving together still report
            // only once.
            private boolean done;

            @Override
            public synchronized void onResult() {
                if (done) return;
                done = true;
                listener.onResult();
            }
        };
        try {
            if (DmbManager != null) {
                DmbManager.find(
                        frequency,
                        new SignalCallback(new ChannelListener() {
                            @Override
                            public void onChannelFound() {
                                // start your work after receiving signal
                                if (DmbManager != null)
                                    DmbManager.data(4100, 1, new Dmb.DataCallback() {
                                        @Override
                                        public void onData(int type, int size, byte[] data, Dmb dmb) {
                                            // Type 4100 is parsed by mDataCallback and added to
                                            // channels, then the player is re-initialised with
                                            // initDMB(6, 1) before the frequency is reported done.
                                            // Any other type finishes the frequency with nothing
                                            // added.
                                            switch (type) {
                                                case 4100: {
                                                    Log.d(TAG, "DMB_CHANNEL_SIGNAL_RECEIVED");
                                                    channels.addAll(mDataCallback.processChannelSignalReceived(size, data));
                                                    initDMB(6, 1);
                                                    once.onResult();
                                                    return;
                                                }
                                                default: {
                                                    once.onResult();
                                                }
                                            }
                                        }
                                    });
                            }

                            @Override
                            public void onChannelLost() {
                                // A lost signal also completes the frequency, so the scan moves on
                                // to the next one.
                                once.onResult();
                            }
                        })
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards a data type switch to the tuner, with mDataCallback receiving the data.
     */
    public void dataDMB(int type, int on) {
        Log.d(TAG, "dataDMB() has called..dataType = " + type
                                   + ", onOff : " + on);
        if (DmbManager != null)    DmbManager.data(type, on, mDataCallback);
    }

    /**
     * call Dmb.exit()
     */
    public void exitDMB() {
        Log.d(TAG, "exitDMB()");
        if (DmbManager != null)    DmbManager.exit();
    }

    /**
     * call Dmb.find().
     */
    public void findDMB(int frequency) {
        Log.d(TAG, "findDMB, freq : " + frequency);
        // Unlike the scan path, this find reports to mFindSignalCallback and no ResultListener is
        // involved.
        if (DmbManager != null)    DmbManager.find(frequency, mFindSignalCallback);
    }

    /**
     * call Dmb.getDataGroup().
     */
    public void getDataType(int id) {
        if (DmbManager != null) DmbManager.getDataGroup(id);
    }

    public void getFic(int freq) {
        Log.d(TAG, "getFic(), freq : " + freq);
        if (DmbManager != null)    DmbManager.getFic(freq);
    }

    /**
     * exit always runs before init, so re-initialising during a session ends that session first.
     * The third init argument is fixed at 1, and events go to mInitEventCallback.
     */
    public void initDMB(int aPT, int isMono) {
        Log.d(TAG, "initDMB");
        if (DmbManager != null) {
            DmbManager.exit();
            DmbManager.init(aPT, isMono, 1, mInitEventCallback);
        }
    }

    /**
     * call Dmb.open()
     *
     * @return true if Dmb was opened
     */
    public boolean openDMB() {
        try {
            Log.d(TAG, "openDMB");
            // Link and static-initialiser errors are caught as well, so a device without the
            // native library makes this return false instead of crashing, also on a second open
            // (NoClassDefFoundError once the class failed to initialise).
            DmbManager = Dmb.open();
            return true;
        } catch (UnsatisfiedLinkError e) {
            android.util.Log.w(getClass().getSimpleName(), e);
        } catch (NoClassDefFoundError e) {
            android.util.Log.w(getClass().getSimpleName(), e);
        } catch (ExceptionInInitializerError e) {
            android.util.Log.w(getClass().getSimpleName(), e);
        } catch (Exception e) {
            android.util.Log.w(getClass().getSimpleName(), e);
        }
        return false;
    }

    /**
     * Nulling DmbManager after release turns every guarded method here into a no-op until openDMB
     * succeeds again.
     */
    public void releaseDMB() {
        Log.d(TAG, "releaseDMB()");
        if (DmbManager != null)    DmbManager.release();
        DmbManager = null;
    }

    /**
     * Full scan whose completion broadcasts the collected channels list to the channel signal
     * listeners.
     */
    public void scan() {
        scan(new ResultListener() {
            @Override
            public void onResult() {
                notifyChannelSignalListeners(channels);
            }
        });
    }

    /**
     * Cancels any pending timed scan, then starts one at once and reschedules it every scanEvery
     * while nothing is playing.
     */
    public void scanWithTimer() {
        stopScanWithTimer();
        if (!isSupported)return;

        Runnable scanner = new Runnable() {
            @Override
            public void run() {
                scan(new ResultListener() {
                    @Override
                    public void onResult() {
                        // Nothing changes once playback has started. A channel whose sid equals
                        // defaultChannelId becomes the channel. notifyChannelFound fires only when
                        // no channel was set before; a later match just replaces it. With no match
                        // the channel is cleared and not-found is reported.
                        if (!isPlaying()){
                            for (DABChannel aChannel : channels) {
                                if (aChannel.getSid() == DMBHandler.this.defaultChannelId) {
                                    if (getChannel() == null) {
                                        setChannel(aChannel);
                                        notifyChannelFound();
                                        return;
                                    }
                                    setChannel(aChannel);
                                    return;
                                }
                            }
                            setChannel(null);
                            notifyChannelNotFound();
                        }
                    }
                });
                // Rescheduled right after the scan thread is started, not after it finishes, so
                // passes are spaced by scanEvery from their starts.
                if (!isPlaying())scanHandler.postDelayed(this, scanEvery);
            }
        };

        if (!isPlaying())scanHandler.post(scanner);
    }

    public void selectDMB(int opMode, int frequency, int channelId, int serviceComponentType, int subChannelSize, int fecScheme) {
        Log.d(TAG, "selectDMB() " + opMode + " " + frequency + " " + channelId + " "
                                   + serviceComponentType + " " + subChannelSize);
        if (DmbManager != null) {
            // The player is re-initialised with the same opMode before every select.
            initDMB(opMode, 1);
            // A serviceComponentType of -1 picks the shorter select that takes no type, size or scheme.
            if (serviceComponentType == -1) {
                DmbManager.select(opMode, frequency, channelId, mVideoCallback, mAudioCallback);
            } else {
                DmbManager.select(opMode, frequency, channelId, serviceComponentType, subChannelSize, fecScheme, mVideoCallback, mAudioCallback);
            }
        }
    }

    /**
     * call Dmb.setAudio().
     */
    public void setDMBVolume(int volume) {
        Log.d(TAG, "DMB setAudioVolume = " + volume);

        // The second setAudio argument is always 0 here.
        if (DmbManager != null)
            DmbManager.setAudio(volume, 0);
    }

    public void setDimensionDMB(int left, int top, int width, int height, int orientation, SurfaceHolder holder) {
        if (DmbManager != null) {
            Log.d(TAG, "setDimensionDMB() has called");
            DmbManager.setVideoDimension(left, top, width, height, orientation, holder);
        }
    }

    /**
     * call Dmb.setFreq().
     */
    public void setFrequency(int freq) {
        if (DmbManager != null)
            DmbManager.setFreq(freq);
    }

    /**
     * call Dmb.setVideoDimension().
     */
    public void setVideoDimension(SurfaceHolder holder) {
        // Takes position and size from the holder's surface frame and uses a fixed orientation of
        // 90, where setDimensionDMB takes orientation as a parameter.
        if (DmbManager != null)
            DmbManager.setVideoDimension(holder.getSurfaceFrame().left, holder.getSurfaceFrame().top, holder.getSurfaceFrame().width(),
                                         holder.getSurfaceFrame().height(), 90, holder);
    }

    /**
     * Exits, clears the playing flag, notifies stop listeners and abandons audio focus only when a
     * session exists; with DmbManager null nothing is reported.
     */
    public void stop() {
        Log.d(TAG, "exitDMB()");
        if (DmbManager != null) {
            DmbManager.exit();
            setIsPlaying(false);
            notifyDABStop();
            abandonAudioFocus();
        }
    }

    public void stopScanWithTimer() {
        // Passing null removes every pending post on scanHandler, not only the timed scanner.
        if (scanHandler != null) scanHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns at once; the work runs on a new thread with exceptionHandler attached. The listener
     * runs on the thread that delivers the last frequency's result.
     */
    public void scan(final ResultListener listener) {
        if (!isSupported) return;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (DmbManager != null) {
                    channels.clear();
                    initDMB(6, 1);
                    // A one-element array, so the anonymous listener can advance it; the same
                    // listener instance is reused for every frequency.
                    final int[] index = {0};
                    if (FREQ_BLOCK_EU.length > 0) {
                        // With four frequencies, progress reads 0 before the first find, then 25,
                        // 50 and 75 as each later find starts. After the last result the caller's
                        // listener runs first, then progress 100 is reported with the active flag
                        // false.
                        notifyChannelScanProgressChanged(true, (index[0] * 100) / FREQ_BLOCK_EU.length);
                        findFrequency(DMBHandler.this, FREQ_BLOCK_EU[index[0]], new ResultListener() {
                            @Override
                            public void onResult() {
                                // Completion is judged by the frequency just finished: if it was
                                // the last, the caller's listener runs; otherwise the next
                                // frequency is found.
                                if (FREQ_BLOCK_EU.length == (index[0] + 1)) {
                                    listener.onResult();
                                    notifyChannelScanProgressChanged(false, (++index[0] * 100) / FREQ_BLOCK_EU.length);
                                } else {
                                    notifyChannelScanProgressChanged(true, (++index[0] * 100) / FREQ_BLOCK_EU.length);
                                    findFrequency(DMBHandler.this, FREQ_BLOCK_EU[index[0]], this);
                                    Log.d(TAG, "FREQ_BLOCK_EU: " + FREQ_BLOCK_EU[index[0]]);
                                }
                            }
                        });
                    }
                }
            }
        });
        t.setUncaughtExceptionHandler(exceptionHandler);
        t.start();
    }

    /**
     * Subclasses supply how audio focus is given up; stop calls it after notifying the stop.
     */
    protected abstract void abandonAudioFocus();
}
