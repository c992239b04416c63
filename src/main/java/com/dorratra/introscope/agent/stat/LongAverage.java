/*
 * Averages long data points per interval, filing each one under its blame stack. harvest pools all
 * stacks into one truncated average.
 */
package com.dorratra.introscope.agent.stat;

import java.util.List;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.LongAverageGatherer;

class LongAverage extends ADataAccumulator implements ILongAverageDataAccumulator
{
	LongAverage(AgentMetric metric, boolean shutOff)
	{
		// false asks the gatherer for long rather than int averages, unlike IntegerAverage.
		super(metric, shutOff, false);
	}

	public void ILongAggregatingDataAccumulator_recordDataPoint(long value)
	{
		ILongAggregatingDataAccumulator_recordDataPoint(value, BlameStackSnapshot.kEmptyBlameStackSnapshot);
	}

	public void ILongAggregatingDataAccumulator_recordDataPoint(long value, BlameStackSnapshot snapshot)
	{
		if (!IDataAccumulator_isShutOff())
			((LongAverageGatherer) fGatherer.getGathererForBlameStackSnapshot(snapshot)).recordDataPoint(value);
	}

	/**
	 * Reports the average over all blame stacks; an interval without data points reports nothing.
	 */
	synchronized void harvest(List<String> values)
	{
		long[] interval = fGatherer.endIntervalWithSumAndCount();
		// Points 1000 and 1001 give 2001 / 2, which is reported as "1000"; no points give no
		// value.
		if (interval[1] > 0)
			values.add(String.valueOf(interval[0] / interval[1]));
	}
}
