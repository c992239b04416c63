/*
 * Gives out one shared factory that makes a new average-metric repository on each call.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.IRepository;

/**
 * Makes the repositories of average (duration) metrics.
 */
public final class AverageMetricGathererWrapper
{
	private static final AverageMetricGathererWrapper kFactory = new AverageMetricGathererWrapper();

	private AverageMetricGathererWrapper()
	{
	}

	/**
	 * The factory; the agent's accumulators are thread-safe, so shared and unshared use get the
	 * same one.
	 */
	public static AverageMetricGathererWrapper getFactory(boolean shared)
	{
		// The shared flag does not change the result.
		return kFactory;
	}

	IRepository newRepository()
	{
		// Each call returns a separate repository. Nothing is cached here.
		return new MetricRepository(MetricRepository.kAverage);
	}
}
