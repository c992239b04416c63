/*
 * Checks each service's interface version against kServiceVersion, then starts it on a new thread
 * from the injected factory. Success is logged at info level and any Throwable at error level. The
 * caller returns at once and is never told the outcome.
 */
package com.dorratra.introscope.agent.service;

import java.util.Map;
import java.util.concurrent.ThreadFactory;

import com.dorratra.introscope.agent.IAgent;

/**
 * Starts the agent's services, each on a thread of its own so that a slow or failing service
 * holds up no other; a failure is logged.
 */
public class ServiceAdministrator
{
	private static final int kServiceVersion = 2;

	private final ThreadFactory fThreadFactory;

	public ServiceAdministrator(ThreadFactory threadFactory)
	{
		fThreadFactory = threadFactory;
	}

	/**
	 * Starts the service unless it is written to another version of IAgentService.
	 */
	public void registerServiceAsync(final IAgent agent, final String name, final IAgentService service, final Map arguments)
	{
		if (service.IAgentService_getServiceVersion() != kServiceVersion)
		{
			agent.IAgent_getModuleFeedback().error("Service " + name + " is of version " + service.IAgentService_getServiceVersion() // $NON-NLS-1$
				+ ", not " + kServiceVersion + "; it is not started"); // $NON-NLS-1$
			return;
		}
		// The factory's settings for the thread apply, except its name, which is overwritten
		// below.
		Thread thread = fThreadFactory.newThread(new Runnable()
		{
			public void run()
			{
				try
				{
					service.IAgentService_startService(agent, arguments);
					agent.IAgent_getModuleFeedback().info("Service " + name + " started"); // $NON-NLS-1$
				}
				catch (Throwable e)
				{
					// Catching Throwable keeps even an Error from leaving the thread without a log
					// entry.
					agent.IAgent_getModuleFeedback().error("Service " + name + " failed to start", e); // $NON-NLS-1$
				}
			}
		});
		thread.setName("Service " + name); // $NON-NLS-1$
		thread.start();
	}
}
