/*
 * Holds an RGB colour and converts it to and from six-digit hex strings with an optional leading
 * #. parseHex does no format checking of its own, while isValidHex checks the format separately.
 * Equality and hashing compare all three channels.
 */
package color

class Color(private val red: Int, private val green: Int, private val blue: Int) {

    fun getBlue(): Int {
        return blue
    }

    fun getGreen(): Int {
        return green
    }

    fun getRed(): Int {
        return red
    }

    /**
     * Writes red, green, blue, the order parseHex reads them, so parseHex(c.toHex()) equals c.
     */
    fun toHex(): String {
        return "#" + toHexComponent(red) + toHexComponent(green) + toHexComponent(blue)
    }

    companion object {

        /**
         * Produces lowercase hex padded to two digits, e.g. 10 becomes 0a and 255 becomes ff.
         */
        private fun toHexComponent(value: Int): String {
            val expandHexToTwoCharacters = 2
            return value.toString(16).padStart(expandHexToTwoCharacters, '0')
        }

        /**
         * Removes at most one leading #.
         */
        private fun stripHash(hex: String): String {
            val charactersWithoutHash = 1
            return if (hex.startsWith('#')) {
                hex.substring(charactersWithoutHash)
            } else hex

        }

        private fun parseHexComponent(hex: String): Int {
            return Integer.parseInt(hex, 16)
        }

        /**
         * Reads the first three character pairs after an optional #, e.g. #1A2B3C gives 26, 43 and
         * 60. Characters past the sixth are ignored, fewer than six throw
         * StringIndexOutOfBoundsException, and non-hex digits throw NumberFormatException.
         */
        fun parseHex(hex: String): Color {
            val cleanHex = stripHash(hex)

            val redHex = cleanHex.substring(0, 2)
            val greenHex = cleanHex.substring(2, 4)
            val blueHex = cleanHex.substring(4, 6)

            return Color(parseHexComponent(redHex), parseHexComponent(greenHex), parseHexComponent(blueHex))
        }

        fun isValidHex(hex: String): Boolean {
            val validHexStringLength = 6
            val hexWithoutHash = stripHash(hex)

            // Accepts exactly six hex digits in either case after an optional #.
            return hexWithoutHash.length == validHexStringLength && hexWithoutHash.all { it in "0123456789abcdefABCDEF" }

        }

    }

    override fun toString(): String {
        return "Color(red=$red, green=$green, blue=$blue)"
    }
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is Color) {
            return false
        }
        if (this.blue != other.blue) return false
        if (this.green != other.green) return false
        if (this.red != other.red) return false
        return true
    }
    override fun hashCode(): Int {
        // Uses the 31-multiplier combination over the same three channels that equals compares, so
        // equal colours hash alike.
        var result = red
        result = 31 * result + green
        result = 31 * result + blue
        return result
    }
}
