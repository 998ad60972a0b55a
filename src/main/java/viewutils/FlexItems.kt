package viewutils

import android.view.View
import com.google.android.flexbox.FlexboxLayout

/** Lets a view added to a FlexboxLayout take the whole line, so the items after it wrap below. */
fun adjustFlexItem(view: View) {
    // The view must already carry FlexboxLayout.LayoutParams, or the cast throws.
    val params = view.layoutParams as FlexboxLayout.LayoutParams
    // 1f is 100% of the line.
    params.flexBasisPercent = 1f
    // Set again so the layout is redone with the change.
    view.layoutParams = params
}
