package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;

/**
 * Holds the data points of one metric until the agent harvests them. A repository records nothing
 * until it is bound to its metric.
 */
public interface IRepository
{
	/** Adds one data point: a duration, a number of incidents, or a change of a level. */
	public void IRepository_record(long value);

	/** Binds the repository to the accumulator of the metric, once; later calls change nothing. */
	public void IRepository_bind(DataAccumulatorFactory factory, String metricName);

	/** The accumulator bound, or null. */
	public IDataAccumulator IRepository_getDataAccumulator();
}
