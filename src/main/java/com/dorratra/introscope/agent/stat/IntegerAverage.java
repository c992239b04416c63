/*
 * Averages int data points per interval, filing each one under its blame stack in a gatherer built
 * for int values. harvest pools all stacks and emits one truncated average.
 */
package com.dorratra.introscope.agent.stat;

import java.util.List;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.LongAverageGatherer;

class IntegerAverage extends ADataAccumulator implements IIntegerAverageDataAccumulator
{
	IntegerAverage(AgentMetric metric, boolean shutOff)
	{
		super(metric, shutOff, true);
	}

	public void IIntegerAggregatingDataAccumulator_recordDataPoint(int value)
	{
		IIntegerAggregatingDataAccumulator_recordDataPoint(value, BlameStackSnapshot.kEmptyBlameStackSnapshot);
	}

	public void IIntegerAggregatingDataAccumulator_recordDataPoint(int value, BlameStackSnapshot snapshot)
	{
		// A shut-off average leaves the gatherer untouched, so its harvest adds nothing.
		if (!IDataAccumulator_isShutOff())
			((LongAverageGatherer) fGatherer.getGathererForBlameStackSnapshot(snapshot)).recordDataPoint(value);
	}

	/**
	 * Reports the average over all blame stacks; an interval without data points reports nothing.
	 */
	synchronized void harvest(List<String> values)
	{
		long[] interval = fGatherer.endIntervalWithSumAndCount();
		// Integer division truncates: points 7, 8 and 8 give 23 / 3, which is reported as "7".
		if (interval[1] > 0)
			values.add(String.valueOf(interval[0] / interval[1]));
	}
}
