/*
 * Behaves exactly like IntegerFluctuatingCounter; only its class differs, and the factory's
 * exact-class check treats that as a separate kind.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;

/**
 * An int fluctuating counter of its own metric type (stall counts), so that a name cannot be
 * used as both.
 */
class IntegerAggregatingFluctuatingCounter extends IntegerFluctuatingCounter
{
	IntegerAggregatingFluctuatingCounter(AgentMetric metric, boolean shutOff)
	{
		super(metric, shutOff);
	}
}
