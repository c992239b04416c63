/*
 * Gives services a fixed interface version of 2 and a start method that logs a verbose line with
 * the service name before handing over to the subclass's doStartService. Exceptions from
 * doStartService pass straight to the caller.
 */
package com.dorratra.introscope.agent.service;

import java.util.Map;

import com.dorratra.introscope.agent.IAgent;

/**
 * A named service whose whole work is done when the agent starts it (doStartService).
 */
public abstract class ASimpleService implements IAgentService
{
	private final String fServiceName;

	protected ASimpleService(String serviceName)
	{
		fServiceName = serviceName;
	}

	public int IAgentService_getServiceVersion()
	{
		return 2;
	}

	public void IAgentService_startService(IAgent agent, Map arguments) throws Exception
	{
		agent.IAgent_getModuleFeedback().verbose("Starting the service " + fServiceName);
		doStartService(agent, arguments);
	}

	protected abstract void doStartService(IAgent agent, Map arguments) throws Exception;
}
