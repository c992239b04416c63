/*
 * Accumulates the sum, count, minimum and maximum of data points, from single recordings or
 * aggregate slices, all through the synchronized add. getLongValue divides sum by count.
 * endInterval stores that result before zeroing sum and count, so an interval with no data repeats
 * the stored value.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;
import com.dorratra.util.text.FormattedLocalizableMessage;

/**
 * Gathers the average of the data points of an interval. Until the next interval takes a data
 * point, its value is that of the last interval that took one.
 */
public class LongAverageGatherer implements IGatherer
{
	/** The type of long averages (durations) in timesliced values. */
	public static final int kLongAverageType = 1026;

	private final int fType;
	private long fSum;
	private long fCount;
	private long fMinimum;
	private long fMaximum;
	private long fLastValue;

	public LongAverageGatherer()
	{
		this(kLongAverageType);
	}

	protected LongAverageGatherer(int type)
	{
		fType = type;
	}

	public synchronized void IGatherer_reinitialize()
	{
		fSum = 0;
		fCount = 0;
		fLastValue = 0;
	}

	public void IGatherer_acceptAggregateTimeslicedValue(LongTimeslicedValue value) throws IncompatibleTypesException
	{
		// A slice of another type is refused before any state changes.
		if (value.getType() != fType)
			throw new IncompatibleTypesException(new FormattedLocalizableMessage("Metric_Incompatible_Types", // $NON-NLS-1$
				String.valueOf(value.getType()), String.valueOf(fType)));
		if (!value.isAbsent())
			add(value.getValue() * value.getDataPointCount(), value.getDataPointCount(), value.getMinimum(), value.getMaximum());
	}

	public void recordDataPoint(long value)
	{
		add(value, 1, value, value);
	}

	private synchronized void add(long sum, long count, long minimum, long maximum)
	{
		// A count of zero or less adds nothing and leaves minimum and maximum untouched.
		if (count <= 0)
			return;
		// The first contribution of an interval sets minimum and maximum outright instead of
		// comparing with older values.
		fMinimum = (fCount == 0) ? minimum : Math.min(fMinimum, minimum);
		fMaximum = (fCount == 0) ? maximum : Math.max(fMaximum, maximum);
		fSum += sum;
		fCount += count;
	}

	/**
	 * The average of this interval, or the last one's if this has no data point yet.
	 */
	public synchronized long getLongValue()
	{
		// Integer division truncates: a sum of 7 over 2 points gives 3.
		return (fCount == 0) ? fLastValue : fSum / fCount;
	}

	public synchronized long getDataPointCount()
	{
		return fCount;
	}

	synchronized long getSum()
	{
		return fSum;
	}

	/**
	 * Ends the interval: its value is kept and the next starts empty.
	 */
	public synchronized void endInterval()
	{
		fLastValue = getLongValue();
		fSum = 0;
		fCount = 0;
	}
}
