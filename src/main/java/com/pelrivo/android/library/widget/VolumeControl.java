/*
 * Keeps the seek bar's progress equal to the music stream's volume index, from 0 to the stream's
 * maximum, in both directions: user drags write the index, and a content observer reads it back
 * whenever system settings change.
 */
package com.pelrivo.android.library.widget;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Volume slider of the music stream: dragging it sets the volume; between onActivityResume and
 * onActivityPause it follows volume changes made elsewhere (e.g. the hardware keys).
 */
public class VolumeControl extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    private final AudioManager audioManager;
    /**
     * new Handler() binds to the looper of the thread building the view, so onChange runs there
     * and may touch the bar.
     */
    private final ContentObserver volumeObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            showVolume();
        }
    };

    public VolumeControl(Context context) {
        this(context, null);
    }

    public VolumeControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        showVolume();
        setOnSeekBarChangeListener(this);
    }

    private void showVolume() {
        setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    public void onActivityResume() {
        showVolume();
        // Any change under Settings.System, including its descendants, re-reads the volume.
        getContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
    }

    public void onActivityPause() {
        getContext().getContentResolver().unregisterContentObserver(volumeObserver);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags are written back; setProgress from showVolume reports fromUser false, so no
        // loop forms. Flags 0 shows no system volume UI.
        if (fromUser) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
