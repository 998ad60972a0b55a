/*
 * Keeps all zoom and pan in one Matrix shown through the MATRIX scale type. Pinch gestures post a
 * scale about the fingers' focus point, and single-finger moves post a translation. The scale
 * field tracks the accumulated zoom so every pinch can be clamped.
 */
package com.pelrivo.android.saw.library.util;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView the user zooms by pinching (1x to 4x) and moves by dragging.
 */
public class TouchImageView extends ImageView {

    private final Matrix imageMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float scale = 1f;
    private float lastX, lastY;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without MATRIX, the other scale types would ignore the matrix set by setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is chosen so that scale times factor lands in [1, 4]. At scale 3.5, a
                // gesture factor of 1.5 gives min(4, 5.25) = 4, so the applied factor is 4 / 3.5 ≈
                // 1.14.
                float factor = Math.max(1f, Math.min(4f, scale * detector.getScaleFactor())) / scale;
                scale *= factor;
                imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(imageMatrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Panning happens only with one pointer and no pinch under way, so zooming and dragging
        // never both move the image in one event.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
            imageMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            setImageMatrix(imageMatrix);
        }
        // The last position is stored on every event, including DOWN, so the first MOVE of a drag
        // moves by the distance since the touch went down.
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
