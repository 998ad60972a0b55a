/*
 * Static helpers that turn second-based timestamps, calendars and DateProvider values into
 * German-locale display strings, and compare dates with the current moment. Each timestamp method
 * multiplies its seconds by 1000, formats with a new SimpleDateFormat per call, and on any
 * exception logs it and returns an empty string. Relative-day methods map an offset from today to
 * the words "Heute", "Morgen", "Übermorgen" or "Gestern", and otherwise fall back to a formatted
 * time or weekday. No state is kept between calls.
 */
package com.pelrivo.android.saw.library.util;

import datetime.DateProvider;

import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Date {

	/**
	 * Returns the calendar's day-of-year minus today's, so two days ahead within the same year
	 * gives 2 and yesterday gives -1; only the day-of-year field takes part, not the year.
	 */
	public static int compareDateWithToday(Calendar calendar){
		Calendar today = Calendar.getInstance();
		return calendar.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR);	
	}
	
	/**
	 * Returns the difference of the 12-hour HOUR fields; when that is below 1 (same hour or
	 * earlier), the minute difference is returned instead, e.g. same hour at minute 40 versus
	 * minute 15 gives 25.
	 */
	private static int compareTimeWithNow(Calendar calendar){
		Calendar now = Calendar.getInstance();
		int comparedHours = calendar.get(Calendar.HOUR) - now.get(Calendar.HOUR);
		if (comparedHours < 1){
			return calendar.get(Calendar.MINUTE) - now.get(Calendar.MINUTE);
		}
		return comparedHours;
	}
	
	/**
	 * Gives day, full German month name, year and 24-hour time; a null timestamp throws while
	 * unboxing, lands in the catch and yields an empty string.
	 */
	public static String getFormatedDateForBreakingNewsFromTimeStamp(Long timestamp){
		try {
			Calendar cal = Calendar.getInstance();
			// Timestamps arrive in seconds, while setTimeInMillis expects milliseconds.
			cal.setTimeInMillis(timestamp * 1000);
			java.util.Date date = cal.getTime();
			final SimpleDateFormat sdf = new SimpleDateFormat("dd. MMMM yyyy HH:mm", Locale.GERMANY);
			return sdf.format(date);
		} catch (Exception e) {
			Log.e("Date", "getFormatedDateForTrafficFromTimeStamp :", e);
			return "";
		}
	}
	
	/**
	 * Same as the breaking-news format but with a numeric month and " Uhr" appended after the
	 * time.
	 */
	public static String getFormatedDateForTrafficFromTimeStamp(Long timestamp){
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(timestamp * 1000);
			java.util.Date date = cal.getTime();
			final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY);
			return sdf.format(date) + " Uhr";
		} catch (Exception e) {
			Log.e("Date", "getFormatedDateForTrafficFromTimeStamp :", e);
			return "";
		}
	}

	public static String getFormatedDateFromTimeStamp_dd_MMMM_yyyy(Long timestamp) {
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(timestamp * 1000);
			java.util.Date date = cal.getTime();
			final SimpleDateFormat sdf = new SimpleDateFormat("dd. MMMM yyyy", Locale.GERMANY);
			return sdf.format(date);
		} catch (Exception e) {
			Log.e("Date", "getFormatedDateForTrafficFromTimeStamp :", e);
			return "";
		}
	}

	/**
	 * Integer.MAX_VALUE matches neither case in the two-argument version, so the input string
	 * comes back unchanged.
	 */
	public static String getFormatedTimeForPlayList(String date) {
		return getFormatedTimeForPlayList(date, Integer.MAX_VALUE);
	}

	/**
	 * A countdown of 0 gives "Gleich" and 1 gives "Jetzt"; any other value returns the given
	 * string as it is.
	 */
	public static String getFormatedTimeForPlayList(String date, int countdown) {
		switch (countdown) {
			case 0:
				return "Gleich";
			case 1:
				try {
					return "Jetzt";
				} catch (Exception e) {
					Log.e("Date", "an error :", e);
					return "";
				}
		}
		return date;
	}

	/**
	 * The string is parsed as seconds, and a non-numeric value makes Long.valueOf throw, giving an
	 * empty string; day offsets 0, 1 and 2 become words, and any other offset, including a
	 * negative one, shows the time as HH:mm.
	 */
	public static String getFormatedTimeFromTimeStamp(String date){
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(Long.valueOf(date) * 1000);
			final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.GERMANY);
			java.util.Date d = cal.getTime();
			int comparedDate = compareDateWithToday(cal);
			switch (comparedDate) {
			case 0:
				return "Heute";
			case 1:
				return "Morgen";
			case 2:
				return "Übermorgen";
			default:
				return sdf.format(d);
			}
		} catch (Exception e) {
			Log.e("Date", "an error :", e);
			return "";
		}		
		
	}

	public static String getFormattedTimeForPlaylistDaySwitcher(DateProvider date) {
        return date.format("dd. MMMM yyyy", Locale.GERMANY);
	}

	public static String getFormattedDayForPlaylistDaySwitcher(DateProvider date){
        // A match with now gives "Heute", a match with one day before gives "Gestern", and
        // anything else gives the full German weekday name from the "EEEE" pattern.
        if (date.equals(DateProvider.now())) {
            return "Heute";
        } else if (date.equals(DateProvider.now().minusDays(1))) {
            return "Gestern";
        }

        return date.format("EEEE", Locale.GERMANY);
	}

	public static String getFormattedDateForTracking(DateProvider day) {
		return day.format("dd-MM-yyyy", Locale.GERMANY);
	}

	/**
	 * The pattern comes from the caller; an invalid one makes SimpleDateFormat throw
	 * IllegalArgumentException, which ends in the catch with an empty string.
	 */
	public static String getFormattedDateFromTimeStamp(Long mills, String format) {
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(mills * 1000);
			java.util.Date d = cal.getTime();
			final SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.GERMANY);
			return sdf.format(d);
		} catch (Exception e) {
			Log.e("Date", "an error :", e);
			return "";
		}
	}

	/**
	 * Counts up one minute at a time into hours and minutes, then zero-pads both: 125 gives
	 * "02:05". Hours do not wrap at 24, so 1500 gives "25:00", and zero or a negative count gives
	 * "00:00".
	 */
	public static String getTime(int minuteCount) {
		int minuteOfDay, hourOfDay;
		hourOfDay = 0;
		minuteOfDay = 0;
		for (int i = 0; i < minuteCount; i++) {
			// Each loop step adds one minute; reaching 60 rolls over into the next hour.
			minuteOfDay += 1;
			if (minuteOfDay == 60) {
				minuteOfDay = 0;
				hourOfDay += 1;
			}
		}

		try {
			String time = "";
			if (hourOfDay < 10) {
				time += "0" + hourOfDay + ":";
			} else {
				time += hourOfDay + ":";
			}
			if (minuteOfDay < 10) {
				time += "0" + minuteOfDay;
			} else {
				time += minuteOfDay;
			}
			return time;
		} catch (Exception e) {
			Log.e("Date", "getTime :", e);
			return "";
		}
	}

	public static boolean isNight() {
		// Uses the 24-hour field, so night covers hours 23 and 0 through 4 in the device's local
		// time.
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		return (hour < 5) || (hour > 22);
	}

	public static boolean isSameDay(Calendar cal1, Calendar cal2) {
		// Null on either side counts as not the same day; otherwise era, year and day-of-year must
		// all match.
		if (cal1 == null || cal2 == null) {
			return false;
		} else {
			return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA)
					&& cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
					&& cal1.get(Calendar.DAY_OF_YEAR)
							== cal2.get(Calendar.DAY_OF_YEAR);
		}
	}

	public static boolean isToday(Calendar cal){
		// Uses the day-of-year difference from compareDateWithToday, so the year is not checked.
		return (compareDateWithToday(cal) == 0);
	}

	public static String getNowWithFormat(String stringFormat){
		Calendar calendar = Calendar.getInstance();
		// Unlike the other formatters this one uses the device's default locale, and an invalid
		// pattern throws out of the method.
		DateFormat newFormat = new SimpleDateFormat(stringFormat, Locale.getDefault());
		return newFormat.format(calendar.getTime());
	}	
}
