/*
 * Loads a typeface from assets, named by the TextView_typefacePath attribute, and applies it to
 * the text view once, at construction. The one- and two-argument constructors hand off to the
 * three-argument one with null attributes and a default style of 0.
 */
package com.pelrivo.android.saw.library.widget;

import text.StringUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.pelrivo.android.library.R;
import com.pelrivo.android.library.util.Log;
import com.pelrivo.android.library.widget.TextView;

public class KTextView extends TextView
{
    /**
     * Resolves to the simple name of the base TextView class, so warnings carry that name rather
     * than KTextView.
     */
    private static final String TAG = TextView.class.getSimpleName();

    /**
     * Create a new instance.
     */
    public KTextView(final Context context)
    {
        this(context, null);
    }

    /**
     * Create a new instance.
     */
    public KTextView(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    /**
     * Create a new instance.
     */
    public KTextView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextView);
        final CharSequence typefacePath = a.getText(R.styleable.TextView_typefacePath);
        
        // Loading is tried only for a non-null path that StringUtils.hasText accepts; otherwise
        // the inherited typeface stays.
        if(StringUtils.hasText(typefacePath == null ? null : typefacePath.toString()))
        {
            Typeface typeface = null;
            try
            {
                typeface = Typeface.createFromAsset(context.getAssets(), typefacePath.toString());
            }
            catch (RuntimeException e)
            {
                // Asset missing or unreadable; the warning below is logged.
            }
            // On failure the base class's typeface is kept and only a warning is logged. Later
            // setTypeface calls are not overridden here.
            if(typeface != null)
            {
                this.setTypeface(typeface);
            }
            else
            {
                Log.w(TAG, "typeface with path '" + typefacePath + "' can not be resolved.");
            }
        }
    }
}
