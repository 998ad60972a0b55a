/*
 * Wraps an immutable Joda LocalDate: day arithmetic returns new instances, and equality and hash
 * follow the day alone. format renders the day's start in the default time zone through
 * SimpleDateFormat.
 */
package datetime;

import org.joda.time.LocalDate;

import java.util.Locale;

/**
 * A calendar day (Joda LocalDate): the playlist's days counted back from today, compared by day
 * and formatted with java.text patterns.
 */
public class DateProvider {

    /**
     * Fixed when the class loads, so after midnight it no longer equals now().
     */
    private static final DateProvider instance = new DateProvider(LocalDate.now());

    private final LocalDate day;

    private DateProvider(LocalDate day) {
        this.day = day;
    }

    public static DateProvider getInstance() {
        return instance;
    }

    public static DateProvider now() {
        return new DateProvider(LocalDate.now());
    }

    /**
     * @param daysAgo 0 for today, 1 for yesterday...
     */
    public DateProvider getDay(int daysAgo) {
        // Counts from today, not from this instance's day: getDay(1) is yesterday on any instance.
        return now().minusDays(daysAgo);
    }

    public DateProvider minusDays(int days) {
        return new DateProvider(day.minusDays(days));
    }

    public String format(String pattern) {
        return format(pattern, Locale.getDefault());
    }

    public String format(String pattern, Locale locale) {
        return new java.text.SimpleDateFormat(pattern, locale).format(day.toDate());
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof DateProvider && day.equals(((DateProvider) object).day);
    }

    @Override
    public int hashCode() {
        return day.hashCode();
    }

    @Override
    public String toString() {
        return day.toString();
    }
}
