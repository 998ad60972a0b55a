package date

import java.util.concurrent.TimeUnit

/** A point in time in epoch milliseconds; DateTime() is now. */
class DateTime(private val epochMillis: Long = System.currentTimeMillis()) {
    fun epochValue(): Long = epochMillis

    /**
     * Days are fixed 24-hour spans: addDays(1) adds 86,400,000 ms, with no regard to time-zone
     * changes.
     */
    fun addDays(days: Int) = DateTime(epochMillis + TimeUnit.DAYS.toMillis(days.toLong()))

    fun compareWith(other: DateTime): Int = epochMillis.compareTo(other.epochMillis)

    /** Whole days from other to this one. */
    fun diffInDays(other: DateTime): Int = TimeUnit.MILLISECONDS.toDays(epochMillis - other.epochMillis).toInt()
}
