package com.dorratra.introscope.agent.activation;

import com.dorratra.introscope.agent.IAgent;

/**
 * Makes a plugin for an agent.
 */
public interface IOSGiAgentPlugin
{
	public IOSGiPlugin getInstance(IAgent agent) throws Throwable;

	public String getName();
}
