// Stand-in for the Usercentrics consent SDK's themed views (the SDK is not served here): plain
// TextView/ImageView; the styling calls keep their names as the code calls them.
package com.usercentrics.sdk.ui.components

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.TextView
import theme.ConsentTheme

open class UCTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : TextView(context, attrs, defStyleAttr) {
    /** Title style: one ellipsized line when asked. */
    fun n(theme: ConsentTheme, shouldEllipsize: Boolean = false) {
        if (shouldEllipsize) {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
    }

    /** Body style: centred when asked. */
    fun j(theme: ConsentTheme, centreTitle: Boolean = false) {
        if (centreTitle) gravity = Gravity.CENTER_HORIZONTAL
    }

    /** The theme's tint as text colour. */
    fun k(theme: ConsentTheme) {
        theme.colors.tintColor?.let { setTextColor(it) }
    }
}

class UCImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ImageView(context, attrs) {
    /** The theme's tint over the image. */
    fun k(theme: ConsentTheme) {
        theme.colors.tintColor?.let { setColorFilter(it) }
    }
}
