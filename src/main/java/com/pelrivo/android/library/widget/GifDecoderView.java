/*
 * Plays an animated GIF in an ImageView by decoding frames on a background thread and handing each
 * one to the thread that built the view through a Handler. start() reads the stream into one
 * shared GifDecoder, then starts a thread that walks the frames, stores each in mTmpBitmap, posts
 * mUpdateResults to show it, and sleeps for that frame's delay. mDecodeThread marks the one thread
 * allowed to keep running, so calling start() again retires the older thread at its next check.
 * stop() clears mIsPlayingGif, so looping ends once the current pass finishes. cleanup() frees the
 * decoder at once when idle; otherwise it sets shouldCleanUp so the decode thread frees it after
 * its loop.
 */
package com.pelrivo.android.library.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Debug;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelrivo.android.library.util.GifDecoder;
import com.pelrivo.android.library.util.Log;

import java.io.InputStream;

public class GifDecoderView extends ImageView 
{
    private static final String TAG = GifDecoderView.class.getSimpleName();
    
    private boolean mIsPlayingGif;
    private GifDecoder mGifDecoder;
    private Bitmap mTmpBitmap;
    private boolean shouldCleanUp;
    private volatile Thread mDecodeThread;

    /**
     * Bound to the looper of the constructing thread, normally the UI thread, so mUpdateResults
     * can touch the view.
     */
    final Handler mHandler = new Handler();

    final Runnable mUpdateResults = new Runnable() 
    {
        public void run() 
        {
            // A failed or recycled frame is skipped, and the view keeps its last image.
            if(mTmpBitmap != null && !mTmpBitmap.isRecycled())
            {
                setImageBitmap(mTmpBitmap);
            }
        }
    };
    
    public GifDecoderView(Context context) 
    {
        super(context);
        
        mIsPlayingGif = false;
        shouldCleanUp = false;
    }

    public void cleanup()
    {
        // While frames are still being read, freeing here would race the decode thread, so only
        // the flags are set and that thread does the freeing.
        if (mIsPlayingGif || mGifDecoder == null) {
            mIsPlayingGif = false;
            shouldCleanUp = true;
        } else {
            mGifDecoder.cleanup();
        }
    }

    public Bitmap start(InputStream instream)
    {
        mIsPlayingGif = false;
        // A running decode thread stops at its next frame, before read() replaces the frames.
        mDecodeThread = null;

        if (mGifDecoder == null)
        {
            mGifDecoder = new GifDecoder();
        }

        // Status values 1 and 2 are logged as errors, and every other value as a load, but
        // playback starts either way.
        int gifStatus = mGifDecoder.read(instream);
        if( gifStatus != 1
            && gifStatus != 2 ) 
        {
            Log.d(TAG, "Gif loaded, status: " + Integer.toString(gifStatus));
        }
        else 
        {
            Log.e(TAG, "Bad gif status: " + Integer.toString(gifStatus));
        }
        Log.d(TAG, "Heap size: " + Long.toString(Debug.getNativeHeapAllocatedSize()));
        // Set before the thread starts so its do-while runs more than one pass.
        mIsPlayingGif = true;

        Thread decodeThread = new Thread(new Runnable()
        {
            public void run()
            {
                int frameCount = mGifDecoder.getFrameCount();
                // A frame that fails to load or reports -1 reuses the previous delay, which starts
                // at 1 ms.
                int delay = 1; // in ms
                do {
                    // Checked on every frame, so a newer start() stops this thread part way
                    // through a pass.
                    for (int idx = 0; idx < frameCount && mDecodeThread == Thread.currentThread(); idx++)
                    {
                        try {
                            mTmpBitmap = mGifDecoder.getFrame(idx);
                        } catch(ArrayIndexOutOfBoundsException aex) {
                            Log.d(TAG, "Bad array access");
                            mTmpBitmap = null;
                        }
                        if(mTmpBitmap != null)
                        {
                            int gdelay = mGifDecoder.getDelay(idx);
                            if(gdelay == -1) 
                            {
                                Log.e(TAG, "Got bad delay value, ignoring");
                            } 
                            else 
                            {
                                delay = gdelay;
                            }
                        }
                        mHandler.post(mUpdateResults);
                        try 
                        {
                            Thread.sleep(delay);
                        } 
                        catch(IllegalArgumentException iae) 
                        {
                            Log.e(TAG, String.format("Bad string value: %s", delay));
                        }
                        catch(InterruptedException e) 
                        {
                            // An interrupt only cuts the current wait short, and the loop carries
                            // on.
                            e.printStackTrace();
                        }
                    }
                } while(mIsPlayingGif && frameCount > 0 && mDecodeThread == Thread.currentThread());

                // Only the current thread frees the decoder, so a retired thread never frees one a
                // newer start() is using.
                if(shouldCleanUp && mDecodeThread == Thread.currentThread()) {
                    Log.d(TAG, "Cleaning up decoder");
                    mGifDecoder.cleanup();
                }
            }
        });

        mDecodeThread = decodeThread;
        decodeThread.start();
        
        // Returns at once while frames keep cycling on the decode thread.
        return mGifDecoder.getBitmap();
    }
    
    public void stop()
    {
        mIsPlayingGif = false;
    }

    public GifDecoderView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public GifDecoderView(Context context, AttributeSet attrs, int theme)
    {
        super(context, attrs, theme);
    }
}
