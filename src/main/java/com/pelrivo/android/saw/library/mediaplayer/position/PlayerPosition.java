package com.pelrivo.android.saw.library.mediaplayer.position;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelrivo.android.saw.library.mediaplayer.Player;

/**
 * Playing position of one seekable item, by its id, in seconds: counts up once a second while
 * started, up to the item's duration, and shows itself on a seek bar with the elapsed time on the
 * left and the duration on the right. Moving the seek bar seeks the player.
 */
public class PlayerPosition {

    /**
     * There is one instance per item id for the whole process, so a position outlives the views
     * showing it.
     */
    private static final SparseArray<PlayerPosition> positions = new SparseArray<>();

    /**
     * Ticks run on the main thread, which is the thread that may touch the seek bar and text
     * views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int max;
    private int position;
    private boolean running;
    private SeekBar seekBar;
    private TextView leftText;
    private TextView rightText;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // setPosition clamps to max, so the count stops at the duration, but the tick keeps
            // posting until stop().
            setPosition(position + 1);
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * context is not used. The same id always returns the same instance.
     */
    public static synchronized PlayerPosition with(Context context, int id) {
        PlayerPosition playerPosition = positions.get(id);
        if (playerPosition == null) {
            playerPosition = new PlayerPosition();
            positions.put(id, playerPosition);
        }
        return playerPosition;
    }

    public void setMax(int max) {
        this.max = max;
        showPosition();
    }

    public void setPosition(int position) {
        // The position is clamped to 0..max. With max 0 only the lower bound applies. With max
        // 300, 310 becomes 300 and -5 becomes 0.
        this.position = Math.max(0, max > 0 ? Math.min(position, max) : position);
        showPosition();
    }

    /**
     * @param seconds seconds to move, backwards when negative
     */
    public void seek(int seconds) {
        setPosition(position + seconds);
    }

    public void start() {
        // A second start must not post a second tick, or the count would rise twice per second.
        if (!running) {
            running = true;
            handler.postDelayed(tick, 1000);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    public void setSeekBar(SeekBar seekBar, TextView leftText, TextView rightText) {
        // one seek bar shows one item: the item shown before lets go of it
        for (int i = 0; i < positions.size(); i++) {
            if (positions.valueAt(i).seekBar == seekBar) {
                positions.valueAt(i).seekBar = null;
            }
        }
        this.seekBar = seekBar;
        this.leftText = leftText;
        this.rightText = rightText;
        // Seeks only when the user lets go of the thumb, not on every progress change.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                setPosition(bar.getProgress());
                // The progress is in seconds, like the position.
                Player.getInstance().seekTo(bar.getProgress());
            }
        });
        showPosition();
    }

    private void showPosition() {
        if (seekBar != null) {
            seekBar.setMax(max);
            seekBar.setProgress(position);
            leftText.setText(DateUtils.formatElapsedTime(position));
            rightText.setText(DateUtils.formatElapsedTime(max));
        }
    }
}
