/*
 * When the service starts, it creates the bean by reflection, gives it the agent and activates it.
 */
package com.dorratra.introscope.agent.beans;

import java.util.Map;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;

/**
 * A service that makes one bean of the class it names, for the agent, and activates it.
 */
public abstract class AAgentBeanRegisteringService implements IAgentService
{
	protected abstract Class getBeanClass();

	public void IAgentService_startService(IAgent agent, Map arguments) throws Exception
	{
		// The class needs a public no-argument constructor and must extend AAgentBean; otherwise
		// reflection or the cast throws out of startService.
		AAgentBean bean = (AAgentBean) getBeanClass().newInstance();
		bean.setAgent(agent);
		bean.activate();
	}
}
