package com.dorratra.util.datetime;

import static org.junit.Assert.assertEquals;

import java.text.DateFormat;
import java.util.Calendar;

import org.junit.Test;

public class DateParserTest
{
	@Test
	public void nowInAnyCaseGivesTheNowSentinel() throws DateFormatException
	{
		assertEquals(DateRangeParser.NOW.longValue(), DateParser.getInstance().parseTimestamp(" NoW ").getTime());
	}

	@Test
	public void isoAndLocaleShortFormsParse() throws DateFormatException
	{
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(1999, Calendar.MARCH, 31, 11, 30);
		assertEquals(c.getTime(), DateParser.getInstance().parseTimestamp("1999-03-31 11:30"));
		String shortForm = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(c.getTime());
		assertEquals(c.getTime(), DateParser.getInstance().parseTimestamp(shortForm));
	}

	@Test(expected = DateFormatException.class)
	public void outOfRangeMonthIsRefused() throws DateFormatException
	{
		DateParser.getInstance().parseTimestamp("1999-13-01");
	}

	@Test(expected = DateFormatException.class)
	public void trailingTextIsRefused() throws DateFormatException
	{
		DateParser.getInstance().parseTimestamp("1999-03-31 tomorrow");
	}
}
