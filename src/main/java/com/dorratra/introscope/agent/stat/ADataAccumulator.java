package com.dorratra.introscope.agent.stat;

import java.util.List;

import com.dorratra.introscope.spec.metric.AgentMetric;

/**
 * The accumulators the factory hands out. A shut-off one ignores what it is given and is never
 * harvested.
 */
abstract class ADataAccumulator implements IDataAccumulator
{
	private final AgentMetric fMetric;
	private final boolean fShutOff;

	protected ADataAccumulator(AgentMetric metric, boolean shutOff)
	{
		fMetric = metric;
		fShutOff = shutOff;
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
