package com.dorratra.introscope.agent.poll;

import com.dorratra.introscope.spec.metric.AgentMetric;

/**
 * A poller whose metrics are set each time it runs (as an ITimestampedRunnable).
 */
public interface IMetricRecordingAwareDataPoller
{
	/**
	 * The metrics this poller sets.
	 */
	public AgentMetric[] IMetricRecordingAwareDataPoller_getMetrics();

	/**
	 * Starts the poller's figures afresh; the next run measures from now.
	 */
	public void IMetricRecordingAwareDataPoller_resetPoller();
}
