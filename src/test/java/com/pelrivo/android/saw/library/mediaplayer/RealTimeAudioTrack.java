/*
 * Replaces Robolectric's AudioTrack output with one that plays in real time. played holds frames
 * from finished spans, and playingSince holds the nanoTime when playing began, or -1 while paused.
 * frames() adds the time elapsed since then, converted at the track's sample rate. The reported
 * head position is capped by that count.
 */
package com.pelrivo.android.saw.library.mediaplayer;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/** Robolectric's audio output takes what it is given at once; this one plays it in real time, as a device does. */
@Implements(AudioTrack.class)
public class RealTimeAudioTrack extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    private long played;
    private long playingSince = -1;

    private long frames() {
        // At 44100 Hz, 0.5 s of playing adds 500000000 × 44100 / 1000000000 = 22050 frames.
        return played + (playingSince < 0 ? 0 : (System.nanoTime() - playingSince) * track.getSampleRate() / 1000000000L);
    }

    @Implementation
    @Override
    protected void play() {
        super.play();
        playingSince = System.nanoTime();
    }

    @Implementation
    protected void native_pause() {
        // Adds the running span to played before clearing the clock, so a later play counts on
        // from there.
        played = frames();
        playingSince = -1;
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        played = 0;
        // A flush resets the count. A playing track restarts its clock now, while a paused one
        // stays at -1.
        playingSince = playingSince < 0 ? -1 : System.nanoTime();
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        // The minimum keeps the head from passing either the frames written or the real-time
        // count.
        return (int) Math.min(super.getPlaybackHeadPosition(), frames());
    }
}
