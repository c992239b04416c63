/*
 * Inherits recording and truncated averaging from IntegerAverage; the separate class only gives
 * the factory a distinct kind.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;

/**
 * An int average of its own metric type, for percentages.
 */
class IntegerPercentage extends IntegerAverage
{
	IntegerPercentage(AgentMetric metric, boolean shutOff)
	{
		super(metric, shutOff);
	}
}
