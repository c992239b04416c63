/*
 * Uses the int average type, so the gatherer accepts only slices of that type, and narrows the
 * long average to int with Java's narrowing cast.
 */
package com.dorratra.introscope.stat.gatherer;

/**
 * The average gatherer of int metrics.
 */
public class IntegerAverageGatherer extends LongAverageGatherer
{
	/** The type of int averages (durations) in timesliced values. */
	public static final int kIntegerAverageType = 1025;

	public IntegerAverageGatherer()
	{
		super(kIntegerAverageType);
	}

	public int getIntValue()
	{
		return (int) getLongValue();
	}
}
