/*
 * Checks that ColorShader makes four shades from a hex colour and that lighten caps each channel
 * at 255. It also checks that Color rejects three-digit and non-hex strings, accepts uppercase
 * digits, and parses the channels.
 */
package color

import com.usercentrics.sdk.ui.color.UsercentricsShadedColor
import org.junit.Assert.assertEquals
import org.junit.Test

class ColorShaderTest {
    @Test
    fun shadesMixWithWhiteAndLightenCapsAt255() {
        // The first shade moves each channel 20% toward white: red 100 + 0.2·155 = 131 (0x83),
        // blue 50 + 0.2·205 = 91 (0x5a).
        assertEquals(UsercentricsShadedColor("#64c832", "#83d35a", "#e6f6de", "#fbfdfa"), ColorShader.toShadedColor("#64c832"))
        // 0.2 adds 51 to each channel. 200 becomes 251, 220 becomes 271 and is capped to 255, and
        // 0 becomes 51.
        assertEquals("#fbff33", ColorShader.lighten("#c8dc00", 0.2))
        assertEquals(false, Color.isValidHex("#abc"))
        assertEquals(false, Color.isValidHex("zzzzzz"))
        assertEquals(true, Color.isValidHex("#64C832"))
        assertEquals(0xc8, Color.parseHex("#64c832").getGreen())
    }
}
