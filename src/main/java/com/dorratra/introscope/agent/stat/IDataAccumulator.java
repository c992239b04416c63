package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.IGatherer;

/**
 * Takes the data points of one metric between harvests.
 */
public interface IDataAccumulator
{
	/**
	 * True if this accumulator drops what it is given, as one handed out for a name that could
	 * not be used does.
	 */
	public boolean IDataAccumulator_isShutOff();

	/**
	 * The metric this accumulator feeds; null only for a shut-off accumulator of a badly formed
	 * name.
	 */
	public AgentMetric IDataAccumulator_getMetric();

	/**
	 * The gatherer holding the data points of the interval, apart for each blame stack.
	 */
	public IGatherer IDataAccumulator_getGatherer();

	/**
	 * Makes the metric known under the blame stack, though no data point is taken.
	 */
	public void forceMetricToExist(BlameStackSnapshot snapshot);
}
