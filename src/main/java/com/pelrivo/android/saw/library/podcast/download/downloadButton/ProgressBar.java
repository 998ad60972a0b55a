/*
 * A ZProgressPieView adding nothing of its own; it has only the constructor used when inflating
 * from layout XML.
 */
package com.pelrivo.android.saw.library.podcast.download.downloadButton;

import android.content.Context;
import android.util.AttributeSet;

import com.pelrivo.android.saw.library.widget.ZProgressPieView;

/**
 * The download progress drawn as a pie.
 */
public class ProgressBar extends ZProgressPieView {

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
