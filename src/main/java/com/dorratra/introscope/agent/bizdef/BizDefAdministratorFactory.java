/*
 * Trace-support factory for business definitions. Every call returns the shared
 * BizDefAdministrator instance after giving it this factory's agent, and the factory reports
 * interface version 1.
 */
package com.dorratra.introscope.agent.bizdef;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITraceSupport;
import com.dorratra.introscope.agent.trace.ITraceSupportFactory;

/**
 * Hands out the agent's one BizDefAdministrator, given the agent on first use.
 */
public class BizDefAdministratorFactory implements ITraceSupportFactory
{
	private static final int kVersion = 1;

	private final IAgent fAgent;

	public BizDefAdministratorFactory(IAgent agent)
	{
		fAgent = agent;
	}

	public int ITraceSupportFactory_getVersion()
	{
		return kVersion;
	}

	public ITraceSupport getTraceSupportInstance()
	{
		BizDefAdministrator administrator = BizDefAdministrator.getInstance();
		// Set on every call, so the shared instance holds the agent of whichever factory was used
		// last.
		administrator.setAgent(fAgent);
		return administrator;
	}
}
