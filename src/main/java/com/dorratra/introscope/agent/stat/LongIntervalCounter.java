/*
 * Counts incidents per blame stack by recording a data point of 1 for each, then reports how many
 * were recorded in the interval.
 */
package com.dorratra.introscope.agent.stat;

import java.util.List;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.LongAverageGatherer;

/**
 * Each incident is a data point of its blame stack's gatherer; the interval's count is theirs
 * over all blame stacks.
 */
class LongIntervalCounter extends ADataAccumulator implements ILongIntervalCounterDataAccumulator
{
	LongIntervalCounter(AgentMetric metric, boolean shutOff)
	{
		super(metric, shutOff);
	}

	public void ILongIntervalCounterDataAccumulator_addSingleIncident()
	{
		ILongIntervalCounterDataAccumulator_addSingleIncident(BlameStackSnapshot.kEmptyBlameStackSnapshot);
	}

	public void ILongIntervalCounterDataAccumulator_addSingleIncident(BlameStackSnapshot snapshot)
	{
		// A shut-off counter skips the gatherer, so it never creates a blame-stack entry.
		if (!IDataAccumulator_isShutOff())
			((LongAverageGatherer) fGatherer.getGathererForBlameStackSnapshot(snapshot)).recordDataPoint(1);
	}

	synchronized void harvest(List<String> values)
	{
		// Element 1 is the count that the average classes divide by. Three incidents under any
		// stacks report "3", and the next interval starts from zero.
		values.add(String.valueOf(fGatherer.endIntervalWithSumAndCount()[1]));
	}
}
