/*
 * Registers a poller with the agent's common heartbeat when constructed and keeps no state
 * afterwards.
 */
package com.dorratra.introscope.agent.recording;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.poll.IMetricRecordingAwareDataPoller;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

/**
 * Runs a poller on the agent's common heartbeat every kPollMillis, after resetting it.
 */
public class MetricRecordingPollerHandler
{
	private static final long kPollMillis = 7500L;

	public MetricRecordingPollerHandler(IAgent agent, IMetricRecordingAwareDataPoller poller)
	{
		// The reset comes first so that the first scheduled run measures from a fresh baseline.
		// The poller must also implement ITimestampedRunnable, or the cast below throws
		// ClassCastException.
		poller.IMetricRecordingAwareDataPoller_resetPoller();
		agent.IAgent_getCommonHeartbeat().addBehavior((ITimestampedRunnable) poller, poller.getClass().getName(), true,
			kPollMillis, false);
	}
}
