/*
 * Checks DurationConverter's double and long conversions and DurationParser's lookups of ISO
 * letters and short unit names, including inputs they reject.
 */
package duration

import kotlin.time.DurationUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DurationConverterTest {
    @Test
    fun convertsBetweenUnitsAndParsesUnitNames() {
        assertEquals(90.0, DurationConverter.convertDouble(1.5, DurationUnit.HOURS, DurationUnit.MINUTES), 0.0)
        assertEquals(1.5, DurationConverter.convertDouble(1500.0, DurationUnit.MILLISECONDS, DurationUnit.SECONDS), 0.0)
        // The long form truncates: 1999 ms gives 1 s, not 2.
        assertEquals(1L, DurationConverter.convertLong(1999, DurationUnit.MILLISECONDS, DurationUnit.SECONDS))
        assertEquals(DurationUnit.MINUTES, DurationParser.parseIsoUnit('M', true))
        assertEquals(DurationUnit.DAYS, DurationParser.parseIsoUnit('D', false))
        // The same letter 'M' that gave minutes with true is rejected when the flag is false.
        assertThrows(IllegalArgumentException::class.java) { DurationParser.parseIsoUnit('M', false) }
        assertEquals(DurationUnit.MICROSECONDS, DurationParser.parseShortName("us"))
        // The uppercase "MS" is rejected.
        assertThrows(IllegalArgumentException::class.java) { DurationParser.parseShortName("MS") }
    }
}
