/*
 * Base for beans the Enterprise Manager calls. Subclasses name the service interface and the
 * profile key and default that enable remote use. setAgent stores the agent and registers a
 * name-change listener built from the service interface, so getServiceClass must already answer at
 * that point. getPostOffice reaches the connected server's PostOffice and returns null instead of
 * throwing when there is no connection.
 */
package com.dorratra.introscope.agent.beans;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.ConnectedServer;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.INameChangeListener;

/**
 * An agent bean the Enterprise Manager calls, enabled by a property of the agent profile.
 */
public abstract class AAgentRemoteBean
{
	private IAgent fAgent;

	protected abstract boolean getDefaultRemoteAgentDynamicIntrumentationEnabled();

	protected abstract String getRemoteAgentDynamicIntrumentationEnabledKey();

	/**
	 * The interface the Enterprise Manager calls the bean through.
	 */
	protected abstract Class getServiceClass();

	/**
	 * Sets the agent the bean works for and follows its name.
	 */
	public void setAgent(IAgent agent)
	{
		fAgent = agent;
		agent.IAgent_addNameChangeListener(createChangeListener());
	}

	public IAgent getAgent()
	{
		return fAgent;
	}

	/**
	 * Whether the profile lets the Enterprise Manager use this bean.
	 */
	public boolean isRemoteEnabled()
	{
		// The profile key and its default both come from the subclass; the default applies when
		// the profile does not set the key.
		return fAgent.IAgent_getIndexedProperties().getBooleanProperty(getRemoteAgentDynamicIntrumentationEnabledKey(),
			getDefaultRemoteAgentDynamicIntrumentationEnabled());
	}

	protected INameChangeListener createChangeListener()
	{
		// AAgentBeanNameListener is abstract, so an empty anonymous subclass gives a usable
		// listener with the default logging.
		return new AAgentBeanNameListener(this, getServiceClass())
		{
		};
	}

	/**
	 * @return null while the agent is not connected
	 */
	protected PostOffice getPostOffice()
	{
		IsengardServerConnectionManager connection = fAgent.IAgent_getIsengardServerConnection();
		ConnectedServer server = (connection == null) ? null : connection.getConnectedServer();
		return (server == null) ? null : server.getPostOffice();
	}
}
