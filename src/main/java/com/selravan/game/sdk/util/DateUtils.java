/*
 * Parses dates in the server's "yyyy-MM-dd HH:mm:ss" UTC form and checks the current time against
 * a window. Parsing helpers return null instead of throwing.
 */
package com.selravan.game.sdk.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils
{
	private static final String DEFAULT_SERVER_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String SERVER_UTC_TIME_ZONE = "UTC";

	/**
	 * Formats then parses in the same zone, so the result is now with milliseconds dropped.
	 * Example: 12:00:05.789 becomes 12:00:05.000.
	 */
	public static Date getCurrentDateTimeUtc()
	{
		Date date = new Date();
		DateFormat dateFormat = new SimpleDateFormat(DEFAULT_SERVER_DATE_TIME_FORMAT);
		dateFormat.setTimeZone(TimeZone.getTimeZone(SERVER_UTC_TIME_ZONE));
		String dateString = dateFormat.format(date);
		try
		{
			return dateFormat.parse(dateString);
		}
		catch(Exception e) { }
		// Only reached if parsing fails, and this fallback keeps its milliseconds.
		return new Date();
	}

	/**
	 * Returns null for an empty input, as defined by SelravanUtil.isEmpty, or for a string that does
	 * not parse in the given format.
	 */
	public static Date getDate(String dateString, String dateFormatString, String timeZone)
	{
		if (SelravanUtil.isEmpty(dateString))
			return null;
		// A new SimpleDateFormat is made on each call because that class is not thread-safe to
		// share. An unknown timeZone ID gives GMT.
		DateFormat dateFormat = new SimpleDateFormat(dateFormatString);
		dateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
		try
		{
			return dateFormat.parse(dateString);
		}
		catch (Exception e)
		{
		}
		return null;
	}

	public static Date getDateTimeUtc(String dateString)
	{
		return getDate(dateString, DEFAULT_SERVER_DATE_TIME_FORMAT, SERVER_UTC_TIME_ZONE);
	}

	/**
	 * Both ends are inclusive and use the truncated current time. Example: with an end of 11:00:00
	 * and a now of 11:00:00.600, the now counts as 11:00:00, so the result is true.
	 */
	public static boolean matchTimeOfToday(Date startTime, Date endTime)
	{
		if (startTime == null || endTime == null)
		{
			return false;
		}
		Date currentTime = getCurrentDateTimeUtc();
		// Compares instants only; the calendar day plays no part.
		return startTime.getTime() <= currentTime.getTime() && endTime.getTime() >= currentTime.getTime();
	}
}
