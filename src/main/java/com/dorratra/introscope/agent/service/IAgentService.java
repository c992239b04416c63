/*
 * The contract ServiceAdministrator checks and calls: first a version number compared with its
 * own, then startService with the agent and its arguments.
 */
package com.dorratra.introscope.agent.service;

import java.util.Map;

import com.dorratra.introscope.agent.IAgent;

/**
 * A service the agent starts, once, with its arguments.
 */
public interface IAgentService
{
	/**
	 * The version of this interface the service is written to (2).
	 */
	public int IAgentService_getServiceVersion();

	public void IAgentService_startService(IAgent agent, Map arguments) throws Exception;
}
