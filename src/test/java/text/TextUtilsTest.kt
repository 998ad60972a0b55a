/*
 * Pins down Kotlin standard library string extensions at their bounds: clamping in take and
 * takeLast, an empty slice, null from getOrNull outside the indices, and the exceptions that
 * single and random throw.
 */
package text

import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class TextUtilsTest {
    @Test
    fun extensionsKeepToBoundsAndReportEmptyOrLongInput() {
        assertEquals("ab", "abc".take(2))
        assertEquals("abc", "abc".take(10))
        assertEquals("bc", "abc".takeLast(2))
        // 3..2 is an empty range, so slice returns an empty string instead of throwing.
        assertEquals("", "abc".slice(3..2))
        assertEquals("bc", "abc".slice(1..2))
        assertNull("abc".getOrNull(3))
        assertNull("abc".getOrNull(-1))
        assertEquals('a', "abc".first())
        assertEquals('x', "x".single())
        assertThrows(IllegalArgumentException::class.java) { "xy".single() }
        // The seeded Random keeps draws repeatable; an empty string has nothing to pick from.
        assertThrows(NoSuchElementException::class.java) { "".random(Random(1)) }
        // With one character, any seed must return that character.
        assertEquals('q', "q".random(Random(1)))
    }
}
