/*
 * Static helpers that convert between Date objects and epoch milliseconds.
 */
package com.dorratra.util.datetime;

import java.util.Date;

/**
 * Converts between dates and their times in ms since 1970.
 */
public final class DateTimeLongConverter
{
	private DateTimeLongConverter()
	{
	}

	/**
	 * @return the date, or null for null
	 */
	public static Date longToDate(Long time)
	{
		return (time == null) ? null : new Date(time.longValue());
	}

	/**
	 * The date must not be null; only longToDate maps null through.
	 */
	public static long dateToLong(Date date)
	{
		return date.getTime();
	}
}
