/*
 * Draws four bars whose heights are fractions of the view height. animateBars posts a frame
 * runnable that picks new random heights every 150 ms, redraws, and reposts itself. stopBars
 * removes the runnable and drops every bar back to the low level. The animating flag keeps a
 * second animateBars call from starting a second loop.
 */
package com.pelrivo.android.saw.library.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;
import java.util.Random;

/**
 * Equalizer bars of the player: they jump while a stream plays (animateBars) and lie low when it
 * stops (stopBars).
 */
public class ZEqualizerView extends View {

    private static final int BARS = 4;
    private static final long FRAME_MS = 150;
    /**
     * The minimum fraction of the height each bar keeps, both at rest and while animating.
     */
    private static final float LOW = 0.15f;

    private final float[] heights = new float[BARS];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    private boolean animating = false;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            // Heights fall in [0.15, 1): a random value of 0.5 gives 0.15 + 0.85 × 0.5 = 0.575 of
            // the height.
            for (int i = 0; i < BARS; i++) heights[i] = LOW + (1 - LOW) * random.nextFloat();
            invalidate();
            postDelayed(this, FRAME_MS);
        }
    };

    public ZEqualizerView(Context context) {
        this(context, null);
    }

    public ZEqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        Arrays.fill(heights, LOW);
    }

    public void animateBars() {
        if (animating) return;
        animating = true;
        // View.post runs the frame on the UI thread, the same thread where onDraw reads the
        // heights.
        post(frame);
    }

    public void stopBars() {
        animating = false;
        removeCallbacks(frame);
        Arrays.fill(heights, LOW);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Bars and gaps share the width equally: BARS bars with BARS - 1 gaps between them.
        float barWidth = getWidth() / (2f * BARS - 1);
        for (int i = 0; i < BARS; i++) {
            // Bar i starts after i bars and i gaps: with a width of 70, barWidth is 10 and bar 2
            // spans 40 to 50.
            float left = 2 * i * barWidth;
            // The top is measured from the bottom, so a height of 1 fills the view and LOW leaves
            // a short bar.
            canvas.drawRect(left, getHeight() * (1 - heights[i]), left + barWidth, getHeight(), paint);
        }
    }
}
