package com.dorratra.introscope.agent;

import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;

/**
 * The agent running in this process, as tracers and extensions see it.
 */
public interface IAgent
{
	public IModuleFeedbackChannel IAgent_getModuleFeedback();

	public IStringLocalizer IAgent_getStringLocalizer();

	/**
	 * The agent profile.
	 */
	public IndexedProperties IAgent_getIndexedProperties();

	/**
	 * Where tracers get the accumulators of their metrics; what they hold is sent to the
	 * Enterprise Manager at each harvest.
	 */
	public DataAccumulatorFactory IAgent_getDataAccumulatorFactory();

	/**
	 * The heartbeat on which the agent and its extensions run periodic work.
	 */
	public IntervalHeartbeat IAgent_getCommonHeartbeat();
}
