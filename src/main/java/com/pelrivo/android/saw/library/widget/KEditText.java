/*
 * Makes an edit text whose typeface always comes from the EditText_editTextTypefacePath style
 * attribute, loaded from the app's assets. Each constructor stores the attribute set and then
 * calls setTypeface. Both setTypeface overloads swap the typeface they receive for a fresh load
 * through getStyleTypeFace, passing null on when no path is set or loading fails.
 */
package com.pelrivo.android.saw.library.widget;

import text.StringUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.pelrivo.android.library.util.Log;
import com.pelrivo.android.saw.library.R;

public class KEditText extends AppCompatEditText
{
    private static final String TAG = "KEditText";
    
    /**
     * Kept so that every later setTypeface call can re-read the layout's typeface path; it stays
     * null for views built with only a context.
     */
    private AttributeSet attrs;

    public KEditText(final Context context)
    {
        super(context);
        this.setTypeface(this.getStyleTypeFace());
    }
    
    public KEditText(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        this.attrs = attrs;
        // Runs after attrs is stored because the overriding setTypeface reads it; the argument
        // itself is ignored.
        this.setTypeface(this.getStyleTypeFace());
    }
    
    public KEditText(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        this.attrs = attrs;
        this.setTypeface(this.getStyleTypeFace());
    }
    
    // The requested typeface is ignored; the one from the style attributes is always used.
    @Override
    public void setTypeface(final Typeface tf)
    {
        super.setTypeface(this.getStyleTypeFace());
    }
    
    @Override
    public void setTypeface(final Typeface tf, final int style)
    {
        super.setTypeface(this.getStyleTypeFace(), style);
    }

    /**
     * Reads the path from the stored attrs and reloads the asset on every call. Returns null when
     * the path is missing, has no text, or the asset fails to load.
     */
    private Typeface getStyleTypeFace()
    {
        final TypedArray a = this.getContext().obtainStyledAttributes(this.attrs, R.styleable.EditText);
        final CharSequence typefacePath = a.getText(R.styleable.EditText_editTextTypefacePath);
    
        Typeface typeface = null;
        if(StringUtils.hasText(typefacePath == null ? null : typefacePath.toString()))
        {
            try
            {
                typeface = Typeface.createFromAsset(this.getContext().getAssets(), typefacePath.toString());
            }
            catch (RuntimeException e)
            {
                // Asset missing or unreadable; the warning below is logged.
            }
            if(typeface == null)
            {
                Log.w(TAG, "typeface with path '" + typefacePath + "' can not be resolved.");
            }
        }
        
        return typeface;
    }
}
