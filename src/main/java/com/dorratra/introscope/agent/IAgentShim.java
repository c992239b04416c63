/*
 * Implemented by AgentShim's kShim, which throws AgentNotAvailableException while no agent is set.
 */
package com.dorratra.introscope.agent;

/**
 * The door to the agent of this process, as code loaded by the host sees it.
 */
public interface IAgentShim
{
	public IAgent IAgentShim_getAgent() throws AgentNotAvailableException;
}
