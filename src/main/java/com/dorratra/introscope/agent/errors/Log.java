/*
 * Holds one feedback channel for the error features, chosen once when the class is initialized. If
 * no agent can be obtained at that moment, the standard output channel is kept for the life of the
 * class, even if an agent appears later.
 */
package com.dorratra.introscope.agent.errors;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.SimpleModuleFeedbackChannel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

/**
 * The log of the error features: the agent's feedback under the module "Errors", or standard
 * output where no agent runs.
 */
public final class Log
{
	private static final String kModuleName = "Errors";

	/**
	 * Built during class initialization, so every user shares this one channel.
	 */
	public static final IModuleFeedbackChannel out = createChannel();

	private Log()
	{
	}

	private static IModuleFeedbackChannel createChannel()
	{
		try
		{
			return new SimpleModuleFeedbackChannel(AgentShim.getAgent().IAgent_getModuleFeedback(), kModuleName);
		}
		catch (AgentNotAvailableException e)
		{
			return new SystemOutFeedbackChannel(kModuleName);
		}
	}
}
