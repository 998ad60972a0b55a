/*
 * Converts dp to whole pixels by display density, rounding to nearest, and gets a Context's
 * LayoutInflater.
 */
package extensions

import android.content.Context
import android.view.LayoutInflater
import kotlin.math.roundToInt

fun Int.dpToPixel(context: Context): Int = (this * context.resources.displayMetrics.density).roundToInt()

fun Context.inflater(): LayoutInflater = LayoutInflater.from(this)
