package androidx.percentlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/*
 * Stand-in for androidx.percentlayout (not served): a RelativeLayout, with the constructors its
 * subclasses call; no layout here sizes children by percent.
 */
public class PercentRelativeLayout extends RelativeLayout {

    /**
     * No constructor taking only a Context, unlike androidx.
     */
    public PercentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
