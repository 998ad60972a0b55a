/*
 * Maps unit designators to DurationUnits, either single ISO-8601 duration letters or short textual
 * names, throwing IllegalArgumentException for anything it does not know. It inherits
 * DurationConverter and adds only its own static companion functions.
 */
package duration

import kotlin.time.DurationUnit

internal abstract class DurationParser : DurationConverter() {
    internal companion object {
        @JvmStatic
        fun parseIsoUnit(unitChar: Char, isTime: Boolean): DurationUnit {
            // Outside the time part only 'D' is accepted, so in "P1DT30M" 'D' gives DAYS and, with
            // isTime true, 'M' gives MINUTES; matching is case-sensitive, so 'd' throws.
            if (!isTime) {
                if (unitChar != 'D') {
                    throw IllegalArgumentException("Invalid or unsupported duration ISO non-time unit: $unitChar")
                }
                return DurationUnit.DAYS
            }
            return when (unitChar) {
                'H' -> DurationUnit.HOURS
                'M' -> DurationUnit.MINUTES
                'S' -> DurationUnit.SECONDS
                else -> throw IllegalArgumentException("Invalid duration ISO time unit: $unitChar")
            }
        }

        @JvmStatic
        fun parseShortName(shortName: String): DurationUnit {
            // Matching is exact and case-sensitive, so "MS" or "min" throw instead of resolving.
            return when (shortName) {
                "ns" -> DurationUnit.NANOSECONDS
                "us" -> DurationUnit.MICROSECONDS
                "ms" -> DurationUnit.MILLISECONDS
                "s" -> DurationUnit.SECONDS
                "m" -> DurationUnit.MINUTES
                "h" -> DurationUnit.HOURS
                "d" -> DurationUnit.DAYS
                else -> throw IllegalArgumentException("Unknown duration unit short name: $shortName")
            }
        }
    }
}
