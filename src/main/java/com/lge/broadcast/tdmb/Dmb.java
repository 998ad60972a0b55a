package com.lge.broadcast.tdmb;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * The Digital Mobile Broadcasting class provides methods to play DMB media.
 */
public class Dmb {
    static {
        // The native library must be loaded before any native method, including native_setup in
        // the constructor.
        System.loadLibrary("broadcast_frame");
    }

    private int main_loop = 0;

    private static final String TAG = "Dmb";

    private static final int SIGNAL_CALLBACK = 0;
    private static final int VIDEO_CALLBACK = 1;
    private static final int AUDIO_CALLBACK = 2;
    private static final int DATA_CALLBACK = 3;
    private static final int EVENT_CALLBACK = 4;

    private VideoCallback mVideoCallback;
    private AudioCallback mAudioCallback;
    private SignalCallback mSignalCallback;
    private EventCallback mEventCallback;
    private DataCallback mDataCallback;

    private Surface mSurface;
    private SurfaceHolder mSurfaceHolder;

    // accessed by the native library
    private int mNativeContext;

    /**
     * This class is used to store Video's informations.
     *
     * @param xpos x position of Video display point
     * @param ypos y position of Video display point
     * @param width width  of Video display
     * @param height height of Video display
     * @param rotate set Rotate
     */
    public class VideoDimension{
        private final int xpos;
        private final int ypos;
        private final int width;
        private final int height;
        private final int rotate;

        public VideoDimension(int xpos, int ypos, int width, int height, int rotate) {
            this.xpos = xpos;
            this.ypos = ypos;
            this.width = width;
            this.height = height;
            this.rotate = rotate;
        }
    }

    /**
     * This class is used to store audio's output informations.
     *
     * @param volume
     * @param sampleFreq
     */
    public class Audio{
        private final int volume;
        private final int sampleFreq;

        public Audio( int volume, int sampleFreq){
            this.volume = volume;
            this.sampleFreq = sampleFreq;
        }
    }

    /**
     * This class stores the settings of Video informations.
     * @param brightness
     * @param contrast
     * @param saturation
     * @param hue
     */
    public class VideoQuality{
        private final int brightness; // Screen Brightness
        private final int contrast;   // Screen Contrast
        private final int saturation; // Screen Saturation
        private final int hue;        // Screen Hue

        public VideoQuality(int brightness, int contrast, int saturation, int hue){
            this.brightness = brightness;
            this.contrast = contrast;
            this.saturation = saturation;
            this.hue = hue;
        }
    }

    private EventHandler mEventHandler;

    private int mFreq;
    private int mOpMode;
    private int mIsCalledSelect;
    private int mChannelID;
    private int mXSCTy;
    private int mSubChannelSize;
    private int mfecScheme;
    private int mNationInfo;

    /**
     * This is package-private; outside callers get an instance through open().
     */
    Dmb() {
        Log.e(TAG, "[Dmb.java] Dmb Constructor called");

        Looper looper;
        // Handler events are delivered on the constructing thread's looper if it has one,
        // otherwise on the main looper. Callbacks therefore run on that thread, not on the native
        // thread.
        if ((looper = Looper.myLooper()) != null) {
            main_loop = 1;
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            main_loop = 1;
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
            main_loop = 0;
        }
        // This passes a weak reference so that the native side does not keep this object alive. It
        // must run after mEventHandler is set, because native events look up the handler.
        native_setup(new WeakReference<Dmb>(this));
        Log.e(TAG, "[Dmb.java] Dmb Constructor end");
    }

    /**
     * create an instance of Dmb.
     * @return Dmb instance
     */
    public static Dmb open() {
        return new Dmb();
    }

    /**
     * Called from native code to post an event to the handler.
     *
     * @param dmb_ref   object reference of Dmb class.(Dmb.this)
     * @param what      event id (SIGNAL_CALLBACK, VIDEO_CALLBACK, AUDIO_CALLBACK, DATA_CALLBACK, EVENT_CALLBACK)
     * @param arg1      first event argument
     * @param arg2      second event argument
     * @param obj       event values
     */
    private static void postEventFromNative(Object dmb_ref, int what, int arg1,
            int arg2, Object obj) {

        // Native code holds only a weak reference, so events that arrive after this object has
        // been collected are dropped.
        Dmb dmb = ((WeakReference<Dmb>) dmb_ref).get();
        if (dmb == null) {
            return;
        }
        // With no handler, no looper was available at construction, and every native event is
        // dropped.
        if(null == dmb.mEventHandler)
        {
            return;
        }
        else
        {
            // The message is sent only when a looper was found, which the constructor marks with
            // main_loop = 1.
            if(dmb.main_loop == 1)
            {
                Log.e(TAG,"main loop 1 ");
                Message m = dmb.mEventHandler.obtainMessage(what, arg1, arg2, obj);
                dmb.mEventHandler.sendMessage(m);
            }
            else
            {
                Message m =  dmb.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            }
        }
    }

    /**
     * initialize DMB framework
     *
     * @param op_mode
     * @param live_flag
     * @param event_cb - EventCallback
     */
    public final void init(int op_mode, int live_flag, EventCallback event_cb) {
        mEventCallback = event_cb;
        Log.i(TAG, "init_v1( op_mode =" + op_mode + ", live_flag =" + live_flag + ")");
        native_init(op_mode, live_flag);
    }

    /**
     * initialize DMB framework
     *
     * @param op_mode
     * @param live_flag
     * @param nation_info nation information
     * @param event_cb - EventCallback
     */
    public final void init(int op_mode, int live_flag, int nation_info, EventCallback event_cb) {
        mEventCallback = event_cb;
        // The nation info is stored before the native call, so getNationInfo reflects it even if
        // native init fails.
        setNationInfo(nation_info);
        Log.i(TAG, "init_v2( op_mode =" + op_mode + ", live_flag =" + live_flag + ", nation_info =" 
                + nation_info +")");
        native_init(op_mode, live_flag, nation_info);
    }

    /**
     * destroy DMB framework
     *
     */
    public final void exit() {
        // Callbacks are cleared before native shutdown so that events already queued on the
        // handler are not delivered. mDataCallback is not cleared here.
        mSignalCallback = null;
        mVideoCallback = null;
        mAudioCallback = null;
        mEventCallback = null;
        native_exit();
    }

    /**
     * select frequency and channel id .
     *
     * @param op_mode
     * @param freq
     * @param channelID 
     * @param video_cb - VideoCallback
     * @param audio_cb - AudioCallback
     */
    public final void select(int op_mode, int freq, int channelID,
            VideoCallback video_cb, AudioCallback audio_cb) {
        // The callbacks are replaced on every select. Passing null stops the matching events from
        // being delivered.
        mVideoCallback = video_cb;
        mAudioCallback = audio_cb;

        setOpMode(op_mode);
        setFreq(freq);
        setChannelID(channelID);
        // Marks that a select has happened, which lets the next getFic run on any frequency.
        setIsCalledSelect(1);

        Log.i(TAG, "select_v1( op_mode =" + op_mode + ", freq =" + freq + ", channelID =" + channelID + ")");
        // native_select takes no arguments, so the values set just above must be stored before
        // this call.
        native_select();
    }

    /**
     * select frequency and channel id
     *
     * @param op_mode
     * @param freq     
     * @param channelID 
     * @param xSCTy
     * @param subChannelSize
     * @param fecScheme
     * @param video_cb - VideoCallback
     * @param audio_cb - AudioCallback
     */
    public final void select(int op_mode, int freq, int channelID, int xSCTy,
            int subChannelSize, int fecScheme, VideoCallback video_cb,
            AudioCallback audio_cb) {
        mVideoCallback = video_cb;
        mAudioCallback = audio_cb;

        setOpMode(op_mode);
        setFreq(freq);
        setChannelID(channelID);
        // The extended select also stores component type, sub-channel size and FEC scheme before
        // native_select, which reads no arguments.
        setServiceComponentType(xSCTy);
        setSubChannelSize(subChannelSize);
        setFecScheme(fecScheme);
        setIsCalledSelect(1);

        Log.i(TAG, "select_v2( op_mode =" + op_mode + ", freq =" + freq + ", channelID =" 
                + channelID + ", xSCTy =" + xSCTy + ", subChannelSize =" + subChannelSize + ", fecScheme = " + fecScheme + ")");
        native_select();
    }

    /**
     * pause DMB services containing audio, video, data and control.
     */
    public final void pause() {
        native_pause();
    }

    /**
     * resume DMB services containing audio, video, data and control.
     */
    public final void resume() {
        native_resume();
    }

    /**
     * play DMB stream.
     */
    public final void play() {
        native_play();
    }


    /**
     * Destroy DMB session.
     */
    public final void release() {
        native_release();
    }

    @Override
    protected void finalize() {
        // Native resources are also released when the object is collected, even if release() was
        // already called.
        native_release();
    }

    /**
     * check signal status.
     *
     * @param freq
     * @param signal_cb - SignalCallback
     */
    public final void find(int freq, SignalCallback signal_cb) {
        // The SignalCallback is replaced before the search starts, so signal events from this
        // search reach the new callback.
        mSignalCallback = signal_cb;
        native_find(freq);
    }

    private final native void native_find(int freq);

    public final native void save();

    /**
     * get signal value
     * @param freq. requrie freq value.Call getFreq() api.
     * @return signal value
     */
    public final native int getSignal(int freq);

    /**
     * get ensemble label.
     * @param freq. require freq value. Call getFreq() api.
     * @return ensemble label
     */
    public final native String getName(int freq);

    /**
     * get fast information channel (FIC) information. 
     *
     * @param freq  require freq value. Call getFreq() api.
     * @return 0 get success  -1 get fail
     */
    public final int getFic(int freq) {
        Log.i(TAG, "getFic = " + getIsCalledSelect() + " getFreq = " + getFreq() + " freq = " + freq);
        // The FIC read runs only if select() has been called since the last successful getFic, or
        // if freq equals the frequency stored by the last select or setFreq. For example, after
        // select(.., 181280, ..), getFic(181280) and then getFic(200000) give 0 and then -1.
        if(getIsCalledSelect() != 0 || getFreq() == freq)
        {
            native_getFic(freq);
            // Clearing the flag means a second getFic on a different frequency is refused until
            // select() runs again. Reads on the stored frequency still pass.
            setIsCalledSelect(0);
            return 0;
        }
        else{
            return -1;
        }
    }
    private final native void native_getFic(int freq);

    /**
     * get data group.
     * @param freq
     */
    public final void getDataGroup(int freq) {
        native_getDataGroup(freq);
    }

    private final native void native_getDataGroup(int freq);

    /**
     * select RF input port
     *
     * @param op_mode
     */
    public final void selectAntenna(int op_mode) {
        native_selectAntenna(op_mode);
    }

    private final native void native_selectAntenna(int op_mode);

    //////////////////////////////////////////////////////////////////////////////////

    //Setting & Getting Variables

    /*
     * set op_mode
     *
     * @param op_mode
     */
    public void setOpMode(int op_mode) {
        mOpMode = op_mode;
    }

    /**
     * get op_mode
     * @return op_mode
     */
    public int getOpMode() {
        return mOpMode;
    }


    /**
     * set fec scheme
     * @param fec_scheme
     */
    public void setFecScheme(int fec_scheme) {
        mfecScheme = fec_scheme;
    }

    /**
     * get fec scheme
     * @return fec scheme
     */
    public int getFecScheme() {
        return mfecScheme;
    }

    /**
     * set frequency value
     * @param freq
     */
    public void setFreq(int freq) {
        mFreq = freq;
    }

    /**
     * get frequency value
     * @return frequency
     */
    public int getFreq() {
        return mFreq;
    }

    /**
     * set a status flag if select api is called
     * @param status
     */
    public void setIsCalledSelect(int status) {
        mIsCalledSelect = status;
    }

    /**
     * get a status flag is select api is called
     * @return status
     */
    public int getIsCalledSelect() {
        return mIsCalledSelect;
    }

    /**
     * set channel id
     * @param id
     */
    public void setChannelID(int id) {
        mChannelID = id;
    }

    /**
     * get channel id
     * @return id
     */
    public int getChannelID() {
        return mChannelID;
    }

    /**
     * set service component type
     * @param type
     */
    public void setServiceComponentType(int type) {
        mXSCTy = type;
    }

    /**
     * get service component type
     * @return type
     */
    public int getServiceComponentType() {
        return mXSCTy;
    }

    /**
     * set sub channel size
     * @param size
     */
    public void setSubChannelSize(int size) {
        mSubChannelSize = size;
    }

    /**
     * get sub channel size
     * @return size
     */
    public int getSubChannelSize() {
        return mSubChannelSize;
    }

    /**
     * set nation information
     * @param nation_info
     */
    public void setNationInfo(int nation_info) {
        mNationInfo = nation_info;
    }

    /**
     * get nation information
     * @return nation information
     */
    public int getNationInfo() {
        return mNationInfo;
    }

    //////////////////////////////////////////////////////////////////////////////////

    /**
     * set DMB audio volume and sample frequency.
     *
     * @param volume
     * @param sampleFreq
     */
    public final void setAudio(int volume, int sampleFreq) {
        Audio audio = new Audio(volume,sampleFreq);
        native_setAudio(audio.volume, audio.sampleFreq);
    }

    private final native void native_setAudio(int volume, int sampleFreq);

    /**
     * set DMB video output
     * This method sets VideoDimension.rotate to the mirror option value.
     *                 
     * @param xpos  - x position of video display point
     * @param ypos  - y position of video display point
     * @param width  - width of video display
     * @param height - height of video display
     * @param mirrorOption - Set Mirror option
     * @param surfaceHolder
     */
    public final void setVideoDimension(int xpos, int ypos, int width, int height, int mirrorOption, SurfaceHolder surfaceHolder) {
        VideoDimension videoDimension = new VideoDimension(xpos, ypos, width, height, mirrorOption);
        // The mirror option is passed in the rotate slot of VideoDimension. A null surfaceHolder
        // throws before native code is called.
        native_setVideoDimension(videoDimension.xpos, videoDimension.ypos,
                                 videoDimension.width, videoDimension.height,
                                 videoDimension.rotate, surfaceHolder.getSurface());
    }

    private final native void native_setVideoDimension(int xpos, int ypos, int width, int height, int mirrorOption, Surface surface);

    /**
     * set DMB video quality
     *
     * @param brightness    - screen brightness
     * @param contrast      - screen contrast
     * @param saturation    - screen saturation
     * @param hue           - screen hue
     */
    public final void setVideoQuality(int brightness, int contrast, int saturation, int hue) {
        VideoQuality videoQuality = new VideoQuality(brightness, contrast, saturation, hue);
        native_setVideoQuality(videoQuality.brightness, videoQuality.contrast, videoQuality.saturation, videoQuality.hue);
    }

    private final native void native_setVideoQuality(int brightness, int contrast, int saturation, int hue);

        /**
         * set DMB video screen color setting
         *
         * @param level     - screen level
         * @param begin     - screen begin
         * @param width     - screen width
         * @param low_u     - screen low u
         * @param high_u    - screen high u
         * @param low_v     - screen low v
         * @param high_v    - screen high v
         */
        public final void setColor(int level, int begin, int width, int low_u, int high_u, int low_v, int high_v) {
                native_setColor(level, begin, width, low_u, high_u, low_v, high_v);
        }
        
    private final native void native_setColor(int level, int begin, int width, int low_u, int high_u, int low_v, int high_v);

    /**
     * start dmb screen capture
     *
     */
    public final void captureScreen() {
        Log.e(TAG, "captureScreen");
        // req 1 selects the capture path. The output always goes to a fixed file under external
        // storage, and contentId and dmbOffset are unused on this path.
        makeFileDescriptor(1,0,Environment.getExternalStorageDirectory().toString() + "/DMB/dmb.rgb",0L);
    }
    private final native void native_captureScreen();

    /**
     * start dmb screen capture.
     * @param fd. use makeFileDescriptor api()
     */
    public final void captureScreen(FileDescriptor fd) {
        Log.e(TAG, "captureScreen with fd");
        if(null == fd)
        {
            Log.e(TAG, "[Dmb.java] captureScreen fd is null");
        }
        else
        {
            Log.e(TAG, "[Dmb.java] captureScreen fd = " + fd);
        }

        // The descriptor reaches native code even when it is null; the null check above only logs.
        native_captureScreen_fd(fd);
    }


    private final native void native_captureScreen_fd(FileDescriptor fd);

    /**
     * start dmb record
     * @param contentId. set content Id
     * @param contentName     - content name
     * @param dmbOffset
     */
    public final int record(int contentId, String contentName, long dmbOffset) {
        Log.e(TAG, "record");
        // Recording is refused with -1 when no EventCallback was given to init, or after exit()
        // has cleared it.
        if(null == mEventCallback)
        {
            Log.e(TAG, "[Dmb.java] mEventCallback is null");
            return -1;
        }
        else
        {
            // req 0 selects the record path. contentName is used as the file path, and the result
            // comes from the descriptor overload of record.
            return makeFileDescriptor(0,contentId, contentName, dmbOffset);
        }
    }

    private final native int native_record(int contentId, String contentName, long dmbOffset);

    /**
     * start dmb record
     * @param contentId. set content Id
     * @param contentName     - content name
     * @param fd. use makeFileDescriptor api()
     */
    public final int record(int contentId, String contentName, FileDescriptor fd, long dmbOffset) {
        Log.e(TAG, "record with fd");
        // A null descriptor or a missing EventCallback returns -1 without calling into native
        // code.
        if(null == fd || null == mEventCallback)
        {
            Log.e(TAG, "[Dmb.java] record fd or mEventCallback is null");
            return -1;
        }
        else
        {
            Log.e(TAG, "[Dmb.java] record fd = " + fd);
            return native_record_fd(contentId, contentName, fd, dmbOffset);
        }
    }

    private final native int native_record_fd(int contentId, String contentName, FileDescriptor fd, long dmbOffset);

    /**
     * make FileDescriptor
     * @param req. 0:record, 1: captureScreen.
     * @param contentId. set content ID.
     * @param contentName. set content name. 
     */
    public final int makeFileDescriptor(int req, int contentId, String contentName, long dmbOffset) {
        FileOutputStream outputstream = null;
        FileDescriptor filedescriptor = null;
        // This stays -1 whenever the file cannot be created or opened, because both exceptions are
        // only logged.
        int ret = -1;

        try {
            Log.e(TAG, "[Dmb.java] FileDescriptor : " + contentName + " , req : " + req);
            File file = new File(contentName);
            if (!file.exists()){
                Log.e(TAG, "[Dmb.java] DMBFile.exists is false.");
                file.createNewFile();
            }

            // This is checked again because createNewFile can return false without throwing. In
            // that case no stream is opened and -1 is returned.
            if(file.exists()) {
                outputstream = new FileOutputStream(file);
                filedescriptor = outputstream.getFD();
                Log.e(TAG, "[Dmb.java] filedescriptor=" + filedescriptor);

                if(0 == req)
                {
                    // This calls the descriptor overload of record, which returns -1 when
                    // mEventCallback is null. Otherwise it returns the native result, and that
                    // value becomes this method's return value.
                    ret = record(contentId, contentName, filedescriptor, dmbOffset);
                }
                else
                {
                    // Capture has no result code, so once the file is open this path always
                    // returns 0.
                    captureScreen(filedescriptor);
                    ret = 0;
                }
            }
        }
        catch(FileNotFoundException e){
            Log.e(TAG, "[Dmb.java] FileDescriptor FileNotFoundException");
        }
        catch(IOException exception){
            Log.e(TAG, "[Dmb.java] FileDescriptor IOException");
        }
        finally{
            Log.e(TAG, "[Dmb.java] FileDescriptor finally outputstream = " + outputstream);
            Log.e(TAG, "[Dmb.java] FileDescriptor filedescriptor1 = " + filedescriptor);
            // The stream is closed here, after record or captureScreen has returned, so the
            // descriptor passed down is valid only while that call runs.
            if(outputstream != null)
            {

                try {
                    outputstream.close();
                    Log.e(TAG, "[Dmb.java] FileDescriptor filedescriptor2 = " + filedescriptor);
                } catch (IOException e) {
                    Log.e(TAG, "[Dmb.java] inputstream.IOException");
                }
               
            }
        }

        return ret;
    }


    /**
     * stop dmb record
     */
    public final void stopRecord() {
        native_stopRecord();
    }

    /**
     * cancel dmb record
     */
    public final void cancelRecord() {
        native_cancelRecord();
    }

    /**
     * get dmb record duration
     * @return record duration
     */
    public final native int getDuration();

    private final native void native_stopRecord();

    private final native void native_cancelRecord();

    /**
     * set DMB Bypass option
     *
     * @param opt
     */
    public final void setBypass(int opt) {
        native_setBypass(opt);
    }

    private final native void native_setBypass(int opt);

    /**
     * set DMB play mode
     *
     * @param mode
     */
    public final void setPlayMode(int mode) {
        native_setPlayMode(mode);
    }

    private final native void native_setPlayMode(int mode);

    /**
     * get EIT (event information table) data
     *
     * @param isAll
     */
    public final void data(int isAll, int ECC, DataCallback data_cb) {
        // The DataCallback must be set before native_data starts, so that the first data events
        // reach it.
        mDataCallback = data_cb;
        native_data(isAll, ECC);
    }

    private final native void native_data(int isAll, int ECC);

    private final native void native_init(int op_mode, int live_flag);

    private final native void native_init(int op_mode, int live_flag, int nation_info);

    private final native void native_setup(Object tdmb_this);

    private native final void native_exit();

    private native final void native_select();

    private native final void native_pause();

    private native final void native_resume();

    private native final void native_play();

    private native final void native_release();

    public interface SignalCallback {
        void onSignal(int percentage, Dmb tdmb);
    }

    public interface VideoCallback {
        void onVideo(int decodeMode, int err, Dmb tdmb);
    }

    public interface AudioCallback {
        void onAudio(int decodeMode, int err, Dmb tdmb);
    }

    public interface DataCallback {
        void onData(int decodeMode, int length, byte[] data, Dmb tdmb);
    }

    public interface EventCallback {
        void onEvent(int event, Dmb tdmb);
    }


    /*
     * dispatches events posted from native code to the registered callbacks
     */
    private class EventHandler extends Handler {
        /**
         * Holds the outer Dmb strongly, so queued messages keep it reachable until they are
         * handled.
         */
        private Dmb mDmb;

        public EventHandler(Dmb dmb, Looper looper) {
            super(looper);
            mDmb = dmb;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            case SIGNAL_CALLBACK:
                if (mSignalCallback != null)
                    mSignalCallback.onSignal(msg.arg1, mDmb);
                break;

            case VIDEO_CALLBACK:
                if (mVideoCallback != null) {
                    mVideoCallback.onVideo(msg.arg1, msg.arg2, mDmb);
                }
                break;

            case AUDIO_CALLBACK:
                if (mAudioCallback != null){
                    mAudioCallback.onAudio(msg.arg1, msg.arg2, mDmb);
                }
                break;

            case EVENT_CALLBACK:
                Log.e(TAG,"Event "+ msg.arg1);
                if (mEventCallback != null) {
                    mEventCallback.onEvent(msg.arg1, mDmb);
                }
                break;

            case DATA_CALLBACK:
                if (mDataCallback != null) {
                    // For data events, arg2 carries the length and obj must be a byte array.
                    mDataCallback.onData(msg.arg1, msg.arg2, (byte[]) msg.obj, mDmb);
                }
                break;


            default:
                // Unknown event ids are only logged.
                Log.e(TAG, "Unknown message type " + msg.what);
                return;
            }
        }
    }
}
