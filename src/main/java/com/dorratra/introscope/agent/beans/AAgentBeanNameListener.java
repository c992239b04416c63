/*
 * Listener that a remote bean registers with its agent. Each name change is passed to
 * executeOnNameChanged, which by default only logs a debug line with the service interface and the
 * new name. Subclasses override executeOnNameChanged to do more.
 */
package com.dorratra.introscope.agent.beans;

import com.dorratra.util.INameChangeListener;

/**
 * Follows the agent's name for a bean: the bean stays offered under its service interface.
 */
public abstract class AAgentBeanNameListener implements INameChangeListener
{
	private final AAgentRemoteBean fBean;
	private final Class fServiceClass;

	public AAgentBeanNameListener(AAgentRemoteBean bean, Class serviceClass)
	{
		fBean = bean;
		fServiceClass = serviceClass;
	}

	public void INameChangeListener_nameChanged(String newName)
	{
		executeOnNameChanged(newName);
	}

	protected void executeOnNameChanged(String newName)
	{
		fBean.getAgent().IAgent_getModuleFeedback().debug("Agent bean " + fServiceClass.getName() + " now serves agent " + newName); // $NON-NLS-1$
	}
}
