/*
 * Draws a progress pie: a thin grey ring around the whole view and, on top of it, a black wedge
 * swept clockwise from twelve o'clock in proportion to progress over max. Each setter stores its
 * value and invalidates, so onDraw repaints from the fields.
 */
package com.pelrivo.android.saw.library.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A pie showing progress out of max: the done part filled, the rest as a ring.
 */
public class ZProgressPieView extends View {

    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int max = 100;
    private int progress;

    public ZProgressPieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressPaint.setColor(Color.rgb(0, 0, 0));
        trackPaint.setColor(Color.rgb(204, 204, 204));
        trackPaint.setStyle(Paint.Style.STROKE);
        // The stroke is 2 dp in pixels, e.g. 4 px at density 2. onDraw also uses this width as the
        // inset, so the ring stays inside the view.
        trackPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = trackPaint.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(bounds, trackPaint);
        if (max > 0) {
            // Progress is capped at max, so the sweep never passes a full circle; e.g. 25 of 100
            // sweeps 90 degrees. useCenter closes the arc to the centre to make a wedge, and the
            // max > 0 guard avoids dividing by zero.
            canvas.drawArc(bounds, -90, 360f * Math.min(progress, max) / max, true, progressPaint);
        }
    }
}
