/*
 * The subclass's doShouldAttemptDelegateLoad decides whether an optional delegate service is
 * loaded at all. If it is, the named class is loaded through the given class loader, instantiated
 * reflectively and started with the same agent and parameters. Subclasses decide both whether to
 * try and what happens when loading, creating or starting fails.
 */
package com.dorratra.introscope.agent.webappsupport;

import java.util.Map;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;

/**
 * A service that, when the subclass agrees, loads its delegate service by name from a class loader
 * and starts it, so that the delegate's host classes are touched only when they are there.
 */
public abstract class AWebAppSupportReflectionDelegatingService implements IAgentService
{
	private final String fServiceName;
	private final String fDelegateClassName;
	private final ClassLoader fLoader;

	protected AWebAppSupportReflectionDelegatingService(String serviceName, String delegateClassName, ClassLoader loader)
	{
		fServiceName = serviceName;
		fDelegateClassName = delegateClassName;
		fLoader = loader;
	}

	public int IAgentService_getServiceVersion()
	{
		return 2;
	}

	/**
	 * A failure to load, make or start the delegate goes to doHandleDelegateLoadException.
	 */
	public void IAgentService_startService(IAgent agent, Map parameters) throws Exception
	{
		if (!doShouldAttemptDelegateLoad(agent))
		{
			agent.IAgent_getModuleFeedback().debug("Service " + fServiceName + " does not load " + fDelegateClassName); // $NON-NLS-1$
			return;
		}
		try
		{
			// forName with true runs the delegate's static initialisation, and newInstance needs a
			// public no-argument constructor. Catching Throwable also takes in linkage errors such
			// as NoClassDefFoundError when referenced classes are absent, along with anything the
			// delegate's own start throws.
			IAgentService delegate = (IAgentService) Class.forName(fDelegateClassName, true, fLoader).newInstance();
			delegate.IAgentService_startService(agent, parameters);
		}
		catch (Throwable t)
		{
			doHandleDelegateLoadException(agent, t);
		}
	}

	protected abstract boolean doShouldAttemptDelegateLoad(IAgent agent);

	protected abstract void doHandleDelegateLoadException(IAgent agent, Throwable t);
}
