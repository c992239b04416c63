/*
 * A lazily created singleton that publishes the activity report as two agent metrics under
 * MQ|Activity Report: a counter named Status, set to the given code, and a string metric named
 * Status Message, which receives the message. The VALUE_STATUS_MESSAGE constants are ready-made
 * message texts.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.metrics;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;

/**
 * The agent's report on cross-process tracing with the monitor agents: a status (0 when every
 * monitor agent monitors all its queue managers, 1 otherwise) and the message saying why.
 */
public final class ActivityReportMetric
{
	public static final String VALUE_STATUS_MESSAGE_ALL_MQMONITOR_RUNNING = "All MQ monitor agents monitor all their queue managers";
	public static final String VALUE_STATUS_MESSAGE_ALL_QM_NOT_MONITORED = "Not all queue managers are monitored by the MQ monitor agents";
	public static final String VALUE_STATUS_MESSAGE_CONNECTION_FAILURE = "Connection to the handshake queue manager failed";
	public static final String VALUE_STATUS_MESSAGE_MQAGENTID_NOT_SET = "handshake.mqagent.id is not set";
	public static final String VALUE_STATUS_MESSAGE_MQMONITORLIST_NOT_SET = "No MQ monitor agent names are set";

	/**
	 * Full metric names are this prefix, a colon and the metric, e.g. "MQ|Activity Report:Status".
	 */
	private static final String kMetricPrefix = "MQ|Activity Report";
	private static ActivityReportMetric sInstance;

	private ActivityReportMetric()
	{
	}

	/**
	 * Synchronized so that two threads calling it first cannot build two instances.
	 */
	public static synchronized ActivityReportMetric getInstance()
	{
		if (sInstance == null)
			sInstance = new ActivityReportMetric();
		return sInstance;
	}

	/**
	 * Synchronized so that the status and message of one call are written together and not
	 * interleaved with another call's.
	 */
	public synchronized void setMetric(int status, String statusMessage)
	{
		try
		{
			DataAccumulatorFactory factory = AgentShim.getAgent().IAgent_getDataAccumulatorFactory();
			factory.safeGetLongFluctuatingCounterDataAccumulator(kMetricPrefix + ":Status").ILongCounterDataAccumulator_setValue(status);
			// Every call adds the message as a new event, even when it repeats the previous one.
			factory.safeGetStringEveryEventDataAccumulator(kMetricPrefix + ":Status Message").IStringEveryEventDataAccumulator_addString(statusMessage);
		}
		catch (AgentNotAvailableException e)
		{
			// Without an agent nothing is reported; the status and message go only to the debug
			// log.
			MQPPLog.getLogger().debug(MQPPLog.getModule(), "ActivityReportMetric: no agent to report status " + status + ": " + statusMessage);
		}
	}
}
