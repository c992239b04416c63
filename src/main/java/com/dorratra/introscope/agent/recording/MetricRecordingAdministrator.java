/*
 * Answers agent-wide recording questions by delegating to the DataAccumulatorFactory it is built
 * with; the only one here is the metric count.
 */
package com.dorratra.introscope.agent.recording;

import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;

/**
 * What the agent records and reports of its metrics.
 */
public class MetricRecordingAdministrator
{
	private final DataAccumulatorFactory fFactory;

	public MetricRecordingAdministrator(DataAccumulatorFactory factory)
	{
		fFactory = factory;
	}

	/**
	 * The number of live metrics: those the agent reports.
	 */
	public int getMetricCount()
	{
		return fFactory.getMetricCount();
	}
}
