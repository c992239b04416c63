/*
 * Represents the connected server and the agent beans offered to it. At construction it registers
 * the connection with a post office under each message-service interface the connection's class
 * implements. Beans are made reflectively, checked against the profile when they are remote beans,
 * and later found through any interface they implement. The bean list is guarded by its own lock,
 * so adds and lookups may come from different threads.
 */
package com.dorratra.introscope.agent.connection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.beans.AAgentRemoteBean;
import com.dorratra.introscope.agent.enterprise.IEnterpriseManagerConnection;
import com.dorratra.isengard.container.BeanActivationException;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * The Enterprise Manager the agent is connected to, and the agent beans it may call.
 */
public class ConnectedServer
{
	private final IEnterpriseManagerConnection fConnection;
	private final PostOffice fPostOffice = new PostOffice();
	private final List fBeans = new ArrayList();

	public ConnectedServer(IEnterpriseManagerConnection connection)
	{
		fConnection = connection;
		// the services the Enterprise Manager offers the agent, one per message-service interface
		if (connection != null)
		{
			// getInterfaces lists only the interfaces the connection's own class declares, not
			// those of its superclasses, so only those are registered.
			Class[] interfaces = connection.getClass().getInterfaces();
			for (int i = 0; i < interfaces.length; i++)
			{
				// isAssignableFrom accepts the message-service interface itself and any interface
				// that extends it.
				if (com.dorratra.isengard.messageprimitives.service.IMessageService.class.isAssignableFrom(interfaces[i]))
					fPostOffice.registerService(interfaces[i], connection);
			}
		}
	}

	/**
	 * The in-process Enterprise Manager stays connected for the life of the process.
	 */
	public boolean isConnected()
	{
		// False only when built with no connection; nothing in this class ever disconnects.
		return fConnection != null;
	}

	public PostOffice getPostOffice()
	{
		return fPostOffice;
	}

	/**
	 * Makes a bean of that class, by its no-argument constructor, for the agent and offers it to
	 * the Enterprise Manager.
	 * 
	 * @throws BeanActivationException when it cannot be made or the profile does not enable it
	 */
	public void addBean(Class beanClass, IAgent agent) throws BeanActivationException
	{
		Object bean;
		try
		{
			// Class.newInstance needs an accessible no-argument constructor; any exception,
			// including one the constructor throws, is wrapped below.
			bean = beanClass.newInstance();
		}
		catch (Exception e)
		{
			throw new BeanActivationException("Cannot create agent bean " + beanClass.getName(), e); // $NON-NLS-1$
		}
		if (bean instanceof AAgentRemoteBean)
		{
			AAgentRemoteBean remoteBean = (AAgentRemoteBean) bean;
			// The agent is set before the enabled check, and a disabled bean is rejected instead
			// of being added.
			remoteBean.setAgent(agent);
			if (!remoteBean.isRemoteEnabled())
				throw new BeanActivationException("Agent bean " + beanClass.getName() + " is not enabled in the agent profile", null); // $NON-NLS-1$
		}
		synchronized (fBeans)
		{
			fBeans.add(bean);
		}
	}

	/**
	 * The Enterprise Manager's side: the bean offered under that service interface.
	 * 
	 * @return null when no such bean was added
	 */
	public Object getBean(Class serviceInterface)
	{
		synchronized (fBeans)
		{
			for (Iterator i = fBeans.iterator(); i.hasNext();)
			{
				Object bean = i.next();
				// The first added bean implementing the interface is returned, so of two beans for
				// one service only the earlier can be found this way.
				if (serviceInterface.isInstance(bean))
					return bean;
			}
		}
		return null;
	}
}
