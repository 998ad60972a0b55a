/*
 * Text view that loads a custom typeface from the app's assets when the typefacePath attribute is
 * set, with all other behaviour coming from EllipsizingTextView. A font that cannot be loaded is
 * logged, and the default typeface stays.
 */
package com.pelrivo.android.library.widget;

import text.StringUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.pelrivo.android.library.LibraryResources;
import com.pelrivo.android.library.util.Log;
import com.pelrivo.breakingpush.utils.EllipsizingTextView;

public class TextView extends EllipsizingTextView {

    private static final String TAG = TextView.class.getSimpleName();
    
    public TextView(Context context) {
        this(context, null);
    }

    public TextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        TypedArray typedArray = context.obtainStyledAttributes(attrs, LibraryResources.styleable.TextView);
        
        // getText gives null when the attribute is absent, so the String is built only when text
        // is present.
        CharSequence typefacePathCS = typedArray.getText(LibraryResources.styleable.TextView_typefacePath);
        String typefacePath = typefacePathCS == null ? null : typefacePathCS.toString();

        if (StringUtils.isNotEmpty(typefacePath))
        {
            Typeface typeface = null;
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), typefacePath);
            } catch (RuntimeException e) {
                // Asset missing or unreadable; the default typeface stays in place.
            }
            
            // The typeface stays null only when createFromAsset threw, so this branch marks a path
            // that could not be resolved.
            if (typeface != null) {
                setTypeface(typeface);
            } else {
                Log.w(TAG, "typeface with path '" + typefacePathCS + "' can not be resolved.");
            }
        }
    }
   
}
