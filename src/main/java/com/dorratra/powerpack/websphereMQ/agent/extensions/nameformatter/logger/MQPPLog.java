/*
 * Returns the agent's module feedback channel on every call while an agent is available; otherwise
 * it returns one standard-output channel, created when first needed and then reused.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

/**
 * The log of the MQ extension: the agent's log, or standard out where no agent runs.
 */
public final class MQPPLog
{
	private static final Module kModule = new Module("MQPowerPack");
	private static IModuleFeedbackChannel sFallback;

	private MQPPLog()
	{
	}

	public static IModuleFeedbackChannel getLogger()
	{
		try
		{
			return AgentShim.getAgent().IAgent_getModuleFeedback();
		}
		catch (AgentNotAvailableException e)
		{
			// The class lock keeps a single fallback channel even when several threads fail to
			// find an agent at once.
			synchronized (MQPPLog.class)
			{
				if (sFallback == null)
					sFallback = new SystemOutFeedbackChannel(kModule.getName());
				return sFallback;
			}
		}
	}

	public static Module getModule()
	{
		return kModule;
	}
}
