package com.pelrivo.android.library.util;

import text.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Provides basic methods for handling dates
 */
public class DateAndTimeHelper
{
	private static final String TAG = "DateAndTimeHelper";

	public static String formatGMT0Date(Date date)
	{
		// The output has no zone marker, so the text reads as GMT time only by convention.
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

		return sdf.format(date);
	}

	/**
	 * Delegates with the GMT zone. With millis false, the timestamp is read as seconds.
	 */
	public static String formatGMT0Timestamp(String timestampString, String displayFormat, boolean millis)
	{
		return formatTimestamp(timestampString, displayFormat, "GMT", millis);
	}

	public static String formatKonsoleDate(Date date)
	{
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));

		return sdf.format(date);
	}

	public static String formatKonsoleTimestamp(String timestampString, String displayFormat, boolean millis)
	{
		return formatTimestamp(timestampString, displayFormat, "Europe/Berlin", millis);
	}

	/**
	 * Seconds are turned into milliseconds by appending "000" to the text. For example, "1700"
	 * becomes 1700000 ms. A value that does not parse falls back to 0, the epoch.
	 */
	public static String formatTimestamp(String timestampString, String displayFormat, String timezone, boolean millis)
	{
		if (StringUtils.isEmpty(timestampString))
		{
			return "";
		}

		Long timestamp = 0L;

		try
		{
			if (millis)
			{
				timestamp = Long.valueOf(timestampString);
			}
			else
			{
				timestamp = Long.valueOf(timestampString + "000");
			}
		}
		catch (NumberFormatException nfe)
		{
			Log.w(TAG, "gut date with wrong timestamp: " + timestampString + " => fallback to 0");
		}

		SimpleDateFormat date = new SimpleDateFormat(displayFormat);
		date.setTimeZone(TimeZone.getTimeZone(timezone));

		return date.format(timestamp);
	}

	/**
	 * Tries to parse a date/time String in the format 'yyyy-MM-dd HH:mm:ss' in the default locale
	 *
	 * @param dateString the String to parse
	 * @return the Date represented by the String or null in case of failure
	 */
	public static Date parseDateWithCurrentLocale(String dateString)
	{
		// No time zone is set here, so the device's default zone applies.
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

		try
		{
			return sdf.parse(dateString);
		}
		catch (ParseException e)
		{
			Log.e(TAG, "can't parse '" + dateString + "' with 'yyyy-MM-dd HH:mm:ss'", e);
		}

		return null;
	}

	/**
	 * Tries to parse a date/time String in the format 'yyyy-MM-dd HH:mm:ss' in the GMT(0) locale
	 *
	 * @param dateString the String to parse
	 * @return the Date represented by the String or null in case of failure
	 */
	public static Date parseGMT0Date(String dateString)
	{
		// Counterpart of formatGMT0Date, and reads back that method's output.
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

		try
		{
			return sdf.parse(dateString);
		}
		catch (ParseException e)
		{
			Log.e(TAG, "can't parse '" + dateString + "' with 'yyyy-MM-dd HH:mm:ss'", e);
		}

		return null;
	}
}
