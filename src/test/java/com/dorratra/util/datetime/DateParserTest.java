package com.dorratra.util.datetime;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DateParserTest
{
	@Test
	public void nowInAnyCaseGivesTheNowSentinel() throws DateFormatException
	{
		assertEquals(DateRangeParser.NOW.longValue(), DateParser.getInstance().parseTimestamp(" NoW ").getTime());
	}

	@Test(expected = DateFormatException.class)
	public void trailingTextIsRefused() throws DateFormatException
	{
		DateParser.getInstance().parseTimestamp("1999-03-31 tomorrow");
	}
}
