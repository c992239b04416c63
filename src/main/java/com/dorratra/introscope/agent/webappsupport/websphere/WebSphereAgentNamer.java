/*
 * Registers itself as the environment administrator's agent-name callback. It builds the name from
 * the admin service's node and process names and turns any failure there into
 * CallbackFailedTemporarilyException.
 */
package com.dorratra.introscope.agent.webappsupport.websphere;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.environment.CallbackFailedTemporarilyException;
import com.dorratra.introscope.agent.environment.IAppserverEnvironmentInfoCallback;

/**
 * Names the agent after the WebSphere node and server process, "<node>_<process>", once the admin
 * service can tell them.
 */
public class WebSphereAgentNamer implements IAppserverEnvironmentInfoCallback
{
	private final IAgent fAgent;

	public WebSphereAgentNamer(IAgent agent)
	{
		fAgent = agent;
	}

	/**
	 * Must be called for the callback to take effect; constructing the namer registers nothing.
	 */
	public void setAgentNamingCallback()
	{
		fAgent.IAgent_getEnvironmentAdministrator().setAppserverEnvironmentInfoCallback(this);
	}

	/**
	 * Fails temporarily while the admin service is not there yet.
	 */
	public String IAppserverEnvironmentInfoCallback_getAgentName() throws CallbackFailedTemporarilyException
	{
		try
		{
			// The node name is read before the process name; node "n1" and process "s1" give
			// "n1_s1".
			return AdminServiceBean.getAdminServiceNodeName() + "_" + AdminServiceBean.getAdminServiceProcessName(); // $NON-NLS-1$
		}
		catch (Exception e)
		{
			fAgent.IAgent_getModuleFeedback().debug("WebSphere cannot name the agent yet: " + e); // $NON-NLS-1$
			throw new CallbackFailedTemporarilyException(e.toString());
		}
	}
}
