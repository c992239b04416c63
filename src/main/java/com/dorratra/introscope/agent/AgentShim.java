package com.dorratra.introscope.agent;

/**
 * The static door to the agent of this process.
 */
public final class AgentShim
{
	private static volatile IAgent sAgent;

	private AgentShim()
	{
	}

	public static void setAgent(IAgent agent)
	{
		sAgent = agent;
	}

	public static IAgent getAgent() throws AgentNotAvailableException
	{
		IAgent agent = sAgent;
		if (agent == null)
			throw new AgentNotAvailableException();
		return agent;
	}

	/**
	 * Reports an error through the agent's log; without an agent it is dropped.
	 */
	public static void handleError(String message, Throwable thrown)
	{
		IAgent agent = sAgent;
		if (agent != null)
			agent.IAgent_getModuleFeedback().error(message, thrown);
	}

	public static void handleDebug(String message, Throwable thrown)
	{
		IAgent agent = sAgent;
		if (agent != null)
			agent.IAgent_getModuleFeedback().debug(message, thrown);
	}
}
