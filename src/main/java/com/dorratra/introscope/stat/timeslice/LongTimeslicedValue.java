/*
 * Immutable record of one slice's aggregate for one metric type and blame snapshot, with every
 * field set once by the constructor. Gatherers read it, check its type, skip it when absent and
 * weight its value by the data point count.
 */
package com.dorratra.introscope.stat.timeslice;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

/**
 * What a metric of one type took in one time slice under one blame stack: how many data points,
 * their aggregate value, smallest and largest. An absent value stands for a slice without data.
 */
public final class LongTimeslicedValue
{
	private final int fType;
	private final long fStartTime;
	private final BlameStackSnapshot fSnapshot;
	private final long fDataPointCount;
	private final boolean fAbsent;
	private final long fValue;
	private final long fMinimum;
	private final long fMaximum;

	public LongTimeslicedValue(int type, long startTime, long endTime, BlameStackSnapshot snapshot, long dataPointCount,
		boolean absent, long value, long minimum, long maximum)
	{
		fType = type;
		fStartTime = startTime;
		// A null snapshot is allowed; BlameHandlingGatherer files it under the empty snapshot.
		fSnapshot = snapshot;
		fDataPointCount = dataPointCount;
		fAbsent = absent;
		fValue = value;
		fMinimum = minimum;
		fMaximum = maximum;
	}

	public int getType()
	{
		return fType;
	}

	public long getStartTime()
	{
		return fStartTime;
	}

	public BlameStackSnapshot getBlameStackSnapshot()
	{
		return fSnapshot;
	}

	public long getDataPointCount()
	{
		return fDataPointCount;
	}

	public boolean isAbsent()
	{
		return fAbsent;
	}

	public long getValue()
	{
		return fValue;
	}

	public long getMinimum()
	{
		return fMinimum;
	}

	public long getMaximum()
	{
		return fMaximum;
	}
}
