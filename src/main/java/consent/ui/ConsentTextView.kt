/*
 * Text view that applies start and top padding from dimension resources at construction, shows a
 * model's text through bind, and passes a theme to the inherited k.
 */
package consent.ui

import theme.ConsentTheme
import android.content.Context
import android.util.AttributeSet
import app.ui.sections.ConsentModel
import com.usercentrics.sdk.ui.components.UCTextView
import styles.Dimens

internal class ConsentTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : UCTextView(context, attrs, defStyleAttr) {

    init {
        // getDimension yields pixels as a float and toInt truncates, e.g. 16.5 becomes 16. End and
        // bottom padding are set to zero.
        val paddingStart = context.resources.getDimension(Dimens.paddingStart).toInt()
        val paddingTop = context.resources.getDimension(Dimens.paddingTop).toInt()
        setPaddingRelative(paddingStart, paddingTop, 0, 0)
    }

    fun bind(model: ConsentModel) {
        text = model.text
    }

    fun applyTheme(theme: ConsentTheme) {
        k(theme)
    }
}
