/*
 * Checks that DateParser refuses a valid timestamp followed by extra text, throwing
 * DateFormatException.
 */
package com.dorratra.util.datetime;

import org.junit.Test;

public class DateParserTest
{
	@Test(expected = DateFormatException.class)
	public void trailingTextIsRefused() throws DateFormatException
	{
		DateParser.getInstance().parseTimestamp("1999-03-31 tomorrow");
	}
}
