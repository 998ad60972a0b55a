/*
 * Tints a progress bar's indeterminate drawable with the theme's tint color using SRC_IN. Nothing
 * changes when the theme has no tint color or the bar has no indeterminate drawable.
 */
package consent.ui

import theme.ConsentTheme
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.widget.ProgressBar

internal abstract class ProgressBarThemer {
    companion object {
        /**
         * Exposes the extension as a static method for Java callers.
         */
        @JvmStatic
        fun ProgressBar.applyThemeTint(theme: ConsentTheme) {
            theme.colors.tintColor?.let { tintColor ->
                indeterminateDrawable?.colorFilter = PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
            }
        }
    }
}
