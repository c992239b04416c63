/*
 * Base for every accumulator the factory creates. It holds the metric, a shut-off flag fixed at
 * construction, and a blame-aware gatherer that subclasses feed and read at harvest. Subclasses
 * check the flag before recording, so a shut-off accumulator leaves its gatherer empty.
 */
package com.dorratra.introscope.agent.stat;

import java.util.List;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.BlameHandlingGatherer;
import com.dorratra.introscope.stat.gatherer.IGatherer;

/**
 * The accumulators the factory hands out. A shut-off one ignores what it is given and is never
 * harvested.
 */
abstract class ADataAccumulator implements IDataAccumulator
{
	private final AgentMetric fMetric;
	private final boolean fShutOff;
	protected final BlameHandlingGatherer fGatherer;

	protected ADataAccumulator(AgentMetric metric, boolean shutOff)
	{
		this(metric, shutOff, false);
	}

	/**
	 * @param integer whether the gatherer keeps int rather than long averages
	 */
	protected ADataAccumulator(AgentMetric metric, boolean shutOff, boolean integer)
	{
		fMetric = metric;
		fShutOff = shutOff;
		// Created even for shut-off accumulators, so IDataAccumulator_getGatherer never returns
		// null.
		fGatherer = new BlameHandlingGatherer(integer);
	}

	public IGatherer IDataAccumulator_getGatherer()
	{
		return fGatherer;
	}

	public void forceMetricToExist(BlameStackSnapshot snapshot)
	{
		// Skipped when shut off, so the gatherer never gains an entry for the blame stack.
		if (!fShutOff)
			fGatherer.getGathererForBlameStackSnapshot(snapshot);
	}

	public boolean IDataAccumulator_isShutOff()
	{
		return fShutOff;
	}

	public AgentMetric IDataAccumulator_getMetric()
	{
		return fMetric;
	}

	/**
	 * Adds the values to report for this interval (none, one or several) and starts the next
	 * interval.
	 */
	abstract void harvest(List<String> values);
}
