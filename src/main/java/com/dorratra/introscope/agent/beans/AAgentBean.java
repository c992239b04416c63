/*
 * Base for beans that offer services over the agent's connection to the Enterprise Manager.
 * setAgent must be called before activate, passivate or any service call, since all of them read
 * fAgent. activate and passivate pass the agent's current name to the createMessageService and
 * destroyMessageService hooks, which do nothing unless a subclass overrides them. Subclasses
 * register themselves with createMessageService2 and look up remote services with
 * getMessageService. Both reach the PostOffice of the connected server through getPostOffice.
 */
package com.dorratra.introscope.agent.beans;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.ConnectedServer;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.isengard.container.IMessageServiceReference;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * A bean of the agent that offers a service to the Enterprise Manager while it is active.
 */
public abstract class AAgentBean
{
	private IAgent fAgent;

	public void setAgent(IAgent agent)
	{
		fAgent = agent;
	}

	public IAgent getAgent()
	{
		return fAgent;
	}

	protected IModuleFeedbackChannel getFeedbackChannel()
	{
		return fAgent.IAgent_getModuleFeedback();
	}

	/**
	 * Offers the bean's services under the agent's name.
	 */
	public void activate() throws Exception
	{
		createMessageService(fAgent.IAgent_getName());
	}

	/**
	 * Withdraws the bean's services.
	 */
	public void passivate()
	{
		destroyMessageService(fAgent.IAgent_getName());
	}

	/**
	 * Registers the bean's services with the Enterprise Manager; a bean that offers some overrides it.
	 */
	protected void createMessageService(String qualifiedAgentName)
	{
	}

	protected void destroyMessageService(String qualifiedAgentName)
	{
	}

	/**
	 * Offers this bean to the Enterprise Manager under the service interface.
	 * 
	 * @throws ConnectionException while the agent is not connected
	 */
	protected IMessageServiceReference createMessageService2(Class serviceInterface, String qualifiedAgentName, String[] roles)
		throws ConnectionException
	{
		// Registers this bean object itself as the implementation of the interface; the roles are
		// used here only in the debug message.
		IMessageServiceReference reference = getPostOffice().registerService(serviceInterface, this);
		getFeedbackChannel().debug("Agent " + qualifiedAgentName + " offers " + serviceInterface.getName() + " to the roles " // $NON-NLS-1$
			+ java.util.Arrays.asList(roles));
		return reference;
	}

	/**
	 * The service the Enterprise Manager offers under the interface.
	 */
	protected Object getMessageService(Class serviceInterface) throws ConnectionException, ServiceException
	{
		Object service = getPostOffice().getService(serviceInterface);
		// A lookup that finds nothing is turned into a ServiceException, so callers never get null
		// back.
		if (service == null)
			throw new ServiceException("No service " + serviceInterface.getName()); // $NON-NLS-1$
		return service;
	}

	private PostOffice getPostOffice() throws ConnectionException
	{
		IsengardServerConnectionManager connection = fAgent.IAgent_getIsengardServerConnection();
		// A missing connection manager and a manager with no connected server both count as not
		// connected and end in the ConnectionException below.
		ConnectedServer server = (connection == null) ? null : connection.getConnectedServer();
		if (server == null)
			throw new ConnectionException(new IllegalStateException("The agent is not connected to an Enterprise Manager")); // $NON-NLS-1$
		return server.getPostOffice();
	}
}
