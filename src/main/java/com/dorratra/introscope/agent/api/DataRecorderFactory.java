/*
 * Builds IntCounterDataRecorder objects over the running agent's integer fluctuating-counter
 * accumulators. Both a malformed name and a missing agent are turned into
 * IllegalMetricNameException.
 */
package com.dorratra.introscope.agent.api;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;

/**
 * Makes data recorders for metrics of the running agent.
 */
public class DataRecorderFactory
{
	private DataRecorderFactory()
	{
	}

	/**
	 * @throws IllegalMetricNameException when the name is badly formed or no agent runs
	 */
	public static IntCounterDataRecorder createIntCounterDataRecorder(String metricName) throws IllegalMetricNameException
	{
		try
		{
			// The name is validated before the agent is looked up, so a bad name is rejected even
			// when no agent runs.
			AgentMetric.verifyValidMetricName(metricName);
			return new IntCounterDataRecorder(AgentShim.getAgent().IAgent_getDataAccumulatorFactory()
				.safeGetIntegerFluctuatingCounterDataAccumulator(metricName));
		}
		catch (BadlyFormedNameException e)
		{
			throw new IllegalMetricNameException(metricName, e);
		}
		catch (AgentNotAvailableException e)
		{
			// A missing agent is reported as an illegal name as well, with the metric name as the
			// message and the AgentNotAvailableException as the cause.
			throw new IllegalMetricNameException(metricName, e);
		}
	}
}
