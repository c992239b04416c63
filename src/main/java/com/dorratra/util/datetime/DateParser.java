/*
 * Parses user-typed timestamps by trying fixed formats in order and returning the first that
 * consumes the whole text. One shared, stateless instance is handed out.
 */
package com.dorratra.util.datetime;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads a date and time typed by a user.
 */
public final class DateParser
{
	private static final String kNow = "now";
	private static final String[] kISOPatterns = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

	private static final DateParser kInstance = new DateParser();

	private DateParser()
	{
	}

	public static DateParser getInstance()
	{
		return kInstance;
	}

	/**
	 * Accepts "now" in any case (giving the DateRangeParser.NOW time), the default locale's short
	 * and medium date-time and date forms, and "yyyy-MM-dd[ HH:mm[:ss]]". The whole text must
	 * match; out-of-range fields such as a 13th month are refused.
	 */
	public Date parseTimestamp(String text) throws DateFormatException
	{
		String trimmed = text.trim();
		if (trimmed.equalsIgnoreCase(kNow))
		{
			return new Date(DateRangeParser.NOW.longValue());
		}
		// The formats are built on each call, in the default locale and time zone. They are tried
		// in this order, so the locale forms win over the ISO forms when both could match.
		DateFormat[] formats = {
			DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT),
			DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM),
			DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT),
			DateFormat.getDateInstance(DateFormat.SHORT),
			DateFormat.getDateInstance(DateFormat.MEDIUM),
			new SimpleDateFormat(kISOPatterns[0]),
			new SimpleDateFormat(kISOPatterns[1]),
			new SimpleDateFormat(kISOPatterns[2]) };
		for (int i = 0; i < formats.length; i++)
		{
			formats[i].setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = formats[i].parse(trimmed, position);
			// The position check refuses partial matches. A date followed by extra words parses,
			// but leaves the index short of the length, so the next format is tried.
			if (date != null && position.getIndex() == trimmed.length())
			{
				return date;
			}
		}
		throw new DateFormatException("'" + text + "' is not a date");
	}
}
