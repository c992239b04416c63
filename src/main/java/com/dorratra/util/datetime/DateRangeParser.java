/*
 * Holds shared date-range constants. NOW uses the largest long, so it compares after every other
 * time.
 */
package com.dorratra.util.datetime;

/**
 * Constants of date ranges.
 */
public final class DateRangeParser
{
	/**
	 * Time in ms that stands for "now", the moment a range is used rather than a fixed moment.
	 */
	public static final Long NOW = Long.valueOf(Long.MAX_VALUE);

	private DateRangeParser()
	{
	}
}
