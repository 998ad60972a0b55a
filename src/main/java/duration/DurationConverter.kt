/*
 * Converts amounts between kotlin.time DurationUnits by delegating to
 * java.util.concurrent.TimeUnit, with a Double variant that keeps fractional results.
 */
package duration

import kotlin.time.DurationUnit
import kotlin.time.toTimeUnit

internal abstract class DurationConverter {
    internal companion object {
        @JvmStatic
        fun convertDouble(value: Double, sourceUnit: DurationUnit, targetUnit: DurationUnit): Double {
            // TimeUnit.convert truncates, so this is 0 when the source unit is smaller: seconds to
            // milliseconds gives 1000 and 2.5 becomes 2500.0, while milliseconds to seconds gives
            // 0 and falls to the division.
            val sourceInTargets = targetUnit.toTimeUnit().convert(1L, sourceUnit.toTimeUnit())
            if (sourceInTargets > 0L) {
                return value * sourceInTargets
            }
            // The source unit is smaller than the target unit, so divide by the target's size in source units
            return value / sourceUnit.toTimeUnit().convert(1L, targetUnit.toTimeUnit())
        }

        @JvmStatic
        fun convertLong(value: Long, sourceUnit: DurationUnit, targetUnit: DurationUnit): Long {
            // TimeUnit.convert truncates toward zero and clamps to Long.MIN_VALUE or
            // Long.MAX_VALUE on overflow, so 1500 ms to seconds gives 1.
            return targetUnit.toTimeUnit().convert(value, sourceUnit.toTimeUnit())
        }

        @JvmStatic
        fun convertTime(value: Long, sourceUnit: DurationUnit, targetUnit: DurationUnit): Long {
            return targetUnit.toTimeUnit().convert(value, sourceUnit.toTimeUnit())
        }
    }
}
