/*
 * A factory plugin: getInstance builds the actual plugin for a given agent and may throw anything.
 */
package com.dorratra.introscope.agent.activation;

import com.dorratra.introscope.agent.IAgent;

/**
 * Makes a plugin for an agent.
 */
public interface IOSGiAgentPlugin extends IOSGiPlugin
{
	public IOSGiPlugin getInstance(IAgent agent) throws Throwable;

	public String getName();
}
