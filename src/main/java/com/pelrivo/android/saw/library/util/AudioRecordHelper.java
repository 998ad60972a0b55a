/*
 * Records microphone audio to a file and plays it back with MediaRecorder and MediaPlayer. It
 * keeps a single AudioState and tells the registered listeners when a recording or playback starts
 * or stops. The file path is a static field that every constructor call overwrites, so all
 * instances share the latest path. Recording start and stop are synchronized on one lock, while
 * playback is not. A playback completion and a recorder error end in stopPlaying and
 * stopRecording.
 */
package com.pelrivo.android.saw.library.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AudioRecordHelper implements MediaPlayer.OnCompletionListener, MediaRecorder.OnErrorListener {

    public static final String DateFormat = "yyyyMMddHHmmss";
    private static final String TAG = AudioRecordHelper.class.getSimpleName();
    /**
     * Static, so it is shared by all instances. Set to null after a successful deleteFile, after
     * which both start methods do nothing.
     */
    private static String mFileName = null;
    private final Object synchronizedRecord = new Object();
    private static final String FileExtension = ".mpg4";

    List<AudioRecordListener> listeners = new ArrayList<>();

    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;

    private AudioState mAudioState = AudioState.None;

    /**
     * -1 means not running. duration stays -1 until the first recording has stopped.
     */
    private long playerStartTime = -1;
    private long recoderStartTime = -1;
    private long duration = -1;

    public AudioRecordHelper(String audioFileName) {
        mFileName = audioFileName;
    }

    /**
     * The name is the optional prefix plus "_" and the 14-digit timestamp. createTempFile adds
     * unique characters and ".mpg4" to it, inside audioDirName under the app's external files
     * directory. Returns null if the file cannot be created.
     */
    public static File createAudioFileName(Context context, String audioDirName, String prefix) {

        // Create an audio file name
        String timeStamp = new SimpleDateFormat(DateFormat).format(new Date());
        if((prefix != null) && (!prefix.isEmpty())){
            timeStamp = prefix + "_" + timeStamp;
        }

        File audioDir = getAudioDir(context,audioDirName);
        if(audioDir!=null){
            if(!audioDir.exists()){
                audioDir.mkdirs();
            }
            File audio = null;
            try {
                audio = File.createTempFile(timeStamp, FileExtension, audioDir);
                Log.d(TAG,"use audio file: " + audio.getAbsolutePath());
            }catch (Exception ex){
                Log.i(TAG,"cannot create temp file in: " + audioDir + "/" + timeStamp);
            }
            return audio;
        }
        return null;
    }

    private static File getAudioDir(Context context, String audioDirName) {
        return new File(context.getExternalFilesDir(null), audioDirName);
    }

    /**
     * Whole seconds only, with no minutes: 65000 ms gives "65 Sek", and a negative time gives "00
     * Sek".
     */
    public static String getFormattedTime(long time) {
        if (time < 0) {
            return "00 Sek";
        } else {
            return String.format("%02d Sek", TimeUnit.MILLISECONDS.toSeconds(time));
        }
    }

    private void playerStopped() {
        playerStartTime = -1;
        mAudioState = AudioState.None;
        for (AudioRecordListener l : listeners) {
            l.onPlayerStopped();
        }
    }

    public void addListener(AudioRecordListener l) {
        listeners.add(l);
    }

    /**
     * Deletes only while idle; during recording or playback it returns false and leaves the file
     * alone.
     */
    public boolean deleteFile() {
        if (mAudioState == AudioState.None) {
            File f = new File(mFileName);
            boolean isDeleted = f.delete();
            if (isDeleted) {
                mFileName = null;
            }
            return isDeleted;
        }
        return false;
    }

    public long getAudioDuration() {
        return duration;
    }

    public AudioState getAudioState() {
        return mAudioState;
    }

    public String getFileName() {
        return mFileName;
    }

    public long getPlayingTime() {
        if (playerStartTime == -1) {
            return -1;
        }
        return System.currentTimeMillis() - playerStartTime;
    }

    public long getRecordingTime() {
        if (recoderStartTime == -1) {
            return -1;
        }
        return System.currentTimeMillis() - recoderStartTime;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        stopPlaying();
    }

    @Override
    public void onError(MediaRecorder mediaRecorder, int what, int extra) {
        stopRecording();
    }

    public void removeListener(AudioRecordListener l) {
        listeners.remove(l);
    }

    /**
     * An earlier player is released first. If prepare fails, the state and listeners stay
     * unchanged.
     */
    public void startPlaying() {
        if (mFileName != null) {
            if (mPlayer != null) {
                mPlayer.release();
            }
            mPlayer = new MediaPlayer();
            mPlayer.setOnCompletionListener(this);

            try {
                mPlayer.setDataSource(mFileName);
                // If prepare fails, the player is released and playing does not start.
                mPlayer.prepare();
            } catch (IOException e) {
                Log.e(TAG, "prepare() failed");
                mPlayer.release();
                mPlayer = null;
                return;
            }
            mPlayer.setOnCompletionListener(this);
            mPlayer.start();
            playerStartTime = System.currentTimeMillis();
            mAudioState = AudioState.Playing;
            for (AudioRecordListener l : listeners) {
                l.onPlayerStarted();
            }
        }
    }

    /**
     * Records AAC at 96 kbit/s and 44.1 kHz into an MPEG-4 container. If prepare fails, only a log
     * line follows, and the state stays as it was.
     */
    public void startRecording() {

        synchronized (synchronizedRecord) {
            Log.d(TAG, "startRecording() - start");

            if(mFileName!=null) {
                mRecorder = new MediaRecorder();
                mRecorder.setOnErrorListener(this);
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mRecorder.setAudioEncodingBitRate(96000);
                mRecorder.setAudioSamplingRate(44100);
                mRecorder.setOutputFile(mFileName);

                try {
                    mRecorder.prepare();
                    mRecorder.start();
                    recoderStartTime = System.currentTimeMillis();
                    mAudioState = AudioState.Recording;
                    for (AudioRecordListener l : listeners) {
                        l.onRecorderStarted();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "prepare() failed");
                }
                Log.d(TAG, "startRecording() - end");
            }else{
                Log.d(TAG,"filename no set");
            }
        }
    }

    public void stopPlaying() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            playerStopped();
        }
    }

    /**
     * An exception from stop is caught, so the recorder is still released, the state reset and the
     * listeners told. duration is the time from start to here in milliseconds.
     */
    public void stopRecording() {

        synchronized (synchronizedRecord) {
            Log.d(TAG, "stopRecording() - start");


            if (mRecorder != null) {

                try {
                    mRecorder.stop();
                } catch (Exception ex) {
                    Log.d(TAG, "mRecorder.stop() - error");
                    ex.printStackTrace();
                }

                long end = System.currentTimeMillis();
                mRecorder.release();
                mRecorder = null;
                mAudioState = AudioState.None;
                duration = end - recoderStartTime;
                recoderStartTime = -1;
                for (AudioRecordListener l : listeners) {
                    l.onRecorderStopped();
                }
                Log.d(TAG, "stopRecording() - end");
            } else {
                Log.d(TAG, "recorder is not instantiated");
            }
        }
    }

    public enum AudioState {None, Recording, Playing}
}
