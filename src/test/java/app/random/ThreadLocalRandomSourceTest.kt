/*
 * Checks over 200 draws that each draw stays in range: 3 mask bits give 0..7, a bound of 5 gives
 * 0..4, and the range -2 to 2 excludes its upper end. A mask of zero bits gives 0.
 */
package app.random

import org.junit.Assert.assertTrue
import org.junit.Test

class ThreadLocalRandomSourceTest {
    @Test
    fun drawsStayInTheirRanges() {
        val source = ThreadLocalRandomSource()
        repeat(200) {
            assertTrue(source.nextMaskedInt(3) in 0..7)
            assertTrue(source.nextBoundedInt(5) in 0..4)
            assertTrue(source.nextIntInRange(-2, 2) in -2..1)
        }
        assertTrue(source.nextMaskedInt(0) == 0)
    }
}
