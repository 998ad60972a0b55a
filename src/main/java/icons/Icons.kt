package icons

import android.content.Context
import android.graphics.drawable.Drawable
import com.pelrivo.android.saw.R

/** The status icons of the consent history. */
object Icons {
    /**
     * A new Drawable on each call, styled by the context's theme.
     */
    fun positiveIcon(context: Context): Drawable? = context.getDrawable(R.drawable.uc_ic_positive)

    fun negativeIcon(context: Context): Drawable? = context.getDrawable(R.drawable.uc_ic_negative)
}
