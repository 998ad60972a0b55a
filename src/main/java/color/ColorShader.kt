/*
 * Derives lighter tints of a hex colour by blending it toward white, for building a shaded colour
 * set.
 */
package color

import com.usercentrics.sdk.ui.color.UsercentricsShadedColor

object ColorShader {

    private val WHITE = Color(255, 255, 255)

    private fun mix(baseColor: Color, factor: Double): String {
        // The expression reduces to factor itself, so each channel is floor(base × factor + 255 ×
        // (1 − factor)), e.g. red 0 at factor 0.16 gives floor(214.2) = 214.
        val multiply = (1 * 2 * factor - 1 + 1) / 2
        val multiplyInverter = 1 - multiply

        val red = Math.floor(baseColor.getRed() * multiply + WHITE.getRed() * multiplyInverter)
        val blue = Math.floor(baseColor.getBlue() * multiply + WHITE.getBlue() * multiplyInverter)
        val green = Math.floor(baseColor.getGreen() * multiply + WHITE.getGreen() * multiplyInverter)

        val mixedColor = Color(red.toInt(), green.toInt(), blue.toInt())

        return mixedColor.toHex()
    }

    fun toShadedColor(baseHexColor: String): UsercentricsShadedColor {
        val baseColor = Color.parseHex(baseHexColor)
        val lighter = 0.8
        val light = 0.16
        val lightest = 0.02

        // Returns the base re-encoded as lowercase #rrggbb, followed by tints that keep 80%, 16%
        // and 2% of the base, each one closer to white.
        return UsercentricsShadedColor(
            baseColor.toHex(),
            mix(baseColor, lighter),
            mix(baseColor, light),
            mix(baseColor, lightest)

        )
    }

    fun lighten(baseHexColor: String, factor: Double): String {
        val baseColor = Color.parseHex(baseHexColor)
        val maxColorValue = 255.0

        // Adds factor × 255 to each channel, capped at 255, e.g. channel 100 at factor 0.1 gives
        // 125.5, which toInt truncates to 125.
        val red = Math.min(maxColorValue, baseColor.getRed() + factor * maxColorValue)
        val green = Math.min(maxColorValue, baseColor.getGreen() + factor * maxColorValue)
        val blue = Math.min(maxColorValue, baseColor.getBlue() + factor * maxColorValue)

        return Color(red.toInt(), green.toInt(), blue.toInt()).toHex()
    }

}
